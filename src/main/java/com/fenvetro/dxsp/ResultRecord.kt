package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.RecType
import com.fenvetro.dxsp.type.ValueType

/**
 * You can obtain a result of computation for a particular [Process] via [Process.result].
 * The resulting type [ValueType] of the script is a shape made out of basic [ValueType] primitives
 * and [RecType] type constructor.
 */
interface ResultRecord {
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
     * The [ResultSeries] that corresponds to its [ResultRecord]. It should only be
     * not `null` for [ResultRecord] that has non-Record type.
     */
    val series: ResultSeries?

    /**
     * A list of subrecords (only non-empty for [ResultRecord] with a [RecType]).
     */
    val fields: List<ResultRecord>

    /**
     * Gets a sub-record by field [name], or `null` if this record has no such field.
     */
    fun getField(name: String): ResultRecord? =
        (type as? RecType)?.getField(name)?.let { fields[it.index] }
}
