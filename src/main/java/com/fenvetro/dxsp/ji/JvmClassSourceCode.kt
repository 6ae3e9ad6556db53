package com.fenvetro.dxsp.ji

import java.lang.reflect.Modifier

/**
 * Java nested class source code.
 */
class JvmClassSourceCode(
    val sourceClass: Class<*>,
    config: Config
) : JvmReflectSourceCode(buildSourceCodeId(sourceClass), config) {

    companion object {
        /**
         * Creates a new source code from a [Fun] annotated Java class
         * using simple name and documentation markdown from the annotation.
         *
         * @param aClass a [Fun] annotated Java class
         */
        @JvmStatic
        fun of(aClass: Class<*>): JvmClassSourceCode {
            // Throws IllegalStateException without @Fun; collectAnnotatedClasses checks for the
            // annotation first, so it never reaches this.
            val annotation = aClass.getAnnotation(Fun::class.java)
                ?: error("class does not have @${Fun::class.java.simpleName} annotation: $aClass")

            // An empty annotation name falls back to the class simple name, e.g. "Inner" for a
            // nested class Outer.Inner.
            val simpleName = annotation.name.ifEmpty { aClass.simpleName }
            val config = Config(annotation.module, simpleName, annotation.kind, annotation.doc)

            return JvmClassSourceCode(aClass, config)
        }

        /**
         * Creates a new source code from a [Fun] annotated Java class
         * using specified provided simple name and documentation markdown.
         * If config is null, then [of] is used instead; if its simple name is empty,
         * the simple name of the class is used.
         *
         * @param aClass a [Fun] annotated Java class
         * @param config an optional configuration
         */
        @JvmStatic
        fun of(aClass: Class<*>, config: Config?): JvmClassSourceCode =
            if (config == null) of(aClass)
            else JvmClassSourceCode(aClass, if(config.simpleName.isNotEmpty()) {
                config
            } else {
                // Config is a data class, so copy keeps module, kind and doc and replaces only the
                // name.
                config.copy(simpleName = aClass.simpleName)
            })

        /**
         * Creates a new source code from the annotated java class using simple name and documentation markdown from the annotation.
         *
         * @param T a [Fun] annotated java class
         */
        inline fun <reified T> of(): JvmClassSourceCode = of(T::class.java)

        /**
         * Collects sources from all the [Fun] annotated Java nested classes of a given class.
         *
         * @param aClass a Java class
         */
        @JvmStatic
        fun collectAnnotatedClasses(aClass: Class<*>): Collection<JvmClassSourceCode> {
            val sources = mutableListOf<JvmClassSourceCode>()

            // declaredClasses covers only directly nested classes; inner (non-static) classes are
            // skipped even when annotated.
            for (c in aClass.declaredClasses) {
                if (Modifier.isStatic(c.modifiers)) {
                    if (c.isAnnotationPresent(Fun::class.java)) {
                        sources += of(c)
                    }
                }
            }

            return sources
        }

        /**
         * The "class:" prefix keeps these ids apart from method ids, e.g.
         * "class:com.x.Outer$Inner".
         */
        private fun buildSourceCodeId(aClass: Class<*>): String = "class:${aClass.name}"
    }
}
