package com.fenvetro.dxsp

import com.fenvetro.dxsp.source.SourceCodeRegion

/**
 * Class that represents error in script.
 */
data class ScriptError(
    /**
     * Region of source code with script.
     */
    val region: SourceCodeRegion,

    /**
     * Error message.
     */
    val message: String
) {
    /**
     * ScriptException.message joins these lines with newlines, one error per line.
     */
    override fun toString() = "$region: $message"

    companion object {
        @JvmStatic
        fun of(region: SourceCodeRegion, msg: String) = ScriptError(region, msg)

        /**
         * Create error for unknown region of source code.
         */
        @JvmStatic
        fun of(msg: String) = of(SourceCodeRegion.ofUnknown(), msg)
    }
}
