/*
 * Runs shell command lines the way the device tools expect: the line is written to the standard
 * input of "sh", or of "su" when root is asked for, and the shell's exit code, standard output
 * and standard error come back in an ExecResult. exec is the one way of running a command;
 * execute and run are the same call under the names other callers use, and hasRoot asks "su" to
 * run a trivial command. A shell that cannot be started throws the IOException to the caller.
 */
package codec

import java.io.IOException
import java.io.InputStream
import kotlin.concurrent.thread

object ShellCommands {

    class ExecResult(
        @JvmField val exitCode: Int,
        @JvmField val output: String?,
        @JvmField val error: String?
    )

    /**
     * Runs [command] in "su" when [isRoot], else in "sh". With [needResult] false the output and
     * error texts are read and dropped, and come back as null.
     */
    @JvmStatic
    @JvmOverloads
    fun exec(command: String, isRoot: Boolean, needResult: Boolean = true): ExecResult {
        val process = Runtime.getRuntime().exec(if (isRoot) "su" else "sh")
        // Both streams are drained on their own threads so a chatty command cannot block on a full pipe.
        var output = ""
        var error = ""
        val outReader = thread { output = readAll(process.inputStream) }
        val errReader = thread { error = readAll(process.errorStream) }
        process.outputStream.bufferedWriter().use { writer ->
            writer.write(command)
            writer.write("\n")
            writer.write("exit\n")
        }
        val exitCode = process.waitFor()
        outReader.join()
        errReader.join()
        return if (needResult) ExecResult(exitCode, output, error) else ExecResult(exitCode, null, null)
    }

    @JvmStatic
    fun execute(command: String, isRoot: Boolean): ExecResult = exec(command, isRoot)

    @JvmStatic
    fun run(command: String, isRoot: Boolean): ExecResult = exec(command, isRoot)

    /** True when "su" can be started and runs a command with exit code 0. */
    @JvmStatic
    fun hasRoot(): Boolean = try {
        exec("echo root", true, false).exitCode == 0
    } catch (e: IOException) {
        false
    }

    // Lines are joined with "\n"; the final line break is not kept.
    private fun readAll(stream: InputStream): String =
        stream.bufferedReader().useLines { lines -> lines.joinToString("\n") }
}
