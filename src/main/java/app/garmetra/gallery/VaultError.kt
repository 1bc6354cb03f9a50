/*
 * Thrown when a vault record can't be read, such as one that Crypto.open finds without its version
 * prefix.
 */
package app.garmetra.gallery

class VaultError(message: String) : Exception(message)
