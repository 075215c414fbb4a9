package zw.co.zimbiz.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/** Per-device display preferences (DataStore-backed, not synced with the book). */
internal val Context.preferences: DataStore<Preferences> by preferencesDataStore(name = "display_preferences")

/**
 * Auto-backup settings live here per device, so each device keeps its own backup target and
 * status.
 */
internal val AUTO = booleanPreferencesKey("autoBackup")
internal val AUTO_MODE = stringPreferencesKey("autoBackupMode")
internal val AUTO_URI = stringPreferencesKey("autoBackupUri")
internal val AUTO_LABEL = stringPreferencesKey("autoBackupLabel")
/**
 * AUTO_SINCE and AUTO_LAST are stored as Long values; AUTO_ERROR holds the latest failure text.
 */
internal val AUTO_SINCE = longPreferencesKey("autoBackupSince")
internal val AUTO_LAST = longPreferencesKey("autoBackupLast")
internal val AUTO_ERROR = stringPreferencesKey("autoBackupError")
