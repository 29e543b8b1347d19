// Stand-in for the home media server, for running and testing the client here (not part of the app).
// Command line: --port N --data DIR [--remote-data DIR]; serves on 127.0.0.1 until stopped. Commands on stdin:
// `tv-ticket USER` (QR pairing ticket), `user NAME PASSWORD [TOTP_SECRET|-] [PIN]`, `force-stop [MESSAGE]`.
package stubs.server

import java.io.File

fun main(args: Array<String>) {
    fun arg(name: String): String? = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) ?: error("$name needs a value") }
    val port = arg("--port")?.toInt() ?: 8096
    val data = File(arg("--data") ?: "stubs/data")
    val server = StandInServer.start(data, port)
    println("Stand-in media server at ${server.baseUrl} (data ${data.absolutePath})")
    // A second instance on the next free port, linked as a remote server (federation).
    arg("--remote-data")?.let { dir ->
        val remote = StandInServer.start(File(dir))
        println("Linked remote instance r${server.registerRemote(remote)} at ${remote.baseUrl}")
    }
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    while (true) {
        val words = (readlnOrNull() ?: break).trim().split(Regex("\\s+"))
        try {
            when (words[0]) {
                "tv-ticket" -> println(server.issueTvLoginTicket(words[1]))
                "user" -> println("user ${server.createUser(words[1], words[2], words.getOrNull(3)?.takeIf { it != "-" }, words.getOrNull(4)).userId}")
                "force-stop" -> println("sent to ${server.sendForceStop(words.drop(1).joinToString(" ").ifBlank { "서버에서 재생을 중지했습니다." })} socket(s)")
                "" -> {}
                else -> println("commands: tv-ticket USER | user NAME PASSWORD [TOTP_SECRET|-] [PIN] | force-stop [MESSAGE]")
            }
        } catch (e: Exception) { println("error: ${e.message}") }
    }
    Thread.currentThread().join()
}
