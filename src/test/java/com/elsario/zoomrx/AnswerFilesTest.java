package com.elsario.zoomrx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.exifinterface.media.ExifInterface;

import com.fasterxml.jackson.databind.JsonNode;
import com.kyanogen.signatureview.SignatureView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** Photo and signature answers, and their uploads to the server and to S3. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AnswerFilesTest extends SurveyHost {
    /** The camera's part: it writes the picture where it was told to, then answers. */
    private void camera(WebView survey, boolean readable) throws Exception {
        send(survey, "{\"PHOTO_QUESTION_DATA\":{\"TAKE_PHOTO\":\"CAMERA\"}}");
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File picture = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "12X1X2.jpg");
        if (readable) {
            ImageIO.write(new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        } else {
            Files.writeString(picture.toPath(), "not a picture");
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void photoAnswerIsSavedQueuedDeletedAndUploaded() throws Exception {
        WebView survey = openSurvey("START");
        send(survey, "{\"PHOTO_QUESTION_DATA\":{\"SGQA\":\"12X1X2\"}}");
        camera(survey, false);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        camera(survey, true);
        String answer = survey().surveyManager.getSurveyResponseDirectory() + "/12X1X2.jpg";
        assertEquals(answer, lastMessage("PHOTO_QUESTION_DATA").path("PHOTO_QUESTION_DATA").path("IMAGE_PATH").asText());
        assertTrue(new File(answer).exists());
        assertTrue(survey().getSurveyRunTimeDetails().getUploadFileList().contains("12X1X2.jpg"));

        send(survey, "{\"PHOTO_QUESTION_DATA\":{\"DESTROY_PHOTO_OBJECT\":true}}");
        waitFor("the upload", () -> Files.exists(serverData.resolve("uploads/surveys/12/12X1X2.jpg")));
        waitFor("the file marked uploaded", () -> survey().getSurveyRunTimeDetails().getUploadFileList().isEmpty());

        send(survey, "{\"PHOTO_QUESTION_DATA\":{\"SGQA\":\"12X1X2\"}}");
        send(survey, "{\"PHOTO_QUESTION_DATA\":{\"DELETE_PHOTO\":true}}");
        assertFalse(new File(answer).exists());
        assertTrue(lastMessage("PHOTO_QUESTION_DATA").path("PHOTO_QUESTION_DATA").path("REMOVED").asBoolean());
    }

    @Test
    public void signatureIsDrawnSavedStampedAndUploadedToS3() throws Exception {
        WebView survey = openSurvey("START");
        send(survey, "{\"SIGNATURE_QUESTION_DATA\":{\"SGQA\":\"12X1X3\",\"USER_WAVE_ID\":\"77\"}}");
        send(survey, "{\"SIGNATURE_QUESTION_DATA\":{\"TAKE_SIGNATURE\":true}}");
        SignatureView pad = survey().getView().findViewById(R.id.signatureView);
        survey().getView().findViewById(R.id.doneBtn).performClick();
        String answer = survey().surveyManager.getSurveyResponseDirectory() + "/12X1X3_77.jpg";
        assertFalse("an empty pad saves nothing", new File(answer).exists());

        send(survey, "{\"SIGNATURE_QUESTION_DATA\":{\"TAKE_SIGNATURE\":true}}");
        drawAndSave(pad);
        assertTrue(new File(answer).exists());
        assertEquals(answer, lastMessage("SIGNATURE_QUESTION_DATA").path("SIGNATURE_QUESTION_DATA").path("IMAGE_PATH").asText());

        send(survey, "{\"SIGNATURE_QUESTION_DATA\":{\"DESTROY_PHOTO_OBJECT\":true,\"METADATA\":{\"name\":\"Ana\",\"date\":\"2026:12:17 10:00:00\"}}}");
        assertEquals("Ana", new ExifInterface(answer).getAttribute(ExifInterface.TAG_ARTIST));
        runStartedServices();
        Path uploaded = serverData.resolve("s3/survey-responses/images/12/12/3/12X1X3_77.jpg");
        waitFor("the S3 upload", () -> Files.exists(uploaded));
        waitFor("the upload status", () -> received("surveys/updatePCRUploadStatus.json"));
    }

    @Test
    public void signatureLeftQueuedIsUploadedBySubmitUnderTheImagePathWithNoCredentialsHeld() throws Exception {
        WebView survey = signatureLeftQueued();
        send(survey, "{\"SURVEY\":{\"ACTION\":\"SUBMIT\",\"SERVER_DATA\":{}}}");
        runStartedServices();
        waitFor("the S3 upload", () -> Files.exists(serverData.resolve("s3/survey-responses/images/12/12/3/12X1X3_77.jpg")));
    }

    @Test
    public void submitWaitingOnASignatureIsToldWhenItsCredentialsCannotBeHad() throws Exception {
        WebView survey = signatureLeftQueued();
        server.close();
        send(survey, "{\"SURVEY\":{\"ACTION\":\"SUBMIT\",\"SERVER_DATA\":{}}}");
        waitFor("the failed submit", () -> lastMessage("WS_RESPONSE") != null);
        assertEquals("SURVEY_SUBMIT", lastMessage("WS_RESPONSE").path("WS_RESPONSE").path("REQUEST_ID").asText());
    }

    @Test
    public void galleryPhotoIsCopiedWhole() throws Exception {
        WebView survey = openSurvey("START");
        send(survey, "{\"PHOTO_QUESTION_DATA\":{\"SGQA\":\"12X1X2\"}}");
        send(survey, "{\"PHOTO_QUESTION_DATA\":{\"TAKE_PHOTO\":\"GALLERY\"}}");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] bytes = jpeg.toByteArray();
        // The provider's stream has only its first bytes at hand when the copy starts.
        Uri picked = Uri.parse("content://media/picker/0/1");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new java.io.SequenceInputStream(
                new java.io.ByteArrayInputStream(bytes, 0, 20), new java.io.ByteArrayInputStream(bytes, 20, bytes.length - 20)));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        File answer = new File(survey().surveyManager.getSurveyResponseDirectory(), "12X1X2.jpg");
        assertTrue(answer.exists());
        assertEquals(612, ImageIO.read(answer).getWidth());
    }

    /**
     * A saved signature whose page closes before DESTROY_PHOTO_OBJECT; the app then holds no S3
     * credentials, as after a restart.
     */
    private WebView signatureLeftQueued() {
        WebView survey = openSurvey("START");
        send(survey, "{\"SIGNATURE_QUESTION_DATA\":{\"SGQA\":\"12X1X3\",\"USER_WAVE_ID\":\"77\"}}");
        send(survey, "{\"SIGNATURE_QUESTION_DATA\":{\"TAKE_SIGNATURE\":true}}");
        drawAndSave(survey().getView().findViewById(R.id.signatureView));
        waitFor("the credentials", () -> activity.appContainer.getAwsUtil().getImageFilePath() != null);
        activity.appContainer.getAwsUtil().resetCredentials();
        return survey;
    }

    /** The signer's part: a stroke on the pad, then Done. */
    private void drawAndSave(SignatureView pad) {
        pad.layout(0, 0, 400, 300);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, 150, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300, 200, 0));
        survey().getView().findViewById(R.id.doneBtn).performClick();
    }

    private boolean received(String path) {
        try {
            return receivedPaths().contains(path);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
