/*
 * Names, lists and prunes automatic backup files, checks a new backup passphrase, and decides when
 * automatic backups need attention. fileName, isAutomatic and expired all rely on the same name
 * form, which carries the backup's day as yyyy-MM-dd.
 */
package zw.co.zimbiz.core.domain

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object BackupRotation {
    const val KEEP = 7
    const val MIN_PASSPHRASE = 12
    const val OVERDUE_MS = 3L * 24 * 60 * 60 * 1000
    private val day = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH)
    private val pattern = Regex("""zimbiz-auto-(\d{4}-\d{2}-\d{2})\.zbb""")

    /**
     * The day is taken in the given zone, so two backups on the same day share a name, and an
     * instant near midnight can be named differently in different zones.
     */
    fun fileName(time: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        "zimbiz-auto-${day.withZone(zone).format(Instant.ofEpochMilli(time))}.zbb"

    fun isAutomatic(name: String) = pattern.matches(name)

    fun expired(names: List<String>, keep: Int = KEEP): List<String> =
        names.filter(::isAutomatic).distinct().sortedByDescending {
            pattern.matchEntire(it)!!.groupValues[1]
        }.drop(keep)

    fun passphrase(passphrase: String, confirmation: String): String {
        require(passphrase.length >= MIN_PASSPHRASE) { "Use a backup passphrase of at least 12 characters." }
        require(passphrase == confirmation) { "The two passphrases do not match." }
        require(passphrase.isNotBlank() && passphrase.trim() == passphrase) { "Remove spaces at the start or end of the passphrase." }
        return passphrase
    }

    /**
     * Overdue time is counted from the later of the last success and the enable time, so newly
     * enabled backups get three days before they are flagged. Any non-blank error flags them at
     * once.
     */
    fun needsAttention(enabled: Boolean, lastSuccess: Long, enabledAt: Long, error: String, now: Long) =
        enabled && (error.isNotBlank() || now - maxOf(lastSuccess, enabledAt) > OVERDUE_MS)
}
