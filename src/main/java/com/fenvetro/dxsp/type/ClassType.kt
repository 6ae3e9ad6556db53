package com.fenvetro.dxsp.type

interface ClassType : ValueType {
    val moduleName: String

    val simpleName: String

    /**
     * Full name of the `dx` class that is constructed like this: `${moduleName}.${simpleName}`.
     */
    val fullName: String

    val backingClass: Class<*>

    /**
     * A class type is named by its full name, module prefix included.
     */
    override val typeName: String get() = fullName
}
