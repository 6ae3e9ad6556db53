/*
 * Tests how a Process runs a script tick by tick: the caller writes domain series, calls compute,
 * reads the result, then advances. PriceDelegate shows the other way to feed a series. It reads
 * lazily from the process env, a map from symbol to a list of prices indexed by tick, and it
 * records how many forks lie behind it. The tests check several behaviours: history and prefetch,
 * recomputing within one tick, reset clearing history, and forks that keep history but then run on
 * their own.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ji.FunContext
import com.fenvetro.dxsp.type.PrimType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** Prices by symbol, read from the env of the process; forks count themselves. */
class PriceDelegate(private val symbol: String, var forks: Int = 0) : DomainSeriesDelegate {
    /**
     * Holds the last size given by ensureSize, so a test can see how much history each PRICE use
     * required.
     */
    var size = 0
    override fun ensureSize(size: Int) { this.size = size }
    override fun getValueAsDouble(ctx: FunContext, offset: Int) =
        ctx.getEnvAs<Map<String, List<Double>>>().getValue(symbol)[ctx.getCurrentTick() - offset]
    /**
     * Each fork counts one more than its source and keeps the same size.
     */
    override fun fork(newCtx: FunContext) = PriceDelegate(symbol, forks + 1).also { it.size = size }
}

class ProcessTest {
    private val shell = Shell.forkDefaultShell("CLOSE").build().valueOrThrow

    private fun process(content: String) = shell.createProcess(dxsp("p", content)).valueOrThrow

    /** Feeds [closes] one tick each and collects [read] after each compute. */
    private fun <T> Process.run(vararg closes: Double, read: Process.() -> T): List<T> = closes.map {
        getAllDomainSeries("CLOSE").single().currentValueAsDouble = it
        compute()
        read().also { advance() }
    }

    @Test
    fun processRunsTickByTick() {
        val p = process("(x: number = CLOSE) -> { change: x - x[1], up: x > x[1] }")
        val change = p.result.getField("change")!!.series!!
        val up = p.result.getField("up")!!.series!!
        val ticks = p.run(10.0, 12.0, 11.0) { Triple(change.currentValueAsDouble, up.currentValueAsBoolean, isResultValueAvailable) }
        // On the first tick x[1] is missing, so change is NaN, up is false and no result is
        // available yet. Then 12-10 = 2 gives up true, and 11-12 = -1 gives up false.
        assertEquals(listOf(Triple(Double.NaN, false, false), Triple(2.0, true, true), Triple(-1.0, false, true)), ticks)
        assertEquals(listOf("p.change", "p.up"), p.result.fields.map { it.generatedName })
        assertEquals(3, p.currentTick)
    }

    @Test
    fun historyPrefetchAndResults() {
        val p = process("(x: number = CLOSE) -> { d: x - x[2], c: 1 + 2, s: (x * 2)[1], x: x }")
        // A field's prefetch is its largest history offset: x[2] gives 2, the constant gives 0,
        // and (x*2)[1] gives 1. The process takes the maximum, 2.
        assertEquals(listOf(2, 0, 1, 0), p.result.fields.map { it.prefetch })
        assertEquals(2, p.prefetch)
        assertEquals(listOf(false, true, false, false), p.result.fields.map { it.isConst })
        assertNull(p.result.series)
        // The pass-through field x is backed by the domain series itself.
        assertSame(p.getAllDomainSeries().single(), p.result.getField("x")!!.series!!.domainSeriesOrNull)
        // d = x - x[2] gives NaN, NaN, then 3-1 = 2 and 5-2 = 3.
        assertEquals(listOf(Double.NaN, Double.NaN, 2.0, 3.0), p.run(1.0, 2.0, 3.0, 5.0) { result.fields[0].series!!.currentValueAsDouble })
        assertEquals(10.0, p.result.fields[2].series!!.currentValue)
        // Reading a number series as a boolean throws IllegalStateException.
        assertFailsWith<IllegalStateException> { p.result.fields[0].series!!.currentValueAsBoolean }
        p.reset()
        // Reset drops the history, so s is NaN again before giving 3*2 = 6.
        assertEquals(listOf(Double.NaN, 6.0), p.run(3.0, 4.0) { result.fields[2].series!!.currentValueAsDouble })
        val twice = process("(x: number = CLOSE) -> x - x[1]")
        twice.run(5.0) {}
        // Within one tick, 7 is computed and then overwritten by 9 and computed again. The result
        // 9-5 = 4 shows the second compute replaces the first. The next tick, 12-9 = 3, shows that
        // 9 is what stays in history.
        val lastBar = twice.run(7.0) { getAllDomainSeries().single().currentValueAsDouble = 9.0; compute(); result.series!!.currentValueAsDouble }
        assertEquals(listOf(4.0, 3.0), lastBar + twice.run(12.0) { result.series!!.currentValueAsDouble })
    }

    @Test
    fun domainSeriesFromDelegates() {
        val delegates = mutableListOf<PriceDelegate>()
        val builder = Shell.forkDefaultShell("CLOSE")
        builder.addDomainSeriesTemplate {
            setSimpleName("PRICE").setResultType(PrimType.NUM).addParam("symbol", PrimType.STR)
                .setDelegateProvider { ctx, template ->
                    assertTrue(ctx.getEnv() is Map<*, *>)
                    PriceDelegate(template.getParamValue("symbol")!!.valueAsString).also { delegates += it }
                }.build()
        }
        val script = builder.build().valueOrThrow.createScript(dxsp("spread", "() -> PRICE(\"A\") - PRICE(\"B\")[1] + PRICE(\"A\")[2]")).valueOrThrow
        val p = script.createProcess(mapOf("A" to listOf(10.0, 11.0, 12.0), "B" to listOf(1.0, 2.0, 3.0))).valueOrThrow
        // PRICE("A") is read at offsets 0 and 2, so its size is 3; PRICE("B")[1] gives size 2.
        // Uses of the same symbol share one series.
        assertEquals(listOf(3, 2), delegates.map { it.size })
        assertEquals(2, p.getAllDomainSeries("PRICE").size)
        // A delegate-backed series cannot be written.
        assertFailsWith<UnsupportedOperationException> { p.getAllDomainSeries().first().currentValueAsDouble = 1.0 }
        val values = (0..2).map { p.compute(); p.result.series!!.currentValueAsDouble.also { p.advance() } }
        // Ticks 0 and 1 lack A[2] and give NaN. Tick 2 gives 12 - 2 + 10 = 20.
        assertEquals(listOf(Double.NaN, Double.NaN, 20.0), values)
        assertEquals("B", p.getAllDomainSeries()[1].template.getParamValue("symbol")?.valueAsString)
    }

    @Test
    fun forksKeepHistoryAndRunOnIndependently() {
        val p = process("(x: number = CLOSE) -> x - x[1]")
        p.run(10.0, 12.0) {}
        val fork = p.fork("env")
        // The fork continues from 10, 12 with 15, giving 3. The original continues with 11, giving
        // -1.
        assertEquals(listOf(3.0), fork.run(15.0) { result.series!!.currentValueAsDouble })
        assertEquals(listOf(-1.0), p.run(11.0) { result.series!!.currentValueAsDouble })
        assertEquals(3, fork.currentTick)
        // This fork has a null env and false as its second argument, and forking it again throws.
        // It still holds 11 as its last value, so 15 gives 4.
        val fixed = p.fork(null, false)
        assertEquals(listOf(4.0), fixed.run(15.0) { result.series!!.currentValueAsDouble })
        assertFailsWith<IllegalStateException> { fixed.fork() }
        val builder = Shell.forkDefaultShell()
        builder.addDomainSeriesTemplate {
            setSimpleName("PRICE").setResultType(PrimType.NUM).setDelegateProvider { _, _ -> PriceDelegate("A") }.build()
        }
        val priced = builder.build().valueOrThrow.createScript(dxsp("p", "() -> PRICE")).valueOrThrow
            .createProcess(mapOf("A" to listOf(1.0, 2.0))).valueOrThrow
        val forked = priced.fork(mapOf("A" to listOf(5.0)))
        // Forking the process forks its delegate once. The new env map supplies A = [5.0] at tick
        // 0.
        assertEquals(1, (forked.getAllDomainSeries().single().delegate as PriceDelegate).forks)
        forked.compute()
        assertEquals(5.0, forked.result.series!!.currentValueAsDouble)
        // A result that reads a domain series is never constant.
        assertFalse(forked.result.isConst)
    }
}
