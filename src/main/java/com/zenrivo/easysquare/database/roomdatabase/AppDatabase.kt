/*
 * Declares the Room database with its seven entity tables and one DAO accessor per table; Room
 * supplies the implementation of the abstract class and of its DAO methods. getInstance is the
 * single entry point: it builds the database once per process and reuses it afterwards.
 * RoomTypeConverters handles the column types that Room cannot store directly.
 */
package com.zenrivo.easysquare.database.roomdatabase

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.zenrivo.easysquare.data.onboarding.BrandSettings
import com.zenrivo.easysquare.database.ServiceListData
import com.zenrivo.easysquare.database.data.BaseUrlAccountData
import com.zenrivo.easysquare.database.data.BoxListData
import com.zenrivo.easysquare.database.data.FormData
import com.zenrivo.easysquare.database.data.NotificationData
import com.zenrivo.easysquare.database.data.RecentSortCriteriaData

/**
 * The app's local database: notifications, forms, box lists, service lists, developer accounts,
 * sort criteria and brand settings.
 */
@Database(
    entities = [NotificationData::class, FormData::class, BoxListData::class, ServiceListData::class,
        BaseUrlAccountData::class, RecentSortCriteriaData::class, BrandSettings::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(RoomTypeConverters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun notificationsDao(): NotificationsDao
    abstract fun formDataDao(): FormDataDao
    abstract fun boxListDataDao(): BoxListDataDao
    abstract fun serviceListDataDao(): ServiceListDataDao
    abstract fun baseUrlAccountDao(): BaseUrlAccountDao
    abstract fun recentSortCriteriaDao(): RecentSortCriteriaDao
    abstract fun brandSettingsDao(): BrandSettingsDao

    companion object {
        private const val DATABASE_NAME = "easysquare_database"

        /**
         * Volatile, so that a thread which skips the synchronized block still sees a fully built
         * instance written by another thread.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the outer read avoids taking the lock once the database is
         * built, and the inner check stops two threads that both saw null from building two
         * databases. The application context is used so that the singleton never keeps an activity
         * alive.
         */
        @JvmStatic
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Screens read it on the main thread too (DrawerViewModel, developer settings).
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DATABASE_NAME)
                    .allowMainThreadQueries()
                    .build()
                    .also { instance = it }
            }
    }
}
