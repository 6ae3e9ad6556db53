package com.fenvetro.dxsp

/**
 * The module metadata.
 */
public interface ScriptModuleMeta {
    /**
     * The module name.
     */
    public val moduleName: String

    /**
     * The module elements.
     */
    public val elements: List<ScriptElementMeta>
}
