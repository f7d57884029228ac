/*
 * Tests TV-audio recording driven by messages from the dashboard page, with user 101 signed in
 * before each test. The app's background work is not run by WorkManager: runDueWork reads a work
 * item's stored spec from the WorkManager database, builds that worker with its stored input, and
 * runs it. That lets a test choose the moment an upload or alert runs. Alarms are fired through
 * the ShadowAlarmManager, and notifications are read by id 3. The uploads helper relies on the
 * workerId field, which a test must set from the current recording before calling it.
 */
package com.elsario.zoomrx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.ListenableWorker;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.elsario.zoomrx.nativeQuestion.PerxceptVoiceQuestion;
import com.elsario.zoomrx.receiver.TvRecordingAlarmReceiver;
import com.elsario.zoomrx.receiver.TvRecordingReminderDisableReceiver;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

/** TV-audio recording from dashboard pages; WorkManager and AlarmManager run as the host's. */
public class TvRecordingTest extends AppHost {
    /**
     * workerId is the unique work name that uploads() looks up. A test sets it once a recording
     * has started, and until then uploads() cannot find anything.
     */
    private Application app;
    private String workerId;
    private MainActivity activity;
    private WebView page;

    @Before
    public void signedInDashboard() {
        app = RuntimeEnvironment.getApplication();
        hostRecorderService();
        activity = launch();
        page = dashboardLoaded();
        send(page, "{\"KEY\":\"SAVE_LOGIN_CREDENTIALS\",\"DATA\":{\"EMAIL\":\"ana@example.com\",\"PASSWORD\":\"secret\",\"USER_ID\":\"101\",\"TOKEN\":\"tok-101\"}}");
    }

    /**
     * Sends a message and waits for a reply with the given KEY that arrived after the send.
     * Counting from before stops an earlier reply with the same key from ending the wait. It
     * returns the newest message with that key.
     */
    private JsonNode ask(String message, String key) {
        int before = messages().size();
        send(page, message);
        waitFor(key, () -> messages().size() > before && messages().subList(before, messages().size()).stream().anyMatch(m -> key.equals(m.path("KEY").asText())));
        return lastMessage(key);
    }

    /** The upload work of the current recording, whose unique name is its worker id. */
    private List<WorkInfo> uploads() {
        try {
            // get() blocks on the WorkManager future, and any exception is turned into an
            // AssertionError so waitFor lambdas can call this.
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork(workerId).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The host runs a due work request of the app's, with the input the app gave it. */
    static ListenableWorker.Result runDueWork(WorkInfo work) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The spec is read on a separate thread and the test blocks for it, which keeps the Room
        // query off the test's own thread.
        androidx.work.impl.model.WorkSpec spec = java.util.concurrent.Executors.newSingleThreadExecutor().submit(() ->
                WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString())).get();
        // Builds the worker class named in the stored spec, with the enqueued input and the same
        // id, so it runs exactly what the app scheduled.
        ListenableWorker worker = TestListenableWorkerBuilder.from(app, Class.forName(spec.workerClassName).asSubclass(ListenableWorker.class))
                .setInputData(spec.input).setId(work.getId()).build();
        com.google.common.util.concurrent.ListenableFuture<ListenableWorker.Result> result = worker.startWork();
        // startWork returns a future; waitFor polls until it is done, so get() below does not
        // block.
        waitFor("the work's result", result::isDone);
        return result.get();
    }

    @Test
    public void recordingIsSavedCountedAndUploadedOverTheWebSocket() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        send(page, "{\"KEY\":\"PERXCEPT_TV_RECORDING\",\"DATA\":{\"ACTION\":\"START\",\"WAVE_ID\":\"5\"}}");
        // The success status is read only after startRecorderService, as in each test here that
        // starts a recording.
        startRecorderService();
        assertTrue(lastMessage("PERXCEPT_TV_RECORDING").path("STATUS").path("SUCCESS").asBoolean());
        PerxceptVoiceQuestion question = PerxceptVoiceQuestion.Companion.getCurrentQuestion();
        workerId = question.getWorkerId();
        byte[] take = VoiceTest.amr(5, 7);
        // Writes the recording's bytes to the temporary output path, taking the recorder's place,
        // so STOP has a take to save.
        Files.write(new File(question.getTempOutputPath()).toPath(), take);
        String saved = question.getOutputFilePath();
        assertTrue(saved.contains("/perxcept_tv_recordings/"));
        // Registers a 4000 ms duration for the saved file, so the media player reports it and
        // RECORDED_TIME comes out as 4000 / 1000 = 4.0 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved), new ShadowMediaPlayer.MediaInfo(4000, 0));

        send(page, "{\"KEY\":\"PERXCEPT_TV_RECORDING\",\"DATA\":{\"ACTION\":\"STOP\"}}");
        // STOP copied the temporary take byte for byte to the saved path.
        assertArrayEquals(take, Files.readAllBytes(new File(saved).toPath()));
        JsonNode state = ask("{\"KEY\":\"GET_PERXCEPT_TV_STATE\",\"DATA\":{}}", "GET_PERXCEPT_TV_STATE").path("DATA");
        assertEquals(4.0, state.path("RECORDED_TIME").asDouble(), 0.01);
        ask("{\"KEY\":\"OPEN_SETTINGS\",\"DATA\":{}}", "OPEN_SETTINGS");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.elsario.zoomrx", settings.getDataString());

        // The upload is enqueued under the recording's worker id; the test runs it itself rather
        // than waiting for WorkManager.
        waitFor("the upload work", () -> uploads().stream().anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED));
        ListenableWorker.Result result = runDueWork(uploads().stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).findFirst().get());
        assertEquals(ListenableWorker.Result.success(), result);
        File[] received = serverData.resolve("tv").toFile().listFiles((dir, name) -> name.endsWith(".amr"));
        assertArrayEquals(take, Files.readAllBytes(received[0].toPath()));
        // The JSON sent with the upload sits next to the .amr under the same base name and carries
        // the 4.0-second duration.
        assertTrue(Files.readString(new File(received[0].getPath().replace(".amr", ".json")).toPath()).contains("\"duration\":4.0"));
        // After a successful upload, the local recording is deleted.
        assertFalse(new File(saved).exists());
    }

    /**
     * Alert work is unique under notify_ followed by the worker id, separate from the upload work.
     */
    private List<WorkInfo> alerts(String workerId) {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("notify_" + workerId).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void stillWatchingAlertShowsInTheBackgroundAndItsActionsContinueOrStop() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        send(page, "{\"KEY\":\"PERXCEPT_TV_RECORDING\",\"DATA\":{\"ACTION\":\"START\",\"WAVE_ID\":\"5\"}}");
        startRecorderService();
        PerxceptVoiceQuestion question = PerxceptVoiceQuestion.Companion.getCurrentQuestion();
        String workerId = question.getWorkerId();
        // The first alert is counted as scheduled once two work entries exist under the notify_
        // name.
        waitFor("the first alert", () -> alerts(workerId).size() == 2);
        // The activity is sent to the background before the alert work runs, the case this test
        // covers.
        controller.pause().stop();
        WorkInfo first = alerts(workerId).stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).findFirst().get();
        assertEquals(ListenableWorker.Result.success(), runDueWork(first));
        android.app.Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        assertEquals("Are you still there?", alert.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("I'm Still Watching", alert.actions[0].title.toString());

        alert.actions[0].actionIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        waitFor("the alerts scheduled again", () -> alerts(workerId).stream().anyMatch(w -> !w.getId().equals(first.getId()) && w.getState() == WorkInfo.State.ENQUEUED));
        assertTrue(question.isRecorderRunning());

        // The second action stops the recording and clears the current question.
        alert.actions[1].actionIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(PerxceptVoiceQuestion.Companion.getCurrentQuestion());
        assertFalse(question.isRecorderRunning());
    }

    @Test
    public void audioFocusLossPausesThenResumesAndALastingLossOrRemovedTaskStops() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        send(page, "{\"KEY\":\"PERXCEPT_TV_RECORDING\",\"DATA\":{\"ACTION\":\"START\",\"WAVE_ID\":\"5\"}}");
        startRecorderService();
        PerxceptVoiceQuestion question = PerxceptVoiceQuestion.Companion.getCurrentQuestion();
        android.media.AudioManager audio = app.getSystemService(android.media.AudioManager.class);
        // Uses the listener from the last audio focus request to play focus changes as the system
        // would.
        android.media.AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        int before = messages().size();
        // A transient loss pauses the recorder and tells the page STOP. The size check waits for a
        // message newer than before.
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(question.getRecorder().isPaused());
        waitFor("the pause told", () -> messages().size() > before && "STOP".equals(lastMessage("PERXCEPT_TV_RECORDING").path("DATA").path("ACTION").asText()));
        // Getting focus back resumes the same recorder and tells the page START.
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(question.getRecorder().isPaused());
        waitFor("the resume told", () -> "START".equals(lastMessage("PERXCEPT_TV_RECORDING").path("DATA").path("ACTION").asText()));

        // A lasting loss stops the recording and posts the stopped notification under id 3.
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(question.isRecorderRunning());
        android.app.Notification stopped = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        assertEquals("The ZoomRx app has stopped recording", stopped.extras.getString(android.app.Notification.EXTRA_TITLE));

        // A new recording, then the user swipes the app's task away: the service stops it.
        send(page, "{\"KEY\":\"PERXCEPT_TV_RECORDING\",\"DATA\":{\"ACTION\":\"START\",\"WAVE_ID\":\"5\"}}");
        startRecorderService();
        PerxceptVoiceQuestion second = PerxceptVoiceQuestion.Companion.getCurrentQuestion();
        assertTrue(second.isRecorderRunning());
        // Removing the task ends a running recording through the recorder service.
        recorderService.get().onTaskRemoved(null);
        assertFalse(second.isRecorderRunning());
    }

    @Test
    public void uploadWorkRetriesWhileRecordingOrForAnotherUserAndFailsWithoutTheFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        send(page, "{\"KEY\":\"PERXCEPT_TV_RECORDING\",\"DATA\":{\"ACTION\":\"START\",\"WAVE_ID\":\"5\"}}");
        startRecorderService();
        workerId = PerxceptVoiceQuestion.Companion.getCurrentQuestion().getWorkerId();
        waitFor("the upload work", () -> uploads().stream().anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED));
        WorkInfo work = uploads().stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).findFirst().get();
        // While the recording is still running, the upload work asks to be retried.
        assertEquals(ListenableWorker.Result.retry(), runDueWork(work));

        // Stopped with no recorded bytes, so there is no file to upload.
        send(page, "{\"KEY\":\"PERXCEPT_TV_RECORDING\",\"DATA\":{\"ACTION\":\"STOP\"}}");
        // STOP schedules a new upload work item with a different id from the one that was retried.
        waitFor("the rescheduled upload", () -> uploads().stream().anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED && !w.getId().equals(work.getId())));
        WorkInfo stopped = uploads().stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).findFirst().get();
        // With user 202 signed in, the stopped recording's upload is retried rather than failed.
        send(page, "{\"KEY\":\"SAVE_LOGIN_CREDENTIALS\",\"DATA\":{\"USER_ID\":\"202\",\"TOKEN\":\"tok-202\"}}");
        assertEquals(ListenableWorker.Result.retry(), runDueWork(stopped));

        send(page, "{\"KEY\":\"SAVE_LOGIN_CREDENTIALS\",\"DATA\":{\"USER_ID\":\"101\",\"TOKEN\":\"tok-101\"}}");
        // With the owning user back and no recorded file, the upload fails.
        assertEquals(ListenableWorker.Result.failure(), runDueWork(stopped));
    }

    @Test
    public void refusedMicrophoneAnswersMicPermissionDenied() {
        // The microphone permission is not granted, so START leads to a permission request. The
        // next line answers it with DENIED through the activity's result callback.
        send(page, "{\"KEY\":\"PERXCEPT_TV_RECORDING\",\"DATA\":{\"ACTION\":\"START\"}}");
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("MIC_PERMISSION_DENIED", lastMessage("PERXCEPT_TV_RECORDING").path("ERROR").path("ERROR").asText());
    }

    @Test
    public void weeklyRemindersAreSetStoredAndFired() throws Exception {
        JsonNode settings = ask("{\"KEY\":\"SET_DAILY_REMAINDER_FOR_PERXCEPT_TV\",\"DATA\":{\"IS_NOTIFICATIONS_ENABLED\":true,"
                + "\"WEEK_DAYS\":{\"IS_ENABLED\":true,\"TIME_DATA\":{\"HOUR\":20,\"MINUTES\":30}},"
                + "\"WEEK_ENDS\":{\"IS_ENABLED\":false,\"TIME_DATA\":{\"HOUR\":10,\"MINUTES\":0}}}}", "SET_DAILY_REMAINDER_FOR_PERXCEPT_TV");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Five alarms, one for each weekday, because WEEK_DAYS is enabled and WEEK_ENDS is not.
        assertEquals(5, alarms.getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // Client 17 is odd: a 15-minute delivery window.
        assertEquals(15 * 60 * 1000L, alarms.getScheduledAlarms().get(0).getWindowLengthMs());

        JsonNode stored = ask("{\"KEY\":\"GET_TV_NOTIFICATION_DATA\",\"DATA\":{}}", "GET_TV_NOTIFICATION_DATA").path("DATA");
        assertEquals(20, stored.path("NOTIFICATION_DATA").path("WEEK_DAYS").path("TIME_DATA").path("HOUR").asInt());
        assertTrue(stored.path("IS_NOTIFICATIONS_DISABLED").asBoolean());

        // The alarm is due with the app in the background: the reminder shows, next week's is set.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.pause().stop();
        ShadowAlarmManager.ScheduledAlarm due = alarms.getScheduledAlarms().get(0);
        // Fires the first alarm with the app in the background. The count staying at five shows
        // the fired alarm was replaced by next week's, and one reminder notification is shown.
        alarms.fireAlarm(due);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(5, alarms.getScheduledAlarms().size());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());

        // START on the reminder opens the app into the TV-recording page, which is told to start.
        android.app.Notification reminder = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        // The reminder's first action starts an activity. restart, newIntent and resume hand that
        // intent to the existing activity the way the system would.
        reminder.actions[0].actionIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        controller.restart();
        controller.newIntent(open);
        controller.resume();
        WebView tvPage = dashboardLoaded();
        // The loaded page is the bundle's TV-recording page, and it is sent START_TV_RECORDING.
        assertTrue(shadowOf(tvPage).getLastLoadedUrl().endsWith("hybridApp/perxcept_index.html"));
        assertTrue(hasMessage("START_TV_RECORDING"));

        // Once another user signed in, the first user's due reminder ends the chain and shows nothing.
        send(tvPage, "{\"KEY\":\"SAVE_LOGIN_CREDENTIALS\",\"DATA\":{\"EMAIL\":\"bo@example.com\",\"PASSWORD\":\"secret\",\"USER_ID\":\"102\",\"TOKEN\":\"tok-102\"}}");
        app.getSystemService(NotificationManager.class).cancelAll();
        controller.pause().stop();
        // Fires an alarm set for user 101 after user 102 signed in. No alarm is set again and no
        // notification shows, so the weekly chain ends.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());

        // The disable receiver is run directly with an empty intent. It leaves no alarms and
        // stores the user's disabled flag.
        new TvRecordingReminderDisableReceiver().onReceive(app, new Intent());
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertTrue(activity.appContainer.getUserManager().getTvRecordingReminderDisabled());
    }

    @Test
    public void timeDifferenceCountsMinutesSinceTheGivenTimeWithinADay() {
        // Uses the same zone offset the app gets from Utils.getTimeZone, so hours and minutes
        // match what the method under test sees.
        Calendar now = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT" + com.elsario.zoomrx.util.Utils.getTimeZone()));
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Earlier today, or a time of day still to come, which makes it yesterday's.
        for (int late : new int[]{1, 30, 95, 600, 1000, 1439}) {
            // A time late minutes before now, wrapped into one day. For example, now 01:00 (60)
            // and late 95 give (60 − 95 + 1440) % 1440 = 1405, which is 23:25. That time is
            // yesterday's, and 95 minutes are expected.
            int at = (nowMinutes - late + 24 * 60) % (24 * 60);
            assertEquals("scheduled " + at / 60 + ":" + at % 60, late, PerxceptVoiceQuestion.Companion.getTimeDifferenceInMinutes(at / 60, at % 60));
        }
    }
}
