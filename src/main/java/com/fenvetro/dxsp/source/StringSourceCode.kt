/*
 * Holds source text that is already in memory, along with its identifying names, and returns that
 * text unchanged when read. Instances are normally made through the nested builder, which collects
 * the fields through chained setters. The builder checks that the required fields are set only
 * when build is called.
 */
package com.fenvetro.dxsp.source

/**
 * Source code that is already loaded in memory and allows working with the resulting string.
 */
class StringSourceCode(
    override val sourceCodeId: String,
    override val langName: String,
    override val moduleName: String,
    override val simpleName: String,
    private val content: String,
) : TextSourceCode {
    /**
     * Always null, so callers get no file path for this source.
     */
    override val fileName: String?
        get() = null

    override fun readSourceAsString(): String = content

    /**
     * The whole content is included, so large sources produce equally large strings.
     */
    override fun toString() = "StringSourceCode(" +
        "region=$region, " +
        "lang=$langName, " +
        "content=$content" +
        ')'

    /**
     * Builder for [StringSourceCode].
     */
    class Builder {
        private var sourceCodeId: String? = null
        private var langName: String? = null
        /**
         * Defaults to an empty string, so build succeeds without setModuleName, unlike the other
         * four fields.
         */
        private var moduleName: String = ""
        private var simpleName: String? = null
        private var content: String? = null

        fun setSourceCodeId(sourceCodeId: String): Builder {
            this.sourceCodeId = sourceCodeId
            return this
        }

        fun setLangName(langName: String): Builder {
            this.langName = langName
            return this
        }

        fun setModuleName(moduleName: String): Builder {
            this.moduleName = moduleName
            return this
        }

        fun setSimpleName(simpleName: String): Builder {
            this.simpleName = simpleName
            return this
        }

        fun setContent(content: String): Builder {
            this.content = content
            return this
        }

        /**
         * Throws IllegalStateException naming the first unset field, checked in argument order:
         * sourceCodeId, langName, simpleName, content.
         */
        fun build(): StringSourceCode {
            return StringSourceCode(
                sourceCodeId.checkNotNull("sourceCodeId"),
                langName.checkNotNull("langName"),
                moduleName,
                simpleName.checkNotNull("simpleName"),
                content.checkNotNull("content"),
            )
        }

        /**
         * Shortcut that sets the content and builds in one call; the builder keeps its other
         * values for reuse.
         */
        fun andContent(content: String) =
            setContent(content).build()

        private fun <T : Any> T?.checkNotNull(id: String): T =
            checkNotNull(this) { "$id is null" }
    }

    companion object {
        /**
         * Returns a new [StringSourceCode] builder.
         */
        @JvmStatic
        fun newBuilder(langName: String) = Builder().setLangName(langName)
    }
}
