package zw.co.zimbiz.core.export

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Hands a message to WhatsApp on this device, or to the share sheet when
 * that is not possible.
 */
object WhatsApp {

    // Standard WhatsApp first, then the business build.
    private val apps = listOf("com.whatsapp", "com.whatsapp.w4b")

    /**
     * Opens [text] addressed to [phone]. Returns false when there is no usable
     * number or WhatsApp is not installed, in which case the same message goes
     * to the share sheet titled [title].
     */
    fun send(context: Context, phone: String?, text: String, title: String): Boolean {
        // A missing or unusable number skips WhatsApp entirely and goes straight to the share
        // sheet.
        val number = phone?.let { CustomerMessages.whatsappNumber(it) }
        if (number != null) {
            // The text is URL-encoded so spaces, ampersands and line breaks do not break the query
            // string.
            val link = Uri.parse("https://api.whatsapp.com/send?phone=$number&text=${Uri.encode(text)}")
            // The first installed app wins. The business build is only tried when the standard app
            // cannot take the link.
            for (app in apps) {
                try {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, link).setPackage(app),
                    )
                    return true
                } catch (_: ActivityNotFoundException) {
                    // not installed: try the next one, or the share sheet
                }
            }
        }
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text),
                title,
            ),
        )
        // This returns false even though the share sheet was opened, so callers can tell WhatsApp
        // was not used.
        return false
    }
}
