/*
 * Function value type with a kind, parameters looked up by name or position, and a result type.
 */
package com.fenvetro.dxsp.type

interface FunType : ValueType {
    val kind: FunKind

    val params: List<Param>
    /**
     * The name lookup can return null, while the index overload always returns a Param.
     */
    fun getParam(paramName: String): Param?
    fun getParam(paramIndex: Int): Param

    val resultType: ValueType

    interface Param {
        val index: Int
        val type: ValueType
        val isConst: Boolean
        val isOptional: Boolean
        val name: String?
    }
}
