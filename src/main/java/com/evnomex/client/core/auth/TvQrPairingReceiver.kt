/*
 * Runs a one-shot plain HTTP listener on a random port of the TV's LAN IPv4 address and passes a
 * phone's pairing delivery to a suspended caller. start stops any previous session, opens the
 * socket, makes a random nonce, starts a daemon thread and returns QR JSON with the endpoint and
 * nonce. The thread serves connections one at a time until a valid POST completes the shared
 * deferred, two minutes pass or eight requests are rejected. awaitDelivery suspends on that
 * deferred; stop closes the socket and cancels it if pending.
 */
package com.evnomex.client.core.auth

import com.evnomex.client.core.model.TvPairingDelivery
import com.evnomex.client.core.model.TvPairingQr
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.Json
import java.io.InputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections

/** Short-lived one-shot HTTP receiver that accepts a pairing delivery over the local network. */
internal class TvQrPairingReceiver {
  private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
  }

  private var socket: ServerSocket? = null
  private var worker: Thread? = null
  /**
   * Replaced by each start, so awaitDelivery called before start waits on the previous deferred,
   * which stop cancels.
   */
  private var delivery = CompletableDeferred<TvPairingDelivery>()

  @Synchronized
  fun start(): String {
    // Closing the old socket makes its blocked accept throw SocketException, ending that thread
    // quietly.
    stop()
    val host = findLanIpv4() ?: error("TV의 내부 네트워크 주소를 찾을 수 없습니다.")
    val server = ServerSocket(0)
    val nonce = ByteArray(32).also(SecureRandom()::nextBytes)
      .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    delivery = CompletableDeferred()
    socket = server
    worker = Thread({ acceptUntilDelivered(server, nonce) }, "evnomex-tv-qr-pairing").apply {
      isDaemon = true
      start()
    }
    val baseUrl = "http://$host:${server.localPort}"
    return json.encodeToString(TvPairingQr.serializer(), TvPairingQr(endpoint = baseUrl, nonce = nonce))
  }

  suspend fun awaitDelivery(): TvPairingDelivery = delivery.await()

  @Synchronized
  fun stop() {
    runCatching { socket?.close() }
    socket = null
    worker = null
    if (!delivery.isCompleted) delivery.cancel()
  }

  private fun acceptUntilDelivered(server: ServerSocket, nonce: String) {
    val deadline = System.currentTimeMillis() + PAIRING_TIMEOUT_MS
    var rejectedRequests = 0
    try {
      while (!delivery.isCompleted && rejectedRequests < MAX_REJECTED_REQUESTS) {
        val remaining = deadline - System.currentTimeMillis()
        if (remaining <= 0) throw SocketTimeoutException()
        // The timeout shrinks to the time left, so the whole session is bounded; e.g. 30 s left
        // sets soTimeout to 30000.
        server.soTimeout = remaining.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val accepted = server.accept().use { handle(it, nonce) }
        // Only rejected requests count, so after eight bad or probing requests the loop stops even
        // with time left.
        if (!accepted) rejectedRequests += 1
      }
      if (!delivery.isCompleted) {
        delivery.completeExceptionally(
          IllegalStateException("올바르지 않은 QR 로그인 요청이 반복되었습니다. 새 QR 코드를 만들어 Evnomex 모바일 앱에서 다시 스캔하세요.")
        )
      }
    } catch (_: SocketTimeoutException) {
      if (!delivery.isCompleted) {
        delivery.completeExceptionally(
          IllegalStateException("QR 로그인이 만료되었습니다. 휴대폰과 TV가 같은 Wi-Fi 또는 유선 로컬 네트워크인지 확인한 뒤 새 QR 코드를 만들어 주세요.")
        )
      }
    } catch (error: Exception) {
      // A SocketException is left unreported because closing the socket from stop also cancels the
      // deferred.
      if (error !is SocketException && !delivery.isCompleted) delivery.completeExceptionally(error)
    } finally {
      runCatching { server.close() }
    }
  }

  private fun handle(client: Socket, nonce: String): Boolean {
    // A stalled client times out here; the exception lands in the catch below and counts as one
    // rejection.
    client.soTimeout = 5_000
    return try {
      val input = client.getInputStream()
      val requestLine = readAsciiLine(input).split(' ')
      // Stays -1 when the header is missing or not a number, which the range check later rejects.
      var contentLength = -1
      while (true) {
        val line = readAsciiLine(input)
        if (line.isEmpty()) break
        val separator = line.indexOf(':')
        if (separator > 0 && line.substring(0, separator).equals("Content-Length", ignoreCase = true)) {
          contentLength = line.substring(separator + 1).trim().toIntOrNull() ?: -1
        }
      }

      // A plain GET of the root returns instructions but still counts as a rejection.
      if (requestLine.size >= 2 && requestLine[0] == "GET" && requestLine[1] == "/") {
        respond(client, 200, "OK", "Evnomex 모바일 앱의 설정 > 계정 > QR 코드로 TV 로그인에서 스캔하세요. 휴대폰과 TV는 같은 로컬 네트워크에 연결되어야 합니다.")
        return false
      }

      val pairingPath = "/pair/$nonce"
      // The path must contain the exact nonce from the QR, and the body must be 1 to 4096 bytes.
      if (requestLine.size < 2 || requestLine[0] != "POST" || requestLine[1] != pairingPath || contentLength !in 1..4096) {
        respond(client, 400, "Bad Request")
        return false
      }
      val body = readExactly(input, contentLength).decodeToString()
      val delivery = json.decodeFromString(TvPairingDelivery.serializer(), body)
      // Validation failures throw into the catch, which answers 400 and leaves the deferred open.
      require(delivery.ticket.length in 32..256) { "잘못된 TV 로그인 티켓입니다." }
      require(delivery.baseUrl.startsWith("http://") || delivery.baseUrl.startsWith("https://")) { "잘못된 Evnomex 서버 주소입니다." }

      respond(client, 202, "Accepted")
      // Completed after the 202 is written; the while loop then sees isCompleted and exits.
      this.delivery.complete(delivery)
      true
    } catch (_: Exception) {
      runCatching { respond(client, 400, "Bad Request") }
      false
    }
  }

  private fun respond(client: Socket, code: Int, reason: String, text: String? = null) {
    val body = (text ?: if (code < 300) "ok" else "error").encodeToByteArray()
    val headers = "HTTP/1.1 $code $reason\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
    client.getOutputStream().write(headers.encodeToByteArray() + body)
  }

  private fun readAsciiLine(input: InputStream): String {
    val bytes = mutableListOf<Byte>()
    // Reads byte by byte so nothing past the line is consumed; a line reaching 8193 bytes fails
    // the check below.
    while (bytes.size <= 8 * 1024) {
      val value = input.read()
      if (value < 0 || value == '\n'.code) break
      if (value != '\r'.code) bytes += value.toByte()
    }
    require(bytes.size <= 8 * 1024) { "HTTP header too large" }
    return bytes.toByteArray().decodeToString()
  }

  private fun readExactly(input: InputStream, length: Int): ByteArray {
    val bytes = ByteArray(length)
    var offset = 0
    while (offset < length) {
      val read = input.read(bytes, offset, length - offset)
      // read returns -1 at end of stream, so a body shorter than Content-Length fails instead of
      // looping.
      require(read > 0) { "HTTP body ended early" }
      offset += read
    }
    return bytes
  }

  private fun findLanIpv4(): String? =
    Collections.list(NetworkInterface.getNetworkInterfaces())
      .asSequence()
      .filter { iface -> runCatching { iface.isUp && !iface.isLoopback }.getOrDefault(false) }
      .filterNot { iface ->
        val name = iface.name.lowercase()
        name.startsWith("tun") || name.startsWith("vpn") || name.startsWith("vbox") ||
          name.startsWith("docker") || name.startsWith("dummy") || name.startsWith("rmnet")
      }
      .flatMap { iface ->
        // Prefer Wi-Fi, then wired Ethernet, then anything else.
        val rank = when {
          iface.name.startsWith("wlan", ignoreCase = true) -> 0
          iface.name.startsWith("eth", ignoreCase = true) -> 1
          else -> 2
        }
        Collections.list(iface.inetAddresses).asSequence()
          .filterIsInstance<Inet4Address>()
          .filter { address -> address.isSiteLocalAddress || address.isLinkLocalAddress }
          .map { address -> rank to address }
      }
      .sortedBy { (rank, _) -> rank }
      .map { (_, address) -> address.hostAddress }
      .firstOrNull()

  private companion object {
    const val PAIRING_TIMEOUT_MS = 120_000L
    const val MAX_REJECTED_REQUESTS = 8
  }
}
