// Stand-in (stubs/) for mobiletest's CommandRunner, which no registry serves: runs a command line
// and emits what it prints to standard output.
package mobiletest.commandrunner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object CommandRunner {
    private val argument = Regex("""(?:[^\s"]|"[^"]*")+""")

    /**
     * Starts the command line, split on spaces with a double-quoted part kept whole without its
     * quotes, the program found on PATH. Emits each line it prints, or with eachLine false the
     * whole output as one item.
     */
    fun run(command: String, eachLine: Boolean = true): Flow<String> = flow {
        val arguments = argument.findAll(command).map { it.value.replace("\"", "") }.toList()
        val process = ProcessBuilder(arguments).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        process.outputStream.close()
        process.inputStream.bufferedReader().use { reader ->
            if (eachLine) {
                reader.lineSequence().forEach { emit(it) }
            } else {
                emit(reader.readText())
            }
        }
        process.waitFor()
    }.flowOn(Dispatchers.IO)
}
