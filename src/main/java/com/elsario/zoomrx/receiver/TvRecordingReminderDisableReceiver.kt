/*
 * Handles the DISABLE TV REMINDERS action. It dismisses notification id 3, sets
 * IS_NOTIFICATIONS_ENABLED to false inside the JSON kept under JS_DATA in DAILY_REMINDER_DATA,
 * then cancels all reminder alarms.
 */
package com.elsario.zoomrx.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.fasterxml.jackson.databind.node.ObjectNode
import com.elsario.zoomrx.ZoomRxApp
import com.elsario.zoomrx.nativeQuestion.PerxceptVoiceQuestion

class TvRecordingReminderDisableReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        val app = context.applicationContext as ZoomRxApp
        with(NotificationManagerCompat.from(app)) {
            cancel(3)
        }

        // Update shared preference to disable push notification
        val sharedPreferences = app.getSharedPreferences("DAILY_REMINDER_DATA", Context.MODE_PRIVATE)
        val objectMapper = app.getAppContainer().objectMapper
        // A missing JS_DATA parses as an empty object, so the flag is added to it, and existing
        // keys are kept.
        val json = objectMapper.readValue(sharedPreferences.getString("JS_DATA", "{}"), ObjectNode::class.java)
        json.put("IS_NOTIFICATIONS_ENABLED", false)
        // apply() writes to disk in the background.
        sharedPreferences.edit().putString("JS_DATA", objectMapper.writeValueAsString(json)).apply()

        PerxceptVoiceQuestion.cancelAllReminders(app)

    }

}
