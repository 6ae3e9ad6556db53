/*
 * Tests how sources are found and located. File sources are named from their path under a root,
 * and a collector walks that root. Regions are formatted and merged. A Report chains values while
 * collecting errors, and the string source builder reports a missing field. Each test instance
 * gets a fresh temporary root, and every file in it holds the same one-line script.
 */
package com.fenvetro.dxsp.source

import com.fenvetro.dxsp.Report
import com.fenvetro.dxsp.ScriptError
import com.fenvetro.dxsp.ScriptException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class SourceCodeTest {
    private val root: Path = Files.createTempDirectory("dxsp")

    private fun file(relative: String): Path =
        root.resolve(relative).also { it.parent.createDirectories(); it.writeText("() -> 1") }

    @Test
    fun fileSourceCodeTakesModuleFromDirectories() {
        val nested = FileSourceCode.of(root, file("a/b/x.dxsp"))
        // Directories below the root become the dotted module, and the file name without its
        // extension becomes the simple name.
        assertEquals("a.b" to "x", nested.moduleName to nested.simpleName)
        assertEquals("a.b.x", nested.fullName)
        val top = FileSourceCode.of(root, file("y.dxsp"))
        assertEquals("" to "y", top.moduleName to top.simpleName)
        assertEquals("() -> 1", top.readSourceAsString())
        // ".dxsp" leaves an empty simple name and throws IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { FileSourceCode.of(root, file(".dxsp")) }
    }

    @Test
    fun collectorSkipsDotNamesAndFindsBySimpleName() {
        file("a/x.dxsp"); file("b/y.dxsp"); file(".hidden/z.dxsp"); file("a/.w.dxsp")
        val collector = FileSourceCodeCollector.of(root)
        // A path is skipped if a directory or file name in it starts with a dot.
        assertEquals(listOf("a.x", "b.y"), collector.collect().map { it.fullName }.sorted())
        // find looks up a simple name across modules; z exists only in a hidden directory, so it
        // gives null.
        assertEquals("b.y", collector.find("y")?.fullName)
        assertNull(collector.find("z"))
    }

    @Test
    fun regionFormatsAndMerges() {
        val a = SourceCodeRegion.withBounds("s", 0, 5, 1, 2)
        val b = SourceCodeRegion.withBounds("s", 0, 3, 2, 0)
        // Formatting is one-based by default, so (0,5)-(1,2) prints as "s[1:6-2:3]". A region
        // whose start equals its end prints one position.
        assertEquals("s[1:6-2:3]", a.format())
        assertEquals("s[0:4]", SourceCodeRegion.withBounds("s", 0, 4, 0, 4).format(zeroBasedPositions = true))
        assertEquals("s[1:1-3]", SourceCodeRegion.withBounds("s", 0, 0, 0, 2).toString())
        assertEquals("<unknown>", SourceCodeRegion.ofUnknown().format())
        // Merging spans from the earlier start to the later end, giving 0:3 to 2:0. A whole-source
        // region of the same source adds nothing, while a region of another source throws.
        assertEquals(SourceCodeRegion.withBounds("s", 0, 3, 2, 0), a.merge(b))
        assertEquals(a, a.merge(SourceCodeRegion.ofSource("s")))
        assertFailsWith<IllegalArgumentException> { a.merge(SourceCodeRegion.ofSource("t")) }
    }

    @Test
    fun reportMapsAndThrowsItsErrors() {
        val first = ScriptError.of(SourceCodeRegion.ofSource("s"), "first")
        val second = ScriptError.of("second")
        // map applies the function to 1, giving 2, and concatenates the errors. A value with
        // errors still makes valueOrThrow throw, listing each error as "region: message".
        val mapped = Report.of(1, listOf(first)).map { Report.of(it + 1, listOf(second)) }
        assertEquals(2, mapped.valueOrNull)
        assertEquals(listOf(first, second), mapped.errors)
        val e = assertFailsWith<ScriptException> { mapped.valueOrThrow }
        assertEquals("s: first\n<unknown>: second", e.message)
        // A report with no value skips the function and passes its errors on.
        assertEquals(listOf(first), Report.ofErrors<Int>(listOf(first)).map { Report.ofValue(it) }.errors)
        assertEquals(5, Report.ofValue(5).valueOrThrow)
    }

    @Test
    fun stringSourceCodeBuilderNamesTheMissingField() {
        val builder = StringSourceCode.newBuilder("dxsp").setSourceCodeId("id").setSimpleName("x")
        // build names the missing field; andContent sets the content and builds in one call.
        assertEquals("content is null", assertFailsWith<IllegalStateException> { builder.build() }.message)
        assertEquals("x", builder.andContent("() -> 1").fullName)
    }
}
