// Part of the stand-in for the platform core shell (see README.md): Shell and Shell.Builder.
package com.fenvetro.dxsp.core

import com.fenvetro.dxsp.DomainSeriesTemplate
import com.fenvetro.dxsp.Report
import com.fenvetro.dxsp.Script
import com.fenvetro.dxsp.ScriptElementMeta.Kind
import com.fenvetro.dxsp.ScriptError
import com.fenvetro.dxsp.Shell
import com.fenvetro.dxsp.ji.JvmReflectSourceCode
import com.fenvetro.dxsp.source.FileSourceCodeCollector
import com.fenvetro.dxsp.source.SourceCode
import com.fenvetro.dxsp.source.SourceCodeRegion
import java.nio.file.Files
import java.nio.file.Path

/** Loads the stand-in core shell for [Shell.createCoreShell]. */
class CoreShellService : Shell.Service {
    override fun load(): Shell = CoreShell(Registry().apply {
        for (source in JvmReflectSourceCode.collectAnnotated(Std::class.java)) {
            elements[source.fullName] = Element(Kind.SCRIPT, source.moduleName, source.simpleName, compileJvm(source))
        }
    })
}

internal class CoreShell(private val registry: Registry) : Shell {
    override fun createScript(source: SourceCode): Report<Script> {
        val errors = mutableListOf<ScriptError>()
        return Report.of(registry.compile(source, errors)?.let { CoreScript(it, registry, it.defaults) }, errors)
    }

    /** An element by full name, else a file under the `path` option whose full name is [name]. */
    override fun loadScript(name: String): Report<Script> {
        val element = registry.elements[name]?.takeIf { it.kind == Kind.SCRIPT }
        if (element != null) return Report.ofValue(CoreScript(element.valueAsScript, registry, element.valueAsScript.defaults))
        val source = registry.options[CoreShellBuilder.PATH]?.let { path ->
            FileSourceCodeCollector.of(Path.of(path)).collect().firstOrNull { it.fullName == name }
        }
        return if (source != null) createScript(source) else Report.ofErrors(listOf(ScriptError.of("module not found: $name")))
    }

    override fun forkBuilder(): Shell.Builder = CoreShellBuilder(registry)

    override val paramValueFactory: Registry get() = registry

    override fun getEnumType(enumClass: Class<out Enum<*>>) = registry.getEnumType(enumClass)

    override fun getClassType(aClass: Class<*>) = registry.getClassType(aClass)

    override val moduleMeta: List<CoreModuleMeta> get() = registry.moduleMeta()

    override fun isLanguageAvailable(langName: String) = registry.isLanguageAvailable(langName)
}

internal class CoreShellBuilder(base: Registry) : Shell.Builder {
    private val registry = base.copy()
    private val added = mutableListOf<Element>()
    private val sources = mutableListOf<SourceCode>()
    private val preludeModules = mutableListOf<String>()
    private val preludeElements = mutableListOf<String>()

    override val paramValueFactory: Registry get() = registry

    override val typeFactory: Registry get() = registry

    override fun createDomainSeriesTemplateBuilder() = CoreTemplateBuilder(registry)

    override fun addDomainSeriesTemplate(template: DomainSeriesTemplate) =
        add(Kind.SCRIPT, template.fullName, template as CoreTemplate)

    override fun addSources(sources: Collection<SourceCode>) = apply { this.sources += sources }

    override fun setOption(name: String) = apply { registry.options[name] = null }

    override fun setOption(name: String, value: String) = apply { registry.options[name] = value }

    override fun applyDefaultConfiguration() = setOption(JvmReflectSourceCode.LANG_NAME).addModuleToPrelude("std")

    override fun addModuleToPrelude(moduleName: String) = apply { preludeModules += moduleName }

    override fun addElementToPrelude(fullName: String) = apply { preludeElements += fullName }

    override fun addEnumType(fullName: String, enumClass: Class<out Enum<*>>) =
        add(Kind.TYPE, fullName, CoreEnumType(fullName, enumClass).also { registry.enumTypes[enumClass] = it })

    override fun getEnumType(enumClass: Class<out Enum<*>>) = registry.getEnumType(enumClass)

    override fun addClassType(fullName: String, aClass: Class<*>) =
        add(Kind.TYPE, fullName, CoreClassType(fullName, aClass).also { registry.classTypes[aClass] = it })

    override fun getClassType(aClass: Class<*>) = registry.getClassType(aClass)

    override fun addConstValue(fullName: String, value: Boolean) = add(Kind.CONST, fullName, registry.createBool(value))

    override fun addConstValue(fullName: String, value: Double) = add(Kind.CONST, fullName, registry.createNum(value))

    override fun addConstValue(fullName: String, value: String) = add(Kind.CONST, fullName, registry.createStr(value))

    /** The enum type is looked up at [build], when every type is registered. */
    override fun addConstValue(fullName: String, value: Enum<*>) = add(Kind.CONST, fullName, value)

    private fun add(kind: Kind, fullName: String, value: Any) =
        apply { added += Element(kind, moduleOf(fullName), simpleOf(fullName), value) }

    override fun build(): Report<Shell> {
        val registry = registry.copy()
        val errors = mutableListOf<ScriptError>()
        for ((name, value) in registry.options) when (name) {
            JvmReflectSourceCode.LANG_NAME -> {}
            PATH -> if (value == null || !Files.isDirectory(Path.of(value))) errors += ScriptError.of("path is not a directory: $value")
            else -> errors += ScriptError.of("unknown option: $name")
        }
        val elements = added.map { Element(it.kind, it.moduleName, it.simpleName, it.value) } +
            sources.map { Element(Kind.SCRIPT, it.moduleName, it.simpleName, null, it) }
        for (element in elements) {
            val enum = element.value as? Enum<*>
            if (enum != null) {
                val type = registry.getEnumTypeOrNull(enum.declaringJavaClass)
                if (type == null) {
                    errors += ScriptError.of("unknown type: ${enum.declaringJavaClass.name}")
                    continue
                }
                element.value = CoreValue(type, enum)
            }
            if (registry.elements.putIfAbsent(element.fullName, element) != null) {
                errors += ScriptError.of(element.source?.region ?: SourceCodeRegion.ofUnknown(), "duplicate name: ${element.fullName}")
            }
        }
        for (module in preludeModules) {
            val inModule = registry.elements.values.filter { it.moduleName == module }
            if (inModule.isEmpty()) errors += ScriptError.of("unknown module: $module")
            inModule.forEach { registry.prelude[it.simpleName] = it.fullName }
        }
        for (fullName in preludeElements) {
            val element = registry.elements[fullName]
            if (element == null) errors += ScriptError.of("unknown element: $fullName")
            else registry.prelude[element.simpleName] = fullName
        }
        for (element in registry.elements.values.toList()) registry.def(element, errors, SourceCodeRegion.ofUnknown())
        return if (errors.isEmpty()) Report.ofValue(CoreShell(registry)) else Report.ofErrors(errors)
    }

    companion object {
        const val PATH = "path"
    }
}
