/*
 * Tests how dxsp sources compile into scripts. It covers several areas: metadata and doc strings
 * taken from leading comments, and errors placed at their tokens. It also covers loading from
 * files and a search path, setting and checking parameters, named constants and enums, and scripts
 * calling scripts. The shared dxsp helper builds a string source whose module and simple name are
 * split from a dotted full name, so "my.mom" gives module "my". The errors helper formats each
 * error as its zero-based region followed by its message.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ScriptParamValue.Kind
import com.fenvetro.dxsp.source.FileSourceCode
import com.fenvetro.dxsp.source.SourceCode
import com.fenvetro.dxsp.source.SourceCodeRegion
import com.fenvetro.dxsp.source.StringSourceCode
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.PrimType
import com.fenvetro.dxsp.type.RecType
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** A dxsp source named [fullName]. */
fun dxsp(fullName: String, content: String): SourceCode = StringSourceCode.newBuilder("dxsp")
    .setSourceCodeId(fullName).setModuleName(fullName.substringBeforeLast('.', "")).setSimpleName(fullName.substringAfterLast('.'))
    .andContent(content)

class ScriptTest {
    private val shell = Shell.forkDefaultShell("CLOSE").build().valueOrThrow

    private fun errors(content: String, shell: Shell = this.shell) =
        shell.createScript(dxsp("s", content)).errors.map { it.region.format(zeroBasedPositions = true) + " " + it.message }

    @Test
    fun scriptMetaComesFromTheSource() {
        // The two leading comment lines become the doc string, joined by a newline.
        val script = shell.createScript(dxsp("my.mom", "// Momentum.\n// Over n ticks.\n(price: number = CLOSE, const n: number = 1) -> price - price[n]")).valueOrThrow
        val meta = script.meta
        assertEquals(Triple("my.mom", "my", "mom"), Triple(meta.fullName, meta.moduleName, meta.simpleName))
        assertEquals(ScriptLangMeta("dxsp", "dxsp"), meta.langMeta)
        assertEquals("Momentum.\nOver n ticks.", meta.docString)
        // A script written with -> is LIGHT; one written with ~> (further down) is PURE.
        assertEquals(FunKind.LIGHT to PrimType.NUM, meta.type.kind to meta.resultType)
        assertEquals(listOf("price" to false, "n" to true), meta.type.params.map { it.name to it.isConst })
        // The default CLOSE is a DATA value, while the constant default 1 reads back as the double
        // 1.0.
        assertEquals(Kind.DATA, meta.getParamDefault("price")?.kind)
        assertEquals("CLOSE", meta.getParamDefault(0)?.valueAsDomainSeriesTemplate?.fullName)
        assertEquals(1.0, meta.getParamDefault("n")?.valueAsDouble)
        assertFalse(script.hasUnsetParams())
        val record = shell.createScript(dxsp("r", "(x: number = CLOSE) ~> { change: x - x[1], up: x > x[1] }")).valueOrThrow.meta
        assertEquals(listOf("change" to PrimType.NUM, "up" to PrimType.BOOL), (record.resultType as RecType).fields.map { it.name to it.type })
        assertEquals(FunKind.PURE, record.type.kind)
    }

    @Test
    fun mistakesAreReportedAtTheirTokens() {
        // At end of input the error sits just past the last character of this 18-character text.
        assertEquals(listOf("s[0:18] unexpected end of input"), errors("(x: number) -> x +"))
        assertEquals(listOf("s[0:11-13] unknown name: foo", "s[1:5-12] cannot apply '+' to number, boolean"),
            errors("() -> { a: foo,\n  b: 1 + true }"))
        assertEquals(listOf("s[0:4-8] unknown type: numbr", "s[0:3-8] expected ':', found 'number'"),
            errors("(x: numbr) -> 1") + errors("(x number) -> 1"))
        assertEquals(listOf("s[0:8] unexpected character '#'", "s[0:6] unterminated string"), errors("() -> 1 # 2") + errors("() -> \"ab"))
        // A negative offset is rejected. Number has no field up. std.abs takes one argument, and
        // that error spans the whole call.
        assertEquals(listOf("s[0:17-18] $OFFSET", "s[0:19-20] unknown field: up", "s[0:6-14] wrong number of arguments for std.abs"),
            errors("(x: number) -> x[-1]") + errors("(x: number) -> (x).up") + errors("() -> abs(1, 2)"))
        // A parameter default may only be a constant or a domain series, and CLOSE + 1 is neither.
        assertEquals(listOf("s[0:15] not a function: x", "s[0:13-21] parameter x must be a constant or a domain series"),
            errors("(x: number) -> x(1)") + errors("(x: number = CLOSE + 1) -> 1"))
        assertEquals(listOf("s[0:6-20] cannot apply '?:' to boolean, number, boolean", "s[0:6-9] cannot apply '-' to string"),
            errors("() -> true ? 1 : true") + errors("() -> -\"a\""))
    }

    @Test
    fun scriptsFromFilesAndPath() {
        val root = Files.createTempDirectory("dxsp")
        // Creates missing parent directories, then writes the file and returns its path.
        fun file(relative: String, content: String) = root.resolve(relative).also { it.parent.createDirectories(); it.writeText(content) }
        file("lib/twice.dxsp", "(x: number) -> 2 * x")
        file("lib/quad.dxsp", "(x: number) -> lib.twice(lib.twice(x))")
        // twice is added directly. quad is found only through the "path" option, with its module
        // taken from the lib directory.
        val built = Shell.forkDefaultShell("CLOSE").addSources(FileSourceCode.of(root, root.resolve("lib/twice.dxsp")))
            .setOption("path", root.toString()).build().valueOrThrow
        assertEquals("lib.twice", built.loadScript("lib.twice").valueOrThrow.meta.fullName)
        assertEquals(PrimType.NUM, built.loadScript("lib.quad").valueOrThrow.meta.resultType)
        // A name that cannot be found gives an error report instead of throwing.
        assertEquals(listOf("module not found: lib.none"), built.loadScript("lib.none").errors.map { it.message })
        val missing = built.createScript(FileSourceCode.of(root.resolve("gone.dxsp"))).errors.single()
        assertEquals("file not found: gone.dxsp", missing.message)
        val py = FileSourceCode.of(file("x.py", ""))
        // An unknown language is reported against the whole source, with no position.
        assertEquals(SourceCodeRegion.ofSource(py.sourceCodeId) to "language not available: py", built.createScript(py).errors.single().let { it.region to it.message })
        // The path option must name a directory, and this is checked when the shell is built.
        assertEquals(listOf("path is not a directory: ${root.resolve("lib/twice.dxsp")}"),
            shell.forkBuilder().setOption("path", root.resolve("lib/twice.dxsp").toString()).build().errors.map { it.message })
    }

    @Test
    fun parametersAreSetAndChecked() {
        val builder = Shell.forkDefaultShell("CLOSE").addEnumType("Side", Side::class.java)
        builder.addDomainSeriesTemplate { setSimpleName("PRICE").setResultType(PrimType.NUM).addParam("symbol", PrimType.STR).build() }
        val shell = builder.build().valueOrThrow
        // x and n have no default and stay unset; side and any take their defaults.
        val script = shell.createScript(dxsp("p", "(x: number, const n: number, side: Side = Side.BUY, any: any = 1) -> x * n")).valueOrThrow
        assertTrue(script.hasUnsetParams())
        assertNull(script.getParamValue("n"))
        assertEquals(Side.BUY, script.getParamValue("side")?.valueAsEnum)
        assertEquals(listOf("parameter not set: x", "parameter not set: n"), script.createProcess().errors.map { it.message })
        // Parameters may be set by index or by name, using either text or factory values. "SELL"
        // resolves against the parameter's enum type without a prefix.
        val set = script.forkBuilder().setParam(0, "PRICE(\"IBM\")").setParam("n", shell.paramValueFactory.createNum(2.0))
            .setParam("side", "SELL").setParam(3, shell.paramValueFactory.createStr("s").getValueAsConst()).createScript().valueOrThrow
        assertFalse(set.hasUnsetParams())
        assertEquals("IBM", set.getParamValue("x")?.valueAsDomainSeriesTemplate?.getParamValue("symbol")?.valueAsString)
        assertEquals(listOf(2.0, Side.SELL, "s"), listOf(set.getParamValue("n")?.valueAsDouble, set.getParamValue("side")?.valueAsEnum, set.getParamValue("any")?.valueAsString))
        // Every bad setParam, including a second one for x, is reported at createScript, in call
        // order.
        val bad = set.forkBuilder().setParam("n", "CLOSE").setParam("x", "true").setParam("y", "1").setParam(4, "1")
            .setParam("side", "Side.HOLD").setParam("x", "CLOSE + 1").createScript()
        assertEquals(listOf("parameter n needs a constant", "type mismatch for parameter x: expected number, found boolean",
            "unknown parameter: y", "unknown parameter: 4", "unknown name: Side.HOLD", "parameter x must be a constant or a domain series"),
            bad.errors.map { it.message })
    }

    @Test
    fun constantsAndEnumsByName() {
        val shell = Shell.forkDefaultShell().addEnumType("my.Side", Side::class.java).addConstValue("my.ON", true)
            .addConstValue("my.N", 2.0).addConstValue("my.S", "x").addConstValue("my.SIDE", Side.SELL).addElementToPrelude("my.N")
            .build().valueOrThrow
        // The bare N resolves through the prelude entry my.N. The default BUY differs from SELL,
        // so the result is -2, a constant because no series is read.
        val script = shell.createScript(dxsp("c", "(side: my.Side = my.Side.BUY) -> my.ON && my.S == \"x\" && side == my.SIDE ? my.N : -N")).valueOrThrow
        val buy = script.createProcess().valueOrThrow.also { it.compute() }.result.series!!
        assertEquals(-2.0 to true, buy.currentValueAsDouble to buy.isConst)
        val sell = script.forkBuilder().setParam("side", "SELL").createProcess().valueOrThrow.also { it.compute() }
        assertEquals(2.0, sell.result.series!!.currentValueAsDouble)
    }

    @Test
    fun scriptsCallScripts() {
        // Putting lib in the prelude lets lib.uses call mom() without its module.
        val built = Shell.forkDefaultShell("CLOSE").addSources(
            dxsp("lib.mom", "(x: number = CLOSE, const n: number = 1) -> { change: x - x[n], up: x > x[n] }"),
            dxsp("lib.uses", "(k: number) -> lib.mom(CLOSE, 2).change + mom().change + k"),
        ).addModuleToPrelude("lib").build().valueOrThrow
        assertEquals(PrimType.NUM, built.loadScript("lib.uses").valueOrThrow.meta.resultType)
        // Passing the non-constant k to the constant parameter n is reported at column 30.
        assertEquals(listOf("s[0:30] parameter n needs a constant"), errors("(k: number) -> lib.mom(CLOSE, k).up", built))
        // Recursive calls fail the build and are reported at the call site: a→b→a is reported in
        // b, and c calls itself.
        val loop = Shell.forkDefaultShell().addSources(dxsp("a", "() -> b()"), dxsp("b", "() -> 1 + a"), dxsp("c", "() -> c")).build()
        assertEquals(listOf("b[0:10] recursive call: a", "c[0:6] recursive call: c"), loop.errors.map { "${it.region.format(true)} ${it.message}" })
    }

    private companion object {
        const val OFFSET = "history offset must be a constant non-negative whole number"
    }
}
