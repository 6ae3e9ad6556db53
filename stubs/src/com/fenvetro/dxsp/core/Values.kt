// Part of the stand-in for the platform core shell (see README.md): constants and parameter values.
package com.fenvetro.dxsp.core

import com.fenvetro.dxsp.DomainSeriesTemplate
import com.fenvetro.dxsp.ScriptClass
import com.fenvetro.dxsp.ScriptConst
import com.fenvetro.dxsp.ScriptParamValue
import com.fenvetro.dxsp.type.ValueType

/**
 * A value of a [type]: a constant (Boolean, Double, String or Enum; kind CONST), or a
 * domain series template bound to its arguments (kind DATA).
 */
internal data class CoreValue(override val type: ValueType, val value: Any) : ScriptConst, ScriptParamValue {
    override val kind: ScriptParamValue.Kind
        get() = if (value is DomainSeriesTemplate) ScriptParamValue.Kind.DATA else ScriptParamValue.Kind.CONST

    override val valueAsBoolean: Boolean get() = value as? Boolean ?: wrongKind("boolean")
    override val valueAsDouble: Double get() = value as? Double ?: wrongKind("number")
    override val valueAsString: String get() = value as? String ?: wrongKind("string")
    override val valueAsEnum: Enum<*> get() = value as? Enum<*> ?: wrongKind("enum")
    override val valueAsDomainSeriesTemplate: DomainSeriesTemplate
        get() = value as? DomainSeriesTemplate ?: wrongKind("domain series")

    override fun getValueAsConst(): ScriptConst {
        check(kind == ScriptParamValue.Kind.CONST) { "not a constant: $this" }
        return this
    }

    override fun getValueAsRef(): ScriptClass = wrongKind("reference")

    private fun wrongKind(what: String): Nothing = throw IllegalStateException("not a $what value: $this")

    override fun toString() = if (value is String) "\"$value\"" else value.toString()
}
