/*
 * Keeps the app's small persistent settings and cached profile and checkout values in one private
 * SharedPreferences file, exposed as typed properties on a singleton. Each private Pair holds a
 * storage key and the default returned while that key is absent. Each property's getter reads its
 * key with that default, and its setter writes through an editor that it applies straight away.
 * The backing preferences object is set only by init, so init must run before any property is read
 * or written.
 */
package qjh.rentme.Utility

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

/**
 * The lint check flags edit() calls that are never followed by commit or apply, and every setter
 * here does call apply.
 */
@SuppressLint("CommitPrefEdits")
object PreferencesUtility {
    /**
     * Only this app's uid can read the file.
     */
    private val MODE = Context.MODE_PRIVATE
    /**
     * This is the file name on disk; changing it opens a different, empty file, so every property
     * would fall back to its default.
     */
    private val NAME = "SpinKotlin"

    /**
     * This is assigned only in init, and touching any property before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences;

    /**
     * In each Pair, first is the stored key and second is the fallback, whose type fixes the
     * accessor pair: 0 leads to getInt and putInt, while null as String? leads to getString and
     * putString with a nullable result.
     */
    private val IS_FIRST_RUN_PREF = Pair("is_first_run", false)
    private val PROFILE_NAME = Pair("PROFILE_NAME", null as String?)
    private val IS_ADMIN = Pair("IS_ADMIN", false)
    private val USERNAME = Pair("USERNAME", null as String?)
    private val IMAGE_URL = Pair("IMAGE_URL", null as String?)
    private val COVER_URL = Pair("COVER_URL", null as String?)
    private val ADMIN_IMAGE_URLS = Pair("ADMIN_IMAGE_URLS", null as String?)
    private val PROFILE_BIO = Pair("PROFILE_BIO", null as String?)
    /**
     * The stored key differs from the constant's name, so only values saved under exactly this key
     * are seen; a device with nothing under it reads false.
     */
    private val IS_VERIFIED = Pair("IS_VERIFIED2", false)
    private val IS_SOUND_ON = Pair("IS_SOUND_ON", true)
    private val IS_BANNER_ON = Pair("IS_BANNER_ON", false)

    private val ADMIN_BIO = Pair("ADMIN_BIO", null as String?)
    /**
     * This holds a Boolean flag rather than a token string, and it backs has_device_token.
     */
    private val DEVICE_TOKEN = Pair("DEVICE_TOKEN", false)
    private val IS_RECEP = Pair("IS_RECEP", true)
    private val CHECKOUT_NAME = Pair("CHECKOUT_NAME", null as String?)
    private val CHECKOUT_PRICE = Pair("CHECKOUT_PRICE", 0)
    private val CHECKOUT_CLIENT_SECRET = Pair("CHECKOUT_CLIENT_SECRET", null as String?)
    private val CHECKOUT_DID = Pair("CHECKOUT_DID", null as String?)
    private val SCH_PAY_NOTI = Pair("SCH_PAY_NOTI", 0)
    private val CHAT_NOTI = Pair("CHAT_NOTI", 0)
    private val FOLLOWING = Pair("FOLLOWING", 0)
    private val FOLLOWERS = Pair("FOLLOWERS", 0)
    /**
     * The default is 2 until some value is written.
     */
    private val BOTTOM_NAVI = Pair("BOTTOM_NAVI", 2)
    private val LIFE_STREAM_ENABLE = Pair("LIFE_STREAM_ENABLE", true)


    /**
     * getSharedPreferences returns the same cached instance for the same name within a process, so
     * repeated calls keep pointing at the same data.
     */
    fun init(context: Context){
        preferences = context.getSharedPreferences(NAME, MODE)
    }

    /**
     * This opens an editor, hands it to operation so the lambda only stages changes, and then
     * applies it.
     */
    private inline fun SharedPreferences.edit(operation:(SharedPreferences.Editor) -> Unit){
        val editor = edit()
        operation(editor)
        // apply updates the in-memory map at once and writes to disk in the background without
        // reporting failure, whereas commit would block and return a success flag.
        editor.apply()
    }


    /**
     * This property is backed by the LIFE_STREAM_ENABLE key and reads true until false has been
     * saved.
     */
    var live_stream_enable
        get() = preferences.getBoolean(LIFE_STREAM_ENABLE.first, LIFE_STREAM_ENABLE.second)
        set(value){
            // Every setter follows this pattern: after apply, later getters in the same process
            // see the new value immediately, even before the disk write finishes.
            val editor = preferences.edit()
            editor.putBoolean(LIFE_STREAM_ENABLE.first, value)
            editor.apply()
        }

    var following
        get() = preferences.getInt(FOLLOWING.first, FOLLOWING.second)
        set(value){
            val editor = preferences.edit()
            editor.putInt(FOLLOWING.first, value)
            editor.apply()
        }

    var followers
        get() = preferences.getInt(FOLLOWERS.first, FOLLOWERS.second)
        set(value){
            val editor = preferences.edit()
            editor.putInt(FOLLOWERS.first, value)
            editor.apply()
        }

    var btm_navi
        get() = preferences.getInt(BOTTOM_NAVI.first, BOTTOM_NAVI.second)
        set(value){
            val editor = preferences.edit()
            editor.putInt(BOTTOM_NAVI.first, value)
            editor.apply()
        }

    var isRecep
        get() = preferences.getBoolean(IS_RECEP.first, IS_RECEP.second)
        set(value){
            val editor = preferences.edit()
            editor.putBoolean(IS_RECEP.first, value)
            editor.apply()
        }

    /**
     * String properties are String? because their default is null, and assigning null through
     * putString removes the key, after which the getter yields null again.
     */
    var checkout_name
        get() = preferences.getString(CHECKOUT_NAME.first, CHECKOUT_NAME.second)
        set(value){
            val editor = preferences.edit()
            editor.putString(CHECKOUT_NAME.first, value)
            editor.apply()
        }

    var checkout_did
        get() = preferences.getString(CHECKOUT_DID.first, CHECKOUT_DID.second)
        set(value){
            val editor = preferences.edit()
            editor.putString(CHECKOUT_DID.first, value)
            editor.apply()
        }

    /**
     * A stored 0 cannot be told apart from no price having been saved, since both read as 0.
     */
    var checkout_price
        get() = preferences.getInt(CHECKOUT_PRICE.first, CHECKOUT_PRICE.second)
        set(value){
            val editor = preferences.edit()
            editor.putInt(CHECKOUT_PRICE.first, value)
            editor.apply()
        }

    var checkout_client_secret
        get() = preferences.getString(CHECKOUT_CLIENT_SECRET.first, CHECKOUT_CLIENT_SECRET.second)
        set(value){
            val editor = preferences.edit()
            editor.putString(CHECKOUT_CLIENT_SECRET.first, value)
            editor.apply()
        }


    /**
     * On a fresh install this reads false until something writes true.
     */
    var firstRun
        get() = preferences.getBoolean(IS_FIRST_RUN_PREF.first, IS_FIRST_RUN_PREF.second)
        set(value){
            val editor = preferences.edit()
            editor.putBoolean(IS_FIRST_RUN_PREF.first, value)
            editor.apply()
        }

    /**
     * The counters default to 0, and the setter stores whatever Int it is given, with no range
     * check.
     */
    var sch_pay_noti
        get() = preferences.getInt(SCH_PAY_NOTI.first, SCH_PAY_NOTI.second)
        set(value){
            val editor = preferences.edit()
            editor.putInt(SCH_PAY_NOTI.first, value)
            editor.apply()
        }

    var chat_noti
        get() = preferences.getInt(CHAT_NOTI.first, CHAT_NOTI.second)
        set(value){
            val editor = preferences.edit()
            editor.putInt(CHAT_NOTI.first, value)
            editor.apply()
        }


    var profile_name
        get() = preferences.getString(PROFILE_NAME.first, PROFILE_NAME.second)
        set(value){
            val editor = preferences.edit()
            editor.putString(PROFILE_NAME.first, value)
            editor.apply()
        }

    var username
        get() = preferences.getString(USERNAME.first, USERNAME.second)
        set(value){
            val editor = preferences.edit()
            editor.putString(USERNAME.first, value)
            editor.apply()
        }

    var image_url
        get() = preferences.getString(IMAGE_URL.first, IMAGE_URL.second)
        set(value){
            val editor = preferences.edit()
            editor.putString(IMAGE_URL.first, value)
            editor.apply()
        }

    var cover_url
        get() = preferences.getString(COVER_URL.first, COVER_URL.second)
        set(value){
            val editor = preferences.edit()
            editor.putString(COVER_URL.first, value)
            editor.apply()
        }

    var admin_bio
        get() = preferences.getString(ADMIN_BIO.first, ADMIN_BIO.second)
        set(value){
            val editor = preferences.edit()
            editor.putString(ADMIN_BIO.first, value)
            editor.apply()
        }

    var admin_image_urls
        get() = preferences.getString(ADMIN_IMAGE_URLS.first, ADMIN_IMAGE_URLS.second)
        set(value){
            val editor = preferences.edit()
            editor.putString(ADMIN_IMAGE_URLS.first, value)
            editor.apply()
        }

    var profile_bio
        get() = preferences.getString(PROFILE_BIO.first, PROFILE_BIO.second)
        set(value){
            val editor = preferences.edit()
            editor.putString(PROFILE_BIO.first, value)
            editor.apply()
        }
    /**
     * This property reads and writes the IS_VERIFIED2 key described above.
     */
    var is_verified
        get() = preferences.getBoolean(IS_VERIFIED.first, IS_VERIFIED.second)
        set(value){
            val editor = preferences.edit()
            editor.putBoolean(IS_VERIFIED.first, value)
            editor.apply()
        }

    /**
     * Sound is on by default, so this reads true until false is stored.
     */
    var is_sound_on
        get() = preferences.getBoolean(IS_SOUND_ON.first, IS_SOUND_ON.second)
        set(value){
            val editor = preferences.edit()
            editor.putBoolean(IS_SOUND_ON.first, value)
            editor.apply()
        }

    var is_banner_on
        get() = preferences.getBoolean(IS_BANNER_ON.first, IS_BANNER_ON.second)
        set(value){
            val editor = preferences.edit()
            editor.putBoolean(IS_BANNER_ON.first, value)
            editor.apply()
        }

    /**
     * This property only records a yes or no under the DEVICE_TOKEN key, defaulting to false.
     */
    var has_device_token
        get() = preferences.getBoolean(DEVICE_TOKEN.first, DEVICE_TOKEN.second)
        set(value){
            val editor = preferences.edit()
            editor.putBoolean(DEVICE_TOKEN.first, value)
            editor.apply()
        }


    /**
     * This reads false until true has been stored, and like every property here it is a local flag
     * held only in this file.
     */
    var is_admin
        get() = preferences.getBoolean(IS_ADMIN.first, IS_ADMIN.second)
        set(value){
            val editor = preferences.edit()
            editor.putBoolean(IS_ADMIN.first, value)
            editor.apply()
        }

}
