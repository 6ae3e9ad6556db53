// Part of the stand-in for the platform core shell (see README.md): the jvmreflect language.
package com.fenvetro.dxsp.core

import com.fenvetro.dxsp.ScriptException
import com.fenvetro.dxsp.ScriptLangMeta
import com.fenvetro.dxsp.ji.In
import com.fenvetro.dxsp.ji.JvmMethodSourceCode
import com.fenvetro.dxsp.ji.JvmReflectSourceCode
import com.fenvetro.dxsp.type.AnyType
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.ValueType
import java.lang.reflect.Method
import kotlin.reflect.KClass

private val JVM_LANG = ScriptLangMeta(JvmReflectSourceCode.LANG_NAME)

internal class JvmMethodDef(source: JvmMethodSourceCode, type: CoreFunType, paramDocs: List<String?>) :
    ScriptDef(source.moduleName, source.simpleName, type, JVM_LANG, source.docString.ifEmpty { null },
        List(type.params.size) { null }, paramDocs) {
    val method: Method = source.sourceMethod

    override fun instantiate(process: CoreProcess, args: List<Node>): Node = MethodNode(process, this, args)
}

/** A call of a java method, made once per compute with the current values of its arguments. */
internal class MethodNode(process: CoreProcess, private val def: JvmMethodDef, private val args: List<Node>) :
    StoredNode(process, def.resultType) {
    override val prefetch get() = args.maxOfOrNull { it.prefetch } ?: 0

    override fun compute() {
        val javaTypes = def.method.parameterTypes
        val result = def.method.invoke(null, *Array(args.size) { toJava(args[it].get(0), javaTypes[it]) })
        set(if (type.isNum) (result as Number).toDouble() else result)
    }
}

/** A dxsp value as a value of the java type [javaClass]. */
internal fun toJava(value: Any?, javaClass: Class<*>): Any? =
    if (javaClass == Int::class.javaPrimitiveType || javaClass == Int::class.javaObjectType) (value as Double).toInt() else value

/** Compiles a jvmreflect source; an unsupported java type is a [ScriptException]. */
internal fun Registry.compileJvm(source: JvmReflectSourceCode): ScriptDef {
    fun typeOf(javaClass: Class<*>, type: String, classType: KClass<*>): ValueType = when {
        type.isNotEmpty() -> typeNamed(type)
        classType != Unit::class -> enumTypes[classType.java] ?: classTypes[classType.java]
        javaClass in NUMBER_CLASSES -> PrimType.NUM
        javaClass == Boolean::class.javaPrimitiveType || javaClass == Boolean::class.javaObjectType -> PrimType.BOOL
        javaClass == String::class.java -> PrimType.STR
        javaClass == DoubleArray::class.java -> createArrType(PrimType.NUM)
        javaClass == Any::class.java -> AnyType.ANY
        else -> enumTypes[javaClass] ?: classTypes[javaClass]
    } ?: throw ScriptException.of(source.region, "unsupported type: ${type.ifEmpty { javaClass.name }}")

    source as JvmMethodSourceCode
    val method = source.sourceMethod
    val ins = method.parameters.map { it.getAnnotation(In::class.java) }
    val params = method.parameters.mapIndexed { i, p ->
        CoreParam(i, typeOf(p.type, ins[i]?.type ?: "", ins[i]?.classType ?: Unit::class), false, false,
            ins[i]?.name?.ifEmpty { null })
    }
    val type = CoreFunType(source.kind, params, typeOf(method.returnType, "", Unit::class))
    return JvmMethodDef(source, type, ins.map { it?.doc?.ifEmpty { null } })
}

private val NUMBER_CLASSES = setOf(Double::class.javaPrimitiveType, Double::class.javaObjectType,
    Int::class.javaPrimitiveType, Int::class.javaObjectType)
