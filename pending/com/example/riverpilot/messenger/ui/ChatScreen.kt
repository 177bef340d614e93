package com.example.riverpilot.messenger.ui

import android.speech.SpeechRecognizer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.riverpilot.data.Country
import com.example.riverpilot.data.DashboardState
import com.example.riverpilot.messenger.data.ChatMessage
import com.example.riverpilot.ui.AppViewModel

// Helpers that read and write the Compose state values used by the chat screen, plus the
// effect that releases the speech recognizer.

fun countryOf(countryDelegate: State<out Country>): Country {
    // The out projection accepts a state of any Country subtype and reads it as Country.
    return countryDelegate.value
}

fun dashboardLatitude(thisRun: State<*>): Double {
    // The cast throws ClassCastException when the state holds anything other than a
    // DashboardState, so only pass the dashboard state here.
    return (thisRun.value as DashboardState).latitude
}

private fun myLatitude(myLatDelegate: State<Double>): Double {
    return (myLatDelegate.value as Number).toDouble()
}

fun dashboardLongitude(thisRun: State<*>): Double {
    // Same rule as the latitude reader: a state not holding a DashboardState fails at the cast
    // rather than returning a default.
    return (thisRun.value as DashboardState).longitude
}

private fun myLongitude(myLonDelegate: State<Double>): Double {
    return (myLonDelegate.value as Number).toDouble()
}

private fun messagesOf(messagesDelegate: State<out List<ChatMessage>>): List<ChatMessage> {
    return messagesDelegate.value
}

private fun messageTextOf(messageTextDelegate: MutableState<String>): String {
    return messageTextDelegate.value
}

private fun setMessageText(messageTextDelegate: MutableState<String>, text: String) {
    messageTextDelegate.value = text
}

private fun categoryOf(categoryDelegate: MutableState<String>): String {
    return categoryDelegate.value
}

private fun setCategory(categoryDelegate: MutableState<String>, text: String) {
    categoryDelegate.value = text
}

private fun isSendingOf(isSendingDelegate: MutableState<Boolean>): Boolean {
    return isSendingDelegate.value
}

private fun setIsSending(isSendingDelegate: MutableState<Boolean>, sending: Boolean) {
    isSendingDelegate.value = sending
}

private fun isRecordingOf(isRecordingDelegate: MutableState<Boolean>): Boolean {
    return isRecordingDelegate.value
}

private fun setIsRecording(isRecordingDelegate: MutableState<Boolean>, recording: Boolean) {
    isRecordingDelegate.value = recording
}

private fun partialTextOf(partialTextDelegate: MutableState<String>): String {
    return partialTextDelegate.value
}

private fun setPartialText(partialTextDelegate: MutableState<String>, text: String) {
    partialTextDelegate.value = text
}

private fun emojiPickerTargetOf(emojiPickerTargetDelegate: MutableState<ChatMessage>): ChatMessage {
    return emojiPickerTargetDelegate.value
}

/**
 * Writing the MutableState triggers recomposition of every reader of this value.
 */
fun setEmojiPickerTarget(emojiPickerTargetDelegate: MutableState<ChatMessage>, message: ChatMessage) {
    emojiPickerTargetDelegate.value = message
}

private fun replyingToOf(replyingToDelegate: MutableState<ChatMessage>): ChatMessage {
    return replyingToDelegate.value
}

private fun setReplyingTo(replyingToDelegate: MutableState<ChatMessage>, message: ChatMessage) {
    replyingToDelegate.value = message
}

fun recognizerOf(recognizerDelegate: MutableState<SpeechRecognizer>): SpeechRecognizer {
    return recognizerDelegate.value
}

fun setRecognizer(recognizerDelegate: MutableState<SpeechRecognizer>, recognizer: SpeechRecognizer) {
    recognizerDelegate.value = recognizer
}

private fun pulseScaleOf(pulseScaleDelegate: State<Float>): Float {
    // Converted through Number the same way, so any numeric boxed value yields a Float.
    return (pulseScaleDelegate.value as Number).toFloat()
}

/**
 * Meant to be the body of a DisposableEffect, which requires returning the onDispose result.
 */
fun DisposableEffectScope.recognizerEffect(
    viewModel: AppViewModel,
    recognizerDelegate: MutableState<SpeechRecognizer>
): DisposableEffectResult {
    // The onDispose block runs when the effect leaves composition or its keys change, and the
    // recognizer is handed to disposeRecognizer only at that point.
    return onDispose {
        disposeRecognizer(viewModel, recognizerDelegate)
    }
}
