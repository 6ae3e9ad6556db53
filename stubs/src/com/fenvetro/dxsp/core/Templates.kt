// Part of the stand-in for the platform core shell (see README.md): domain series templates.
package com.fenvetro.dxsp.core

import com.fenvetro.dxsp.DomainSeriesDelegate
import com.fenvetro.dxsp.DomainSeriesTemplate
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.ValueType

/**
 * A domain series template. As registered, [values] are the defaults of its parameters;
 * bound in a process by [bind], they are the arguments of the call.
 */
internal class CoreTemplate(
    moduleName: String,
    simpleName: String,
    params: List<CoreParam>,
    resultType: ValueType,
    defaults: List<CoreValue?>,
    paramDocs: List<String?>,
    resultDocString: String?,
    val provider: DomainSeriesDelegate.Provider?,
    val values: List<CoreValue?> = defaults
) : ScriptDef(moduleName, simpleName, CoreFunType(FunKind.LIGHT, params, resultType), null, null,
    defaults, paramDocs, resultDocString), DomainSeriesTemplate {

    override val resultType: ValueType get() = type.resultType

    override fun getParamValue(name: String): CoreValue? = type.getParam(name)?.let { values[it.index] }

    override fun instantiate(process: CoreProcess, args: List<Node>) =
        process.domainSeries(bind(args.map { CoreValue(it.type, (it as ConstNode).value!!) }))

    fun bind(args: List<CoreValue>): CoreTemplate = CoreTemplate(moduleName, simpleName, type.params, resultType,
        defaults, paramDocs, resultDocString, provider,
        defaults.mapIndexed { i, d -> args.getOrElse(i) { d } })

    override fun toString() = if (values.isEmpty()) fullName else values.joinToString(", ", "$fullName(", ")")
}

internal class CoreTemplateBuilder(private val registry: Registry) : DomainSeriesTemplate.Builder {
    private class Param(val name: String, val type: ValueType, val defaultValueExpr: String?, val docString: String?)

    private var moduleName = ""
    private var simpleName: String? = null
    private var resultType: ValueType? = null
    private var resultDocString: String? = null
    private val params = mutableListOf<Param>()
    private var delegateProvider: DomainSeriesDelegate.Provider? = null

    override fun setModuleName(moduleName: String) = apply {
        require(moduleName.isEmpty() || MODULE_NAME.matches(moduleName)) { "invalid module name: $moduleName" }
        this.moduleName = moduleName
    }

    override fun setSimpleName(simpleName: String) = apply {
        require(SIMPLE_NAME.matches(simpleName)) { "invalid simple name: $simpleName" }
        this.simpleName = simpleName
    }

    override fun setFullName(fullName: String) = setModuleName(moduleOf(fullName)).setSimpleName(simpleOf(fullName))

    override fun setResultType(type: ValueType) = apply { resultType = type }

    override fun setResultDocString(docString: String) = apply { resultDocString = docString }

    override fun addParam(name: String, type: ValueType) = apply { params += Param(name, type, null, null) }

    override fun addParam(name: String, type: ValueType, docString: String) =
        apply { params += Param(name, type, null, docString) }

    override fun addOptionalParam(name: String, type: ValueType, defaultValueExpr: String) =
        apply { params += Param(name, type, defaultValueExpr, null) }

    override fun addOptionalParam(name: String, type: ValueType, defaultValueExpr: String, docString: String) =
        apply { params += Param(name, type, defaultValueExpr, docString) }

    override fun setDelegateProvider(delegateProvider: DomainSeriesDelegate.Provider) =
        apply { this.delegateProvider = delegateProvider }

    override fun build(): CoreTemplate {
        val simpleName = checkNotNull(simpleName) { "simple name is not set" }
        val resultType = checkNotNull(resultType) { "result type is not set" }
        val defaults = params.map { p ->
            p.defaultValueExpr?.let { expr ->
                val value = registry.constValue(expr)
                require(value != null && value.type == p.type) { "not a constant ${p.type} expression: $expr" }
                value
            }
        }
        val coreParams = params.mapIndexed { i, p -> CoreParam(i, p.type, true, p.defaultValueExpr != null, p.name) }
        return CoreTemplate(moduleName, simpleName, coreParams, resultType, defaults, params.map { it.docString },
            resultDocString, delegateProvider)
    }

    private companion object {
        val MODULE_NAME = Regex("[a-z0-9_]+(\\.[a-z0-9_]+)*")
        val SIMPLE_NAME = Regex("[A-Z][A-Z0-9]*")
    }
}
