package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.FunType

/**
 * A type that represents a [process script][ScriptMeta.isExpression].
 */
interface Script {
    /**
     * The script meta of this script.
     */
    val meta: ScriptMeta

    /**
     * See [ScriptEvaluator.getType].
     */
    val type: FunType get() = meta.type

    /**
     * Returns parameter value of the param with the specified [paramName] or
     * `null` if there is none.
     */
    fun getParamValue(paramName: String): ScriptParamValue?

    /**
     * Returns `true` if any of the parameters of this script have not yet been set
     * with [Builder.setParam].
     */
    fun hasUnsetParams(): Boolean

    /**
     * Returns script builder instance that will fork state of this script into built result.
     */
    fun forkBuilder(): Builder

    /**
     * Creates a process that is associated with this top-level script.
     */
    fun createProcess(): Report<Process>

    /**
     * Creates a process that is associated with this top-level script, using the given environment.
     */
    fun createProcess(env: Any?): Report<Process>

    /**
     * A process script builder. Parameters are checked when [createScript] method is invoked.
     */
    interface Builder {
        /**
         * Sets script parameter by [paramIndex].
         */
        fun setParam(paramIndex: Int, paramValue: ScriptParamValue): Builder

        /**
         * Sets script parameter by [paramIndex] to a `const`.
         */
        fun setParam(paramIndex: Int, paramValue: ScriptConst): Builder

        /**
         * Sets script parameter by [paramIndex] to a value given as a string.
         */
        fun setParam(paramIndex: Int, paramValue: String): Builder

        /**
         * Sets script parameter by [paramName].
         */
        fun setParam(paramName: String, paramValue: ScriptParamValue): Builder

        /**
         * Sets script parameter by [paramName] to a `const`.
         */
        fun setParam(paramName: String, paramValue: ScriptConst): Builder

        /**
         * Sets script parameter by [paramName] to a value given as a string.
         */
        fun setParam(paramName: String, paramValue: String): Builder

        /**
         * Builds new [Script] or fails.
         */
        fun createScript(): Report<Script>

        /**
         * Builds process for this builder script or fails.
         * This is a shortcut for `createScript().map { it.createProcess() }`.
         */
        fun createProcess(): Report<Process> = createScript().map { it.createProcess() }
    }
}
