package com.fenvetro.dxsp.util

/**
 * Joins module and simple names, so "a" and "B" give "a.B".
 */
const val NAME_SEPARATOR = "."

// Returns full name with specified module name and simple name
fun mergeFullName(moduleName: String, simpleName: String) =
    if (moduleName.isEmpty()) simpleName else "$moduleName$NAME_SEPARATOR$simpleName"
