/*
 * Starts a mosquitto broker on a free loopback port and returns once the port accepts connections.
 * The constructor copies the certificates and keys into a temp directory, writes a TLS config that
 * points at them, then launches mosquitto. Its log goes to mosquitto.log in that directory. Close
 * the broker after use to stop the process and remove the directory.
 */
package testing

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/**
 * A local mosquitto broker (Debian's package) on 127.0.0.1 with TLS, trusting only the test CA
 * and requiring a client certificate, as the MTS broker does.
 */
class Broker : AutoCloseable {
    val dir: File = Files.createTempDirectory("mqtt").toFile()
    /**
     * Port 0 makes the OS pick a free port, and the socket is closed so that mosquitto can bind
     * that port.
     */
    val port: Int = ServerSocket(0).use { it.localPort }
    private val process: Process

    init {
        listOf("ca.pem", "server.pem", "server.key", "client.pem", "client.key").forEach { copy(it) }
        File(dir, "mosquitto.conf").writeText(
            """
            user root
            listener $port 127.0.0.1
            cafile ${file("ca.pem")}
            certfile ${file("server.pem")}
            keyfile ${file("server.key")}
            require_certificate true
            tls_version tlsv1.2
            allow_anonymous true
            """.trimIndent() + "\n"
        )
        process = ProcessBuilder("mosquitto", "-c", file("mosquitto.conf").path)
            .redirectErrorStream(true).redirectOutput(File(dir, "mosquitto.log")).start()
        // Polls with plain TCP connects until mosquitto accepts one.
        waitUntil("mosquitto listening on $port") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    fun file(name: String) = File(dir, name)

    fun text(name: String) = file(name).readText()

    private fun copy(name: String) =
        javaClass.getResourceAsStream("/mqtt/$name")!!.use { input -> file(name).outputStream().use { input.copyTo(it) } }

    override fun close() {
        process.destroy()
        // Waits for mosquitto to exit before its directory and log are deleted.
        process.waitFor()
        dir.deleteRecursively()
    }
}
