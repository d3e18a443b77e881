/*
 * Builds one Room database for Conversation rows on the first getDatabase call, caches it in
 * INSTANCE and returns that cached object afterwards; DAO access goes through conversationDao.
 */
package qjh.rentme.Conversation

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Conversation::class], version = 2, exportSchema = false)
abstract class ConversationRoomDatabase: RoomDatabase() {
    abstract fun conversationDao(): ConversationDao

    companion object{
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Brings a version 1 file to version 2; existing rows get null in the new
                // memberUid column.
                database.execSQL("ALTER TABLE Conversation ADD COLUMN memberUid TEXT")
            }
        }
        /**
         * Volatile so a database stored by one thread is seen by another thread reading INSTANCE
         * outside the lock.
         */
        @Volatile
        private var INSTANCE: ConversationRoomDatabase? = null

        fun getDatabase(context: Context): ConversationRoomDatabase{
            return INSTANCE ?: synchronized(this){
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    ConversationRoomDatabase::class.java,
                    "conversation_db4"
                )
                    .allowMainThreadQueries()
                    .addMigrations(MIGRATION_1_2)
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
