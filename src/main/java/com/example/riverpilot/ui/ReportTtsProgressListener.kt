package com.example.riverpilot.ui

import android.speech.tts.UtteranceProgressListener

/**
 * Keeps `_isSpeaking` in step with report TTS playback: true when an
 * utterance starts, false when it finishes or fails.
 */
internal class ReportTtsProgressListener(private val viewModel: AppViewModel) :
    UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {
        viewModel._isSpeaking.value = true
    }

    override fun onDone(utteranceId: String?) {
        viewModel._isSpeaking.value = false
    }

    /**
     * Errors also clear the flag, so a failed utterance does not leave speaking stuck true.
     */
    override fun onError(utteranceId: String?) {
        viewModel._isSpeaking.value = false
    }
}
