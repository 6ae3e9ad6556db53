package com.fenvetro.dxsp.source

import kotlin.math.max
import kotlin.math.min

/**
 * Represents a compilation artifact location within its source.
 */
class SourceCodeRegion private constructor(
    val sourceCodeId: String? = null,
    val bounds: Bounds? = null,
) {
    /**
     * Bounds of the region.
     *
     * Positions in the source are zero-based.
     */
    data class Bounds(
        /**
         * Zero-based line number of the region beginning.
         */
        val beginLine: Int,
        /**
         * Zero-based character position of the region beginning.
         */
        val beginChar: Int,
        /**
         * Zero-based line number of the region ending.
         */
        val endLine: Int,
        /**
         * Zero-based character position of the region ending.
         */
        val endChar: Int,
    ) {
        init {
            require(beginLine >= 0) { "beginLine must not be negative" }
            require(beginChar >= 0) { "beginChar must not be negative" }
            require(endLine >= 0) { "endLine must not be negative" }
            require(endChar >= 0) { "endChar must not be negative" }
            require(beginLine <= endLine) { "beginLine must not be greater than endLine" }
            // The column order is checked only on a single line; a multi-line region may end at a
            // column before its start column, e.g. Bounds(0, 9, 2, 1).
            require(beginLine != endLine || beginChar <= endChar) {
                "beingChar must not be greater than endChar when on the same line"
            }
        }

        /**
         * Formats the bounds as a string.
         *
         *  * If the region occupies a [single character](Bounds), format as `[line:char]`
         *  * If the region spans several characters on the same line, format as `[line:begin_char-end_char]`
         *  * If the region spans several lines, format as `[begin_line:begin_char-end_line:end_char]`
         *
         *  @param zeroBasedPositions whether positions should be zero-based instead of one-based
         */
        fun format(zeroBasedPositions: Boolean = false): String {
            // Stored positions are zero-based and the default output adds one, so Bounds(0, 0, 0,
            // 0).format() gives "[1:1]".
            val offset = when {
                zeroBasedPositions -> 0
                else -> 1
            }
            return when {
                beginLine != endLine -> String.format("[%d:%d-%d:%d]",
                    beginLine + offset, beginChar + offset, endLine + offset, endChar + offset
                )
                beginChar != endChar -> String.format("[%d:%d-%d]",
                    beginLine + offset, beginChar + offset, endChar + offset
                )
                else -> String.format("[%d:%d]", beginLine + offset, beginChar + offset)
            }
        }

        companion object {
            /**
             * Merges two bounds into one that contains both of them.
             */
            fun merge(a: Bounds, b: Bounds): Bounds {
                // The earlier line wins together with its own column, and columns are compared
                // only on a tie. E.g. [0:5-1:2] and [0:3-2:0] begin at 0:3.
                val (beginLine, beginChar) = when {
                    a.beginLine < b.beginLine -> a.beginLine to a.beginChar
                    b.beginLine < a.beginLine -> b.beginLine to b.beginChar
                    else -> a.beginLine to min(a.beginChar, b.beginChar)
                }
                // This mirrors the begin rule: the later line wins with its own column, and a tie
                // takes the larger column, so the example above ends at 2:0.
                val (endLine, endChar) = when {
                    a.endLine < b.endLine -> b.endLine to b.endChar
                    b.endLine < a.endLine -> a.endLine to a.endChar
                    else -> b.endLine to max(a.endChar, b.endChar)
                }
                return Bounds(beginLine, beginChar, endLine, endChar)
            }
        }
    }

    /**
     * Merges this region with [other], see [Companion.merge].
     */
    fun merge(other: SourceCodeRegion): SourceCodeRegion = Companion.merge(this, other)

    /**
     * Formats as a string.
     *
     * If the region is [unknown][ofUnknown], this method formats as "<unknown>".
     * If the region [points][ofSource] to a source code element, only the source code identifier is presented.
     * Otherwise (.e.g when region [bounds] present), a range is also displayed.
     *
     */
    fun format(zeroBasedPositions: Boolean = false): String = when {
        sourceCodeId == null -> "<unknown>"
        // This is reached only with a non-null id, because the factories never pair bounds with a
        // null id.
        bounds == null -> sourceCodeId
        else -> sourceCodeId + bounds.format(zeroBasedPositions)
    }

    /**
     * See [format].
     */
    override fun toString(): String = format()

    /**
     * Returns `true` if other region has the same source code identifier and bounds, `false` otherwise.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SourceCodeRegion
        if (sourceCodeId != other.sourceCodeId) return false
        if (bounds != other.bounds) return false
        return true
    }

    /**
     * This combines the same two fields as equals, with null counting as 0, so equal regions hash
     * equally.
     */
    override fun hashCode(): Int {
        var result = sourceCodeId?.hashCode() ?: 0
        result = 31 * result + (bounds?.hashCode() ?: 0)
        return result
    }

    companion object {
        /**
         * Every ofUnknown() call returns this same shared instance.
         */
        private val UNKNOWN = SourceCodeRegion()

        /**
         * Returns a region which places an unknown artifact in an unknown position.
         */
        @JvmStatic
        fun ofUnknown(): SourceCodeRegion = UNKNOWN

        /**
         * Returns a region which points to the source code identified by [sourceCodeId] without a particular location.
         */
        @JvmStatic
        fun ofSource(sourceCodeId: String): SourceCodeRegion = SourceCodeRegion(sourceCodeId)

        /**
         * Returns a region which points to the source code identified by [sourceCodeId] and a particular location.
         */
        @JvmStatic
        fun withBounds(sourceCodeId: String, beginLine: Int, beginChar: Int, endLine: Int, endChar: Int): SourceCodeRegion =
            SourceCodeRegion(sourceCodeId, Bounds(beginLine, beginChar, endLine, endChar))

        /**
         * Merges two artifact regions.
         *
         * Source code region points to some location within a single source code.
         * In case if they both are defined for the same source, they are merged so that resulting region
         * contains the given two. For example, if one region points to the first two lines, and the other to
         * the first two chars on the third line zero from a same source, they are merged into one which points
         * to location starting with the first line, first character; and ending on the third line, second character.
         *
         * @throws IllegalArgumentException if one of the regions points to a different source
         */
        private fun merge(a: SourceCodeRegion, b: SourceCodeRegion): SourceCodeRegion {
            // Null ids compare equal, so merging two unknown regions passes this check and returns
            // b.
            require(a.sourceCodeId == b.sourceCodeId) {
                "source code id does not match"
            }
            // A region without bounds neither narrows nor widens the result, so the other region
            // is returned unchanged, bounds included.
            val aBounds = a.bounds ?: return b
            val bBounds = b.bounds ?: return a  // bounds do not exist

            return SourceCodeRegion(a.sourceCodeId, Bounds.merge(aBounds, bBounds))
        }
    }
}
