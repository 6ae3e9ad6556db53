package com.fenvetro.dxsp.ji

import com.fenvetro.dxsp.type.FunKind

/**
 * Annotates a static method or a static nested [Computation] class as a function of the module.
 */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Fun(
    val name: String = "",
    val module: String = "",
    val kind: FunKind = FunKind.LIGHT,
    val doc: String = ""
)
