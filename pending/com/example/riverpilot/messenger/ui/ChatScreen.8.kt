package com.example.riverpilot.messenger.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.riverpilot.designsystem.RpTheme
import java.util.Calendar

// Centered day label between messages: today, yesterday, weekday within the last week, else full date.
@Composable
private fun DateSeparator(date: MsgDate) {
    // MsgDate months are 1-based while Calendar months are 0-based, so each month read here adds 1
    // and the set() below subtracts 1.
    val cal = Calendar.getInstance()
    val todayY = cal[Calendar.YEAR]
    val todayM = cal[Calendar.MONTH] + 1
    val todayD = cal[Calendar.DAY_OF_MONTH]
    // Stepping the same Calendar back one day handles month and year rollover, e.g. 1 January
    // gives 31 December of the previous year.
    cal.add(Calendar.DAY_OF_MONTH, -1)
    val yestY = cal[Calendar.YEAR]
    val yestM = cal[Calendar.MONTH] + 1
    val yestD = cal[Calendar.DAY_OF_MONTH]
    val label = when {
        date.year == todayY && date.month == todayM && date.day == todayD -> "Danas"
        date.year == yestY && date.month == yestM && date.day == yestD -> "Juče"
        else -> {
            // The hour, minute and second stay at the current time of day, so the week comparison
            // below works on full instants, not just dates.
            val msgCal = Calendar.getInstance().apply { set(date.year, date.month - 1, date.day) }
            val dayNames = arrayOf("Ned","Pon","Uto","Sri","Čet","Pet","Sub")
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
            // dayNames starting at "Ned".
            val dow = msgCal[Calendar.DAY_OF_WEEK] - 1
            // Dates after this point, now minus seven days, get a weekday label without the year;
            // older or equal dates show the year.
            val weekAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -7) }
            if (msgCal.after(weekAgo)) "${dayNames[dow]} ${"%02d".format(date.day)}.${"%02d".format(date.month)}."
            else "${"%02d".format(date.day)}.${"%02d".format(date.month)}.${date.year}"
        }
    }
    Box(
        Modifier.fillMaxWidth().padding(vertical = RpTheme.spacing.sm),
        contentAlignment = Alignment.Center
    ) {
        Box(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(RpTheme.colors.surface)
                .padding(horizontal = RpTheme.spacing.lg, vertical = RpTheme.spacing.xs)
        ) {
            Text(label, style = RpTheme.type.caption, color = MessengerColors.mutedText)
        }
    }
}

// ── Voice-to-text helper ──────────────────────────────────────────────────────

private fun startStt(context: Context, onResult: (String) -> Unit): SpeechRecognizer {
    val sr = SpeechRecognizer.createSpeechRecognizer(context)
    val intent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "sr-RS")
        putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
    }
    sr.setRecognitionListener(object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
        // An empty or missing result list yields "", so callers see the same value as on error.
        override fun onResults(results: Bundle?) {
            val text = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull() ?: ""
            onResult(text)
        }
        // Every error code is reported as an empty string; callers cannot tell errors apart.
        override fun onError(error: Int) { onResult("") }
    })
    sr.startListening(intent)
    // The recognizer is returned so the caller can stop or destroy it.
    return sr
}
