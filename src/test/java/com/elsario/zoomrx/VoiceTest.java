/*
 * Drives the voice-answer question under Robolectric by sending LONG_FREE_TEXT_DATA messages to
 * the survey page, then checks what reaches the answer file, the upload queue, the page's replies
 * and the server stub. Each test grants or denies RECORD_AUDIO, opens the survey, names the
 * question by its SGQA, and then starts and stops takes. record() plays the microphone's part by
 * writing AMR bytes straight into the recorder's temp output path and registering a playback
 * duration before STOP. The appended-file checks depend on amr() giving byte-identical output for
 * the same arguments.
 */
package com.elsario.zoomrx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import com.elsario.zoomrx.nativeQuestion.ZoomrxVoiceQuestion;
import com.elsario.zoomrx.voice.VoiceRecorderService;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Voice answers: the microphone and the recorder service are the device's and the host's part. */
public class VoiceTest extends SurveyHost {
    /**
     * The Robolectric application; tests grant or deny RECORD_AUDIO through its shadow and reach
     * its AudioManager.
     */
    private Application app;

    /**
     * Runs before every test, so each test starts with the recorder service hosted by the base
     * class.
     */
    @Before
    public void hostRecorder() {
        app = RuntimeEnvironment.getApplication();
        hostRecorderService();
    }

    /** An AMR-NB file: its 6-byte header and frames of 32 bytes. */
    static byte[] amr(int frames, int fill) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is 6 bytes, so amr(3, 1) is 6 + 3 * 32 = 102 bytes and amr(2, 2) is 70.
        out.writeBytes("#!AMR\n".getBytes());
        for (int i = 0; i < frames; i++) {
            byte[] frame = new byte[32];
            Arrays.fill(frame, (byte) fill);
            // The first byte of every frame is overwritten, so fill sets only the other 31 bytes
            // of each frame.
            frame[0] = 0x3C;
            out.writeBytes(frame);
        }
        return out.toByteArray();
    }

    private ZoomrxVoiceQuestion question() throws Exception {
        // The fragment keeps the native question in a private field, so it is read by reflection;
        // the cast fails if the current question is not a voice question.
        java.lang.reflect.Field field = SurveyFragment.class.getDeclaredField("nativeQuestion");
        field.setAccessible(true);
        return (ZoomrxVoiceQuestion) field.get(survey());
    }

    /** Starts a take: the recorder service runs, and the microphone writes the take's bytes. */
    private void record(WebView survey, byte[] take) throws Exception {
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"RECORDING\":\"START\"}}");
        // START comes first and the service is started only afterwards, so the running check below
        // sees the recorder that START created.
        startRecorderService();
        assertTrue(question().isRecorderRunning());
        // The service must be in the foreground, with notification id 2.
        assertEquals(2, shadowOf(recorderService.get()).getLastForegroundNotificationId());
        // No colour was given for the service's notification.
        assertFalse(shadowOf(recorderService.get()).getLastForegroundNotification().extras.getBoolean(android.app.Notification.EXTRA_COLORIZED));
        // The recorder writes nothing here, so the take's bytes are put at the temp output path
        // before STOP moves them into the answer.
        Files.write(new File(question().getTempOutputPath()).toPath(), take);
        // The duration of 2000 ms is registered for the final answer path, so the duration read
        // after STOP is 2.0 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(question().getFilePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"RECORDING\":\"STOP\"}}");
    }

    @Test
    public void voiceAnswerIsRecordedAppendedQueuedAndUploaded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebView survey = openSurvey("START");
        // Naming the question makes the page reply with MIC_PERMISSION, which is true here because
        // the permission was granted above.
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"SGQA\":\"12X1X1\"}}");
        assertTrue(lastMessage("LONG_FREE_TEXT_DATA").path("LONG_FREE_TEXT_DATA").path("MIC_PERMISSION").asBoolean());
        waitFor("the permission sent", () -> requests().toString().contains("updateMicPermission"));

        // The first take has no earlier answer, so the file must equal the take exactly, header
        // included.
        record(survey, amr(3, 1));
        JsonNode saved = lastMessage("LONG_FREE_TEXT_DATA").path("LONG_FREE_TEXT_DATA");
        assertEquals(2.0, saved.path("RECORDING_DURATION").asDouble(), 0.01);
        assertTrue(saved.path("SAVED").asBoolean());
        File answer = new File(survey().surveyManager.getSurveyResponseDirectory(), "12X1X1.amr");
        assertArrayEquals(amr(3, 1), Files.readAllBytes(answer.toPath()));

        record(survey, amr(2, 2));
        byte[] second = amr(2, 2);
        byte[] both = Files.readAllBytes(answer.toPath());
        // The second take is appended without its 6-byte header: 102 + 70 - 6 = 166 bytes.
        assertEquals(amr(3, 1).length + second.length - 6, both.length);
        // The bytes after the first take must be the second take from its byte 6 onwards.
        assertArrayEquals(Arrays.copyOfRange(second, 6, second.length), Arrays.copyOfRange(both, amr(3, 1).length, both.length));
        assertTrue(survey().getSurveyRunTimeDetails().getUploadFileList().contains("12X1X1.amr"));

        // The upload waited for below is checked only after this message; the server stub files
        // uploadResponseFile parts under uploads/surveys/ followed by the third path segment.
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"DESTROY_RECORDER_OBJECT\":true}}");
        waitFor("the answer upload", () -> Files.exists(serverData.resolve("uploads/surveys/12/12X1X1.amr")));
    }

    @Test
    public void deletingTheAnswerRemovesFileAndQueueEntryAndCountsAReRecording() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebView survey = openSurvey("START");
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"SGQA\":\"12X1X1\"}}");
        record(survey, amr(3, 1));
        // Deleting must undo everything the STOP did: the page gets REMOVED, the file is gone, the
        // queue entry is dropped and the response count is back at 0.
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"RECORDING\":\"DELETE\"}}");
        assertTrue(lastMessage("LONG_FREE_TEXT_DATA").path("LONG_FREE_TEXT_DATA").path("REMOVED").asBoolean());
        assertFalse(new File(survey().surveyManager.getSurveyResponseDirectory(), "12X1X1.amr").exists());
        assertFalse(survey().getSurveyRunTimeDetails().getUploadFileList().contains("12X1X1.amr"));
        assertEquals(0, survey().getSurveyRunTimeDetails().getVoiceResponseCount());
        // A take after a delete counts as one trashed recording.
        record(survey, amr(2, 3));
        assertEquals(1, survey().getSurveyRunTimeDetails().getVoiceTrashedCount());
    }

    @Test
    public void refusedMicrophoneIsToldToPageAndServer() throws Exception {
        WebView survey = openSurvey("START");
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"SGQA\":\"12X1X1\"}}");
        // The user refuses the permission dialog.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        android.app.Activity a = activity;
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        // Work posted to the main looper runs only when the looper is idled, so the denial's reply
        // reaches the page here.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The default of true makes a missing MIC_PERMISSION fail, so only an explicit false
        // passes.
        assertFalse(lastMessage("LONG_FREE_TEXT_DATA").path("LONG_FREE_TEXT_DATA").path("MIC_PERMISSION").asBoolean(true));
        // The denial must reach the server as mic_permission "0" on clients/updateMicPermission.
        waitFor("the permission sent", () -> requests().stream()
                .anyMatch(r -> r.path("path").asText().equals("clients/updateMicPermission") && r.path("body").path("Client").path("mic_permission").asText().equals("0")));
    }

    @Test
    public void playingWithoutAnAnswerStopsAndMusicPlayingPausesRecording() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebView survey = openSurvey("START");
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"SGQA\":\"12X1X1\"}}");
        // There is no answer to play, so PLAY START is answered with PLAY STOP.
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"PLAY\":\"START\"}}");
        assertEquals("STOP", lastMessage("LONG_FREE_TEXT_DATA").path("LONG_FREE_TEXT_DATA").path("PLAY").asText());

        // With music reported as active, START must not record: the page gets PAUSE, a dialog asks
        // to stop the music and no recorder runs.
        shadowOf(app.getSystemService(android.media.AudioManager.class)).setIsMusicActive(true);
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"RECORDING\":\"START\"}}");
        assertTrue(lastMessage("LONG_FREE_TEXT_DATA").path("LONG_FREE_TEXT_DATA").path("PAUSE").asBoolean());
        assertEquals("Please stop the music playing on your device to record your answer.",
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(question().isRecorderRunning());
    }

    @Test
    public void conversationRecordingKeepsRunningOnBackAndUploadsToS3() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebView survey = openSurvey("START");
        // IS_PCR marks a conversation recording, whose file name joins the SGQA and USER_WAVE_ID
        // with an underscore.
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"SGQA\":\"12X1X4\",\"IS_PCR\":true,\"USER_WAVE_ID\":\"77\"}}");
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"RECORDING\":\"START\"}}");
        startRecorderService();
        // Going back during a conversation recording only shows a toast; the recording keeps
        // running.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Please stop the recording first", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(question().isRecorderRunning());
        Files.write(new File(question().getTempOutputPath()).toPath(), amr(4, 5));
        // Here the duration is 3000 ms; this test asserts no duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(question().getFilePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"RECORDING\":\"STOP\"}}");

        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"UPLOAD_RECORDING\":true,\"USER_WAVE_ID\":\"77\"}}");
        waitFor("PCR_UPLOAD_PROGRESS", () -> hasMessage("PCR_UPLOAD_PROGRESS"));
        // The upload runs in a started service, and that service runs only when the test runs it
        // after PCR_UPLOAD_PROGRESS.
        runStartedServices();
        waitFor("UPLOADED", () -> lastMessage("LONG_FREE_TEXT_DATA").path("LONG_FREE_TEXT_DATA").has("UPLOADED"));
        assertTrue(lastMessage("LONG_FREE_TEXT_DATA").path("LONG_FREE_TEXT_DATA").path("UPLOADED").asBoolean());
        // The whole take, header included, must reach the S3 folder under the bucket and voice
        // path the stub's getAwsS3Key gave.
        assertArrayEquals(amr(4, 5), Files.readAllBytes(serverData.resolve("s3/survey-responses/voice/12/12/3/12X1X4_77.amr")));
        waitFor("the upload status", () -> requests().toString().contains("surveys/updatePCRUploadStatus"));
    }

    @Test
    public void pauseStopsAnOrdinaryRecordingKeepsAConversationAndFocusIsTold() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebView survey = openSurvey("START");
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"SGQA\":\"12X1X1\"}}");
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"RECORDING\":\"START\"}}");
        startRecorderService();
        // A second START while recording starts no second service.
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"RECORDING\":\"START\"}}");
        // Only one service was started by the first START; the next-started-service queue is empty
        // after it.
        assertNull(shadowOf(app).getNextStartedService());
        // Pausing the activity stops an ordinary recording, and the page gets the recorded
        // duration.
        controller.pause();
        assertFalse(question().isRecorderRunning());
        assertTrue(lastMessage("LONG_FREE_TEXT_DATA").path("LONG_FREE_TEXT_DATA").has("RECORDING_DURATION"));
        controller.resume();

        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"SGQA\":\"12X1X4\",\"IS_PCR\":true,\"USER_WAVE_ID\":\"77\"}}");
        send(survey, "{\"LONG_FREE_TEXT_DATA\":{\"RECORDING\":\"START\"}}");
        startRecorderService();
        // A conversation recording survives the pause, and on resume the page is told to refresh
        // its timer.
        controller.pause();
        assertTrue(question().isRecorderRunning());
        controller.resume();
        assertTrue(lastMessage("LONG_FREE_TEXT_DATA").path("LONG_FREE_TEXT_DATA").path("REFRESH_TIMER").asBoolean());

        android.media.AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(android.media.AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient focus loss makes the page pause, and regaining focus makes it resume.
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(lastMessage("LONG_FREE_TEXT_DATA").path("LONG_FREE_TEXT_DATA").path("PAUSE").asBoolean());
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(lastMessage("LONG_FREE_TEXT_DATA").path("LONG_FREE_TEXT_DATA").has("RESUME"));
    }

    @Test
    public void dashboardPageGetsTheMicPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        send(dashboard, "{\"KEY\":\"GET_MIC_PERMISSION\",\"DATA\":{}}");
        // The dashboard page gets the permission as the number 1, not as a boolean.
        assertEquals(1, lastMessage("GET_MIC_PERMISSION").path("DATA").path("MIC_PERMISSION").asInt());
    }
}
