package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ValueType

/**
 * A sample value of the particular series during the particular tick.
 *
 * The value can be of [boolean][Boolean] or [double][Double] type
 *
 * If available, the value of this [ResultSeries] can be accessed using [ResultSeries.currentValueAsBoolean] or
 * [ResultSeries.currentValueAsDouble].
 * Always check the [ResultSeries.type] of the [ResultSeries] to know
 * which type is supported for specific accessor.
 */
interface ResultSeries {
    /**
     * See [ScriptElement.generatedName].
     */
    val generatedName: String

    /**
     * See [ScriptElement.type].
     */
    val type: ValueType

    /**
     * See [ScriptElement.isConst].
     */
    val isConst: Boolean

    /**
     * See [ScriptElement.prefetch].
     */
    val prefetch: Int

    /**
     * See [ScriptElement.isValueAvailable].
     */
    val isValueAvailable: Boolean

    /**
     * Returns the `boolean` value of this [ResultSeries] during the current tick.
     * It is an equivalent to [currentValue], only avoids unnecessary boxing and unboxing overhead.
     */
    val currentValueAsBoolean: Boolean

    /**
     * Returns the `double` value of this [ResultSeries] during the current tick.
     * It is an equivalent to [currentValue], only avoids unnecessary boxing and unboxing overhead.
     */
    val currentValueAsDouble: Double

    /**
     * Returns the object value of this [ResultSeries] during the current tick.
     */
    val currentValue: Any?

    /**
     * [DomainSeries] referred to by this [ResultSeries], or `null` when this [ResultSeries]
     * is not connected to a [DomainSeries].
     */
    val domainSeriesOrNull: DomainSeries?
}
