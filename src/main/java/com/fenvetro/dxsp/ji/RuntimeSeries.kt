package com.fenvetro.dxsp.ji

/**
 * Series implementation object that shall be operated upon by a generic [Fun.Runtime] implementation.
 */
interface RuntimeSeries {
    fun getOffset(): Int
    fun getPrefetch(): Int
    fun getComputeBarrier(): Int
    fun ensureSize(size: Int)
    fun fork(ctx: ForkContext): RuntimeSeries

    /**
     * Reads take an offset, but writes only set the current value.
     */
    fun getValueAsBoolean(offset: Int): Boolean
    fun setCurrentValueAsBoolean(value: Boolean)

    fun getValueAsDouble(offset: Int): Double
    fun setCurrentValueAsDouble(value: Double)

    fun getValue(offset: Int): Any?
    fun setCurrentValue(value: Any?)
}
