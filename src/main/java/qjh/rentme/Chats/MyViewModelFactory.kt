/*
 * Builds a ChatsViewModel from the stored application and uid for any requested class, because the
 * view model needs constructor arguments.
 */
package qjh.rentme.Chats

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MyViewModelFactory(private val application: Application, private val uid: String) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ChatsViewModel(application, uid) as T
    }
}
