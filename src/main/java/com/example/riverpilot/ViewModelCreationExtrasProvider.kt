/*
 * Supplies CreationExtras from the given producer when one is present, and otherwise falls back to
 * the activity's default ViewModel creation extras.
 */
package com.example.riverpilot

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelCreationExtrasProvider(private val extrasProducer: (() -> CreationExtras)?,
                                      private val activity: ComponentActivity): () -> CreationExtras {
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
