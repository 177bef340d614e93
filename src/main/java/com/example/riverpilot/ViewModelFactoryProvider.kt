/*
 * Function object that reads the activity's default ViewModelProvider.Factory each time it is
 * invoked, not once at construction.
 */
package com.example.riverpilot

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProvider(private val activity: ComponentActivity): () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
