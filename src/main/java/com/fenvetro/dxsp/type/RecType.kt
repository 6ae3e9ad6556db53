/*
 * Record value type whose ordered fields are found by index or by name.
 */
package com.fenvetro.dxsp.type

interface RecType : ValueType {
    val fields: List<Field>
    fun getField(fieldIndex: Int): Field
    /**
     * Returns null when no field matches; a field's own name may also be null.
     */
    fun getField(fieldName: String): Field?

    val isEmpty get() = fields.isEmpty()

    interface Field {
        val index: Int
        val type: ValueType
        val isConst: Boolean
        val name: String?
    }
}
