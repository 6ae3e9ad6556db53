/*
 * Tests how shells are built. The core shell carries only std, while default shells add named
 * domain series. The builder reports every problem together instead of stopping at the first. The
 * remaining tests cover enum and class types registered once per JVM class, module metadata
 * listings, and the checks in the domain series template builder. Side and Order are the shared
 * enum and plain class that these tests and the others register.
 */
package com.fenvetro.dxsp

import com.fenvetro.dxsp.ScriptElementMeta.Kind
import com.fenvetro.dxsp.ji.JvmReflectSourceCode
import com.fenvetro.dxsp.type.PrimType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

enum class Side { BUY, SELL }

class Order(val size: Double)

class ShellTest {
    private fun Report<*>.messages() = errors.map { it.message }

    @Test
    fun shellsComeFromTheCore() {
        // The core shell exposes only the std module.
        assertEquals(listOf("std"), Shell.createCoreShell().moduleMeta.map { it.moduleName })
        val shell = Shell.forkDefaultShell("CLOSE", "HIGH").build().valueOrThrow
        // Default domain series sit in the root module "", in the order given, each returning a
        // number.
        val root = shell.moduleMeta.single { it.moduleName == "" }
        assertEquals(listOf("CLOSE", "HIGH"), root.elements.map { it.fullName })
        assertEquals(PrimType.NUM, root.elements[0].valueAsScript.resultType)
        assertTrue(shell.isLanguageAvailable(JvmReflectSourceCode.LANG_NAME))
    }

    @Test
    fun buildReportsEveryProblem() {
        // Every problem comes back in one report. Option, type and duplicate errors come first,
        // and the prelude errors come last even though they were added earlier.
        val report = Shell.createCoreShell().forkBuilder()
            .setOption("fast").addModuleToPrelude("nope").addElementToPrelude("std.nope")
            .addConstValue("my.SIDE", Side.BUY)
            .addDomainSeriesTemplate("CLOSE", PrimType.NUM).addDomainSeriesTemplate("CLOSE", PrimType.NUM)
            .build()
        assertNull(report.valueOrNull)
        // Side was never registered, so a constant of that type is an unknown type.
        assertEquals(listOf("unknown option: fast", "unknown type: com.fenvetro.dxsp.Side", "duplicate name: CLOSE",
            "unknown module: nope", "unknown element: std.nope"), report.messages())
        val core = Shell.createCoreShell()
        assertFalse(core.isLanguageAvailable(JvmReflectSourceCode.LANG_NAME))
        // The jvmreflect option turns on that language.
        assertTrue(core.forkBuilder().setOption("jvmreflect").build().valueOrThrow.isLanguageAvailable("jvmreflect"))
        assertFalse(core.isLanguageAvailable("python"))
    }

    @Test
    fun typesAreRegisteredOncePerClass() {
        val builder = Shell.createCoreShell().forkBuilder()
        val side = builder.addAndGetEnumType("my.Side", Side::class.java)
        assertEquals("my.Side" to Side.SELL, side.typeName to side.getEnumValueOrNull("SELL"))
        // Looking the enum up by its JVM class returns the very instance that registration
        // returned.
        assertSame(side, builder.typeFactory.getEnumType(Side::class.java))
        val order = builder.addAndGetClassType(Order::class.java)
        // Without a name, a class type goes to the root module under its simple class name.
        assertEquals("" to "Order", order.moduleName to order.fullName)
        assertNull(builder.typeFactory.getClassTypeOrNull(String::class.java))
        // An enum class that was never registered throws IllegalArgumentException, both here and
        // in createEnum.
        assertFailsWith<IllegalArgumentException> { builder.getEnumType(Kind::class.java) }
        val shell = builder.build().valueOrThrow
        assertSame(order, shell.getClassType(Order::class.java))
        assertEquals(Side.BUY, shell.paramValueFactory.createEnum(Side.BUY).valueAsEnum)
        assertFailsWith<IllegalArgumentException> { shell.paramValueFactory.createEnum(Kind.TYPE) }
        val arr = builder.typeFactory.createArrType(PrimType.NUM)
        // Array types are shared per element type, and a fixed length shows in the name, as in
        // number[3].
        assertSame(arr, builder.typeFactory.createArrType(PrimType.NUM))
        assertEquals("number[]" to "number[3]", arr.typeName to builder.typeFactory.createArrType(PrimType.NUM, 3).typeName)
    }

    @Test
    fun moduleMetaListsConstsTypesAndScripts() {
        val builder = Shell.createCoreShell().forkBuilder().addEnumType("my.Side", Side::class.java)
            .addConstValue("my.ON", true).addConstValue("my.N", 2.0).addConstValue("my.S", "x").addConstValue("my.SIDE", Side.SELL)
        builder.addDomainSeriesTemplate {
            setFullName("my.PRICE").setResultType(PrimType.NUM).setResultDocString("The price.")
                .addParam("symbol", PrimType.STR, "The symbol.").addOptionalParam("scale", PrimType.NUM, "1", "The scale.").build()
        }
        val shell = builder.addModuleToPrelude("my").build().valueOrThrow
        val my = shell.moduleMeta.single { it.moduleName == "my" }.elements.associateBy { it.simpleName }
        // Kinds appear in insertion order: the type, four constants, then the template, which is
        // listed as a SCRIPT.
        assertEquals(listOf(Kind.TYPE, Kind.CONST, Kind.CONST, Kind.CONST, Kind.CONST, Kind.SCRIPT), my.values.map { it.kind })
        assertEquals(listOf(true, 2.0, "x", Side.SELL), listOf(my.getValue("ON").valueAsConst.valueAsBoolean,
            my.getValue("N").valueAsConst.valueAsDouble, my.getValue("S").valueAsConst.valueAsString, my.getValue("SIDE").valueAsConst.valueAsEnum))
        // Reading an element through the wrong accessor throws IllegalStateException.
        assertFailsWith<IllegalStateException> { my.getValue("N").valueAsConst.valueAsString }
        assertFailsWith<IllegalStateException> { my.getValue("N").valueAsType }
        val price = my.getValue("PRICE").valueAsScript
        // A template is described as a script with no language meta.
        assertEquals("my.PRICE" to null, price.fullName to price.langMeta)
        assertEquals(listOf("symbol", "scale"), price.type.params.map { it.name })
        assertEquals(listOf("The price.", "The symbol.", "The scale."), listOf(price.resultDocString, price.getParamDocString(0), price.getParamDocString("scale")))
        // The optional parameter's default text "1" is parsed to 1.0; the required symbol has no
        // default.
        assertEquals(1.0, price.getParamDefault("scale")?.valueAsDouble)
        assertNull(price.getParamDefault("symbol"))
        val abs = shell.moduleMeta.single { it.moduleName == "std" }.elements.single { it.simpleName == "abs" }.valueAsScript
        assertEquals("The absolute value of x." to "x", abs.docString to abs.type.params.single().name)
    }

    @Test
    fun templateBuilderChecksNamesAndDefaults() {
        val builder = Shell.createCoreShell().forkBuilder()
        fun template() = builder.createDomainSeriesTemplateBuilder()
        // Names are checked when set: "close", "My.mod" and the empty segment in "a..B" are all
        // rejected, while "A" and "a.b.C1" are accepted.
        assertFailsWith<IllegalArgumentException> { template().setSimpleName("close") }
        assertFailsWith<IllegalArgumentException> { template().setModuleName("My.mod") }
        assertFailsWith<IllegalArgumentException> { template().setFullName("a..B") }
        // build needs both a name and a result type, and throws IllegalStateException without
        // either.
        assertFailsWith<IllegalStateException> { template().setResultType(PrimType.NUM).build() }
        assertFailsWith<IllegalStateException> { template().setSimpleName("A").build() }
        assertFailsWith<IllegalArgumentException> {
            // The default text must parse as the parameter's type, and a string given for a number
            // throws.
            template().setSimpleName("A").setResultType(PrimType.NUM).addOptionalParam("n", PrimType.NUM, "\"x\"").build()
        }
        val t = template().setFullName("a.b.C1").setResultType(PrimType.NUM).addParam("s", PrimType.STR)
            .addOptionalParam("n", PrimType.NUM, "2").build()
        assertEquals(Triple("a.b", "C1", "a.b.C1"), Triple(t.moduleName, t.simpleName, t.fullName))
        // A template reports defaults for its optional parameters, and null for a required
        // parameter or an unknown name.
        assertEquals(2.0, t.getParamValue("n")?.valueAsDouble)
        assertNull(t.getParamValue("s"))
        assertNull(t.getParamValue("x"))
    }
}
