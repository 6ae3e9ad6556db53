package com.fenvetro.dxsp

/**
 * Script language meta-data.
 */
data class ScriptLangMeta(
    /**
     * Language name.
     */
    val name: String,
    /**
     * Default file name extension, `null` for unknown.
     */
    val fileExtension: String? = null
) {
    override fun toString(): String = buildString {
        append("Lang(name=")
        append(name)
        // With no extension the text is just Lang(name=…); otherwise Lang(name=…, ext=…).
        if (fileExtension != null) append(", ext=").append(fileExtension)
        append(")")
    }
}
