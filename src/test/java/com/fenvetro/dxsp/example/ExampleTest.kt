/*
 * Runs the example main on a sample script with closes 10, 12 and 11, and checks the printed
 * lines; standard output is captured and restored in finally.
 */
package com.fenvetro.dxsp.example

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals

class ExampleTest {
    @Test
    fun exampleRunsTheSample() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            main(arrayOf("example/momentum.dxsp", "10", "12", "11"))
        } finally {
            System.setOut(stdout)
        }
        assertEquals(listOf("0 change=NaN size=NaN up=false", "1 change=2.0 size=2.0 up=true", "2 change=-1.0 size=1.0 up=false"),
            out.toString().lines().filter { it.isNotEmpty() })
    }
}
