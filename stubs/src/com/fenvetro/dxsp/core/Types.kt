// Part of the stand-in for the platform core shell (see README.md): the value types it creates.
package com.fenvetro.dxsp.core

import com.fenvetro.dxsp.type.ArrType
import com.fenvetro.dxsp.type.ClassType
import com.fenvetro.dxsp.type.EnumType
import com.fenvetro.dxsp.type.FunKind
import com.fenvetro.dxsp.type.FunType
import com.fenvetro.dxsp.type.RecType
import com.fenvetro.dxsp.type.ValueType
import java.util.concurrent.ConcurrentHashMap

/** Module name part of a full name: all before the last `.`, empty for the root module. */
internal fun moduleOf(fullName: String) = fullName.substringBeforeLast('.', "")

/** Simple name part of a full name: all after the last `.`. */
internal fun simpleOf(fullName: String) = fullName.substringAfterLast('.')

internal class CoreEnumType(override val fullName: String, override val enumClass: Class<out Enum<*>>) : EnumType {
    override val moduleName: String get() = moduleOf(fullName)
    override val simpleName: String get() = simpleOf(fullName)
    override fun getEnumValueOrNull(name: String): Enum<*>? = enumClass.enumConstants.firstOrNull { it.name == name }
    override fun toString() = typeName
}

internal class CoreClassType(override val fullName: String, override val backingClass: Class<*>) : ClassType {
    override val moduleName: String get() = moduleOf(fullName)
    override val simpleName: String get() = simpleOf(fullName)
    override fun toString() = typeName
}

/** One instance per item type and size; size 0 means an array of any size. */
internal class CoreArrType private constructor(override val itemType: ValueType, override val size: Int) : ArrType {
    override val typeName: String = itemType.typeName + (if (size > 0) "[$size]" else "[]")
    override fun toString() = typeName

    companion object {
        private val instances = ConcurrentHashMap<Pair<ValueType, Int>, CoreArrType>()

        fun of(itemType: ValueType, size: Int): CoreArrType =
            instances.computeIfAbsent(itemType to size) { CoreArrType(itemType, size) }
    }
}

internal data class CoreParam(
    override val index: Int,
    override val type: ValueType,
    override val isConst: Boolean,
    override val isOptional: Boolean,
    override val name: String?
) : FunType.Param {
    /** How errors name this parameter: by name, or by index when it has none. */
    val label: String get() = name ?: index.toString()
}

internal data class CoreFunType(
    override val kind: FunKind,
    override val params: List<CoreParam>,
    override val resultType: ValueType
) : FunType {
    override fun getParam(paramName: String): CoreParam? = params.firstOrNull { it.name == paramName }
    override fun getParam(paramIndex: Int): CoreParam = params[paramIndex]
    override val typeName: String
        get() = params.joinToString(", ", "(", ") ${kind.arrow} $resultType") {
            (if (it.isConst) "const " else "") + (it.name?.let { n -> "$n: " } ?: "") + it.type
        }
    override fun toString() = typeName
}

internal data class CoreField(
    override val index: Int,
    override val type: ValueType,
    override val isConst: Boolean,
    override val name: String
) : RecType.Field

internal data class CoreRecType(override val fields: List<CoreField>) : RecType {
    override fun getField(fieldIndex: Int): CoreField = fields[fieldIndex]
    override fun getField(fieldName: String): CoreField? = fields.firstOrNull { it.name == fieldName }
    override val typeName: String get() = fields.joinToString(", ", "{", "}") { "${it.name}: ${it.type}" }
    override fun toString() = typeName
}
