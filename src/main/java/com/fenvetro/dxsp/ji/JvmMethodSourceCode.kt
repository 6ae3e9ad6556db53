package com.fenvetro.dxsp.ji

import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * Java method source code.
 */

class JvmMethodSourceCode(val sourceMethod: Method, config: Config) :
    JvmReflectSourceCode(buildSourceCodeId(sourceMethod), config) {
        companion object {
            /**
             * Creates a new source code from a [Fun] annotated Java method
             * using simple name and documentation markdown from the annotation.
             *
             * @param method a [Fun] annotated java method
             */
            @JvmStatic
            fun of(method: Method): JvmMethodSourceCode {
                // Throws IllegalStateException without @Fun; collectAnnotatedMethods checks for
                // the annotation first, so it never reaches this.
                val annotation = method.getAnnotation(Fun::class.java)
                    ?: error("method does not have @${Fun::class.java.simpleName} annotation: $method")

                // An empty annotation name falls back to the method name, which must not contain
                // '$'.
                val simpleName = annotation.name.ifEmpty { method.getMethodName() }
                val config = Config(annotation.module, simpleName, annotation.kind, annotation.doc)

                return JvmMethodSourceCode(method, config)
            }

            /**
             * Creates a new source code from a [Fun] annotated Java method
             * using specified provided simple name and documentation markdown.
             * If config is null, then [of] is used instead; if its simple name is empty,
             * the name of the method is used.
             *
             * @param method a [Fun] annotated java method
             * @param config an optional configuration
             */
            @JvmStatic
            fun of(method: Method, config: Config?): JvmMethodSourceCode =
                if (config == null) of(method)
                else JvmMethodSourceCode(method, if(config.simpleName.isNotEmpty()) {
                    config
                } else {
                    // The method-name check also applies here, so an empty config name can still
                    // throw IllegalArgumentException.
                    config.copy(simpleName = method.getMethodName())
                })

            /**
             * Collects sources from all the [Fun] annotated Java methods of a Java class.
             *
             * @param aClass a Java class
             */
            @JvmStatic
            fun collectAnnotatedMethods(aClass: Class<*>): Collection<JvmMethodSourceCode> {
                val sources = mutableListOf<JvmMethodSourceCode>()

                // declaredMethods excludes inherited methods; instance methods are skipped even
                // when annotated.
                for (m in aClass.declaredMethods) {
                    if (Modifier.isStatic(m.modifiers)) {
                        if (m.isAnnotationPresent(Fun::class.java)) {
                            sources += of(m)
                        }
                    }
                }

                return sources
            }

            /**
             * A name containing '$' is rejected with IllegalArgumentException rather than used as
             * the simple name.
             */
            private fun Method.getMethodName(): String = name
                .takeIf { !it.contains("$") } ?: throw IllegalArgumentException("method name must not contain '$' character: $name")

            /**
             * Parameter types are not part of the id, so all overloads share one, e.g.
             * "method:com.x.Funs#sum".
             */
            private fun buildSourceCodeId(m: Method): String = "method:${m.declaringClass.name}#${m.name}"
        }
    }
