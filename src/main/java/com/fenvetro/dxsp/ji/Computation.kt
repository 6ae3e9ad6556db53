/*
 * Declares a unit of computation whose fork, unless overridden, always throws
 * UnsupportedOperationException.
 */
package com.fenvetro.dxsp.ji

interface Computation {
    fun compute()
    fun fork(ctx: ForkContext): Computation =
        throw UnsupportedOperationException("Forking procedure is not supported by class ${javaClass.name}")
}
