/*
 * Click handler that writes to shared selection state, choosing null or type from the isSelected
 * flag fixed at construction rather than from selectedType's current value.
 */
package com.example.riverpilot.riverinfo.ui

import androidx.compose.runtime.MutableState
import com.example.riverpilot.riverinfo.data.RiReportType

internal class RiReportTypeToggle(
    private val isSelected: Boolean,
    private val type: RiReportType,
    private val selectedType: MutableState<RiReportType?>,
) : () -> Unit {
    override fun invoke() = toggle()

    // Same-type tap CLEARS the selection.
    fun toggle() = setSelectedType(selectedType, if (isSelected) null else type)
}

/**
 * Writing value notifies Compose readers of selectedType so they recompose.
 */
private fun setSelectedType(selectedType: MutableState<RiReportType?>, type: RiReportType?) {
    selectedType.value = type
}
