package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ValueType

/**
 * Represents a value that can be passed as a parameter to the script-generated method,
 * or stores the default value for the parameter.
 * There are several kinds of parameters:
 * - CONST is for a constant value. It can be converted into the corresponding [ScriptConst].
 * - DATA is for a data object.
 * - REF is a reference to another value.
 *
 * You can create a parameter with a constant value using the [Factory], or obtain a parameter
 * with a default value using one of the `getParamDefault()` methods of the [ScriptMeta].
 */
public interface ScriptParamValue {
    /**
     * The parameter kind.
     */
    public enum class Kind {
        /**
         * The constant value.
         */
        CONST,

        /**
         * The data.
         */
        DATA,

        /**
         * The reference.
         */
        REF
    }

    /**
     * Check this before reading the value. The interface docs allow only CONST to be converted
     * into a [ScriptConst], and values made through [Factory] always carry a constant. The other
     * kinds are described as data or a reference to another value. This interface does not define
     * what the typed accessors do when the kind does not match.
     */
    public val kind: Kind

    /**
     * Returns the parameter [ValueType].
     */
    public val type: ValueType

    /**
     * Returns the value as a [Boolean].
     */
    public val valueAsBoolean: Boolean

    /**
     * Returns the value as a [Double].
     */
    public val valueAsDouble: Double

    /**
     * Returns the value as a [String].
     */
    public val valueAsString: String

    /**
     * Returns the value as an [Enum].
     */
    public val valueAsEnum: Enum<*>

    /**
     * Returns a [ScriptConst] representing the constant expression
     * of this [ScriptParamValue].
     */
    public fun getValueAsConst(): ScriptConst

    /**
     * Returns the [DomainSeriesTemplate] value of the parameter.
     */
    public val valueAsDomainSeriesTemplate: DomainSeriesTemplate

    /**
     * Returns the [ScriptClass] value of the parameter.
     */
    public fun getValueAsRef(): ScriptClass

    /**
     * Creates a [ScriptParamValue] with a constant value.
     */
    public interface Factory {
        /**
         * Creates a parameter value from a [Boolean].
         */
        public fun createBool(value: Boolean): ScriptParamValue

        /**
         * Creates a parameter value from a [Double].
         */
        public fun createNum(value: Double): ScriptParamValue

        /**
         * Creates a parameter value from a [String].
         */
        public fun createStr(value: String): ScriptParamValue

        /**
         * Creates a parameter value from an [Enum].
         */
        public fun createEnum(value: Enum<*>): ScriptParamValue
    }
}
