/*
 * Sells paid plans through a licence server: it lists offers, starts a mobile-money checkout and
 * polls it until the payment is paid or failed or the polls run out, and it restores an earlier
 * purchase by business and phone. Every request goes through call, which runs on the IO
 * dispatcher, sends optional JSON and turns failures into IllegalStateException. The checkout,
 * status, restore and error replies all decode into CheckoutJson, whose fields default to empty
 * strings, so a missing key does not fail decoding. A licence becomes an Entitlement only after
 * LicenceVerifier checks it against the embedded public key and the business name.
 */
package zw.co.zimbiz.billing

import android.app.Activity
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import zw.co.zimbiz.core.domain.Plans
import zw.co.zimbiz.core.security.Licence
import zw.co.zimbiz.core.security.LicenceVerifier

/**
 * Plan subscriptions paid directly with EcoCash / OneMoney through a licence
 * server. Once the payment is confirmed the server returns a signed licence,
 * which the app verifies with its bundled public key.
 */
@Singleton
class DirectSubscriptions @Inject constructor() : Subscriptions {

    override val store: String = "EcoCash / OneMoney (Paynow)"
    override val methods: List<String> = listOf("EcoCash", "OneMoney")
    override val acceptsCodes: Boolean = true

    /**
     * Ignoring unknown keys lets the server add fields without breaking decoding into these data
     * classes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /** The build's licence server; the system property `zimbiz.licence.server` points it elsewhere (the stand-in in stubs/). */
    private val server = (System.getProperty("zimbiz.licence.server") ?: zw.co.zimbiz.BuildConfig.LICENCE_SERVER).trimEnd('/')

    /**
     * Offers whose plan is not in Plans.paid are dropped. The usd string is used as given, so usd
     * "5" with months 1 becomes price "US$5" and detail "for 1 month", and months 3 becomes "for 3
     * months".
     */
    override suspend fun offers(): List<SubscriptionOffer> {
        val response = json.decodeFromString<OffersJson>(
            call("GET", "/v1/offers"),
        )
        return response.offers
            .filter { it.plan in Plans.paid }
            .map { offer ->
                SubscriptionOffer(
                    id = offer.id,
                    plan = offer.plan,
                    months = offer.months,
                    price = "US$${offer.usd}",
                    detail = if (offer.months == 1) "for 1 month" else "for ${offer.months} months",
                )
            }
    }

    /**
     * A null phone is turned into an empty string before Plans.mobileMoneyNumber normalises it for
     * the method. The flow emits Waiting once and then at most one Done or Failed. An error from
     * the first checkout request is thrown to the collector and is not emitted as Failed.
     */
    override fun purchase(
        activity: Activity?,
        offer: SubscriptionOffer,
        business: String,
        phone: String?,
        method: String,
    ): Flow<PurchaseState> = flow {
        val number = Plans.mobileMoneyNumber(phone.orEmpty(), method)
        val initiated = json.decodeFromString<CheckoutJson>(
            call(
                "POST", "/v1/checkout",
                json.encodeToString(
                    CheckoutRequest(offer.id, business, number, method.lowercase()),
                ),
            ),
        )
        // Instructions from the server take priority, and the local prompt is used only when they
        // are blank.
        val prompt = initiated.instructions.ifBlank {
            "Check $number for the $method prompt and enter your PIN to approve ${offer.price}."
        }
        emit(PurchaseState.Waiting(prompt))

        // Poll for up to 3 minutes.
        repeat(POLLS) {
            delay(POLL_MS)
            // A failed status request or an undecodable body skips only this round, so one network
            // blip does not end the purchase.
            val status = runCatching {
                json.decodeFromString<CheckoutJson>(
                    call("GET", "/v1/checkout/${encode(initiated.reference)}"),
                )
            }.getOrNull() ?: return@repeat

            // Any other status, such as blank or one still pending, falls through and the loop
            // keeps polling.
            when (status.status) {
                "paid" -> {
                    // The Worker is not trusted blindly: the app re-verifies the
                    // licence signature and the exact business recorded there.
                    val verified: Licence = LicenceVerifier.verify(
                        status.licence,
                        "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAuFkS6jtoP163avlrZ31YBRvJ4Eh0HIT49MMIVakN8YVBYtoDk8b/EwYM6NnK36iIERaNeL7xZg77/pZbYk1R4yWJiMmjm7Gz7uimY3U7tpmPSZQmO9b1pqJDeLrO0Ffmko3aYODKyq+RMgRIH5IV3RBaDzAqxmmLh/jc6X65Qq+zYYnWZ4792efJ+P5GoaWbAn+Gt2abvGoCalZPT1BgvMrnsn0OZmuqGcjKZTiKtxNl7y6N3Cudlp2jwP5lPYKngQiqK+ra5Az4dxMtK3YP7agUjmmmuWn+mjjKBiU+LJLx2Sd5EW9qQ5/zTFeAJAOnQFIXeSgnlWhUdL5vBDS8l4tcY4bu8HMK05ZWRc8aApNdzL3SBqagOiAYSujs0eGYJzpfAbarrORro0c94ARGx8I2cBPPHZhCJEtyebPK6V3h8dYXH4Sefu8avpAIJvUMuCKnM7M29yiG44/D3A1icJbBI6HiU37NyGWGrbwMoEGloE4VwiouD5HlqGTP/OAZAgMBAAE=",
                        business,
                    )
                    // The reference comes from the first checkout response, not from the status
                    // reply.
                    emit(
                        PurchaseState.Done(
                            Entitlement(
                                plan = verified.plan,
                                until = verified.expires,
                                reference = initiated.reference,
                            ),
                        ),
                    )
                    return@flow
                }
                "failed" -> {
                    emit(
                        PurchaseState.Failed(
                            status.message.ifBlank { "The payment was not completed." },
                        ),
                    )
                    return@flow
                }
            }
        }

        // This is reached only after all POLLS rounds pass without paid or failed. The reference
        // is shown so the user can restore later.
        emit(
            PurchaseState.Failed(
                "No confirmation from $method yet. If you approved the payment, " +
                    "tap Restore purchase in a few minutes. Reference ${initiated.reference}.",
            ),
        )
    }

    /**
     * When the server answers 404, call returns "{}", so the licence is blank and the method
     * returns null. Any other failure throws. A verified licence without a reference gets
     * "restored".
     */
    override suspend fun restore(business: String, phone: String?): Entitlement? {
        val number = Plans.localMobileNumber(phone.orEmpty())
        val status = json.decodeFromString<CheckoutJson>(
            call("POST", "/v1/restore", json.encodeToString(RestoreRequest(business, number)), allowMissing = true),
        )
        if (status.licence.isBlank()) return null
        val verified = LicenceVerifier.verify(
            status.licence,
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAuFkS6jtoP163avlrZ31YBRvJ4Eh0HIT49MMIVakN8YVBYtoDk8b/EwYM6NnK36iIERaNeL7xZg77/pZbYk1R4yWJiMmjm7Gz7uimY3U7tpmPSZQmO9b1pqJDeLrO0Ffmko3aYODKyq+RMgRIH5IV3RBaDzAqxmmLh/jc6X65Qq+zYYnWZ4792efJ+P5GoaWbAn+Gt2abvGoCalZPT1BgvMrnsn0OZmuqGcjKZTiKtxNl7y6N3Cudlp2jwP5lPYKngQiqK+ra5Az4dxMtK3YP7agUjmmmuWn+mjjKBiU+LJLx2Sd5EW9qQ5/zTFeAJAOnQFIXeSgnlWhUdL5vBDS8l4tcY4bu8HMK05ZWRc8aApNdzL3SBqagOiAYSujs0eGYJzpfAbarrORro0c94ARGx8I2cBPPHZhCJEtyebPK6V3h8dYXH4Sefu8avpAIJvUMuCKnM7M29yiG44/D3A1icJbBI6HiU37NyGWGrbwMoEGloE4VwiouD5HlqGTP/OAZAgMBAAE=",
            business,
        )
        return Entitlement(verified.plan, verified.expires, status.reference.ifBlank { "restored" })
    }

    /**
     * When the server is not https, require throws IllegalArgumentException before any connection
     * is made. The timeouts are 15 s to connect and 30 s to read.
     */
    private suspend fun call(method: String, path: String, body: String? = null, allowMissing: Boolean = false): String = withContext(Dispatchers.IO) {
        require(server.startsWith("https://")) {
            "Mobile money payments are not configured in this build. Ask the app operator for a licence code."
        }
        val connection = URL(server + path).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Accept", "application/json")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            if (body != null) {
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // For codes of 400 and above the body is read from errorStream, which can be null, and
            // orEmpty turns that into an empty string.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            var response = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            // Any code of 300 or above counts as a failure. The only exception is 404 when
            // allowMissing is set.
            if (code >= 300) {
                if (code != 404 || !allowMissing) {
                    // The error field of CheckoutJson is read for every endpoint. A blank field or
                    // a body that is not JSON falls back to the generic message with the code.
                    val apiError = runCatching {
                        json.decodeFromString<CheckoutJson>(response).error
                    }.getOrNull()?.takeIf { it.isNotBlank() }
                    error(apiError ?: "The licence server could not complete the request ($code). Try again later.")
                }
                // A missing record is treated as an empty response.
                response = "{}"
            }
            response
        } catch (failure: IOException) {
            // Only IOException is wrapped here. The exceptions from require and error pass through
            // unchanged, and the connection is closed in finally either way.
            throw IllegalStateException("No internet connection to the licence server. Check data or Wi-Fi and try again.", failure)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Form-style encoding keeps a reference with spaces or slashes inside a single path segment; a
     * space becomes '+'.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    @Serializable private data class OffersJson(val offers: List<OfferJson> = emptyList())
    @Serializable private data class OfferJson(val id: String, val plan: String, val months: Int, val usd: String)
    @Serializable private data class CheckoutRequest(val offer: String, val business: String, val phone: String, val method: String)
    @Serializable private data class RestoreRequest(val business: String, val phone: String)
    /**
     * One shape serves checkout, status, restore and error bodies, so each caller reads only the
     * fields it needs.
     */
    @Serializable internal data class CheckoutJson(
        val reference: String = "",
        val instructions: String = "",
        val status: String = "",
        val message: String = "",
        val licence: String = "",
        val error: String = "",
    )

    private companion object {
        // 36 polls at 5 000 ms each give the 180 s limit.
        const val POLLS = 36
        const val POLL_MS = 5_000L
    }
}
