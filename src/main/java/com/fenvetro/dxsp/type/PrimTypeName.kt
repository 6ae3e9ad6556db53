/*
 * Compile-time type names that PrimType uses as its typeName and toString text.
 */
package com.fenvetro.dxsp.type

object PrimTypeName {
    const val BOOL_NAME = "boolean"
    const val NUM_NAME = "number"
    const val STR_NAME = "string"
}
