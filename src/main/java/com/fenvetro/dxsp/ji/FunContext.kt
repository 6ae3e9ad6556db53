/*
 * Gives a running function its current tick and environment; getEnvAs errors on a null
 * environment, then casts without checking.
 */
package com.fenvetro.dxsp.ji

/**
 * Function runtime execution context.
 */
interface FunContext {
    fun getCurrentTick(): Int
    fun getEnv(): Any?

    @Suppress("UNCHECKED_CAST")
    fun <T> getEnvAs(): T = (getEnv()
        ?: error("Environment must not be null")) as T
}
