/*
 * Walks a directory tree to turn matching files into FileSourceCode objects rooted at that
 * directory. Both lookups build a glob that is matched against each absolute file path in the
 * default file system. Names starting with a dot, whether files or folders, are skipped. find
 * stops the walk at its first hit.
 */
package com.fenvetro.dxsp.source

import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * Utility class that can be used to find candidates for source code files in the
 * specified directory or its subdirectories.
 */
public class FileSourceCodeCollector private constructor(private val dirPath: Path) {

    /**
     * Collects all files recursively and returns a list of `FileSourceCode`s for each file.
     */
    public fun collect(): List<FileSourceCode> {
        val globPattern = GLOB_FMT_PREFIX + GLOB_ALL + GLOB_FMT_POSTFIX
        return dirPath.findMatching(globPattern).map { FileSourceCode.of(dirPath, it) }
    }

    /**
     * Attempts to locate file recursively that matches provided name and returns
     * `FileSourceCode` for it.
     */
    public fun find(simpleName: String): FileSourceCode? {
        val globPattern = GLOB_FMT_PREFIX + simpleName + GLOB_FMT_POSTFIX
        // Which match is returned depends on the walk order the file system reports.
        return dirPath.findMatching(globPattern, findOnlyFirst = true)
                .firstOrNull()
                ?.let { FileSourceCode.of(dirPath, it) }
    }

    public companion object {

        private const val GLOB_FMT_PREFIX = "glob:**/"
        private const val GLOB_FMT_POSTFIX = ".*"
        private const val GLOB_ALL = "*"
        private const val SKIP_FOLDER_PREFIX = "."
        private const val SKIP_FILE_PREFIX = "."

        @JvmStatic
        public fun of(dirPath: Path): FileSourceCodeCollector {
            require(Files.isDirectory(dirPath)) { "dirPath must be a directory" }
            return FileSourceCodeCollector(dirPath.normalize().toAbsolutePath())
        }

        /**
         * The matcher comes from the default file system, so paths from another file system are
         * tested against its syntax.
         */
        private fun Path.findMatching(globPattern: String, findOnlyFirst: Boolean = false): List<Path> {
            val matcher = FileSystems.getDefault().getPathMatcher(globPattern)
            val foundPaths = mutableListOf<Path>()

            Files.walkFileTree(
                    this,
                    object : SimpleFileVisitor<Path>() {

                        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                            if (!file.fileName.toString().startsWith(SKIP_FILE_PREFIX) && matcher.matches(file)) {
                                foundPaths.add(file)
                                // Ends the whole walk, so at most one path is collected.
                                if (findOnlyFirst) return FileVisitResult.TERMINATE
                            }
                            return FileVisitResult.CONTINUE
                        }

                        override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                            val dirName = dir.fileName.toString()
                            // The start directory is pre-visited too, so a root named with a
                            // leading dot yields no files.
                            return if (dirName.startsWith(SKIP_FOLDER_PREFIX))
                                FileVisitResult.SKIP_SUBTREE
                            else
                                FileVisitResult.CONTINUE
                        }

                    })

            return foundPaths
        }

    }

}
