// Part of the stand-in for the platform core shell (see README.md): the built-in module std.
package com.fenvetro.dxsp.core

import com.fenvetro.dxsp.ji.Fun
import com.fenvetro.dxsp.ji.In
import com.fenvetro.dxsp.type.FunKind

/** The functions of the module `std`, present in every shell. */
internal object Std {
    @JvmStatic
    @Fun(module = "std", kind = FunKind.PURE, doc = "The absolute value of x.")
    fun abs(@In(name = "x") x: Double): Double = Math.abs(x)

    @JvmStatic
    @Fun(module = "std", kind = FunKind.PURE, doc = "The smaller of a and b.")
    fun min(@In(name = "a") a: Double, @In(name = "b") b: Double): Double = Math.min(a, b)

    @JvmStatic
    @Fun(module = "std", kind = FunKind.PURE, doc = "The greater of a and b.")
    fun max(@In(name = "a") a: Double, @In(name = "b") b: Double): Double = Math.max(a, b)
}
