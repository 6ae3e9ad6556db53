// Part of the stand-in for the platform core shell (see README.md): the jvmreflect language.
package com.fenvetro.dxsp.core

import com.fenvetro.dxsp.ScriptException
import com.fenvetro.dxsp.ScriptLangMeta
import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ForkContext
import com.fenvetro.dxsp.ji.FunContext
import com.fenvetro.dxsp.ji.In
import com.fenvetro.dxsp.ji.JvmClassSourceCode
import com.fenvetro.dxsp.ji.JvmMethodSourceCode
import com.fenvetro.dxsp.ji.JvmReflectSourceCode
import com.fenvetro.dxsp.ji.Out
import com.fenvetro.dxsp.ji.RuntimeSeries
import com.fenvetro.dxsp.type.AnyType
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.RecType
import com.fenvetro.dxsp.type.ValueType
import java.lang.reflect.Field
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

internal class JvmClassDef(
    source: JvmClassSourceCode,
    type: CoreFunType,
    paramDocs: List<String?>,
    resultDocString: String?,
    resultDocs: Map<String, String>,
    val inFields: List<Field>,
    val outFields: List<Field>
) : ScriptDef(source.moduleName, source.simpleName, type, JVM_LANG, source.docString.ifEmpty { null },
    List(type.params.size) { null }, paramDocs, resultDocString, resultDocs) {
    val sourceClass: Class<*> = source.sourceClass

    override fun instantiate(process: CoreProcess, args: List<Node>): Node = ClassNode(process, this, args)
}

/** A [Computation] of a `@Fun` class; its value is that of its `@Out` series, one or a record of them. */
internal class ClassNode(process: CoreProcess, private val def: JvmClassDef, private val args: List<Node>) :
    Node(process, def.resultType) {
    private val inputs = def.inFields.mapIndexed { i, field ->
        if (field.type != RuntimeSeries::class.java) null
        else (args[i].let { if (it is HistoryNode) CoreRuntimeSeries(it.x, it.k) else CoreRuntimeSeries(it, 0) })
            .also { it.ensureSize(size(field)) }
    }
    private val outs = def.outFields.mapIndexed { i, _ -> OutNode(this, (type as? RecType)?.getField(i)?.type ?: type) }
    private var computation: Computation? = null

    /** How many values a series field reads: `@In(size)`, a number or the name of a const parameter. */
    private fun size(field: Field): Int {
        val size = field.getAnnotation(In::class.java).size
        return size.toIntOrNull() ?: ((args[def.type.getParam(size)!!.index] as ConstNode).value as Double).toInt()
    }

    override val prefetch: Int
        get() = inputs.withIndex().maxOfOrNull { (i, input) -> input?.let { it.getComputeBarrier() + size(def.inFields[i]) - 1 } ?: 0 } ?: 0

    override fun value(offset: Int) = if (type is RecType) outs.map { it.get(offset) } else outs.single().get(offset)

    override fun field(index: Int) = outs[index]

    override fun ensureSize(size: Int) = outs.forEach { it.ensureSize(size) }

    override fun compute() = computation!!.compute()

    override fun start() {
        val sourceClass = def.sourceClass
        val computation = try {
            sourceClass.getDeclaredConstructor(FunContext::class.java).also { it.isAccessible = true }.newInstance(process.context)
        } catch (e: NoSuchMethodException) {
            sourceClass.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
        } as Computation
        def.inFields.forEachIndexed { i, field ->
            field.isAccessible = true
            field.set(computation, inputs[i] ?: toJava((args[i] as ConstNode).value, field.type))
        }
        def.outFields.forEachIndexed { i, field ->
            field.isAccessible = true
            field.set(computation, CoreRuntimeSeries(outs[i], 0))
        }
        this.computation = computation
    }

    override fun forkFrom(node: Node, context: CoreForkContext) {
        computation = (node as ClassNode).computation!!.fork(context)
    }

    override fun reset() = start()
}

internal class OutNode(private val owner: ClassNode, type: ValueType) : StoredNode(owner.process, type) {
    override val prefetch get() = owner.prefetch
}

/** A series of a computation: an input reads its node [offset] ticks back, an output is set. */
internal class CoreRuntimeSeries(private val node: Node, private val offset: Int) : RuntimeSeries {
    override fun getOffset() = offset
    override fun getPrefetch() = node.prefetch
    override fun getComputeBarrier() = node.prefetch + offset
    override fun ensureSize(size: Int) = node.ensureSize(offset + size)
    override fun fork(ctx: ForkContext): RuntimeSeries = CoreRuntimeSeries((ctx as CoreForkContext).process.nodes[node.id], offset)
    override fun getValueAsBoolean(offset: Int) = valueOf(PrimType.BOOL, offset) as Boolean
    override fun getValueAsDouble(offset: Int) = valueOf(PrimType.NUM, offset) as Double
    override fun getValue(offset: Int) = node.get(this.offset + offset)
    override fun setCurrentValueAsBoolean(value: Boolean) = setCurrent(PrimType.BOOL, value)
    override fun setCurrentValueAsDouble(value: Double) = setCurrent(PrimType.NUM, value)
    override fun setCurrentValue(value: Any?) = setCurrent(null, value)

    private fun valueOf(type: ValueType, offset: Int): Any? {
        check(node.type == type) { "not a $type series" }
        return getValue(offset)
    }

    private fun setCurrent(type: ValueType?, value: Any?) {
        check(node is OutNode && (type == null || type == node.type)) { "not an output ${type ?: ""} series" }
        node.set(value)
    }
}

/** A dxsp value as a value of the java type [javaClass]. */
internal fun toJava(value: Any?, javaClass: Class<*>): Any? =
    if (javaClass == Int::class.javaPrimitiveType || javaClass == Int::class.javaObjectType) (value as Double).toInt() else value

/** Compiles a jvmreflect source; an unsupported java type is a [ScriptException]. */
internal fun Registry.compileJvm(source: JvmReflectSourceCode): ScriptDef {
    fun unsupported(name: String): Nothing = throw ScriptException.of(source.region, "unsupported type: $name")
    fun typeOf(javaClass: Class<*>, type: String, classType: KClass<*>): ValueType = when {
        type.isNotEmpty() -> typeNamed(type)
        classType != Unit::class -> enumTypes[classType.java] ?: classTypes[classType.java]
        javaClass in NUMBER_CLASSES -> PrimType.NUM
        javaClass == Boolean::class.javaPrimitiveType || javaClass == Boolean::class.javaObjectType -> PrimType.BOOL
        javaClass == String::class.java -> PrimType.STR
        javaClass == DoubleArray::class.java -> createArrType(PrimType.NUM)
        javaClass == Any::class.java -> AnyType.ANY
        else -> enumTypes[javaClass] ?: classTypes[javaClass]
    } ?: unsupported(type.ifEmpty { javaClass.name })

    if (source is JvmClassSourceCode) {
        val sourceClass = source.sourceClass
        if (!Computation::class.java.isAssignableFrom(sourceClass)) unsupported(sourceClass.name)
        val ins = sourceClass.declaredFields.filter { it.isAnnotationPresent(In::class.java) }
        val outs = sourceClass.declaredFields.filter { it.isAnnotationPresent(Out::class.java) }
        val params = ins.mapIndexed { i, field ->
            val a = field.getAnnotation(In::class.java)
            val isSeries = field.type == RuntimeSeries::class.java
            CoreParam(i, typeOf(if (isSeries) Double::class.java else field.type, a.type, a.classType), !isSeries, false,
                a.name.ifEmpty { field.name })
        }
        for (field in ins) {
            val size = field.getAnnotation(In::class.java).size
            if (size.toIntOrNull() == null && params.none { it.name == size && it.isConst }) {
                throw ScriptException.of(source.region, "unknown parameter: $size")
            }
        }
        val outTypes = outs.map { field -> field.getAnnotation(Out::class.java).let { typeOf(Double::class.java, it.type, it.classType) } }
        val docs = outs.associate { it.name to it.getAnnotation(Out::class.java).doc }.filterValues { it.isNotEmpty() }
        val resultType = outTypes.singleOrNull() ?: CoreRecType(outs.mapIndexed { i, f -> CoreField(i, outTypes[i], false, f.name) })
        return JvmClassDef(source, CoreFunType(source.kind, params, resultType), ins.map { it.getAnnotation(In::class.java).doc.ifEmpty { null } },
            if (outs.size == 1) docs.values.singleOrNull() else null, if (outs.size > 1) docs else emptyMap(), ins, outs)
    }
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
