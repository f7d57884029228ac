/*
 * Tests the survey module on top of SurveyHost's signed-in dashboard. Most tests open survey 12
 * through openSurvey and then act as the survey page, sending its JSON messages. They check the
 * app's replies through messages() and lastMessage(), and the server's side through receivedPaths,
 * server.received() and files under serverData. Submitting is a two-step exchange: the app asks
 * the page with RESPONSE_LIST "GET", and the page's answer goes to the server. The test ends when
 * the page is told COMPLETED.
 */
package com.elsario.zoomrx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class SurveyTest extends SurveyHost {
    @Test
    public void startDownloadsTheSurveyAndShowsItsPage() throws Exception {
        WebView survey = openSurvey("START");
        assertTrue(receivedPaths().contains("surveys/view/12.json"));
        // survey.js in the user's survey folder holds what was downloaded from
        // surveys/view/12.json.
        assertTrue(Files.readString(new File(surveyFolder(), "survey.js").toPath()).contains("Treatment experience"));
        // The generated page is named from survey id 12 and user id 101 and is written under the
        // bundle's survey folder.
        File page = new File(activity.appContainer.getFileHandler().hybridDirPath, "survey/native_index_12_101.html");
        assertEquals("file://" + page, shadowOf(survey).getLastLoadedUrl());
        String html = Files.readString(page.toPath());
        // The script tag uses the survey folder's absolute path, and no {@APP_ROOT_FOLDER@}
        // placeholder may be left in the page.
        assertTrue(html.contains("<script src=\"" + surveyFolder() + "/survey.js\"></script>"));
        assertFalse(html.contains("{@APP_ROOT_FOLDER@}"));
        // The first app message that carries SURVEY_ID is the one that starts the page. It repeats
        // the ACTION and WAVE_ID the dashboard sent.
        JsonNode start = messages().stream().filter(m -> m.has("SURVEY_ID")).findFirst().get();
        assertEquals("START", start.path("ACTION").asText());
        assertEquals("3", start.path("WAVE_ID").asText());
        assertTrue(start.has("DEVICE_HEIGHT"));
    }

    @Test
    public void continueOpensWithoutDownloadAndUnknownSurveyAnswersSurveyDownloadError() throws Exception {
        // Survey 99 makes the download fail. The app answers the dashboard with a WS_RESPONSE
        // whose REQUEST_ID is SURVEY_DOWNLOAD and whose REQUEST_URL is the failed path.
        send(dashboard, "{\"KEY\":\"LOAD_MODULE\",\"DATA\":{\"NAME\":\"SURVEY\",\"SURVEY_ID\":\"99\",\"WAVE_ID\":\"3\",\"ACTION\":\"START\"}}");
        waitFor("the download error", () -> lastMessage("WS_RESPONSE") != null);
        JsonNode error = lastMessage("WS_RESPONSE").path("DATA");
        assertEquals("SURVEY_DOWNLOAD", error.path("REQUEST_ID").asText());
        assertEquals("surveys/view/99.json", error.path("REQUEST_URL").asText());

        // Survey-specific files of the hybrid bundle: one replaces a page reference, one is added.
        File specific = new File(activity.appContainer.getFileHandler().hybridDirPath, "survey/survey_12_101");
        // The folder is named survey_12_101, next to where native_index_12_101.html is written.
        specific.mkdirs();
        Files.writeString(new File(specific, "deviceData.js").toPath(), "var D = 1;");
        Files.writeString(new File(specific, "extra.js").toPath(), "var E = 1;");
        openSurvey("CONTINUE");
        // CONTINUE opens survey 12 without requesting its definition; this test never started
        // survey 12.
        assertFalse(receivedPaths().contains("surveys/view/12.json"));
        String html = Files.readString(new File(specific.getParentFile(), "native_index_12_101.html").toPath());
        // split with limit -1 keeps trailing empty pieces, so pieces minus one is the number of
        // matches. One match gives 2 pieces, so 1, meaning the deviceData.js reference was
        // replaced, not added twice.
        assertEquals(1, html.split("deviceData.js", -1).length - 1);
        assertTrue(html.contains("<script src=\"survey_12_101/deviceData.js\"></script>"));
        assertTrue(html.contains("<script src=\"survey_12_101/extra.js\"></script>"));
    }

    @Test
    public void surveyPageMessagesAreAnswered() {
        WebView survey = openSurvey("START");
        // The page's TOAST request is shown as a toast with the given text.
        send(survey, "{\"TOAST\":{\"MESSAGE\":\"Saved\",\"DURATION\":1}}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // The dialog shows MESSAGE, with BUTTON0 and BUTTON1 as its buttons. The test clicks the
        // negative button and expects the ALERT reply to carry the tag "leave" and a 1.
        send(survey, "{\"ALERT\":{\"TITLE\":\"Leave?\",\"MESSAGE\":\"Answers are kept\",\"TAG\":\"leave\",\"BUTTON0\":\"Stay\",\"BUTTON1\":\"Leave\"}}");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Answers are kept", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        JsonNode answer = lastMessage("ALERT");
        assertTrue(answer.toString(), answer.toString().contains("leave") && answer.toString().contains("1"));

        // ACTION true from the survey page closes the survey and returns the dashboard to the
        // front.
        send(survey, "{\"ACTION\":true}");
        waitFor("the dashboard again", () -> activity.fragmentStack[0] instanceof DashboardFragment);
    }

    @Test
    public void submitPostsTheResponseAndClearsTheSurvey() throws Exception {
        WebView survey = openSurvey("START");
        send(survey, "{\"SURVEY\":{\"ACTION\":\"SUBMIT\",\"SERVER_DATA\":{\"source\":\"app\"}}}");
        // Waits for the app to ask the page for its answers with RESPONSE_LIST "GET". The null
        // check keeps the lambda from failing before that message exists.
        waitFor("RESPONSE_LIST GET", () -> "GET".equals(String.valueOf(lastMessage("RESPONSE_LIST") == null ? null : lastMessage("RESPONSE_LIST").path("RESPONSE_LIST").asText())));
        send(survey, "{\"RESPONSE_LIST\":{\"12X1X1\":\"Better\"}}");
        waitFor("COMPLETED", () -> "COMPLETED".equals(lastMessage("ACTION").path("ACTION").asText()));
        JsonNode submit = server.received().stream().filter(r -> r.path("path").asText().equals("surveys/submit/12.json")).findFirst().get();
        // The posted Response merges the page's answers, the SERVER_DATA fields and a time_taken
        // value.
        assertEquals("Better", submit.path("response").path("Response").path("12X1X1").asText());
        assertEquals("app", submit.path("response").path("Response").path("source").asText());
        assertTrue(submit.path("response").path("Response").has("time_taken"));
        // After a completed submit, the downloaded survey.js is removed.
        assertFalse(new File(surveyFolder(), "survey.js").exists());
    }

    @Test
    public void missingFilesAreQueuedAndTheSubmitRepeated() throws Exception {
        WebView survey = openSurvey("START");
        // A photo answer the app believes uploaded, which the server never got.
        File photo = new File(survey().surveyManager.getSurveyResponseDirectory(), "12X1X2.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        survey().getSurveyRunTimeDetails().addUploadFile("12X1X2.jpg");
        survey().getSurveyRunTimeDetails().updateUploadFileStatusAsSuccess(new java.util.concurrent.ConcurrentHashMap<>(survey().getSurveyRunTimeDetails().getFilesUploadStatusList()));
        send(survey, "{\"SURVEY\":{\"ACTION\":\"SUBMIT\",\"SERVER_DATA\":{}}}");
        // listRequests counts every GET request so far, so a count going from 1 to 2 shows exactly
        // one more request after the server named the missing file.
        waitFor("RESPONSE_LIST GET", () -> listRequests() == 1);
        send(survey, "{\"RESPONSE_LIST\":{\"12X1X1\":\"Better\"}}");
        // The server names the missing photo; the app queues it and asks the page again.
        waitFor("RESPONSE_LIST GET again", () -> listRequests() == 2);
        send(survey, "{\"RESPONSE_LIST\":{\"12X1X1\":\"Better\"}}");
        waitFor("COMPLETED", () -> "COMPLETED".equals(lastMessage("ACTION").path("ACTION").asText()));
        // The queued photo reached the server's upload folder for survey 12.
        assertTrue(Files.exists(serverData.resolve("uploads/surveys/12/12X1X2.jpg")));
    }

    private static long listRequests() {
        return messages().stream().filter(m -> "GET".equals(m.path("RESPONSE_LIST").asText())).count();
    }

    @Test
    public void responseArrivingDuringAZipDownloadIsSentOnceItEnds() throws Exception {
        WebView survey = openSurvey("START");
        // The new zip's timestamp is five seconds after now, in seconds. For example,
        // 1700000000123 ms gives 1700000000 + 5 = 1700000005.
        Files.writeString(serverData.resolve("zips.json"), "{\"hybridApp/7.4.3/zip_files/android/extra.zip\": " + (System.currentTimeMillis() / 1000 + 5) + "}");
        Files.createDirectories(serverData.resolve("hybridApp/7.4.3/zip_files/android/extra"));
        Files.writeString(serverData.resolve("hybridApp/7.4.3/zip_files/android/extra/extra.js"), "var EXTRA = 1;");
        // The activity goes to the background for a second and comes back. The test then expects a
        // DOWNLOADED_ZIP_LIST message, and only then the WS_RESPONSE for the login request sent
        // during that time.
        controller.pause().stop();
        Thread.sleep(1000);
        controller.start().resume();
        send(survey, "{\"WS_REQUEST\":{\"REQUEST_ID\":\"r1\",\"URL\":\"users/login.json\",\"REQUEST_METHOD\":\"POST\","
                + "\"REQUEST_PAYLOAD\":{\"email\":\"ana@example.com\",\"password\":\"secret\"}}}");
        waitFor("DOWNLOADED_ZIP_LIST", () -> hasMessage("DOWNLOADED_ZIP_LIST"));
        waitFor("the response", () -> hasMessage("WS_RESPONSE"));
    }

    @Test
    public void hybridStartOpensTheBundledSurveyPage() {
        // A hybrid start loads the bundle's shared native_index.html, not a per-user generated
        // page.
        send(dashboard, "{\"KEY\":\"LOAD_MODULE\",\"DATA\":{\"NAME\":\"SURVEY\",\"SURVEY_ID\":\"12\",\"WAVE_ID\":\"3\",\"IS_HYBRID_START\":true}}");
        waitFor("the survey fragment", () -> activity.fragmentStack[1] instanceof SurveyFragment);
        assertEquals("file://" + activity.appContainer.getFileHandler().hybridDirPath + "survey/native_index.html", shadowOf(page(1)).getLastLoadedUrl());
    }
}
