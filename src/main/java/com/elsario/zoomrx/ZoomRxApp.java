/*
 * Sets up the app process and keeps its on-disk data in step with the installed version. onCreate
 * restores a saved server URL and builds the container that every other method reaches its
 * handlers through, so it must run before any of them. checkAppData first runs the version-change
 * pass, which is keyed on a "version" string in the "appInfo" preferences, and then extracts the
 * bundled hybrid web files and fonts on first run only. Per-survey run-time details are kept as
 * one map serialised under the "SRD" key; each save or remove reads, changes and rewrites the
 * whole map.
 */
package com.elsario.zoomrx;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elsario.zoomrx.hybridZip.HybridZipFileManager;
import com.elsario.zoomrx.log.ZLog;
import com.elsario.zoomrx.type.SurveyRunTimeDetails;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

import kotlin.Unit;

public class ZoomRxApp extends Application {
    private AppContainerInterface appContainer;
    public boolean appManuallyUpgraded = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // A stored "server_url" in the "appInfo" preferences replaces the default, and the current
        // value is kept when none was saved.
        Constants.SERVER_URL = getSharedPreferences("appInfo", Context.MODE_PRIVATE).getString("server_url", Constants.SERVER_URL);

        // The container is created once here and is read by every other method in this class.
        appContainer = new AppContainer(this);
    }

    public void checkAppData() {
        // The version-change pass runs first, so cleanup of the hybrid folder after an upgrade
        // finishes before any bundled files are extracted.
        checkAndResolveDataCompatibility();
        copyHybridFilesFromAssets();
    }

    public void copyHybridFilesFromAssets() {
        HybridZipFileManager zipFileManager = appContainer.getHybridZipFileManager();

        ZLog.Companion.debug("Last sync timestamp: " + zipFileManager.getLastSyncTimestamp());

        // A timestamp of 0 means the bundled files were never extracted. It is set to -1 right
        // after a successful unzip, so later launches skip this block. If the unzip throws, the
        // value stays 0 and extraction is retried on the next launch.
        if (zipFileManager.getLastSyncTimestamp()==0L) {
            try {
                // Unzip subdirectory hybridApp
                ZipInputStream zip = new ZipInputStream(getAssets().open("hybridApp.zip"));
                appContainer.getFileHandler().unzip(zip, appContainer.getFileHandler().hybridDirPath);

                // Mark the bundled hybrid files as copied
                zipFileManager.setLastSyncTimestamp(-1L);

                // Copy Web Fonts from assets
                File fontsDestinationDir = new File(appContainer.getFileHandler().hybridDirPath + "/fonts/MyFontsWebfontsKit/webfonts/");
                // If the fonts folder can neither be found nor created, the font copy is skipped,
                // but the sync list is still saved.
                if (fontsDestinationDir.exists() || fontsDestinationDir.mkdirs()) {
                    String[] fontFiles = getAssets().list("webfonts");
                    String destinationDirectory = fontsDestinationDir.getAbsolutePath();
                    if (fontFiles != null && fontFiles.length > 0) {
                        copyFontFilesFromAssets(fontFiles, destinationDirectory);
                    }
                }

                zipFileManager.saveFileSyncList();
            } catch (IOException exception) {
                ZLog.Companion.exception(exception);
            }
            // This is logged even when an IOException was caught above.
            ZLog.Companion.debug("Hybrid files copied from assets");
        }
    }

    /**
     * Copies each named asset from the "webfonts" asset folder into destinationDirectory under the
     * same name. Files.newOutputStream with no options creates the file or truncates an existing
     * one. A failure on one file is logged and the loop moves on to the next.
     */
    public void copyFontFilesFromAssets(String[] fontFiles, String destinationDirectory) {
        final String sourceDir = "webfonts";
        InputStream in = null;
        OutputStream out = null;

        for (String fontFile : fontFiles) {
            try {
                in = getAssets().open(sourceDir + "/" + fontFile);
                out = Files.newOutputStream(Paths.get(destinationDirectory + "/" + fontFile));
                byte[] buffer = new byte[8192];

                int bytesRead;
                // read returns -1 at end of stream; each chunk writes only the bytesRead bytes
                // actually filled, not the whole 8 KB buffer.
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                ZLog.Companion.exception(e);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                } catch (IOException e) {
                    ZLog.Companion.exception(e);
                }
            }
        }
    }

    /**
     * previousVersion must be non-null. String.compareTo compares character by character, so
     * "6.9.1" sorts before "7.0.0" and triggers the cleanup, while "7.0.0" itself does not.
     */
    public void handleVersionSpecificDataCompatibility(String previousVersion) {
        // Clean old survey folders from the hybridApp folder
        if (previousVersion.compareTo("7.0.0") < 0) {
            File f = new File(appContainer.getFileHandler().hybridDirPath);

            appContainer.getFileHandler().deleteFile(f, "survey_(.*)", null);
            ZLog.Companion.debug("Old hybridApp folder successfully cleaned as part of app upgrade from version " + previousVersion + " which is less than 7.0.0");
        }
    }

    /**
     * Runs only when the stored version differs from "7.4.3" or is absent. A missing value (a
     * first install) gets the analytics event, the removal of the HSN file and the device-data
     * file. It skips the version-specific cleanup and the token update, which need a previous
     * version.
     */
    public void checkAndResolveDataCompatibility() {
        SharedPreferences preferences = getSharedPreferences("appInfo", Context.MODE_PRIVATE);
        String previousVersion = preferences.getString("version", null);

        if (previousVersion==null || !previousVersion.equals("7.4.3")) {
            // App Updated
            ZLog.Companion.debug("App Updated. Current version code: 7.4.3");
            Bundle params = new Bundle();
            // Reflects setAppManuallyUpgraded only if that was called before this method runs.
            params.putBoolean("manual_upgrade", isAppManuallyUpgraded());
            appContainer.getAnalyticsHandler().logEvent("app_updated", params);

            File f = new File(appContainer.getFileHandler().commonFilesDirPath + "/HSN");
            if (f.exists()) {
                f.delete();
            }

            if (previousVersion!=null) {
                handleVersionSpecificDataCompatibility(previousVersion);

                appContainer.getNotificationHandler().updateTokenOnServer();
            }

            // The new version is stored after the steps above, so a crash before this point
            // repeats the whole pass on the next launch. apply writes to disk asynchronously.
            preferences.edit().putString("version", "7.4.3").apply();

            writeDeviceDataToJsFile();
        }
    }

    /**
     * A survey with no stored entry gets a fresh, empty instance that is not saved; the caller
     * must pass it to saveSurveyRunTimeDetails for it to persist.
     */
    public SurveyRunTimeDetails getSurveyRunTimeDetails(String surveyId) {
        HashMap<String, SurveyRunTimeDetails> map;
        map = (HashMap<String, SurveyRunTimeDetails>) appContainer.getFileHandler().deSerializeObjectAsMap(SurveyRunTimeDetails.class, "SRD", false);
        if (map != null && map.containsKey(surveyId)) {
            return map.get(surveyId);
        }

        return new SurveyRunTimeDetails();
    }

    /**
     * synchronized serialises calls to this method and removeSurveyRunTimeDetails. Each call
     * reads, changes and rewrites the whole map.
     */
    public synchronized void saveSurveyRunTimeDetails(String surveyId, SurveyRunTimeDetails details) {
        HashMap<String, SurveyRunTimeDetails> map;
        map = (HashMap<String, SurveyRunTimeDetails>) appContainer.getFileHandler().deSerializeObjectAsMap(SurveyRunTimeDetails.class, "SRD", false);
        // No stored map yet, such as on the first save, starts an empty one.
        if (map==null) {
            map = new HashMap<>();
        }

        map.put(surveyId, details);

        appContainer.getFileHandler().serializeObject(map, "SRD", false);
    }

    public synchronized void removeSurveyRunTimeDetails(String surveyId) {
        HashMap<String, SurveyRunTimeDetails> map;
        map = (HashMap<String, SurveyRunTimeDetails>) appContainer.getFileHandler().deSerializeObjectAsMap(SurveyRunTimeDetails.class, "SRD", false);
        // With nothing stored there is nothing to remove, and no file is written.
        if (map==null) {
            return;
        }
        map.remove(surveyId);

        appContainer.getFileHandler().serializeObject(map, "SRD", false);
    }

    public void writeDeviceDataToJsFile() {
        // The file is written only when the device-data callback fires. It contains one JavaScript
        // statement that defines a global DEVICE_DATA from the node's string form.
        appContainer.getDeviceDetail().getDeviceData(node -> {
            String data = "var DEVICE_DATA = " + node.toString();

            appContainer.getFileHandler().writeDataToAppSpecificFile(data, "deviceData.js");
            ZLog.Companion.debug("Device details written to JS file");

            // The callback is a Kotlin function type, so it must return Unit.
            return Unit.INSTANCE;
        });
    }

    public AppContainerInterface getAppContainer() {
        return appContainer;
    }

    public boolean isAppManuallyUpgraded() {
        return appManuallyUpgraded;
    }

    /**
     * Replaces the container that every method in this class reads.
     */
    public void setAppContainer(AppContainerInterface appContainer) {
        this.appContainer = appContainer;
    }

    public void setAppManuallyUpgraded(boolean appManuallyUpgraded) {
        this.appManuallyUpgraded = appManuallyUpgraded;
    }
}
