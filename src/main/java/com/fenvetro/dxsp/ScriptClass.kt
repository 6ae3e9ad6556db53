package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.FunType

/**
 * [ScriptClass] represents an object of a [ScriptMeta.isClass] type.
 */
interface ScriptClass {
    /**
     * The script meta of this type.
     */
    val meta: ScriptMeta

    /**
     * See [ScriptEvaluator.getType].
     */
    val type: FunType get() = meta.type
}
