/*
 * Feeds server answers as strings to the container's ZrxJsonParser and checks what they return and
 * store: error alerts, version check data, survey and hybrid data, and missing files. It also
 * checks the zip bookkeeping kept by HybridZipFileManager, filled by HybridZipDownloadManager's
 * new zip check and download callback, and a folder delete with skip patterns. All tests share the
 * parser and zip manager taken from the app's container.
 */
package com.elsario.zoomrx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elsario.zoomrx.hybridZip.HybridZipDownloadManager;
import com.elsario.zoomrx.hybridZip.HybridZipFileManager;
import com.elsario.zoomrx.json.ZrxJsonParser;
import com.elsario.zoomrx.type.ErrorMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** How the app reads the server's answers and keeps its hybrid zip bookkeeping. */
@RunWith(RobolectricTestRunner.class)
public class ServerAnswerRulesTest {
    private AppContainerInterface container;
    private ZrxJsonParser parser;
    private HybridZipFileManager zips;

    @Before
    public void setUp() {
        container = ((ZoomRxApp) RuntimeEnvironment.getApplication()).getAppContainer();
        parser = container.getZrxJsonParser();
        zips = container.getHybridZipFileManager();
    }

    @Test
    public void errorBodyIsReadAndAnUnreadableOneGivesTheDefaultAlert() {
        ErrorMessage error = parser.parseErrorMessage(("{\"error\":{\"message\":\"Down\",\"code\":401,\"name\":\"Maintenance\"},"
                + "\"type\":\"maintenance\",\"button_name\":\"Ok\",\"url\":\"https://x.example\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals("Down", error.message);
        assertEquals(401, error.code);
        assertEquals("maintenance", error.type);
        assertEquals("https://x.example", error.url);

        // An HTML body cannot be read as JSON, so the default Alert with its stock message is
        // returned instead.
        ErrorMessage fallback = parser.parseErrorMessage("<html>".getBytes(StandardCharsets.UTF_8));
        assertEquals("Alert", fallback.name);
        assertEquals("Something went wrong. Please try again later.", fallback.message);
        // JSON without an error object also falls back to the default Alert.
        assertEquals("Alert", parser.parseErrorMessage("{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8)).name);
    }

    @Test
    public void versionCheckAnswerAddsOnlyNewZipsAndStoresSyncTimeAndClient() {
        // a.zip is already on the list, marked ERROR, before the answer names it again.
        zips.getFileList().put("a.zip", HybridZipFileManager.DownloadState.ERROR);
        String message = parser.parseValidateRequestResponse("{\"server_time\":1700000100,\"CLIENT_ID\":\"17\",\"message\":\"Update\",\"new_files\":[\"a.zip\",\"b.zip\"]}");
        assertEquals("Update", message);
        // Only b.zip is added, at state 0; a.zip keeps its ERROR state, which compares equal to 2.
        assertEquals(Map.of("a.zip", 2, "b.zip", 0), Map.copyOf(zips.getFileList()));
        assertEquals(1700000100L, zips.getLastSyncTimestamp());
        assertEquals("17", container.getUserManager().getClientId());
        // The answer also leaves an HSN file in the common files folder.
        assertTrue(new File(container.getFileHandler().commonFilesDirPath, "HSN").exists());
        assertNull(parser.parseValidateRequestResponse("not json"));
        // An answer without server_time still keeps its new zips.
        assertEquals("", parser.parseValidateRequestResponse("{\"new_files\":[\"c.zip\"]}"));
        assertTrue(zips.getFileList().containsKey("c.zip"));
    }

    @Test
    public void surveyDownloadIsAcceptedOnlyWhenItsBodyReads() {
        SurveyManager survey = new SurveyManager((ZoomRxApp) RuntimeEnvironment.getApplication(), null, "12", "3");
        // Both a missing body and one that is not JSON are refused.
        assertFalse(parser.parseSurveyDownloadResponse(null, survey));
        assertFalse(parser.parseSurveyDownloadResponse("<html>", survey));
    }

    @Test
    public void deletingAFolderKeepsTheFilesItSkips() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getDir("old", 0);
        Files.writeString(new File(folder, "keep.json").toPath(), "{}");
        Files.writeString(new File(folder, "gone.js").toPath(), "");
        // The files matching the last pattern, here .json files, are kept, and the others are
        // deleted.
        container.getFileHandler().deleteFile(folder, "survey_(.*)", ".*\\.json");
        assertEquals(List.of("keep.json"), List.of(folder.list()));
    }

    @Test
    public void hybridDataIsWrittenOnlyWithinTheUserFolder() {
        // Points the user folder at a fresh app folder, so the escape check below has a known
        // parent.
        container.getFileHandler().userDirPath = RuntimeEnvironment.getApplication().getDir("user_9", 0).getAbsolutePath();
        String page = parser.parseHybridDataFromServer("{\"PAGE_TO_LOAD\":\"list.html\",\"HYBRID_DATA\":["
                + "{\"FILE_TO_WRITE\":\"./inside.js\",\"DATA_TO_WRITE\":\"1\"},{\"FILE_TO_WRITE\":\"a/../../outside.js\",\"DATA_TO_WRITE\":\"2\"}]}");
        assertEquals("list.html", page);
        File userDir = new File(container.getFileHandler().userDirPath);
        assertTrue(new File(userDir, "inside.js").exists());
        assertFalse(new File(userDir.getParentFile(), "outside.js").exists());
        // Without PAGE_TO_LOAD there is no page, so the result is null.
        assertNull(parser.parseHybridDataFromServer("{}"));
    }

    @Test
    public void missingFilesOfASubmitGetTheirExtensions() {
        // Voice files get .amr and image files .jpg, in that order.
        assertEquals(List.of("q1.amr", "q2.jpg"), parser.parseSurveySubmitErrorResponse(
                "{\"MISSING_FILES\":{\"VOICE_FILES\":[\"q1\"],\"IMAGE_FILES\":[\"q2\"]}}"));
        // An answer without MISSING_FILES gives an empty list, not null.
        assertEquals(List.of(), parser.parseSurveySubmitErrorResponse("{\"error\":{}}"));
    }

    @Test
    public void newZipsAreThoseNewerThanTheLastSync() {
        HybridZipDownloadManager manager = new HybridZipDownloadManager(container);
        zips.setLastSyncTimestamp(100L);
        // A stamp equal to the last sync, 100, is not new; only 101 and later count.
        assertFalse(manager.checkForNewZips(Map.of("old.zip", 100L)));
        assertTrue(manager.checkForNewZips(Map.of("new.zip", 101L)));
        // The new zip enters the list at state 0.
        assertEquals(Map.of("new.zip", 0), Map.copyOf(zips.getFileList()));
    }

    @Test
    public void downloadCallbackMovesSuccessesToTheDownloadedListAndMarksFailures() {
        HybridZipDownloadManager manager = new HybridZipDownloadManager(container);
        zips.getFileList().put("hybridApp/1/zip_files/android/core.zip", 1);
        // A successful download of a zip in state 1 leaves no file pending, and the list keeps its
        // name, core, without folder or .zip.
        manager.zipFileDownloadCallback("hybridApp/1/zip_files/android/core.zip", true, null, false, 0);
        assertTrue(zips.isAllFilesDownloaded());
        assertEquals(List.of("core"), zips.getDownloadedZipList());

        zips.getFileList().put("x/bad.zip", 1);
        // A failure after noOfZipRetry tries marks the zip ERROR and adds it to the failed list,
        // where its value is 2.
        manager.zipFileDownloadCallback("x/bad.zip", false, "404", true, HybridZipDownloadManager.noOfZipRetry);
        assertEquals(Integer.valueOf(HybridZipFileManager.DownloadState.ERROR), zips.getFileList().get("x/bad.zip"));
        assertEquals(Integer.valueOf(2), zips.getFailedZipList().get("x/bad.zip"));
    }
}
