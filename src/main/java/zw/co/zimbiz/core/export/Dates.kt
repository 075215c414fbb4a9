package zw.co.zimbiz.core.export

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A time as "07 Mar 2024 14:05" in the device's zone; the first 11 characters are the day alone.
 * The English locale keeps month names in ASCII whatever the device language.
 */
fun date(time: Long): String =
    DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm", Locale.ENGLISH)
        .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(time))
