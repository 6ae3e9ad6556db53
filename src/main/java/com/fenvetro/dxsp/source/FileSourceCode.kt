/*
 * Wraps a file on disk as a TextSourceCode whose module and simple names come from the file's
 * path. The companion factories normalize paths to absolute form first; the two-argument factory
 * also passes a root directory. The init block turns the file name, minus its last extension, plus
 * the directories between root and file, into a dotted name. That name is then split at its final
 * dot.
 */
package com.fenvetro.dxsp.source

import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path

/**
 * `TextSourceCode` implementation that reads file from the file system.
 */
public class FileSourceCode private constructor(private val sourcePath: Path, rootPath: Path? = null): TextSourceCode {

    /**
     * Built from the absolute URI, so the same normalized file always yields the same id.
     */
    override val sourceCodeId: String = sourcePath.toUri().toString()

    override val langName: String? get() = null
    override val fileName: String = sourcePath.fileName.toString()
    override val moduleName: String
    override val simpleName: String

    /**
     * Example: root /r and file /r/a/b/c.txt give prefix "a.b", base "c", moduleName "a.b" and
     * simpleName "c". Without a root, "x.y.txt" gives moduleName "x" and simpleName "y".
     */
    init {
        val extIndex = fileName.lastIndexOf('.')
        val dirPrefix = buildDirPrefix(rootPath, sourcePath)
        val baseName = if (extIndex == -1) fileName else fileName.substring(0, extIndex)
        val fullName = if (dirPrefix.isEmpty()) baseName else "$dirPrefix.$baseName"
        val lastDotIx = fullName.lastIndexOf('.')
        // Rejects names such as "foo..txt", whose base "foo." would leave an empty simple name.
        require(lastDotIx != fullName.length - 1) { "name must not end with '.': `${fullName}`" }
        moduleName = if (lastDotIx == -1) "" else fullName.substring(0, lastDotIx)
        simpleName = if (lastDotIx == -1) fullName else fullName.substring(lastDotIx + 1)
    }

    override fun readSourceAsString(): String =
        try {
            // Kotlin's String(ByteArray) decodes as UTF-8, and the whole file is read on every
            // call.
            String(Files.readAllBytes(sourcePath))
        } catch (e: NoSuchFileException) {
            // Only a missing file is rewrapped, with the bare file name in the message; other I/O
            // errors propagate as thrown.
            throw IOException("file not found: $fileName", e)
        }

    override fun toString(): String = "FileSourceCode($sourcePath)"

    public companion object {
        /** Creates `FileSourceCode` from a file. */
        @JvmStatic
        public fun of(sourcePath: Path): FileSourceCode =
            FileSourceCode(sourcePath.normalize().toAbsolutePath())

        /**
         * Creates `FileSourceCode` from a file that is located within supplied root directory.
         *
         * So `moduleName` will be set to name of the directory and supplied source code.
         */
        @JvmStatic
        public fun of(modulesRootPath: Path, sourcePath: Path): FileSourceCode {
            require(Files.isDirectory(modulesRootPath)) { "modules root must be a directory" }
            val normRootPath = modulesRootPath.normalize().toAbsolutePath()
            val normSourcePath = sourcePath.normalize().toAbsolutePath()
            return FileSourceCode(normSourcePath, normRootPath)
        }

        private fun buildDirPrefix(rootPath: Path?, sourcePath: Path): String {
            if (rootPath == null) return ""
            // A file directly inside the root relativizes to "", so no prefix is added.
            val relativePath = rootPath.relativize(sourcePath.parent).toString()
            val sep = rootPath.fileSystem.separator
            return relativePath.replace(sep, ".")
        }
    }

}
