package com.fenvetro.dxsp

import com.fenvetro.dxsp.type.ValueType

/**
 * [ScriptElementMeta] represents [script][ScriptEngine.parseScript] top-level elements.
 * There are three possible kinds of elements:
 *
 * * **Const:** `kind == CONST`,
 * * **Type:**  `kind == TYPE`,
 * * **Script:** `kind == SCRIPT`.
 */
interface ScriptElementMeta {
    /**
     * The kind of the element.
     */
    val kind: Kind

    /**
     * The fully qualified name of the element.
     */
    val fullName: String

    /**
     * Module name portion of [fullName].
     */
    val moduleName: String

    /**
     * Simple name portion of [fullName].
     */
    val simpleName: String

    /**
     * This element converted to its [ScriptMeta].
     * It can only be invoked for elements with a [SCRIPT][Kind.SCRIPT] kind.
     */
    val valueAsScript: ScriptMeta

    /**
     * This element converted to its [ValueType].
     * It can only be invoked for elements with a [TYPE][Kind.TYPE] kind.
     */
    val valueAsType: ValueType

    /**
     * This element converted to its [ScriptConst].
     * It can only be invoked for elements with a [CONST][Kind.CONST] kind.
     */
    val valueAsConst: ScriptConst

    /**
     * The kind of [ScriptElementMeta].
     */
    enum class Kind {
        /**
         * Only valueAsConst may be read for this kind.
         */
        CONST,
        /**
         * Only valueAsType may be read for this kind.
         */
        TYPE,
        /**
         * Only valueAsScript may be read for this kind. Each valueAs accessor is valid for exactly
         * one kind, so check kind before reading.
         */
        SCRIPT
    }
}
