package device.util

object XorKeyProvider {
    // Placeholder for the 256-byte XOR key
    val key: ByteArray = ByteArray(256)
}
