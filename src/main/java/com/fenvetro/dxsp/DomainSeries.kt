package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ValueType

/**
 * [DomainSeries] represents an implementation of a series running in a domain system.
 */
interface DomainSeries {
    /**
     * This template was used to create this DomainSeries.
     */
    val template: DomainSeriesTemplate

    /**
     * @see DomainSeriesTemplate.moduleName
     */
    val moduleName: String get() = template.moduleName

    /**
     * @see DomainSeriesTemplate.simpleName
     */
    val simpleName: String get() = template.simpleName

    /**
     * @see DomainSeriesTemplate.fullName
     */
    val fullName: String get() = template.fullName

    /**
     * @see DomainSeriesTemplate.resultType
     */
    val resultType: ValueType get() = template.resultType

    /**
     * [DomainSeriesDelegate] used as backend for this domain series.
     */
    val delegate: DomainSeriesDelegate?

    /**
     * See [ResultSeries.currentValueAsBoolean].
     */
    var currentValueAsBoolean: Boolean

    /**
     * See [ResultSeries.currentValueAsDouble].
     */
    var currentValueAsDouble: Double

    /**
     * See [ResultSeries.currentValue].
     */
    var currentValue: Any?
}
