/*
 * Function object returning the activity's ViewModelStore on each call, so ViewModels are scoped
 * to that activity.
 */
package com.example.riverpilot

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity): () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
