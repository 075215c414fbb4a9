package zw.co.zimbiz.core.domain

/** What a plan can unlock; see [Entitlements]. */
enum class Feature { CORE, BACKUP, EXPORT, STAFF, DOCUMENTS, ADVANCED_REPORTS, SCHEDULED_BACKUP, SCHEDULED_REPORT }
