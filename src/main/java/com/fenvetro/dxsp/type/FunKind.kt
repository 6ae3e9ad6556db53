/*
 * Three function kinds, each with its arrow text; only PURE reports isPure.
 */
package com.fenvetro.dxsp.type

enum class FunKind(val arrow: String) {
    PURE("~>"),
    LIGHT("->"),
    TICKER("=>");

    val isPure: Boolean get() = this == PURE
}
