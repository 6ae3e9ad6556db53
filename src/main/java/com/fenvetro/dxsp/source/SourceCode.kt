/*
 * Describes a unit of source code by id, optional language and file name, and module and simple
 * names. The full name and the region are derived from these.
 */
package com.fenvetro.dxsp.source

import com.fenvetro.dxsp.util.mergeFullName

public interface SourceCode {

    public val sourceCodeId: String
    public val langName: String?
    public val fileName: String?

    /** Name of the elements of this source code */
    public val moduleName: String
    public val simpleName: String
    public val fullName: String get() = mergeFullName(moduleName, simpleName)

    public val region: SourceCodeRegion get() = SourceCodeRegion.ofSource(this.sourceCodeId)

}
