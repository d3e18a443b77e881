/*
 * Declares the Room database that holds the Chats table and hands out one shared instance built
 * from the application context. The first call builds it inside a lock, registers the version 1 to
 * 2 migration and allows queries on the main thread. Later calls return the stored instance
 * without locking.
 */
package qjh.rentme.Chats

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Chats::class], version = 2, exportSchema = false)
abstract class ChatsRoomDatabase : RoomDatabase() {

    abstract fun chatsDao(): ChatsDao

    companion object {
        // Singleton prevents multiple
        // instances of database opening at the
        // same time.
        @Volatile
        private var INSTANCE: ChatsRoomDatabase? = null

        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Chats ADD COLUMN isRecep INTEGER NOT NULL DEFAULT 0");
            }
        }

        fun getDatabase(context: Context): ChatsRoomDatabase {
            // Because INSTANCE is volatile, a value already set is visible here without taking the
            // lock.
            if (INSTANCE!=null) return INSTANCE as ChatsRoomDatabase

            return synchronized(this) {
                // Checked again under the lock, so two threads that both pass the fast path build
                // only one database.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    ChatsRoomDatabase::class.java,
                    "chats_database"
                )
                    .addMigrations(MIGRATION_1_2)
                    .allowMainThreadQueries()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
