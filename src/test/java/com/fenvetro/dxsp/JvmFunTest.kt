/*
 * Tests that JVM code marked with Fun can be called from dxsp scripts and can also run as scripts
 * of its own. Funs holds two functions: a static method, and a TICKER Computation whose In and Out
 * fields the runtime fills before compute. Sum counts its instances in a shared companion counter,
 * so a test can see how many instances a reset builds. OrderFuns takes a class type that the
 * default shell does not know, so it exercises both the error and the registration path. Each test
 * drives ticks through feed, which writes CLOSE, computes, reads and then advances, in that order.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.Computation
import com.fenvetro.dxsp.ji.ForkContext
import com.fenvetro.dxsp.ji.Fun
import com.fenvetro.dxsp.ji.FunContext
import com.fenvetro.dxsp.ji.In
import com.fenvetro.dxsp.ji.JvmClassSourceCode
import com.fenvetro.dxsp.ji.JvmMethodSourceCode
import com.fenvetro.dxsp.ji.JvmReflectSourceCode
import com.fenvetro.dxsp.ji.Out
import com.fenvetro.dxsp.ji.RuntimeSeries
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.RecType
import kotlin.test.Test
import kotlin.test.assertEquals

object Funs {
    @JvmStatic
    @Fun(module = "my", doc = "x times k.")
    fun scale(x: Double, @In(name = "k", doc = "The factor.") k: Int): Double = x * k

    /** The sum of the last n values of x, and the env of its process. */
    @Fun(module = "my", kind = FunKind.TICKER)
    class Sum(private val ctx: FunContext) : Computation {
        /**
         * The size of the history of x comes from n. With n = 3, offsets 0 to 2 are read, so the
         * field needs 2 past values.
         */
        @In(size = "n", doc = "The values.")
        lateinit var x: RuntimeSeries

        @In
        var n = 0.0

        @Out(doc = "The sum.")
        lateinit var sum: RuntimeSeries

        @Out(type = "any")
        lateinit var env: RuntimeSeries

        init {
            created++
        }

        override fun compute() {
            // Sums offsets 0 to n-1. A missing offset reads as NaN, so with n = 3 the second tick
            // (closes 1 and 2) gives NaN.
            sum.setCurrentValueAsDouble((0 until n.toInt()).sumOf { x.getValueAsDouble(it) })
            env.setCurrentValue(ctx.getEnv())
        }

        /**
         * The new instance gets the fork's context, so env reports the fork's env. Each series is
         * forked, so the copy keeps its history and then runs on its own.
         */
        override fun fork(ctx: ForkContext) = Sum(ctx.getFunContext()).also {
            it.x = x.fork(ctx)
            it.n = n
            it.sum = sum.fork(ctx)
            it.env = env.fork(ctx)
        }

        companion object {
            var created = 0
        }
    }
}

object OrderFuns {
    @JvmStatic
    @Fun(module = "my")
    fun sizeOf(order: Order): Double = order.size
}

class JvmFunTest {
    /**
     * collectAnnotated turns scale and Sum into the sources my.scale and my.Sum, which every test
     * here can call.
     */
    private val shell = Shell.forkDefaultShell("CLOSE").addSources(JvmReflectSourceCode.collectAnnotated(Funs::class.java))
        .build().valueOrThrow

    private fun <T> Process.feed(vararg closes: Double, read: Process.() -> T) = closes.map {
        getAllDomainSeries("CLOSE").single().currentValueAsDouble = it
        compute()
        read().also { advance() }
    }

    @Test
    fun scriptsCallJavaFunctions() {
        val p = shell.createScript(dxsp("s", "(x: number = CLOSE, const n: number = 3) -> " +
            "{ s: my.Sum(x, n).sum, t: my.scale(x, 2), a: abs(x - 10), e: my.Sum(x[1], 2).env }")).valueOrThrow
            .createProcess("env").valueOrThrow
        // Prefetch per field works out as follows. Sum with n = 3 needs 2 past values. scale and
        // abs need none. Sum over x[1] with n = 2 needs 1 + 1.
        assertEquals(listOf(2, 0, 0, 2), p.result.fields.map { it.prefetch })
        val values = p.feed(1.0, 2.0, 3.0) { result.fields.map { it.series!!.currentValue } }
        // After closes 1, 2, 3 the fields are: sum 1+2+3 = 6, scale 3*2 = 6, abs(3-10) = 7, and
        // env "env".
        assertEquals(listOf(6.0, 6.0, 7.0, "env"), values.last())
        assertEquals(Double.NaN, values[1][0])
        val fork = p.fork("forked")
        // The fork sees the history 2, 3 plus the new 10. That gives sum 15, scale 20, abs 0, and
        // its own env "forked".
        assertEquals(listOf(15.0, 20.0, 0.0, "forked"), fork.feed(10.0) { result.fields.map { it.series!!.currentValue } }.single())
        // The original is not touched by the fork and goes on with 4. That gives sum 2+3+4 = 9,
        // scale 8 and abs 6.
        assertEquals(listOf(9.0, 8.0, 6.0, "env"), p.feed(4.0) { result.fields.map { it.series!!.currentValue } }.single())
        val created = Funs.Sum.created
        p.reset()
        // The reset builds one new Sum for each of the script's two Sum call sites.
        assertEquals(created + 2, Funs.Sum.created)
        assertEquals(0, p.currentTick)
    }

    @Test
    fun javaFunctionsRunAsScripts() {
        val method = shell.createScript(JvmMethodSourceCode.of(Funs::class.java.getMethod("scale", Double::class.java, Int::class.java))).valueOrThrow
        // x carries no In annotation, so its name is null; k takes its name and doc from In.
        assertEquals(listOf(null, "k"), method.meta.type.params.map { it.name })
        assertEquals(Triple("x times k.", "The factor.", PrimType.NUM), Triple(method.meta.docString, method.meta.getParamDocString("k"), method.meta.resultType))
        val scaled = method.forkBuilder().setParam(0, "CLOSE").setParam(1, "3").createProcess().valueOrThrow
        assertEquals(listOf(6.0), scaled.feed(2.0) { result.series!!.currentValueAsDouble })
        val sum = shell.createScript(JvmClassSourceCode.of(Funs.Sum::class.java)).valueOrThrow
        // The annotated fields become parameters in declaration order; n is reported as constant
        // and x is not.
        assertEquals(listOf("x" to false, "n" to true), sum.meta.type.params.map { it.name to it.isConst })
        assertEquals(FunKind.TICKER to "The sum.", sum.meta.type.kind to sum.meta.getResultDocString("sum"))
        assertEquals(listOf("sum", "env"), (sum.meta.resultType as RecType).fields.map { it.name })
        val summed = sum.forkBuilder().setParam("x", "CLOSE").setParam("n", "2").createProcess().valueOrThrow
        // With n = 2 the first tick lacks history and gives NaN, then 1+2 = 3 and 2+3 = 5.
        assertEquals(listOf(Double.NaN, 3.0, 5.0), summed.feed(1.0, 2.0, 3.0) { result.getField("sum")!!.series!!.currentValueAsDouble })
        assertEquals(1, summed.prefetch)
    }

    @Test
    fun javaFunctionsNeedTheFlagAndKnownTypes() {
        val source = JvmReflectSourceCode.collectAnnotated(OrderFuns::class.java).single()
        assertEquals(listOf("language not available: jvmreflect"), Shell.createCoreShell().createScript(source).errors.map { it.message })
        // The core shell lacks the jvmreflect language; the default shell has it but rejects the
        // parameter's class, which is not registered.
        assertEquals(listOf("unsupported type: com.fenvetro.dxsp.Order"), shell.createScript(source).errors.map { it.message })
        val builder = Shell.forkDefaultShell().addSources(source)
        // Registering Order as a class type and adding an ORDER domain series of that type lets
        // the same source build.
        val order = builder.addAndGetClassType("my.Order", Order::class.java)
        builder.addDomainSeriesTemplate("ORDER", order)
        val p = builder.build().valueOrThrow.createScript(dxsp("s", "() -> my.sizeOf(ORDER)")).valueOrThrow.createProcess().valueOrThrow
        p.getAllDomainSeries().single().currentValue = Order(5.0)
        p.compute()
        assertEquals(5.0, p.result.series!!.currentValueAsDouble)
    }
}
