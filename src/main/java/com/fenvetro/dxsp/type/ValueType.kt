package com.fenvetro.dxsp.type

/**
 * The primary value type.
 *
 * See also:
 * - [PrimType]
 * - [RecType]
 * - [ArrType]
 * - [FunType]
 * - [ClassType]
 * - [EnumType]
 * - [AnyType]
 *
 * Note: This interface is suitable for use as a map key and can be directly compared with reference equality.
 */
interface ValueType {

    /**
     * The name as written in the language, for example "number" for PrimType.NUM or the full name
     * of a class type.
     */
    val typeName: String

    /**
     * Enum and class types are obtained per Java class, and array types are created from an item
     * type.
     */
    interface Factory {

        /**
         * Get an [EnumType] object for the specified Java [enumClass].
         */
        fun getEnumType(enumClass: Class<out Enum<*>>): EnumType

        /**
         * Get an [EnumType] object for the specified Java [enumClass] or `null` if it cannot be obtained.
         */
        fun getEnumTypeOrNull(enumClass: Class<out Enum<*>>): EnumType?

        /**
         * Get a [ClassType] object for the specified Java [aClass].
         */
        fun getClassType(aClass: Class<*>): ClassType

        /**
         * Get a [ClassType] object for the specified Java [aClass] or `null` if it cannot
         * be obtained.
         */
        fun getClassTypeOrNull(aClass: Class<*>): ClassType?

        /**
         * Create array type for the specified [itemType] and [size].
         */
        fun createArrType(itemType: ValueType, size: Int): ArrType

        /**
         * Create array type for the specified [itemType].
         */
        fun createArrType(itemType: ValueType): ArrType
    }

    /**
     * Enum constants are single instances, so these equality checks match exactly one type; the
     * other kinds are recognised by interface.
     */
    val isBool: Boolean get() = PrimType.isBool(this)
    val isNum: Boolean get() = PrimType.isNum(this)
    val isStr: Boolean get() = PrimType.isStr(this)
    val isPrim: Boolean get() = this is PrimType
    val isEnum: Boolean get() = this is EnumType
    val isArr: Boolean get() = this is ArrType
    val isFun: Boolean get() = this is FunType
    val isRec: Boolean get() = this is RecType
    /**
     * ANY is the only AnyType constant, so this matches just the any type.
     */
    val isAny: Boolean get() = this == AnyType.ANY
    val isClass: Boolean get() = this is ClassType
}
