package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ValueType

/**
 * [DomainSeriesTemplate] and its builder [Builder] are used to invoke domain-specific series functions.
 * Library user can extend DXSP functionality by implementing those functions for support on its
 * particular domain.
 */
interface DomainSeriesTemplate {
    /**
     * Module name as previously defined in [Builder.setModuleName].
     */
    val moduleName: String

    /**
     * Simple series name as previously defined in [Builder.setSimpleName].
     */
    val simpleName: String

    /**
     * Full series name as previously defined in [Builder.setFullName].
     */
    val fullName: String

    /**
     * Type of the series result.
     */
    val resultType: ValueType

    /**
     * Get const value of given param, or null if there is none.
     */
    fun getParamValue(name: String): ScriptConst?

    /**
     * Builder for [DomainSeriesTemplate] instances.
     */
    interface Builder {
        /**
         * Sets module name for series. It must have format "module.submodule.whatever"
         * (consisting of lowercase word characters separated by ".").
         */
        fun setModuleName(moduleName: String): Builder

        /**
         * Sets simple name of series. It must be a word consisting of uppercase letters (and digits)
         * starting from letter.
         */
        fun setSimpleName(simpleName: String): Builder

        /**
         * Sets full name of series. It must have format "module.submodule.whatever.SERIESNAME"
         * (consisting of lowercase word characters separated by "." and uppercase word after the last ".").
         * It follows the rule that full name always ends with simple name of the series.
         */
        fun setFullName(fullName: String): Builder

        /**
         * Sets result type of series.
         */
        fun setResultType(type: ValueType): Builder

        /**
         * Sets documentation for the series result.
         */
        fun setResultDocString(docString: String): Builder

        /**
         * Adds a parameter with the given [name] and [type].
         */
        fun addParam(name: String, type: ValueType): Builder

        /**
         * Same as [addParam], only adds a parameter key-value pair for documentation.
         */
        fun addParam(name: String, type: ValueType, docString: String): Builder

        /**
         * @see addParam
         * Sets optional raw param. It will have a defined default value of [defaultValueExpr].
         */
        fun addOptionalParam(name: String, type: ValueType, defaultValueExpr: String): Builder

        /**
         * Same as [addOptionalParam], only adds a parameter key-value pair for documentation.
         */
        fun addOptionalParam(
            name: String,
            type: ValueType,
            defaultValueExpr: String,
            docString: String
        ): Builder

        /**
         * Sets delegate provider.
         */
        fun setDelegateProvider(delegateProvider: DomainSeriesDelegate.Provider): Builder

        /**
         * Builds new [DomainSeriesTemplate].
         */
        fun build(): DomainSeriesTemplate
    }
}
