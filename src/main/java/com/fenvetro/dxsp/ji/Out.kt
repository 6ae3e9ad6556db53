package com.fenvetro.dxsp.ji

import kotlin.reflect.KClass

/**
 * Annotates reference value result (I/O constant) of the Fun.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Out(
    val type: String = "",
    val classType: KClass<*> = Unit::class,
    val doc: String = ""
)
