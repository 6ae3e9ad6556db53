package com.fenvetro.dxsp.source

import java.io.IOException

/**
 * [SourceCode], which is expected to be read as a string.
 */
interface TextSourceCode : SourceCode {
    /**
     * Reads this source in its entirety into a String.
     */
    @Throws(IOException::class)
    fun readSourceAsString(): String
}
