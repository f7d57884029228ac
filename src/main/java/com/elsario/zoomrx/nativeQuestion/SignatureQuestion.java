/*
 * Handles a signature question in a survey fragment. initialize must run first: it derives the
 * answer file name from the SGQA and the user wave id, and a shorter upload-entry name from the
 * SGQA alone, then re-sends an already saved signature to the WebView. saveToFile writes the drawn
 * bitmap as a JPEG at quality 100, adds a not-yet-uploaded entry to the survey's run-time details
 * and sends the path to the WebView. saveMetaTag edits the EXIF tags of that saved file, so it
 * must follow saveToFile. deleteImage removes the file and the entry, and tells the WebView.
 */
package com.elsario.zoomrx.nativeQuestion;

import android.graphics.Bitmap;

import androidx.exifinterface.media.ExifInterface;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elsario.zoomrx.AppContainerInterface;
import com.elsario.zoomrx.SurveyFragment;
import com.elsario.zoomrx.ZoomRxApp;
import com.elsario.zoomrx.type.JsResponse;
import com.elsario.zoomrx.type.SurveyRunTimeDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureQuestion implements NativeQuestion {
    private static final String HYBRID_JS_TAG = "SIGNATURE_QUESTION_DATA";
    private final SurveyFragment fragment;
    private final ZoomRxApp appContext;
    private final AppContainerInterface appContainer;
    private JsResponse.SignatureQuestionData questionData;
    private String filePath;
    private String fileName;
    private String pcrFileName;
    private int heightInPixels;

    public SignatureQuestion(SurveyFragment fragment) {
        this.fragment = fragment;
        appContext = fragment.activity.appContext;
        appContainer = appContext.getAppContainer();
    }

    public void initialize(JsResponse.SignatureQuestionData data) {
        questionData = data;
        // For example, SGQA "Q1" and user wave id 42 give the file "Q1_42.jpg" and the entry name
        // "Q1.jpg".
        fileName = data.SGQA+"_"+data.USER_WAVE_ID+ PHOTO_FILE_EXTENSION;
        filePath = fragment.surveyManager.getSurveyResponseDirectory() + "/" + fileName;
        pcrFileName = data.SGQA+ PHOTO_FILE_EXTENSION;

        File imageFile = new File(filePath);

        if (imageFile.exists()) {
            sendImagePathToWebView();
        }
    }

    public void sendImagePathToWebView() {
        ObjectMapper mapper = appContainer.getObjectMapper();
        ObjectNode params = mapper.createObjectNode();
        ObjectNode data = params.putObject(HYBRID_JS_TAG);
        // The WebView receives {"SIGNATURE_QUESTION_DATA":{"IMAGE_PATH":"<answer file>"}}.
        data.put("IMAGE_PATH", filePath);
        fragment.sendDataToWebview(params.toString());
    }

    public void deleteImage() {
        File imageFile = new File(filePath);
        if (imageFile.exists()) {
            imageFile.delete();

            ObjectMapper mapper = appContainer.getObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            ObjectNode data = params.putObject(HYBRID_JS_TAG);
            data.put("REMOVED", true);

            SurveyRunTimeDetails srd = fragment.getSurveyRunTimeDetails();
            // The entry is matched by the name without the wave id, the same value stored in its
            // image field by saveToFile.
            srd.removePcrFileFromUploadList(pcrFileName);
            appContext.saveSurveyRunTimeDetails(questionData.SURVEY_ID, srd);

            fragment.sendDataToWebview(params.toString());
        }
    }

    @Override
    public String getSGQA() {
        // Returns null before initialize, rather than failing.
        if (questionData == null)
            return null;

        return questionData.SGQA;
    }
    public void saveToFile(Bitmap bitmap) {

        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }

        SurveyRunTimeDetails srd = fragment.getSurveyRunTimeDetails();
        SurveyRunTimeDetails.PcrFile pcrFile = new SurveyRunTimeDetails.PcrFile();
        // New entries always start as FILE_NOT_UPLOADED.
        pcrFile.status = SurveyRunTimeDetails.PcrFile.FILE_NOT_UPLOADED;
        pcrFile.survey_id = questionData.SURVEY_ID;
        // fileName is the file on disk, with the wave id; image holds the shorter name used to
        // find the entry again in deleteImage.
        pcrFile.fileName = fileName;
        pcrFile.image = pcrFileName;
        pcrFile.wave_id = questionData.WAVE_ID;
        pcrFile.users_wave_id = questionData.USER_WAVE_ID;

        srd.addPcrFileToUploadList(pcrFile);
        appContext.saveSurveyRunTimeDetails(questionData.SURVEY_ID, srd);

        sendImagePathToWebView();
    }

    public void saveMetaTag(JsResponse.SignatureQuestionData.METADATA metaData) {
        try {
            // ExifInterface needs an existing JPEG at this path, and saveAttributes rewrites that
            // file with the new artist and date tags.
            ExifInterface exif = new ExifInterface(filePath);
            exif.setAttribute(ExifInterface.TAG_ARTIST, metaData.name);
            exif.setAttribute(ExifInterface.TAG_DATETIME, metaData.date);
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stored and returned here; it stays 0 until setHeight is called.
     */
    public int getHeight() {
        return heightInPixels;
    }

    public void setHeight(int heightInPixels) {
        this.heightInPixels = heightInPixels;
    }
}
