// Stands in for Firebase Instance ID (com.google.firebase:firebase-iid), which no registry here
// serves: the token is issued on the device, a random id kept in the app's SharedPreferences.
package com.google.firebase.iid

import android.app.ActivityThread
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {
    val instanceId: Task<InstanceIdResult>
        get() = synchronized(this) {
            val prefs = ActivityThread.currentApplication().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
            // The task is already complete here, unlike Firebase's, which may complete later.
            Tasks.forResult(InstanceIdResult(token))
        }

    companion object {
        private val instance = FirebaseInstanceId()
        @JvmStatic fun getInstance() = instance
    }
}

class InstanceIdResult internal constructor(val token: String)
