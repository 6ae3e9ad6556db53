// Part of the stand-in for the platform core shell (see README.md): Script and Script.Builder.
package com.fenvetro.dxsp.core

import com.fenvetro.dxsp.Process
import com.fenvetro.dxsp.Report
import com.fenvetro.dxsp.Script
import com.fenvetro.dxsp.ScriptConst
import com.fenvetro.dxsp.ScriptError
import com.fenvetro.dxsp.ScriptException
import com.fenvetro.dxsp.ScriptParamValue
import com.fenvetro.dxsp.type.EnumType

/** A top-level script: [def] with a value (set or default, null when none) for each parameter. */
internal class CoreScript(val def: ScriptDef, val registry: Registry, val values: List<CoreValue?>) : Script {
    override val meta: ScriptDef get() = def

    override fun getParamValue(paramName: String): CoreValue? = def.type.getParam(paramName)?.let { values[it.index] }

    override fun hasUnsetParams() = values.any { it == null }

    override fun forkBuilder(): Script.Builder = CoreScriptBuilder(this)

    override fun createProcess() = createProcess(null)

    override fun createProcess(env: Any?): Report<Process> {
        val unset = def.type.params.filter { values[it.index] == null }
        if (unset.isNotEmpty()) return Report.ofErrors(unset.map { ScriptError.of("parameter not set: ${it.label}") })
        return try {
            Report.ofValue(CoreProcess(this, env, true, null))
        } catch (e: ScriptException) {
            e.getReport()
        }
    }
}

/** Records parameter settings; [createScript] checks them. */
internal class CoreScriptBuilder(private val script: CoreScript) : Script.Builder {
    private val settings = mutableListOf<Pair<Any, Any>>()

    override fun setParam(paramIndex: Int, paramValue: ScriptParamValue) = apply { settings += paramIndex to paramValue }

    override fun setParam(paramIndex: Int, paramValue: ScriptConst) = apply { settings += paramIndex to paramValue }

    override fun setParam(paramIndex: Int, paramValue: String) = apply { settings += paramIndex to paramValue }

    override fun setParam(paramName: String, paramValue: ScriptParamValue) = apply { settings += paramName to paramValue }

    override fun setParam(paramName: String, paramValue: ScriptConst) = apply { settings += paramName to paramValue }

    override fun setParam(paramName: String, paramValue: String) = apply { settings += paramName to paramValue }

    override fun createScript(): Report<Script> {
        val params = script.def.type.params
        val values = script.values.toMutableList()
        val errors = mutableListOf<ScriptError>()
        for ((key, setting) in settings) {
            val param = if (key is Int) params.getOrNull(key) else params.firstOrNull { it.name == key }
            if (param == null) {
                errors += ScriptError.of("unknown parameter: $key")
                continue
            }
            val value = if (setting is String) parse(param, setting, errors) ?: continue else setting as CoreValue
            val problem = argError(param, value.type, value.kind == ScriptParamValue.Kind.CONST)
            if (problem != null) errors += ScriptError.of(problem) else values[param.index] = value
        }
        return if (errors.isEmpty()) Report.ofValue(CoreScript(script.def, script.registry, values)) else Report.ofErrors(errors)
    }

    /** [text] as a dxsp expression, or the bare name of a constant of an enum parameter. */
    private fun parse(param: CoreParam, text: String, errors: MutableList<ScriptError>): CoreValue? {
        (param.type as? EnumType)?.getEnumValueOrNull(text)?.let { return CoreValue(param.type, it) }
        val before = errors.size
        val value = DxspCompiler(script.registry, "parameter ${param.label}", text, errors).value()?.let { paramValue(it) }
        if (value == null && errors.size == before) {
            errors += ScriptError.of("parameter ${param.label} must be a constant or a domain series")
        }
        return value
    }
}
