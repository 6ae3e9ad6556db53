/*
 * Enum of the three primitive value types, each named by a PrimTypeName constant that toString
 * also returns.
 */
package com.fenvetro.dxsp.type

/**
 * Primitive value type.
 */
enum class PrimType(override val typeName: String) : ValueType {
    BOOL(PrimTypeName.BOOL_NAME),
    NUM(PrimTypeName.NUM_NAME),
    STR(PrimTypeName.STR_NAME);

    override fun toString(): String = typeName

    companion object {
        @JvmStatic
        fun isBool(type: ValueType) = BOOL == type

        @JvmStatic
        fun isNum(type: ValueType) = NUM == type

        @JvmStatic
        fun isStr(type: ValueType) = STR == type
    }
}
