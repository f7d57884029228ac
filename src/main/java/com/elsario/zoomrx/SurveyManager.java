/*
 * Manages one survey's local files and its launch for a single user: downloading the survey
 * content, building a per-survey copy of the native HTML page, writing the merged response file,
 * and deleting response, voice and survey script files. downloadSurveyJs sends the request, lets
 * the JSON parser fill this object from the reply, then calls loadSurveyFragment, which packs
 * surveyId, waveId, action, additionalData and start time into the fragment's arguments. Callers
 * must set action (and serverData for a POST) before downloading. Path helpers build locations
 * from the file handler's user and hybrid directories plus surveyId and userId, sharing one static
 * StringBuilder.
 */
package com.elsario.zoomrx;

import android.os.Bundle;

import com.android.volley.Request;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elsario.zoomrx.log.ZLog;
import com.elsario.zoomrx.nativeQuestion.PerxceptVoiceQuestion;
import com.elsario.zoomrx.request.CustomStringRequest;
import com.elsario.zoomrx.type.ErrorMessage;
import com.elsario.zoomrx.type.JsResponse;
import com.elsario.zoomrx.type.SurveyRunTimeDetails;
import com.elsario.zoomrx.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SurveyManager {

    /**
     * Identifiers that name the response directory, the script folders and the generated index
     * page; surveyId may be null when built with the two-argument constructor.
     */
    public String surveyId, waveId;

    public BaseFragment fragment;
    public MainActivity activity;
    public boolean isHybridStart = false;
    private final ZoomRxApp appContext;
    public final String userId;
    private final AppContainerInterface appContainer;
    public long surveyStartTime;

    /**
     * Shared by every instance, so each user clears it first and turns it into a String before any
     * other method can refill it.
     */
    private static final StringBuilder stringHolder = new StringBuilder();

    /**
     * Set by the caller before downloadSurveyJs: serverData decides GET versus POST and is the
     * request body, action "START" triggers a file cleanup and a start time, additionalData is
     * passed on to the fragment.
     */
    public String serverData, action, additionalData;

    /**
     * Status codes returned by createResponseFile.
     */
    public static final byte UNKNOWN_ERROR = 3,
            RESPONSE_FILE_SUCCESS = 4;

    /**
     * Tolerates a null fragment, leaving fragment and activity null; downloadSurveyJs and
     * loadSurveyFragment need both to be set later.
     */
    public SurveyManager(ZoomRxApp appContext, BaseFragment fragment, String surveyId, String waveId) {
        this.surveyId = surveyId;
        this.waveId = waveId;
        this.appContext = appContext;
        appContainer = this.appContext.getAppContainer();
        userId = appContainer.getUserManager().getUserId();
        if (fragment != null) {
            this.fragment = fragment;
            this.activity = (MainActivity) fragment.getActivity();
        }
    }

    /**
     * Needs a non-null fragment whose activity is a MainActivity; surveyId and waveId stay unset.
     */
    public SurveyManager(ZoomRxApp appContext, BaseFragment fragment) {
        this.appContext = appContext;
        appContainer = this.appContext.getAppContainer();
        userId = appContainer.getUserManager().getUserId();
        this.fragment = fragment;
        this.activity = (MainActivity) fragment.getActivity();
    }

    /**
     * Returns RESPONSE_FILE_SUCCESS only once response.json has been opened and written; any
     * IOException leaves UNKNOWN_ERROR.
     */
    public byte createResponseFile(String inputData, String surveyResponse, SurveyFragment questionFragment) {
        byte success = UNKNOWN_ERROR;
        ObjectNode inputJsonObject = appContainer.getObjectMapper().createObjectNode();
        // If a parse fails, the keys merged so far are kept, so a bad surveyResponse still yields
        // a file holding the hybrid fields; setAll lets later keys overwrite earlier ones.
        try {
            // merge the hybrid response and the survey submit data into one json object
            inputJsonObject.setAll(appContainer.getObjectMapper().readValue(inputData, ObjectNode.class));
            ZLog.Companion.debug("Successfully parsed hybrid response");

            inputJsonObject.setAll(appContainer.getObjectMapper().readValue(surveyResponse, ObjectNode.class));
            ZLog.Companion.debug("Successfully parsed survey submit data");

        } catch (Exception e) {
            e.printStackTrace();

            ZLog.Companion.debug("Problem in parsing: " + inputJsonObject);
            ZLog.Companion.exception(e);
        }
        // The fragment must be non-null here; its run-time details feed the JSON generator.
        SurveyRunTimeDetails surveyRunTimeDetails = questionFragment.getSurveyRunTimeDetails();

        String requestFileData = appContainer.getZrxJsonGenerator().getSurveyResponseJson(surveyRunTimeDetails, inputJsonObject.toString());
        Utils.clearString(stringHolder);
        // Writes to <userDir>/<surveyId>/response.json, replacing any previous file.
        stringHolder.append(getSurveyResponseDirectory()).append('/').append("response.json");

        FileOutputStream fileOutput = null;

        try {

            fileOutput = new FileOutputStream(stringHolder.toString());
            // A null generator result still creates an empty file and counts as success.
            if (requestFileData != null)
                fileOutput.write(requestFileData.getBytes());
            success = RESPONSE_FILE_SUCCESS;

            ZLog.Companion.debug("Survey Response file created");

        } catch (IOException e1) {
            ZLog.Companion.exception(e1);

        } finally {
            if (fileOutput != null)
                try {
                    fileOutput.close();
                } catch (IOException e) {
                    ZLog.Companion.exception(e);
                }
        }

        if (success != RESPONSE_FILE_SUCCESS)
            ZLog.Companion.error("Survey Response file creation failed");

        return success;
    }

    /**
     * Creates the directory on demand, so callers can list or write into it directly.
     */
    public String getSurveyResponseDirectory() {
        String surveyResponseDirectory = appContainer.getFileHandler().userDirPath + "/"
                + surveyId;
        File directory = new File(surveyResponseDirectory);
        if (!directory.exists())
            directory.mkdirs();
        return surveyResponseDirectory;
    }

    /**
     * Result looks like <hybridDir>survey_12_u7/ for survey 12 and user u7; hybridDirPath is
     * expected to end with a separator.
     */
    public String getSurveyJSFileDirectory() {
        StringBuilder builder = stringHolder;
        Utils.clearString(builder);
        builder.append(appContainer.getFileHandler().hybridDirPath).append("survey_").append(surveyId).append('_').append(userId).append('/');
        return builder.toString();
    }

    /**
     * Same name as the JS folder but one level down, under <hybridDir>survey/, which is where
     * changeSurveyFilesPath reads the survey's own scripts and styles.
     */
    public String getSurveySpecificJSDirectory() {
        StringBuilder builder = stringHolder;
        Utils.clearString(builder);
        builder.append(appContainer.getFileHandler().hybridDirPath).append("survey").append('/').append("survey_").append(surveyId).append('_').append(userId).append('/');
        return builder.toString();
    }

    /**
     * filesToDelete holds base names without extension, for example "q5" matches both q5.amr and
     * q5.json.
     */
    public void deleteResponseFiles(ArrayList<String> filesToDelete, SurveyFragment surveyFragment) {
        File surveyResponseDirectory = new File(getSurveyResponseDirectory());
        boolean deleteSuccess;

        SurveyRunTimeDetails surveyRunTimeDetails;
        // With no fragment, the details stored in the app context are used and must exist.
        if (surveyFragment == null)
            surveyRunTimeDetails = appContext.getSurveyRunTimeDetails(this.surveyId);
        else
            surveyRunTimeDetails = surveyFragment.getSurveyRunTimeDetails();

        for (File rootFile : surveyResponseDirectory.listFiles()) {
            String filename = rootFile.getName();
            // Strips the last extension before the lookup, so "photo.1.jpg" is compared as
            // "photo.1".
            if (filesToDelete.contains(filename.substring(0, filename.lastIndexOf('.')))) {
                surveyRunTimeDetails.removeUploadFileFromList(filename);
                deleteSuccess = rootFile.delete();
                ZLog.Companion.debug("Survey Response file deletion : " + (deleteSuccess ? "SUCCESS" : "FAILED"));
            }
        }

        // Saves the pruned upload list so deleted files are not uploaded later.
        appContext.saveSurveyRunTimeDetails(this.surveyId, surveyRunTimeDetails);
    }

    public void deleteAllResponseFiles() {
        File surveyResponseDirectory = new File(getSurveyResponseDirectory());
        String filename;
        boolean deleteSuccess;
        File[] files = surveyResponseDirectory.listFiles();
        // listFiles returns null when the path is not a readable directory.
        if (files == null) return;
        for (File rootFile : files) {
            filename = rootFile.getName();
            // Only these four response types are removed; other files and subfolders stay.
            if (filename.endsWith(".amr") || filename.endsWith(".json")
                    || filename.endsWith(".txt") || filename.endsWith(".jpg")) {
                deleteSuccess = rootFile.delete();
                ZLog.Companion.debug("Survey Response file deletion: " + (deleteSuccess ? "SUCCESS" : "FAILED"));
            }
        }
    }

    /**
     * Clears both script folders, the flat one and the one under survey/; only direct children are
     * deleted, and File.delete on the folder succeeds only if it is then empty.
     */
    public void deleteSurveyFiles() {
        File surveyJSFileDirectory = new File(getSurveyJSFileDirectory());

        if (surveyJSFileDirectory.listFiles() != null) {
            for (File fileToDelete : surveyJSFileDirectory.listFiles()) {
                fileToDelete.delete();
            }
            surveyJSFileDirectory.delete();
        }

        surveyJSFileDirectory = new File(getSurveySpecificJSDirectory());

        if (surveyJSFileDirectory.listFiles() != null) {
            for (File fileToDelete : surveyJSFileDirectory.listFiles()) {
                fileToDelete.delete();
            }
            surveyJSFileDirectory.delete();
        }

        ZLog.Companion.debug("Survey JS and CSS files deleted.");
    }

    /**
     * Voice files live in the user directory itself, named <questionId>.txt, not in the survey
     * response directory.
     */
    public void deleteVoiceModulationFiles(SurveyFragment surveyFragment) {
        SurveyRunTimeDetails surveyRunTimeDetails;
        if (surveyFragment == null)
            surveyRunTimeDetails = appContext.getSurveyRunTimeDetails(this.surveyId);
        else
            surveyRunTimeDetails = surveyFragment.getSurveyRunTimeDetails();
        if (surveyRunTimeDetails == null) return;
        String userDirPath = appContainer.getFileHandler().userDirPath;
        List<String> voiceResponseList = surveyRunTimeDetails.getVoiceResponses();
        if (voiceResponseList != null) {
            for (String questionId : voiceResponseList) {
                File file = new File(userDirPath + "/" + questionId + ".txt");
                if (file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
    }

    /**
     * Full reset of the survey: drops stored run-time details, then response files, script folders
     * and voice files; the voice step passes null and so reads the details from the app context
     * after they were removed, returning early when none is found.
     */
    public void deleteOldSurveyFiles() {
        appContext.removeSurveyRunTimeDetails(this.surveyId);
        deleteAllResponseFiles();
        deleteSurveyFiles();
        deleteVoiceModulationFiles(null);
    }

    public String changeSurveyFilesPath() {

        String nativeIndexFilePath = null;

        try {
            // read native index into a string then set the values
            String hybridDirPath = appContainer.getFileHandler().hybridDirPath;
            String nativeIndexFileData;
            try (FileInputStream reader = new FileInputStream(hybridDirPath + "survey/native_index.html");
                 FileChannel fc = reader.getChannel()) {
                // Maps the whole template and decodes it with the platform default charset; the
                // output is written with the same default encoding.
                MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                nativeIndexFileData = Charset.defaultCharset().decode(mbb).toString();
            }

            String surveySpecificDir = "survey_" + surveyId + "_" + userId + "/";
            File surveySpecificFiles[] = new File(hybridDirPath + "survey/" + surveySpecificDir).listFiles();
            if (surveySpecificFiles != null) {
                StringBuilder surveySpecificJS = new StringBuilder();
                StringBuilder surveySpecificCSS = new StringBuilder();
                String file;
                for (File rootFile : surveySpecificFiles) {
                    file = rootFile.getName();
                    if (file.endsWith("js")) {
                        // Rewrites an existing reference: "src" plus any run of characters other
                        // than '>' and '.' up to the file name, so src="js/app.js" becomes
                        // src="survey_12_u7/app.js". Files with no such reference are collected as
                        // new script tags.
                        if (Pattern.compile("src[^>...]*" + file).matcher(nativeIndexFileData).find()) {
                            nativeIndexFileData = nativeIndexFileData.replaceFirst("src[^>...]*" + file, "src=\"" + surveySpecificDir + file);
                        } else {
                            surveySpecificJS.append("<script src=\"").append(surveySpecificDir).append(file).append("\"></script>");
                        }
                    } else if (file.endsWith("css")) {
                        if (Pattern.compile("href[^>...]*" + file).matcher(nativeIndexFileData).find()) {
                            nativeIndexFileData = nativeIndexFileData.replaceFirst("href[^>...]*" + file, "href = \"" + surveySpecificDir + file);
                        } else {
                            surveySpecificCSS.append("<link rel=\"stylesheet\" href=\"").append(surveySpecificDir).append(file).append("\">");
                        }
                    }
                }
                // New tags are injected at the marker comment; if the template lacks the marker
                // they are silently dropped.
                if (surveySpecificJS.length() > 0)
                    nativeIndexFileData = nativeIndexFileData.replaceFirst("<!--#INCLUDE_SURVEY_SPECIFIC_JS-->", surveySpecificJS.toString());
                if (surveySpecificCSS.length() > 0)
                    nativeIndexFileData = nativeIndexFileData.replaceFirst("<!--#INCLUDE_SURVEY_SPECIFIC_CSS-->", surveySpecificCSS.toString());
            }

            // These placeholders are replaced even when the survey has no own files, so every
            // generated page points at this user's folders.
            nativeIndexFileData = nativeIndexFileData.replaceAll("\\{@SURVEY_ROOT_FOLDER@\\}", getSurveyJSFileDirectory())
                    .replaceAll("\\{@APP_ROOT_FOLDER@\\}", appContainer.getFileHandler().commonFilesDirPath)
                    .replaceAll("\\{@USER_ROOT_FOLDER@\\}", appContainer.getFileHandler().userDirPath);

            // The name includes survey and user, so different surveys or users never overwrite
            // each other's page or the shared template.
            nativeIndexFilePath = hybridDirPath + "survey/native_index_" + surveyId + "_" + userId + ".html";

            try (FileOutputStream out = new FileOutputStream(nativeIndexFilePath)) {
                out.write(nativeIndexFileData.getBytes());
            }

            nativeIndexFilePath = "file://" + nativeIndexFilePath;
        } catch (IOException e) {
            ZLog.Companion.exception(e);
        }

        return nativeIndexFilePath;
    }

    /**
     * Runs on the UI side: activity, fragment and action must be non-null; the progress indicator
     * is dismissed only on the error path, so the success path leaves that to the code that
     * follows.
     */
    public void downloadSurveyJs() {

        activity.showProgressIndicator();

        // A fresh start wipes stored details and all old files, the same steps as
        // deleteOldSurveyFiles, before fetching new content.
        if (action.equals("START")) {
            appContext.removeSurveyRunTimeDetails(this.surveyId);
            deleteAllResponseFiles();
            deleteSurveyFiles();
            deleteVoiceModulationFiles(null);
        }

        int surveyDownloadVolleyRequestMethod = Request.Method.GET;
        if (serverData != null && !serverData.isEmpty())
            surveyDownloadVolleyRequestMethod = Request.Method.POST;

        String surveyDownloadUrl = Constants.getFullUrl("surveys/view/" + surveyId, true);
        CustomStringRequest surveyDownloadRequest = new CustomStringRequest(appContext, surveyDownloadVolleyRequestMethod, surveyDownloadUrl, serverData, response -> {
            ZLog.Companion.debug("Survey JS file downloaded. Survey ID: " + surveyId);
            // The parser fills this manager from the reply and returns false to stop here without
            // opening the survey.
            if (appContainer.getZrxJsonParser().parseSurveyDownloadResponse(response, this))
                loadSurveyFragment();

        }, e -> {
            ZLog.Companion.error("Survey JS download failed. Response code: "
                    + (e.networkResponse != null ? e.networkResponse.statusCode : ""));
            activity.dismissProgressIndicator();
            JsResponse.WebServiceRequest requestDetails = new JsResponse.WebServiceRequest();
            requestDetails.REQUEST_ID = "SURVEY_DOWNLOAD";
            requestDetails.URL = "surveys/view/" + surveyId + ".json";

            // Error handling goes through the fragment first; the dashboard itself gets no toast
            // and no navigation.
            fragment.handleNetworkError(requestDetails, e, true);

            if (!(fragment instanceof DashboardFragment)) {
                String message = activity.getString(R.string.survey_download_error_message);
                // A server-supplied message overrides the default text only when it is present and
                // non-empty.
                ErrorMessage response = e.networkResponse == null ? null : appContainer.getZrxJsonParser().parseErrorMessage(e.networkResponse.data);
                if (response != null && response.message != null && !response.message.isEmpty())
                    message = response.message;
                activity.showToast(message, 5);
                fragment.loadDashboardFragment("index.html", null, R.anim.fade_in, R.anim.fade_out);
            }
        });

        // The tag lets Volley cancel pending survey downloads by tag.
        surveyDownloadRequest.setTag("survey-download-request");

        appContainer.getRequestHandler().addRequestToQueue(surveyDownloadRequest);
    }

    public String getSurveyWebViewFilePath() {
        return "file://" + appContainer.getFileHandler().hybridDirPath + "survey/native_index.html";
    }

    /**
     * A recorder still running from a previous voice question is destroyed so it does not keep
     * recording into the new survey.
     */
    public void loadSurveyFragment() {

        if (PerxceptVoiceQuestion.Companion.getCurrentQuestion() != null && PerxceptVoiceQuestion.Companion.getCurrentQuestion().isRecorderRunning()) {
            PerxceptVoiceQuestion.Companion.destroyCurrentInstance();
        }

        SurveyFragment questionFragment = new SurveyFragment();

        Bundle bundle = new Bundle();
        bundle.putString("surveyId", this.surveyId);
        bundle.putString("waveId", this.waveId);
        bundle.putString("surveyAction", this.action);
        bundle.putBoolean("isHybridStart", this.isHybridStart);
        bundle.putString("additionalData", this.additionalData);

        // A transition value of 0 means not set, so slide-in-right and slide-out-left are used.
        bundle.putInt("enterAnim", enterTransition == 0 ? R.anim.slide_in_right : enterTransition);
        bundle.putInt("exitAnim", exitTransition == 0 ? R.anim.slide_out_left : exitTransition);

        // Tells the new fragment to replace the visible one when the first stack slot holds the
        // splash screen or another survey.
        bundle.putBoolean("removeVisibleFragment", activity.fragmentStack[0] instanceof SplashFragment || activity.fragmentStack[0] instanceof SurveyFragment);

        // On a start, the start time comes from the activity when mailData is set, otherwise from
        // surveyStartTime set by the caller.
        if (action.equals("START")) {
            if (activity.mailData == null) {
                bundle.putLong("surveyStartTime", surveyStartTime);
            } else {
                bundle.putLong("surveyStartTime", activity.appStartTime);
            }
        }

        questionFragment.setArguments(bundle);

        // With a second stack slot filled the survey opens as a third fragment; otherwise it loads
        // directly and the chosen transitions are replaced by fades.
        if (activity.fragmentStack[1] != null)
            activity.loadThirdFragment(questionFragment);
        else {
            bundle.putInt("enterAnim", R.anim.fade_in);
            bundle.putInt("exitAnim", R.anim.fade_out);
            activity.loadFragment(questionFragment, true);
        }
    }

    public String getSurveyId() {
        return surveyId;
    }

    public String getWaveId() {
        return waveId;
    }

    /**
     * Animation resource ids for opening the survey; 0 selects the default slides in
     * loadSurveyFragment.
     */
    public int enterTransition, exitTransition;
}
