/*
 * Gathers the string keys the app uses for stored document fields and collections, so each read
 * and write shares one spelling. Most values are short codes that differ from the constant names;
 * for example, time_stamp is stored as "t". Changing a value changes which stored field is read or
 * written, so data saved under the old value would no longer match.
 */
package qjh.rentme.Keys

object FirestoreKeys {
//    ===========general information===========//
    const val from = "from"
    const val to = "to"
    /**
     * type ("ty") and conversation_type ("cty") are separate fields, so use the one that matches
     * the document being read.
     */
    const val type = "ty"
    const val conversation_type = "cty"
    const val msg_reply = "mr"
    const val INFO = "INFO"
    const val msg = "m"
    const val time_stamp = "t"
    const val sent_by = "sby"
    const val views = "vws"
    const val tag = "g"
    const val uid = "uid"
    const val name = "name"
    const val nickname = "nick"
    const val gender = "ge"
    const val price = "pr"
    const val height = "h"
    const val pin = "pin"
    const val username = "um"
    const val url = "u"
    const val other_uid = "ouid"
    const val other_name = "oname"
    const val other_url = "otu"
    const val my_url = "myu"
    const val number = "num"
    const val category = "cat"
    const val isPaid = "isp"
    /**
     * Each weekday has three keys, built from a day prefix plus f, t or a to match the _from, _to
     * and _ava names; for example, monday gives monf, mont and mona.
     */
    const val monday_from = "monf"
    const val monday_to = "mont"
    const val monday_ava = "mona"
    const val tuesday_from = "tuesf"
    const val tuesday_to = "tuest"
    const val tuesday_ava = "tuesa"
    const val wednesday_from = "wedf"
    const val wednesday_to = "wedt"
    const val wednesday_ava = "weda"
    const val thursday_from = "thurf"
    const val thursday_to = "thurt"
    const val thursday_ava = "thura"
    const val friday_from = "frif"
    const val friday_to = "frit"
    const val friday_ava = "fria"
    const val saturday_from = "satf"
    const val saturday_to = "satt"
    const val saturday_ava = "sata"
    const val sunday_from = "sunf"
    const val sunday_to = "sunt"
    const val sunday_ava = "suna"

    const val show= "show"
    const val admin_bio = "bio"
    /**
     * Single-letter values leave little room, and two constants sharing one string would address
     * the same field in a document.
     */
    const val admin = "a"
    const val block = "b"
    const val nationality = "nlity"
    const val trigger = "trigger"
    const val drink="dr"
    const val language = "lang"
    const val video_url = "video"
    const val profile_bio = "pbio"
    const val trigger_num = "trinum"
    const val activity = "act"
    const val certinfo = "certinfo"
    const val AUDIENCE = "AUD"
    const val device = "dev"
    const val instructions = "instructions"
    const val client_secret = "client_secret"
    const val device_token = "dt"
    const val CHATS = "C"
    const val GROUP_CHAT = "GC"
    const val LIVE = "LIVE"
    const val channel_id = "chid"
    const val HANG = "HANG"
    const val receptionist_uid = "1yptieRn2YZ4rfhFYTd6zLO76vn1"
    /**
     * These reaction keys store their own names unchanged, unlike most of the abbreviated keys
     * above.
     */
    const val angry = "angry"
    const val happy = "happy"
    const val love = "love"
    const val sad = "sad"
    const val ADV = "ADV"
    const val CERT = "CERT"
    const val COLLECT = "COLLECT"
    const val CONVERSATION = "CONVO"
    const val FOLLOWERS = "FWER"
    const val FOLLOWING = "FING"
    const val HOW = "HOW"
    const val NUM_FOLLOWERS = "NUMFWER"
    const val NUM_FOLLOWING = "NUMFING"
    const val POINTS = "POINTS"
    const val QNA = "QNA"
    const val REPORT = "REPORT"
    const val SCHEDULE = "SCHEDULE"
    const val TERMS = "TERMS"
    const val USERS = "USERS"
    const val adv_description = "description"
    const val adv_title = "title"
    const val answers = "answers"
    const val bank_account = "bacc"
    const val collected = "coll"
    const val followers = "fwers"
    const val followings = "fwing"
    const val points = "points"
    const val q_a = "q&a"
    const val questions = "questions"
    /**
     * reason is stored under "n", a letter not taken from its name, so search by the constant
     * rather than by its value.
     */
    const val reason = "n"
    const val receptionist = "recep"
    const val terms_of_service = "terms_of_service"
    const val urls = "urls"
    const val version = "ver"
}
