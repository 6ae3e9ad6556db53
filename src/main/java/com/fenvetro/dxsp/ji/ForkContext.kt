package com.fenvetro.dxsp.ji

/**
 * Computational Fork context. Provides access to external resources in the forked computation.
 *
 * <p>The functions defined by this interface shall be safe to call from the forked computation meaning
 * that they shall be fully synchronized. If some specific context requires its own specific access
 * synchronization then it shall be implemented internally in this class so that a single thread-safe
 * instance of this class can be shared between all the forks with this context.
 */
interface ForkContext {
    /**
     * Forks call this concurrently through one shared context, so implementations must be
     * thread-safe as stated above.
     */
    fun getFunContext(): FunContext
}
