// Part of the stand-in for the platform core shell (see README.md): what a shell or builder has registered.
package com.fenvetro.dxsp.core

import com.fenvetro.dxsp.ScriptElementMeta
import com.fenvetro.dxsp.ScriptError
import com.fenvetro.dxsp.ScriptException
import com.fenvetro.dxsp.ScriptLangMeta
import com.fenvetro.dxsp.ScriptModuleMeta
import com.fenvetro.dxsp.ScriptParamValue
import com.fenvetro.dxsp.ji.JvmReflectSourceCode
import com.fenvetro.dxsp.source.SourceCode
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.source.TextSourceCode
import com.fenvetro.dxsp.type.AnyType
import com.fenvetro.dxsp.type.ClassType
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType
import com.fenvetro.dxsp.util.mergeFullName
import java.io.IOException

/**
 * A module element. [value] is a [CoreValue] (CONST), a [ValueType] (TYPE) or a [ScriptDef] (SCRIPT);
 * for a source being built it is null until [source] is compiled.
 */
internal class Element(
    override val kind: ScriptElementMeta.Kind,
    override val moduleName: String,
    override val simpleName: String,
    var value: Any?,
    var source: SourceCode? = null
) : ScriptElementMeta {
    override val fullName: String get() = mergeFullName(moduleName, simpleName)
    override val valueAsScript: ScriptDef get() = value as? ScriptDef ?: throw IllegalStateException("not a script: $fullName")
    override val valueAsType: ValueType get() = value as? ValueType ?: throw IllegalStateException("not a type: $fullName")
    override val valueAsConst: CoreValue get() = value as? CoreValue ?: throw IllegalStateException("not a const: $fullName")
    override fun toString() = "$kind $fullName"
}

internal data class CoreModuleMeta(override val moduleName: String, override val elements: List<Element>) : ScriptModuleMeta

/**
 * The registrations of a shell: elements by full name, the prelude (simple name to full name),
 * enum and class types by java class, and options.
 */
internal class Registry(
    val elements: MutableMap<String, Element> = linkedMapOf(),
    val prelude: MutableMap<String, String> = linkedMapOf(),
    val enumTypes: MutableMap<Class<*>, EnumType> = linkedMapOf(),
    val classTypes: MutableMap<Class<*>, ClassType> = linkedMapOf(),
    val options: MutableMap<String, String?> = linkedMapOf()
) : ValueType.Factory, ScriptParamValue.Factory {

    fun copy() = Registry(LinkedHashMap(elements), LinkedHashMap(prelude), LinkedHashMap(enumTypes),
        LinkedHashMap(classTypes), LinkedHashMap(options))

    fun isLanguageAvailable(langName: String) =
        langName == DXSP.name || langName == JvmReflectSourceCode.LANG_NAME && JvmReflectSourceCode.LANG_NAME in options

    /** A type as written in a script: a primitive, `any`, or the full name of a registered type. */
    fun typeNamed(name: String): ValueType? = when (name) {
        PrimType.NUM.typeName -> PrimType.NUM
        PrimType.BOOL.typeName -> PrimType.BOOL
        PrimType.STR.typeName -> PrimType.STR
        AnyType.ANY.typeName -> AnyType.ANY
        else -> elements[name]?.value as? ValueType
    }

    fun moduleMeta(): List<CoreModuleMeta> =
        elements.values.groupBy { it.moduleName }.map { (module, elements) -> CoreModuleMeta(module, elements) }

    override fun getEnumType(enumClass: Class<out Enum<*>>): EnumType =
        getEnumTypeOrNull(enumClass) ?: throw IllegalArgumentException("enum type is not registered: ${enumClass.name}")

    override fun getEnumTypeOrNull(enumClass: Class<out Enum<*>>): EnumType? = enumTypes[enumClass]

    override fun getClassType(aClass: Class<*>): ClassType =
        getClassTypeOrNull(aClass) ?: throw IllegalArgumentException("class type is not registered: ${aClass.name}")

    override fun getClassTypeOrNull(aClass: Class<*>): ClassType? = classTypes[aClass]

    override fun createArrType(itemType: ValueType, size: Int): CoreArrType = CoreArrType.of(itemType, size)

    override fun createArrType(itemType: ValueType): CoreArrType = CoreArrType.of(itemType, 0)

    override fun createBool(value: Boolean) = CoreValue(PrimType.BOOL, value)

    override fun createNum(value: Double) = CoreValue(PrimType.NUM, value)

    override fun createStr(value: String) = CoreValue(PrimType.STR, value)

    override fun createEnum(value: Enum<*>) = CoreValue(getEnumType(value.declaringJavaClass), value)

    /** The value of a constant dxsp expression, or null when [expr] is not one. */
    fun constValue(expr: String): CoreValue? =
        (DxspCompiler(this, expr, expr, mutableListOf()).value() as? ConstExpr)?.let { paramValue(it) }

    /** Full names of the sources being compiled, to find recursive calls. */
    private val compiling = mutableSetOf<String>()

    /** The script of [element], compiling its source on first use; null when it has errors. */
    fun def(element: Element, errors: MutableList<ScriptError>, region: SourceCodeRegion): ScriptDef? {
        val source = element.source ?: return element.value as? ScriptDef
        if (!compiling.add(element.fullName)) {
            errors += ScriptError.of(region, "recursive call: ${element.fullName}")
            return null
        }
        element.value = compile(source, errors)
        element.source = null
        compiling.remove(element.fullName)
        return element.value as? ScriptDef
    }

    /** Compiles [source] in its language; null when it has errors (added to [errors]). */
    fun compile(source: SourceCode, errors: MutableList<ScriptError>): ScriptDef? {
        val lang = source.langName ?: source.fileName?.substringAfterLast('.')
        return try {
            when {
                lang == DXSP.name && source is TextSourceCode ->
                    DxspCompiler(this, source.sourceCodeId, source.readSourceAsString(), errors).script(source)
                lang == JvmReflectSourceCode.LANG_NAME && source is JvmReflectSourceCode && isLanguageAvailable(lang) ->
                    compileJvm(source)
                else -> throw ScriptException.of(source.region, "language not available: $lang")
            }
        } catch (e: ScriptException) {
            errors += e.errors
            null
        } catch (e: IOException) {
            errors += ScriptError.of(source.region, e.message ?: e.toString())
            null
        }
    }

    companion object {
        val DXSP = ScriptLangMeta("dxsp", "dxsp")
    }
}
