package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion

import java.util.Collections

/**
 * Class that holds all errors detected in script source code.
 */
open class ScriptException protected constructor(errors: Collection<ScriptError>) : RuntimeException() {
    /**
     * Copied, so later changes to the caller's collection are not seen.
     */
    val errors: List<ScriptError> = Collections.unmodifiableList(errors.toList())
    /**
     * Every companion factory supplies at least one error, so index 0 exists for exceptions built
     * through them.
     */
    val error: ScriptError get() = errors[0]

    /**
     * Turns the exception back into a valueless report carrying the same errors.
     */
    fun <V : Any> getReport(): Report<V> = Report.ofErrors(errors)

    override val message: String get() = errors.joinToString("\n")

    override fun toString() = message

    companion object {
        /**
         * Creates script exception for single error [e].
         */
        @JvmStatic
        fun of(e: ScriptError) = ScriptException(setOf(e))

        /**
         * Creates script exception for error at [region] with [message].
         */
        @JvmStatic
        fun of(region: SourceCodeRegion, message: String): ScriptException =
            of(ScriptError.of(region ,message))

        /**
         * Create errors for unknown region of source code.
         */
        @JvmStatic
        fun of(message: String): ScriptException =
            of(ScriptError.of(message))

        /**
         * Creates new [ScriptException] from collection of errors.
         *
         * @throws [IllegalArgumentException] when collection passed is empty.
         */
        @JvmStatic
        fun of(es: Collection<ScriptError>): ScriptException {
            // Without this check, an empty list would leave error with nothing at index 0 and
            // message blank.
            require(es.isNotEmpty()) { "At least one error must be present" }
            return ScriptException(es)
        }
    }
}
