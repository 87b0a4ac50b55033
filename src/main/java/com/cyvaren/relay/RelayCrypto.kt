package com.cyvaren.relay

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Pairing and message crypto: EC P-256 ECDH, HKDF-SHA256, AES-256-GCM, all from the JDK. */
object RelayCrypto {
    private val random = SecureRandom()

    class Session(val pairId: String, val key: ByteArray)

    fun newCode(): String = "%06d".format(random.nextInt(1_000_000))

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }
    fun randomHex(n: Int): String = toHex(randomBytes(n))
    fun toHex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    fun sha256Hex(s: String): String =
        toHex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)))

    fun newEcKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    fun pubToB64(k: PublicKey): String = b64(k.encoded)
    fun pubFromB64(s: String): PublicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(s)))

    fun ecdhShared(mine: PrivateKey, theirs: PublicKey): ByteArray =
        KeyAgreement.getInstance("ECDH").run { init(mine); doPhase(theirs, true); generateSecret() }

    /** HKDF-SHA256: extract with the offer's salt, expand bound to the code; the same on both phones. */
    fun deriveSession(shared: ByteArray, code: String, salt: ByteArray): Session {
        val prk = hmac(salt, shared)
        fun expand(label: String) = hmac(prk, "$label:$code".toByteArray(Charsets.UTF_8) + 1)
        return Session(toHex(expand("pair-id")).take(32), expand("session-key"))
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    /** AES-256-GCM with a fresh 12-byte IV; [aad] (the pairId) is authenticated. */
    fun encrypt(key: ByteArray, plain: ByteArray, aad: String): Pair<ByteArray, ByteArray> {
        val iv = randomBytes(12)
        return iv to gcm(Cipher.ENCRYPT_MODE, key, iv, aad).doFinal(plain)
    }

    /** Throws when the key, IV, ciphertext or [aad] differ from what was encrypted. */
    fun decrypt(key: ByteArray, iv: ByteArray, ct: ByteArray, aad: String): ByteArray =
        gcm(Cipher.DECRYPT_MODE, key, iv, aad).doFinal(ct)

    private fun gcm(mode: Int, key: ByteArray, iv: ByteArray, aad: String): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(aad.toByteArray(Charsets.UTF_8))
        }

    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)
}
