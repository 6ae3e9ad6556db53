/*
 * One-constant ValueType enum; ValueType.isAny is true only for its ANY constant.
 */
package com.fenvetro.dxsp.type

enum class AnyType(override val typeName: String) : ValueType {
    ANY("any");

    override fun toString(): String = typeName
}
