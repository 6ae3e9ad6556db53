package com.fenvetro.dxsp.ji

import com.fenvetro.dxsp.source.SourceCode
import com.fenvetro.dxsp.type.FunKind

abstract class JvmReflectSourceCode(override val sourceCodeId: String, private val config: Config) :
    SourceCode {
    /**
     * JVM reflect source code configuration.
     */
    data class Config(
        val moduleName: String,
        val simpleName: String,
        val kind: FunKind,
        val doc: String
    )

    /**
     * Reflected sources have no backing file, so this is always null.
     */
    override val fileName: String? get() = null

    override val langName: String get() = LANG_NAME

    override val moduleName: String get() = config.moduleName

    override val simpleName: String get() = config.simpleName

    val kind: FunKind
        get() = config.kind
    val docString: String
        get() = config.doc

    /**
     * @return simple class name followed by the source code id in parentheses
     */
    override fun toString(): String {
        // Gives e.g. "JvmMethodSourceCode(method:com.x.Funs#sum)".
        return javaClass.simpleName + "(" + sourceCodeId + ")"
    }

    companion object {
        const val LANG_NAME = "jvmreflect"

        /**
         * Collects sources from all the [Fun] annotated Java methods and classes of a given class.
         *
         * @param aClass a Java class
         */
        @JvmStatic
        fun collectAnnotated(aClass: Class<*>): Collection<JvmReflectSourceCode> {
            val sources: MutableList<JvmReflectSourceCode> = mutableListOf()
            // Methods come before nested classes; within each group the order is whatever
            // reflection returns, which is unspecified.
            sources.addAll(JvmMethodSourceCode.collectAnnotatedMethods(aClass))
            sources.addAll(JvmClassSourceCode.collectAnnotatedClasses(aClass))

            return sources
        }
    }
}
