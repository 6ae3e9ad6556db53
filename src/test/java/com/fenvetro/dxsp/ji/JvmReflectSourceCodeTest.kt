/*
 * Tests which members collectAnnotated turns into sources, and how their names are formed. It
 * keeps static annotated methods (companion members marked JvmStatic) and static nested
 * Computation classes, and skips instance methods, inner classes and members without the
 * annotation. A Config supplies the module in place of the annotation, and an empty name falls
 * back to the member's own name.
 */
package com.fenvetro.dxsp.ji

import com.fenvetro.dxsp.type.FunKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class JvmReflectSourceCodeTest {
    class Annotated {
        @Fun(name = "twice", module = "my.funs", kind = FunKind.PURE, doc = "Doubles x.")
        fun instanceMethod(x: Double) = 2 * x

        fun plain(x: Double) = x

        companion object {
            @JvmStatic
            @Fun(name = "twice", module = "my.funs", kind = FunKind.PURE, doc = "Doubles x.")
            fun twice(x: Double) = 2 * x

            @JvmStatic
            @Fun
            fun unnamed(x: Double) = x

            @JvmStatic
            fun notAnnotated(x: Double) = x
        }

        @Fun(module = "my.funs", kind = FunKind.TICKER)
        class Counter : Computation {
            override fun compute() {}
        }

        @Fun
        inner class Inner : Computation {
            override fun compute() {}
        }
    }

    @Test
    fun collectAnnotatedTakesStaticAnnotatedMembersOnly() {
        val sources = JvmReflectSourceCode.collectAnnotated(Annotated::class.java).associateBy { it.fullName }
        // instanceMethod and Inner are skipped; unnamed has no module, so its full name is bare.
        assertEquals(setOf("my.funs.twice", "unnamed", "my.funs.Counter"), sources.keys)
        val twice = sources.getValue("my.funs.twice")
        // Method sources are identified as "method:" plus class#name; class sources as "class:"
        // plus the class name.
        assertEquals("method:${Annotated::class.java.name}#twice", twice.sourceCodeId)
        assertEquals(FunKind.PURE to "Doubles x.", twice.kind to twice.docString)
        assertEquals(JvmReflectSourceCode.LANG_NAME, twice.langName)
        val counter = sources.getValue("my.funs.Counter")
        assertEquals("class:${Annotated.Counter::class.java.name}", counter.sourceCodeId)
        assertEquals(FunKind.TICKER, counter.kind)
    }

    @Test
    fun configOverridesTheAnnotationAndEmptyNameFallsBack() {
        val method = Annotated::class.java.getMethod("twice", Double::class.java)
        // The config supplies module "m" with an empty name, so the member name completes the full
        // name.
        val config = JvmReflectSourceCode.Config("m", "", FunKind.LIGHT, "")
        assertEquals("m.twice", JvmMethodSourceCode.of(method, config).fullName)
        assertEquals("m.Counter", JvmClassSourceCode.of(Annotated.Counter::class.java, config).fullName)
        // A method without the Fun annotation, given no config, throws IllegalStateException.
        assertFailsWith<IllegalStateException> { JvmMethodSourceCode.of(Annotated::class.java.getMethod("plain", Double::class.java)) }
    }
}
