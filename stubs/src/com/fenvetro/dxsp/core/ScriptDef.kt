// Part of the stand-in for the platform core shell (see README.md): the compiled form of a script element.
package com.fenvetro.dxsp.core

import com.fenvetro.dxsp.ScriptLangMeta
import com.fenvetro.dxsp.ScriptMeta
import com.fenvetro.dxsp.util.mergeFullName

/**
 * A callable element (dxsp script, java function or domain series template) and its meta.
 * [defaults] holds one entry per parameter, null for a parameter without a default.
 */
internal abstract class ScriptDef(
    override val moduleName: String,
    override val simpleName: String,
    override val type: CoreFunType,
    override val langMeta: ScriptLangMeta?,
    override val docString: String?,
    val defaults: List<CoreValue?>,
    val paramDocs: List<String?> = emptyList(),
    override val resultDocString: String? = null,
    private val resultDocs: Map<String, String> = emptyMap()
) : ScriptMeta {
    override val fullName: String get() = mergeFullName(moduleName, simpleName)

    override fun getParamDefault(paramIndex: Int): CoreValue? = defaults.getOrNull(paramIndex)
    override fun getParamDefault(paramName: String): CoreValue? = type.getParam(paramName)?.let { defaults[it.index] }
    override fun getParamDocString(paramIndex: Int): String? = paramDocs.getOrNull(paramIndex)
    override fun getParamDocString(paramName: String): String? =
        type.getParam(paramName)?.let { paramDocs.getOrNull(it.index) }
    override fun getResultDocString(fieldName: String): String? = resultDocs[fieldName]

    /** The value of a call in [process], with [args] the nodes of all its parameters. */
    abstract fun instantiate(process: CoreProcess, args: List<Node>): Node

    override fun toString() = fullName
}
