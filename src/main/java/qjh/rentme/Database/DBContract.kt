/*
 * Holds the table and column name strings for the app's local SQLite tables, one nested class per
 * table, so queries and schema code share one spelling.
 */
package qjh.rentme.Database

import android.provider.BaseColumns

/**
 * Each entry class implements BaseColumns, Android's interface naming the standard _ID and _COUNT
 * columns. Its own names sit in a companion object as compile-time constants, except in PostEntry.
 */
object DBContract {
    //Define the table Contents(Schema definition)
    class BlockEntry : BaseColumns{
        companion object{
            const val TABLE_NAME = "Blocks"
            const val COLUMN_USER_ID = "userid"
            const val COLUMN_USERNAME = "username"
            const val COLUMN_NAME = "name"
            const val COLUMN_TIME_STAMP = "timeStamp"
        }
    }

    class ConversationEntry: BaseColumns{
        companion object{
            /**
             * Matches the table that MIGRATION_1_2 alters, and COLUMN_MEMBER_UID names the column
             * that migration adds.
             */
            const val TABLE_NAME = "Conversation"
            const val COLUMN_USER_ID = "userid"
            const val COLUMN_TYPE = "type"
            const val COLUMN_NAME = "name"
            const val COLUMN_IMAGE_URL = "imageUrl"
            const val COLUMN_NOTIFICATION = "notification"
            /**
             * The stored name is spelled lastestMsg, so queries should use this constant rather
             * than retype the name.
             */
            const val COLUMN_LATEST_MSG = "lastestMsg"
            const val COLUMN_IS_ADMIN = "isAdmin" //isAdmin in the group
            const val COLUMN_HAS_SCHEDULE = "hasSchedule"
            const val COLUMN_TIME_STAMP = "timeStamp"
            const val COLUMN_MEMBER_UID = "memberUid"
        }
    }

    class ChatsEntry: BaseColumns{
        companion object{
            const val TABLE_NAME = "Chats"
            const val COLUMN_USER_ID = "userid"
            const val COLUMN_MSG = "msg"
            const val COLUMN_TYPE = "type"
            const val COLUMN_IS_MINE = "isMine"
            const val COLUMN_IS_RECEP = "isRecep"
            const val COLUMN_ID = "id"
            const val COLUMN_DOCUMENT_ID = "documentID"
            const val COLUMN_CACHE_ID = "cacheID"
            const val COLUMN_SEND_INDEX = "sendIndex"
            const val COLUMN_TIMER = "timer"
            const val COLUMN_TIME_STAMP = "timeStamp"
            const val COLUMN_IMAGE_URL = "imageUrl"
            const val COLUMN_VIDEO_URL = "videoUrl"
            const val COLUMN_REPLY = "reply"
            const val COLUMN_VOICE_URL = "voiceUrl"
            const val COLUMN_OBSERVER = "observer"
        }
    }

    class ContactsEntry: BaseColumns{
        companion object{
            const val TABLE_NAME = "Contacts"
            const val COLUMN_USER_ID = "userid"
            const val COLUMN_USERNAME = "username"
            const val COLUMN_NAME = "name"
            const val COLUMN_IMAGE_URL = "imageUrl"
            /**
             * Uses _id, the BaseColumns._ID name, unlike ChatsEntry whose COLUMN_ID is id.
             */
            const val COLUMN_ID = "_id"
            const val COLUMN_IS_ADMIN = "isAdmin"
            const val COLUMN_STUDENT_EMAIL = "studentEmail"
        }
    }

    class PostEntry: BaseColumns{
        companion object {
            /**
             * Plain val rather than const, so these names can't appear in annotation arguments.
             * Several constants differ from their stored names, such as COLUMN_TITLE mapping to
             * nickname and COLUMN_DESC to about_me.
             */
            val TABLE_NAME="ExploreForm"
            val COLUMN_USER_ID = "userid"
            val COLUMN_TITLE = "nickname"
            val COLUMN_DESC = "about_me"
            val COLUMN_USERNAME = "username"
            val COLUMN_IS_CONTACTABLE = "isContactable"
            val COLUMN_CHAT_INDEX = "chatIndex"
            val COLUMN_TAGS = "tags"
            val COLUMN_VIEWS_NUMBER = "viewsNumber"
            val COLUMN_TIME_STAMP = "timeStamp"
        }
    }
}
