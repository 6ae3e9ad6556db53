// Part of the stand-in for the platform core shell (see README.md): Process, its nodes, results and domain series.
package com.fenvetro.dxsp.core

import com.fenvetro.dxsp.DomainSeries
import com.fenvetro.dxsp.DomainSeriesDelegate
import com.fenvetro.dxsp.Process
import com.fenvetro.dxsp.ResultRecord
import com.fenvetro.dxsp.ResultSeries
import com.fenvetro.dxsp.ScriptException
import com.fenvetro.dxsp.ji.ForkContext
import com.fenvetro.dxsp.ji.FunContext
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.RecType
import com.fenvetro.dxsp.type.ValueType

internal class CoreProcess(
    override val script: CoreScript,
    private val env: Any?,
    private val forkable: Boolean,
    from: CoreProcess?
) : Process {
    /** Every node in creation order: operands before their users, the same order in a fork. */
    val nodes = mutableListOf<Node>()
    private val domainSeries = linkedMapOf<Pair<String, List<CoreValue?>>, DomainSeriesNode>()
    override var currentTick = 0
        private set
    val context = object : FunContext {
        override fun getCurrentTick() = currentTick
        override fun getEnv() = env
    }
    override val result = CoreResult(script.def.instantiate(this, script.values.map { valueNode(it!!) }), script.def.simpleName)

    init {
        if (from == null) nodes.forEach { it.start() }
        else {
            currentTick = from.currentTick
            val forkContext = CoreForkContext(this)
            nodes.forEachIndexed { i, node -> node.forkFrom(from.nodes[i], forkContext) }
        }
    }

    /** A top-level parameter value or a default: a constant, or the domain series of a bound template. */
    fun valueNode(value: CoreValue): Node =
        if (value.value is CoreTemplate) domainSeries(value.value) else ConstNode(this, value.type, value.value)

    fun domainSeries(template: CoreTemplate): DomainSeriesNode =
        domainSeries.getOrPut(template.fullName to template.values) { DomainSeriesNode(this, template) }

    override fun getAllDomainSeries(): List<DomainSeries> = domainSeries.values.toList()

    override fun getAllDomainSeries(name: String): List<DomainSeries> =
        domainSeries.values.filter { it.fullName == name || it.simpleName == name }

    override fun compute() = nodes.forEach { it.compute() }

    override fun advance() {
        currentTick++
    }

    override fun reset() {
        currentTick = 0
        nodes.forEach { it.reset() }
    }

    override fun fork(env: Any?) = fork(env, true)

    override fun fork(env: Any?, forkable: Boolean): Process {
        check(this.forkable) { "the process was forked as not forkable" }
        return CoreProcess(script, env, forkable, this)
    }

    override val prefetch get() = result.prefetch

    override val isResultValueAvailable get() = result.isValueAvailable
}

internal class CoreForkContext(val process: CoreProcess) : ForkContext {
    override fun getFunContext(): FunContext = process.context
}

/** The value before tick 0. */
internal fun defaultOf(type: ValueType): Any? = when {
    type.isNum -> Double.NaN
    type.isBool -> false
    else -> null
}

/** Instantiates this expression in [process], with [env] the nodes of the script's parameters. */
internal fun Expr.node(process: CoreProcess, env: List<Node>): Node = when (this) {
    is ConstExpr -> ConstNode(process, type, value)
    is ParamExpr -> env[index]
    is OpExpr -> args.map { it.node(process, env) }.let { args ->
        if (args.all { it is ConstNode }) ConstNode(process, type, applyOp(op, args.map { (it as ConstNode).value }))
        else OpNode(process, type, op, args)
    }
    is HistExpr -> {
        val x = x.node(process, env)
        val k = offsetOf((k.node(process, env) as ConstNode).value) ?: throw ScriptException.of(k.region, OFFSET_ERROR)
        if (x is ConstNode) x else HistoryNode(x, k)
    }
    is FieldExpr -> x.node(process, env).field(index)
    is RecExpr -> RecordNode(process, type, fields.map { it.node(process, env) })
    is CallExpr -> def.instantiate(process, def.type.params.indices.map { i ->
        args.getOrNull(i)?.node(process, env) ?: process.valueNode(def.defaults[i]!!)
    })
}

/** A value of a process at each tick. */
internal abstract class Node(val process: CoreProcess, val type: ValueType) {
    /** The place of this node in [CoreProcess.nodes]. */
    val id = process.nodes.size.also { process.nodes += this }

    /** How many ticks of history the value reads. */
    open val prefetch: Int get() = 0

    /** The value [offset] ticks back; before tick 0, that of [defaultOf]. */
    fun get(offset: Int): Any? = if (offset > process.currentTick) defaultOf(type) else value(offset)

    protected abstract fun value(offset: Int): Any?

    /** Keeps the values of offsets `0 until size`. */
    open fun ensureSize(size: Int) {}

    open fun field(index: Int): Node = FieldNode(this, index)

    open fun compute() {}

    /** Called once the process is built, unless it is a fork. */
    open fun start() {}

    /** Called in a fork instead of [start], with the node of the same place in the forked process. */
    open fun forkFrom(node: Node, context: CoreForkContext) {}

    open fun reset() {}
}

internal class ConstNode(process: CoreProcess, type: ValueType, val value: Any?) : Node(process, type) {
    override fun value(offset: Int) = value
}

internal class OpNode(process: CoreProcess, type: ValueType, private val op: String, private val args: List<Node>) :
    Node(process, type) {
    override val prefetch get() = args.maxOf { it.prefetch }
    override fun value(offset: Int) = applyOp(op, args.map { it.get(offset) })
    override fun ensureSize(size: Int) = args.forEach { it.ensureSize(size) }
}

internal class HistoryNode(val x: Node, val k: Int) : Node(x.process, x.type) {
    init {
        x.ensureSize(k + 1)
    }

    override val prefetch get() = x.prefetch + k
    override fun value(offset: Int) = x.get(offset + k)
    override fun ensureSize(size: Int) = x.ensureSize(size + k)
}

internal class FieldNode(private val x: Node, private val index: Int) : Node(x.process, (x.type as RecType).getField(index).type) {
    override val prefetch get() = x.prefetch
    override fun value(offset: Int) = (x.get(offset) as List<*>)[index]
    override fun ensureSize(size: Int) = x.ensureSize(size)
}

internal class RecordNode(process: CoreProcess, type: ValueType, private val fields: List<Node>) : Node(process, type) {
    override val prefetch get() = fields.maxOf { it.prefetch }
    override fun value(offset: Int) = fields.map { it.get(offset) }
    override fun ensureSize(size: Int) = fields.forEach { it.ensureSize(size) }
    override fun field(index: Int) = fields[index]
}

/** A node that keeps its values of the last ticks in a ring buffer. */
internal abstract class StoredNode(process: CoreProcess, type: ValueType) : Node(process, type) {
    private var values = arrayOf(defaultOf(type))

    override fun value(offset: Int) = values[(process.currentTick - offset) % values.size]

    fun set(value: Any?) {
        values[process.currentTick % values.size] = value
    }

    override fun ensureSize(size: Int) {
        if (size <= values.size) return
        val old = values
        val tick = process.currentTick
        values = Array(size) { defaultOf(type) }
        for (t in maxOf(0, tick - old.size + 1)..tick) values[t % size] = old[t % old.size]
    }

    override fun forkFrom(node: Node, context: CoreForkContext) {
        values = (node as StoredNode).values.copyOf()
    }

    override fun reset() = values.fill(defaultOf(type))
}

/** A domain series: values set by the caller, or read from the delegate of the template's provider. */
internal class DomainSeriesNode(process: CoreProcess, override val template: CoreTemplate) :
    StoredNode(process, template.resultType), DomainSeries {
    override var delegate: DomainSeriesDelegate? = null
    private var size = 1

    override fun value(offset: Int): Any? {
        val delegate = delegate ?: return super.value(offset)
        return when {
            type.isNum -> delegate.getValueAsDouble(process.context, offset)
            type.isBool -> delegate.getValueAsBoolean(process.context, offset)
            else -> delegate.getValue(process.context, offset)
        }
    }

    override fun ensureSize(size: Int) {
        this.size = maxOf(this.size, size)
        delegate?.ensureSize(this.size) ?: super.ensureSize(size)
    }

    override fun start() {
        val provider = template.provider ?: return
        delegate = provider(process.context, template).also { it.ensureSize(size) }
    }

    override fun forkFrom(node: Node, context: CoreForkContext) {
        super.forkFrom(node, context)
        delegate = (node as DomainSeriesNode).delegate?.fork(process.context)
    }

    private fun setCurrent(type: ValueType?, value: Any?) {
        if (delegate != null) throw UnsupportedOperationException("the values of $template come from its delegate")
        check(type == null || type == this.type) { "not a $type series: $template" }
        set(value)
    }

    private fun current(type: ValueType): Any? {
        check(type == this.type) { "not a $type series: $template" }
        return get(0)
    }

    override var currentValueAsBoolean: Boolean
        get() = current(PrimType.BOOL) as Boolean
        set(value) = setCurrent(PrimType.BOOL, value)

    override var currentValueAsDouble: Double
        get() = current(PrimType.NUM) as Double
        set(value) = setCurrent(PrimType.NUM, value)

    override var currentValue: Any?
        get() = get(0)
        set(value) = setCurrent(null, value)
}

/** The result of a process: a record with [fields], or a [series] of one value. */
internal class CoreResult(private val node: Node, override val generatedName: String) : ResultRecord, ResultSeries {
    override val type: ValueType get() = node.type
    override val fields: List<CoreResult> =
        (type as? RecType)?.fields?.map { CoreResult(node.field(it.index), "$generatedName.${it.name}") } ?: emptyList()
    override val isConst: Boolean get() = if (type is RecType) fields.all { it.isConst } else node is ConstNode
    override val prefetch: Int get() = node.prefetch
    override val isValueAvailable: Boolean get() = node.process.currentTick >= prefetch
    override val series: ResultSeries? get() = takeIf { type !is RecType }
    override val currentValueAsBoolean: Boolean get() = current(PrimType.BOOL) as Boolean
    override val currentValueAsDouble: Double get() = current(PrimType.NUM) as Double
    override val currentValue: Any? get() = node.get(0)
    override val domainSeriesOrNull: DomainSeries? get() = node as? DomainSeries

    private fun current(type: ValueType): Any? {
        check(type == this.type) { "not a $type series: $generatedName" }
        return node.get(0)
    }
}
