package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.FunType
import com.fenvetro.dxsp.type.ValueType

/**
 * The meta-data of all auto-generating elements (classes and functions).
 */
public interface ScriptMeta {
    /**
     * The fully qualified name.
     */
    public val fullName: String

    /**
     * The short name.
     */
    public val simpleName: String

    /**
     * The module name.
     */
    public val moduleName: String

    /**
     * The function type.
     * The [resultType] convenience property is also available.
     */
    public val type: FunType
    /**
     * Computed from [type] on every read and holds no state of its own, so it always matches the
     * function type. An implementation that overrides it must still return type.resultType.
     * Otherwise callers that read the result type through one property would see a different value
     * from callers that use the other.
     */
    public val resultType: ValueType get() = type.resultType

    /**
     * The language meta-data.
     */
    public val langMeta: ScriptLangMeta?

    /**
     * The default value of the parameter with the given 0-based index.
     * Returns `null` if the parameter has no default value.
     */
    public fun getParamDefault(paramIndex: Int): ScriptParamValue?

    /**
     * The default value of the parameter with the given name.
     * Returns `null` if the parameter has no default value.
     */
    public fun getParamDefault(paramName: String): ScriptParamValue?

    /**
     * The element doc string.
     */
    public val docString: String?

    /**
     * The doc string of the parameter with the given 0-based index.
     * Returns `null` if the parameter is unknown or has no described doc string.
     */
    public fun getParamDocString(paramIndex: Int): String?

    /**
     * The parameter doc string.
     * Returns `null` if the parameter is unknown or has no described doc string.
     */
    public fun getParamDocString(paramName: String): String?

    /**
     * The result field doc string.
     * Returns `null` if the result field is unknown or has no described doc string.
     */
    public fun getResultDocString(fieldName: String): String?

    /**
     * The result doc string.
     */
    public val resultDocString: String?
}
