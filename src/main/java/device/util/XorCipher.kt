/*
 * XORs each input byte with the shared key, cycling the key by index modulo its length.
 */
package device.util

internal object XorCipher {
    fun xorWithKey(input: ByteArray): ByteArray =
        ByteArray(input.size) { index ->
            (input[index].toInt() xor XorKeyProvider.key[index % XorKeyProvider.key.size].toInt()).toByte()
        }
}
