/*
 * Shares one SecureRandom and the standard Base64 and hex helpers that Crypto uses for nonces,
 * record encoding and login secrets.
 */
package app.garmetra.gallery

import java.security.SecureRandom
import java.util.Base64

// ── Crypto ───────────────────────────────────────────────────────────────────
// Симметричная клиентская шифросхема. Версионируемые записи
// `v1.<base64(nonce‖ct+tag)>` (AES-256-GCM) с AAD.
// Ключи: аутентификация (PBKDF2, соль 'hub-auth|<login>') и шифрование
// сейфа (PBKDF2, соль 'hub-enc|<login>').

internal val random = SecureRandom()
internal fun b64(data: ByteArray): String = Base64.getEncoder().encodeToString(data)
internal fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)
/**
 * Each byte becomes two lowercase hex digits, so 32 bytes give 64 characters.
 */
internal fun hex(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }
