package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.FunContext

/**
 * [DomainSeriesDelegate] represents functionality of [DomainSeries] implemented by domain.
 *
 * It may work with values of series and, optionally, provide support for forking.
 */
interface DomainSeriesDelegate {

    /**
     * Resize series capacity to fit at least `size` number of elements (offsets 0 .. `size-1`).
     */
    fun ensureSize(size: Int)

    /**
     * Get this series value as boolean.
     */
    fun getValueAsBoolean(ctx: FunContext, offset: Int): Boolean {
        // Default for series that cannot be read as boolean. A delegate must override the accessor
        // matching its result type, or reading the value throws at runtime.
        throw UnsupportedOperationException("Unable to get value as boolean")
    }

    /**
     * Get this series value as double.
     */
    fun getValueAsDouble(ctx: FunContext, offset: Int): Double {
        // Same rule as the boolean accessor, for double results.
        throw UnsupportedOperationException("Unable to get value as double")
    }

    /**
     * Get this series value.
     */
    fun getValue(ctx: FunContext, offset: Int): Any? {
        throw UnsupportedOperationException("Unable to get value")
    }

    /**
     * Fork this delegate into a new context.
     */
    fun fork(newCtx: FunContext): DomainSeriesDelegate {
        // By default a delegate cannot be forked, so fork throws unless overridden.
        throw UnsupportedOperationException("Forking is not supported")
    }

    /**
     * A provider used to create [DomainSeriesDelegate] instance from expression context if needed
     * (typically result of this domain series needs to be computed).
     */
    fun interface Provider {
        /**
         * Being a fun interface, a lambda taking context and template can be given to
         * Builder.setDelegateProvider.
         */
        operator fun invoke(context: FunContext, template: DomainSeriesTemplate): DomainSeriesDelegate
    }
}
