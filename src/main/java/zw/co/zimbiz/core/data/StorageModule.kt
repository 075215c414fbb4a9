/*
 * Gives Hilt one app-wide BizDatabase stored in zimbiz.db. MIGRATION_1_2 is registered on it, so
 * an existing version 1 file is carried forward by that migration when opened.
 */
package zw.co.zimbiz.core.data

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object StorageModule {
    @Provides
    @Singleton
    fun database(@ApplicationContext context: Context): BizDatabase =
        Room.databaseBuilder(context, BizDatabase::class.java, "zimbiz.db")
            .addMigrations(MIGRATION_1_2)
            .build()
}
