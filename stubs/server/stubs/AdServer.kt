// Stand-in for the ad server, which can't be had here: a small HTTP server on 127.0.0.1 that answers
// the three Twirp endpoints as HawkerClient sends them (protobuf bodies passed through XorCipher both
// ways), holds one creative an ad unit, and records what the SDK reports and which of the URLs it
// handed out the SDK hit.
package stubs

import com.google.protobuf.DoubleValue
import com.google.protobuf.Message
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import device.util.XorCipher
import protocol.Api
import protocol.Api.Vast.CompanionAd
import protocol.Api.Vast.Creative
import protocol.Types
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Each Twirp call's body is passed through XorCipher first, then checked for the LO-API-Key header
 * given at construction (401 if it differs), then parsed (400 carrying the parse message if that
 * fails), and only then answered. The port is picked when the server binds, so every URL in the
 * creatives is built from that address. The recording lists are copy-on-write because the server's
 * thread adds to them while the test reads them. close stops the server at once.
 */
class AdServer(private val apiKey: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** What HawkerClient's server setting (the app.ads.server property) is to point at. */
    val address = "http://127.0.0.1:${server.address.port}"

    val adRequests = CopyOnWriteArrayList<Api.AdRequest>()
    val errorReports = CopyOnWriteArrayList<Api.ErrorRequest>()
    val metricReports = CopyOnWriteArrayList<Api.MetricBatch>()

    /** The paths of the impression and tracking URLs hit, in order. */
    val hits = CopyOnWriteArrayList<String>()

    /** The creative it holds for each ad unit ID. */
    val creatives: Map<String, Api.AdResponse> = mapOf(
        "html" to ad("html").setHtml(page("<a href=\"$address/landing\">Play now</a>")).build(),
        "unified" to ad("unified").setUnifiedHtml(page("<script>window.loMRAIDInterface.postMessage(JSON.stringify({command: 'liftoffTrackWrapperEvent', event: 'loaded'}))</script>")).build(),
        "vast" to ad("vast").setVast(vast()).build(),
        "rewarded" to ad("rewarded").setHtml(page("<p>Watch to earn a reward</p>")).setPlacement(
            Api.AdResponse.Placement.newBuilder()
                .setRewardDelaySeconds(10.0)
                .setDialogTitle("Close the ad?")
                .setDialogMessage("You will lose your reward.")
                .setCloseButtonText("Close")
                .setContinueButtonText("Keep watching")
        ).build(),
    )

    init {
        twirp("RequestAds", Api.AdRequest.parser()) { request ->
            adRequests.add(request)
            Api.AdResponseBatch.newBuilder().apply { creatives[request.adUnitId]?.let { addAdResponses(it) } }.build()
        }
        twirp("ReportError", Api.ErrorRequest.parser()) { errorReports.add(it); Types.Empty.getDefaultInstance() }
        twirp("ReportMetric", Api.MetricBatch.parser()) { metricReports.add(it); Types.Empty.getDefaultInstance() }
        for (path in listOf("/impression/", "/track/", "/landing")) {
            server.createContext(path) { exchange ->
                hits.add(exchange.requestURI.path)
                respond(exchange, 200, ByteArray(0))
            }
        }
        server.start()
    }

    private fun <T : Message> twirp(method: String, parser: com.google.protobuf.Parser<T>, answer: (T) -> Message) {
        server.createContext("/twirp/hawker.Hawker/$method") { exchange ->
            val body = XorCipher.xorWithKey(exchange.requestBody.readBytes())
            if (exchange.requestHeaders.getFirst("LO-API-Key") != apiKey) {
                respond(exchange, 401, XorCipher.xorWithKey("{\"code\":\"unauthenticated\",\"msg\":\"unknown API key\"}".toByteArray()))
                return@createContext
            }
            val request = try {
                parser.parseFrom(body)
            } catch (e: Exception) {
                respond(exchange, 400, XorCipher.xorWithKey("{\"code\":\"malformed\",\"msg\":\"${e.message}\"}".toByteArray()))
                return@createContext
            }
            respond(exchange, 200, XorCipher.xorWithKey(answer(request).toByteArray()))
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun page(body: String) = "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>$body</body></html>"

    private fun ad(unit: String) = Api.AdResponse.newBuilder()
        .setId(UUID.randomUUID().toString())
        .setBundle("com.example.game")
        .setImpressionUrl("$address/impression/$unit")
        .setSkipDelaySeconds(DoubleValue.of(5.0))
        .setTimestamp(3600)
        .addValidClickHosts("127.0.0.1")

    private fun vast(): Api.Vast {
        val creative = Creative.newBuilder()
            .setMediaUrl("$address/media/video.mp4")
            .setDuration(20.0)
            .setClickThrough("$address/landing")
        for (type in listOf(Creative.TrackingEvent.EventType.CREATIVE_VIEW, Creative.TrackingEvent.EventType.START,
                Creative.TrackingEvent.EventType.FIRST_QUARTILE, Creative.TrackingEvent.EventType.MIDPOINT,
                Creative.TrackingEvent.EventType.THIRD_QUARTILE, Creative.TrackingEvent.EventType.COMPLETE)) {
            creative.addTrackingEvents(Creative.TrackingEvent.newBuilder().setType(type).setUri("$address/track/video/$type"))
        }
        val companion = CompanionAd.newBuilder()
            .setHtml(page("<a href=\"$address/landing\">Get the game</a>"))
            .addTrackingEvents(CompanionAd.TrackingEvent.newBuilder().setType(CompanionAd.TrackingEvent.EventType.CREATIVE_VIEW).setUri("$address/track/companion/CREATIVE_VIEW"))
        return Api.Vast.newBuilder().setCreative(creative).setCompanion(companion).build()
    }

    override fun close() {
        server.stop(0)
    }
}
