/*
 * Exercises the AdSdk singleton against the local ad server that SdkTest starts before each test.
 * Each test calls the SDK's public methods, pumps the main looper with Device.runUntil until a
 * Calls list or the server's records show an outcome, and then checks those records. The SDK reads
 * the server address from the app.ads.server system property. The log level is global state that
 * outlives a test.
 */
package app.ads

import android.os.Environment
import android.util.Base64
import android.util.Log
import device.util.XorCipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import protocol.Api
import protocol.Dimensions
import stubs.Device

class AdSdkTest : SdkTest() {
    /**
     * Encodes a batch the way load expects it: protobuf bytes, XORed with XorCipher's key, then
     * Base64. The device-details test undoes these steps in reverse order.
     */
    private fun payload(batch: Api.AdResponseBatch) =
        Base64.encodeToString(XorCipher.xorWithKey(batch.toByteArray()), Base64.DEFAULT)

    /**
     * showAd starts an activity whose intent carries the Ad under the extra "ad". The !! fails the
     * test when that extra is absent.
     */
    private fun shownAd(): Ad = shadowOf(activity).nextStartedActivity.getParcelableExtra("ad")!!

    @Test
    fun initializeSetsUpTheSdkOnce() {
        AdSdk.setLogLevel(AdSdk.LogLevel.DEBUG)
        AdSdk.initialize(activity, KEY)
        val client = AdSdk.config
        // A second initialize, even with another key, changes nothing: the key, the config
        // instance and the store all stay, and only a warning under the tag "AdSdk/" is logged.
        AdSdk.initialize(activity, "another-key")
        assertEquals(KEY, AdSdk.apiKey)
        assertTrue(AdSdk.isInitialized)
        assertTrue(client != null && AdSdk.config === client && AdSdk.store != null)
        assertEquals("initializeSDK was already called", ShadowLog.getLogsForTag("AdSdk/").last().msg)
    }

    @Test
    fun theLogLevelFiltersTheSdksLines() {
        val lines = { ShadowLog.getLogs().count { it.tag.startsWith("AdSdk/") } }
        // Each triple gives a level and the debug and error lines it should let through: NONE lets
        // neither through, ERROR only the error and DEBUG both.
        for ((level, debugLines, errorLines) in listOf(Triple(AdSdk.LogLevel.NONE, 0, 0), Triple(AdSdk.LogLevel.ERROR, 0, 1), Triple(AdSdk.LogLevel.DEBUG, 1, 1))) {
            ShadowLog.clear()
            AdSdk.setLogLevel(level)
            AdSdk.logDebug("Test", "debug")
            AdSdk.logError("Test", "error")
            assertEquals(debugLines + errorLines, lines())
            assertEquals(errorLines, ShadowLog.getLogs().count { it.type == Log.ERROR })
        }
        // startServer resets only the key, config, store and initialized flag, so the level set
        // here would otherwise carry into later tests.
        AdSdk.setLogLevel(AdSdk.LogLevel.ERROR)
    }

    @Test
    fun loadBringsTheServersAd() {
        val controller = loaded("rewarded")
        controller.showAd()
        val ad = shownAd()
        val sent = server.creatives.getValue("rewarded")
        assertEquals(Api.AdResponse.MarkupCase.HTML, ad.markupCase)
        assertEquals(sent.html, ad.html)
        assertEquals("com.example.game", ad.bundle)
        assertEquals("${server.address}/impression/rewarded", ad.impressionURL)
        assertEquals("Close the ad?", ad.placement!!.dialogTitle)
        // Loading an already loaded controller again sends no new request. The never-true
        // condition runs the looper for a full second, and the server has still seen only one
        // request.
        controller.load(null)
        Device.runUntil(1) { false }
        assertEquals(1, server.adRequests.size)
    }

    @Test
    fun loadFailsWithTheReason() {
        val calls = Calls()
        AdSdk.createInterstitial(activity, "html", calls).load(null)
        assertEquals(listOf("failed: SDK was not initialized before requesting ad unit: html"), calls.calls)
        val noFill = Calls()
        loaded("nothing-here", noFill)
        assertEquals(listOf("failed: No ads returned for ad unit ID nothing-here"), noFill.calls)
    }

    @Test
    fun aKeyTheServerDoesNotKnowFailsWithItsTwirpError() {
        // The server was built with KEY, so this key gets a 401 whose JSON error body reaches the
        // failure message unchanged.
        AdSdk.initialize(activity, "unknown-key")
        val calls = Calls()
        AdSdk.createInterstitial(activity, "html", calls).load(null)
        Device.runUntil { calls.calls.isNotEmpty() }
        assertEquals("failed: Received 401 HTTP response: {\"code\":\"unauthenticated\",\"msg\":\"unknown API key\"}", calls.calls.single())
    }

    @Test
    fun loadTakesAnEncryptedPayload() {
        AdSdk.initialize(activity, KEY)
        val calls = Calls()
        val sent = server.creatives.getValue("unified")
        val controller = AdSdk.createInterstitial(activity, "unified", calls)
        controller.load(payload(Api.AdResponseBatch.newBuilder().addAdResponses(sent).build()))
        assertEquals(listOf("loaded"), calls.calls)
        controller.showAd()
        assertEquals(sent.unifiedHtml, shownAd().unifiedHTML)
        val garbled = Calls()
        AdSdk.createInterstitial(activity, "unified", garbled).load(Base64.encodeToString("not a batch".toByteArray(), Base64.DEFAULT))
        assertTrue(garbled.calls.single().startsWith("failed: Failed to parse encrypted response batch"))
        assertTrue(server.adRequests.isEmpty())
    }

    @Test
    fun errorsAndMetricsReachTheServerAndAFailedReportIsSentAgain() {
        loaded("html")
        // Binding port 0 picks a free port, and closing the socket at once leaves an address that
        // refuses connections.
        val unreachable = java.net.ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        System.setProperty("app.ads.server", unreachable)
        AdSdk.createInterstitial(activity, "too-early", Calls()).showAd()
        val sent = { server.errorReports.filter { it.adUnitId == "too-early" } }
        // A flush comes every 5 s: the first one fails, and the report waits for the next.
        Device.runUntil(6) { false }
        assertTrue(sent().isEmpty())
        System.setProperty("app.ads.server", server.address)
        val timed = { server.metricReports.filter { it.adUnitId == "html" && it.adInfo.bundle == "com.example.game" } }
        // With the property restored, the flushes within 12 s must deliver both the retried error
        // report and the timing metric from the load of "html".
        assertTrue(Device.runUntil(12) { sent().isNotEmpty() && timed().isNotEmpty() })
        val error = sent().single().errorsList.single().sdkError
        assertEquals(Api.SdkErrorMessage.Reason.SHOW_INTERSTITIAL_CALLED_BEFORE_READY, error.reason)
        assertEquals(KEY, sent().single().deviceParams.apiKey)
        assertEquals(Api.SDKMetricType.AD_REQUEST_TO_RESPONSE_DURATION_MS, timed().first().metricsList.first().type)
        assertTrue(server.errorReports.none { report -> report.errorsList.any { it.sdkError.reason == Api.SdkErrorMessage.Reason.AD_RESPONSE_NO_FILL } })
    }

    @Test
    fun requestsCarryTheDeviceDetails() {
        assertNull(AdSdk.encodeParams(activity))
        // The data directory gets 100 blocks, 50 free and 40 available. At Robolectric's 4096-byte
        // block size, the free storage checked below is the available count times the block size:
        // 40 × 4096 = 163840.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 40)
        activity.sendStickyBroadcast(android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
            .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 45).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100))
        loaded("html")
        val sent = server.adRequests.single().sdkParams
        val device = sent.device
        assertEquals(Dimensions.Type.PHONE, device.type)
        assertEquals(listOf("en", "android", "robolectric"), listOf(device.language, device.os, device.model))
        assertEquals(listOf(Dimensions.Size.L320x480, Dimensions.Size.L480x320), device.supportedSizesList)
        assertEquals(0.45f, device.battery.level)
        assertTrue(device.hasAudio() && device.screenWidth > 0 && device.screenHeight > 0 && device.timeZone.isNotEmpty())
        assertEquals(listOf(KEY, activity.packageName, AdSdk.VERSION), listOf(sent.apiKey, sent.appId, sent.sdkVersion))
        val encoded = { Api.Request.parseFrom(XorCipher.xorWithKey(Base64.decode(AdSdk.encodeParams(activity), Base64.DEFAULT))) }
        assertTrue(Device.runUntil { encoded().device.freeStorage == 40L * 4096 })
        // Free storage is cleared on both sides, so the request sent with the ad and the encoded
        // params must match in every other field.
        val withoutStorage = { request: Api.Request -> request.toBuilder().apply { deviceBuilder.clearFreeStorage() }.build() }
        assertEquals(withoutStorage(sent), withoutStorage(encoded()))
    }
}
