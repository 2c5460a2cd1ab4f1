/*
 * Opens an ad click in another app. Play Store clicks from allowed hosts go to the Play Store app,
 * and every other click goes to a generic view intent.
 */
package app.ads

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import java.net.URL

object ClickHandler {
    private fun buildViewIntent(url: URL): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))
    }

    private fun buildPlayStoreIntent(bundle: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=${bundle}")
        intent.setPackage("com.android.vending")
        return intent
    }

    fun openClick(
        clickEvent: ClickEvent,
        bundle: String,
        validClickHosts: List<String>,
        activity: Activity
    ) {
        val url = clickEvent.url
        // Both checks must hold, so a PLAY_STORE click whose URL host is not in validClickHosts
        // still opens as a plain view intent.
        if (clickEvent.clickType == Event.ClickType.PLAY_STORE && validClickHosts.contains(url.host)) {
            // Requests the click URL in the background with the default no-op completion, so its
            // result is ignored, before switching to the store.
            HttpClient.client.get(url)
            try {
                activity.startActivity(buildPlayStoreIntent(bundle))
            } catch (_: ActivityNotFoundException) {
                activity.startActivity(buildViewIntent(url))
            }
        } else {
            activity.startActivity(buildViewIntent(url))
        }
    }
}
