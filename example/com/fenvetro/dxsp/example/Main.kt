// The README's example: runs a .dxsp script over numbers fed as CLOSE, one tick each.
package com.fenvetro.dxsp.example

import com.fenvetro.dxsp.Shell
import com.fenvetro.dxsp.source.FileSourceCode
import java.nio.file.Path
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("usage: FILE.dxsp NUMBER...")
        exitProcess(2)
    }
    // Builds the default shell with a single domain series named CLOSE; valueOrThrow throws if
    // building reported errors.
    val shell = Shell.forkDefaultShell("CLOSE").build().valueOrThrow
    val report = shell.createProcess(FileSourceCode.of(Path.of(args[0])))
    val process = report.valueOrNull
    // A source that fails to compile sends every error to stderr and exits with status 1, which
    // differs from the usage status 2.
    if (process == null) {
        report.errors.forEach { System.err.println(it) }
        exitProcess(1)
    }
    // If the script never reads CLOSE, close is null, so the numbers are skipped but every tick is
    // still computed.
    val close = process.getAllDomainSeries("CLOSE").firstOrNull()
    for (number in args.drop(1)) {
        close?.currentValueAsDouble = number.toDouble()
        process.compute()
        val result = process.result
        // A plain result prints as name=value. A record prints each field with the script name
        // prefix removed, so "momentum.change" prints as "change".
        val values = if (result.series != null) "${result.generatedName}=${result.series?.currentValue}"
            else result.fields.joinToString(" ") { "${it.generatedName.removePrefix(result.generatedName + ".")}=${it.series?.currentValue}" }
        println("${process.currentTick} $values")
        // Advancing only after printing means the printed tick is the one just computed, counting
        // 0, 1, 2 and so on.
        process.advance()
    }
}
