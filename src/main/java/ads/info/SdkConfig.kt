package ads.info

/**
 * The app's settings that go into every ad request. An app that sets none sends these defaults.
 */
internal object SdkConfig {
    /** Whether a privacy regime applies, so that the request carries [gdprConsent]. */
    val gdprApplies: Boolean = false

    /** The user's consent string, sent only when [gdprApplies]. */
    val gdprConsent: String = ""

    /** The app's store page, sent with the app's bundle. */
    val storeUrl: String = ""

    /** Whether the placement asks for test ads. */
    val testMode: Boolean = false
}
