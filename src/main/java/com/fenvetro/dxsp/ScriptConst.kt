package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ValueType

/**
 * [ScriptConst] represents a constant of a script.
 */
interface ScriptConst {
    /**
     * The type of the constant.
     */
    val type: ValueType

    /**
     * The boolean value of this constant.
     */
    val valueAsBoolean: Boolean

    /**
     * The double value of this constant.
     */
    val valueAsDouble: Double

    /**
     * The string value of this constant.
     */
    val valueAsString: String

    /**
     * The value of an enum constant.
     */
    val valueAsEnum: Enum<*>
}
