/*
 * ValueType for arrays, built by ValueType.Factory.createArrType from an item type, with or
 * without a size.
 */
package com.fenvetro.dxsp.type

interface ArrType : ValueType {
    val itemType: ValueType

    val size: Int
}
