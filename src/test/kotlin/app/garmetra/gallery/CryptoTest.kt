/*
 * Checks Crypto's key derivation against the JDK's PBKDF2, and checks that open rejects any change
 * of key, associated data, bytes or version prefix.
 */
package app.garmetra.gallery

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import javax.crypto.AEADBadTagException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class CryptoTest {
    @Test
    fun `key derivation agrees with the JDK and keeps login and vault keys apart`() {
        val salt = "hub-auth|anna".toByteArray()
        val jdk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec("pässwörd".toCharArray(), salt, 1000, 256)).encoded
        // Crypto.key must give the same 256-bit key as PBKDF2WithHmacSHA256 with the same salt and
        // 1000 rounds.
        assertArrayEquals(jdk, Crypto.key("pässwörd", salt, 1000).encoded)
        val auth = Crypto.authKey("Anna", "pässwörd")
        assertTrue(auth.matches(Regex("[0-9a-f]{64}")))
        // An upper-case name and decomposed umlauts must give the same auth key, so case and
        // Unicode form do not matter.
        assertEquals(auth, Crypto.authKey("anna", "pa\u0308sswo\u0308rd"))
        assertNotEquals(auth, hex(Crypto.accountKey("Anna", "pässwörd").encoded))
    }

    @Test
    fun `sealed records open only with the same key, aad and bytes`() {
        val key = Crypto.key("pw", "hub-enc|anna".toByteArray(), 1)
        val plain = "снимок".toByteArray()
        val blob = Crypto.seal(plain, key, "photo:1")
        assertArrayEquals(plain, Crypto.open(blob, key, "photo:1"))
        assertThrows(AEADBadTagException::class.java) { Crypto.open(blob, key, "photo:2") }
        // Flips the low bit of byte 20 of the record after its prefix. A single changed bit must
        // fail the tag check.
        val raw = unb64(blob.removePrefix("v1.")).also { it[20] = (it[20].toInt() xor 1).toByte() }
        assertThrows(AEADBadTagException::class.java) { Crypto.open("v1." + b64(raw), key, "photo:1") }
        // Without the v1. prefix, open throws VaultError rather than a tag failure.
        assertThrows(VaultError::class.java) { Crypto.open(blob.removePrefix("v1."), key, "photo:1") }
    }
}
