/*
 * Derives keys from a password with single-block PBKDF2-HMAC-SHA256 and seals or opens AES-256-GCM
 * records. authKey and accountKey take the same password but different login salts and iteration
 * counts, so the login secret differs from the vault key; the same aad must be passed to seal and
 * open.
 */
package app.garmetra.gallery

import java.text.Normalizer
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypto {
    const val ITERATIONS = 600_000

    fun random(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    /** PBKDF2-HMAC-SHA256 (один блок). Возвращает 32 байта. */
    fun key(password: String, salt: ByteArray, iterations: Int): SecretKeySpec {
        val mac = Mac.getInstance("HmacSHA256")
        // Пароль нормализуется в NFKC: одинаковые по виду пароли дают
        // одинаковые байты и одинаковый ключ.
        val passBytes = Normalizer.normalize(password, Normalizer.Form.NFKC)
            .toByteArray(Charsets.UTF_8)
        mac.init(SecretKeySpec(passBytes, "HmacSHA256"))
        mac.update(salt)
        // Block index 1 as a big-endian 32-bit integer; one block is enough because SHA-256 yields
        // exactly the 32 bytes an AES-256 key needs.
        mac.update(byteArrayOf(0, 0, 0, 1))
        var u = mac.doFinal()
        val out = u.copyOf()
        for (i in 1 until iterations) {
            u = mac.doFinal(u)
            // out holds the XOR of every round U1 through Un; with iterations of 1 the result is
            // U1 alone.
            for (j in out.indices) out[j] = (out[j].toInt() xor u[j].toInt()).toByte()
        }
        return SecretKeySpec(out, "AES")
    }

    /** Секрет входа — hex PBKDF2(password, соль='hub-auth|<login>'). */
    fun authKey(login: String, password: String): String {
        // Lowercasing in the ROOT locale makes "Anna" and "anna" derive the same secret on any
        // device locale.
        val salt = "hub-auth|${login.lowercase(Locale.ROOT)}".toByteArray(Charsets.UTF_8)
        return hex(key(password, salt, 200_000).encoded)
    }

    /** Ключ шифрования сейфа — соль 'hub-enc|<login>'. */
    fun accountKey(login: String, password: String): SecretKeySpec {
        val salt = "hub-enc|${login.lowercase(Locale.ROOT)}".toByteArray(Charsets.UTF_8)
        return key(password, salt, ITERATIONS)
    }

    fun seal(plain: ByteArray, key: SecretKeySpec, aad: String): String {
        val nonce = random(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        val ct = cipher.doFinal(plain)  // ciphertext ‖ tag
        return "v1." + b64(nonce + ct)
    }

    fun open(blob: String, key: SecretKeySpec, aad: String): ByteArray {
        if (!blob.startsWith("v1.")) throw VaultError("Повреждённая запись")
        val raw = unb64(blob.substring(3))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes of the decoded body are the nonce and the rest is ciphertext plus a
        // 16-byte tag; a wrong key, a different aad or altered bytes make doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, raw, 0, 12))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(raw, 12, raw.size - 12)
    }
}
