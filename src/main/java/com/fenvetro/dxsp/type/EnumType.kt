package com.fenvetro.dxsp.type

interface EnumType : ValueType {
    val moduleName: String

    val simpleName: String

    /**
     * Full name of the `dx` enum that is constructed like this: `${moduleName}.${simpleName}`.
     */
    val fullName: String

    /**
     * The Java enum this type wraps, as passed to Factory.getEnumType.
     */
    val enumClass: Class<out Enum<*>>

    fun getEnumValueOrNull(name: String): Enum<*>?

    override val typeName: String get() = fullName
}
