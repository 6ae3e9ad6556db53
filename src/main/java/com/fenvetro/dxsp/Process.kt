package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ValueType

/**
 * A type for running a collection of scripts in a homogeneous stream processing pipeline.
 * Every process is created from a [Script] using [Script.createProcess] method.
 *
 * The collection of [ResultSeries] objects that are needed for the resulting script are
 * computed on each [compute] call by going through the stream of events.
 * See [ResultSeries] class description for details.
 *
 * **Important: an instance of this class is not synchronously thread-safe.**
 * It must be accessed with correct synchronization from multiple theads and/or may contain
 * other special thread affinity settings that are determined by the used domain.
 */
interface Process {
    /**
     * Obtain all domain series in a subtree of processing tree.
     */
    fun getAllDomainSeries(): List<DomainSeries>

    /**
     * Obtain all domain series in a subtree of processing tree by [name].
     */
    fun getAllDomainSeries(name: String): List<DomainSeries>

    /**
     * Compute series values for one tick in the main stream propagating through the processing pipeline.
     * After computation is completed straights to [result] series are updated.
     */
    fun compute()

    /**
     * See [FunContext.advance].
     */
    fun advance()

    /**
     * See [FunContext.reset].
     */
    fun reset()

    /**
     * Creates a new [Process] that replicates it current state and become totally independent from it.
     * Depending on the implementation, this method may cause not-so-fast [reset] operation.
     */
    fun fork(env: Any? = null): Process

    /**
     * Forks into new context with new environment for this context.
     */
    fun fork(env: Any?, forkable: Boolean): Process

    /**
     * The `currentTick` counts how many ticks have passed since the creation or last [reset].
     */
    val currentTick: Int

    /**
     * The script that was used to create the process.
     */
    val script: Script

    /**
     * See [ScriptEvaluator.getMeta].
     */
    val meta: ScriptMeta get() = script.meta

    /**
     * The type of the resulting script.
     */
    val resultType: ValueType get() = meta.resultType

    /**
     * See [ResultRecord.prefetch] and [ResultSeries.prefetch] for the details.
     */
    val prefetch: Int

    /**
     * Test if this result record has a value at all ticks.
     */
    val isResultValueAvailable: Boolean

    /**
     * Test if this result record has a value at all ticks.
     */
    @Deprecated("Replaced by isResultValueAvailable", ReplaceWith("this.isResultValueAvailable"), DeprecationLevel.ERROR)
    val isResultAvailable: Boolean get() = isResultValueAvailable

    /**
     * The collection of all [ResultSeries] objects that correspond to all the result series
     * in the script.
     */
    val result: ResultRecord
}
