package com.fenvetro.dxsp.ji

import kotlin.reflect.KClass

/**
 * Annotates reference value arguments (I/O constants) of the Fun.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class In(
    val name: String = "",
    val size: String = "1",
    val type: String = "",
    val classType: KClass<*> = Unit::class,
    val doc: String = ""
) {
    companion object {
        const val UNNAMED = "<unnamed>"
    }
}
