/*
 * Handles a photo question inside a survey fragment and keeps the WebView, the response file and
 * the upload list in step. initialize must run first: it sets the question data and the target
 * file (the SGQA plus ".jpg" in the survey response folder), and it finishes a pending camera or
 * gallery pick flagged in the fragment arguments. A picked or captured image is downscaled to fit
 * 612x816, rotated according to its EXIF orientation and written as a JPEG at quality 80 to that
 * target. The file name is then added to the survey's upload list, and the path is sent to the
 * WebView as JSON. deleteImage undoes these steps.
 */
package com.elsario.zoomrx.nativeQuestion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.elsario.zoomrx.AppContainerInterface;
import com.elsario.zoomrx.R;
import com.elsario.zoomrx.SurveyFragment;
import com.elsario.zoomrx.ZoomRxApp;
import com.elsario.zoomrx.log.ZLog;
import com.elsario.zoomrx.type.JsResponse;
import com.elsario.zoomrx.type.SurveyRunTimeDetails;
import com.elsario.zoomrx.util.Timer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class PhotoQuestion implements NativeQuestion {
    private final SurveyFragment fragment;
    private final ZoomRxApp appContext;
    private final AppContainerInterface appContainer;
    private JsResponse.PhotoQuestionData questionData;
    /**
     * The final, compressed answer file; the raw camera capture goes to a separate file in the
     * external Pictures folder.
     */
    private String filePath;

    public PhotoQuestion(SurveyFragment fragment) {
        this.fragment = fragment;
        appContext = fragment.activity.appContext;
        appContainer = appContext.getAppContainer();
    }

    public void initialize(JsResponse.PhotoQuestionData data) {
        questionData = data;
        // For example, SGQA "Q1" gives "<response folder>/Q1.jpg".
        filePath = fragment.surveyManager.getSurveyResponseDirectory() + "/" + data.SGQA + PHOTO_FILE_EXTENSION;


        if (fragment.getArguments().getBoolean("savePhoto")) {
            String imageUri = fragment.getArguments().getString("imageUri");
            // The flag is cleared before saving, so a later initialize call does not process the
            // same pick again, even if this save fails.
            fragment.getArguments().putBoolean("savePhoto", false);
            fragment.getArguments().putString("imageUri", null);

            if (imageUri == null) {
                // Picked photo is from camera
                savePictureFromCamera();
            } else {
                // Photo is from gallery
                savePictureFromGallery(Uri.parse(imageUri));
            }
        }

        File imageFile = new File(filePath);
        // Covers both a save that has just finished and a photo saved in an earlier session.
        if (imageFile.exists()) {
            sendImagePathToWebView();
        }
    }

    @Override
    public String getSGQA() {
        return questionData.SGQA;
    }

    public void openCamera() {
        // savePictureFromCamera rebuilds this exact path to find the capture, so both must build
        // it the same way.
        File captureFile = new File(appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + questionData.SGQA + PHOTO_FILE_EXTENSION);
        // FileProvider throws IllegalArgumentException unless this authority names a provider
        // configured for this app whose paths include the capture file.
        Uri captureUri = FileProvider.getUriForFile(appContext, "com.elsario.zoomrx.provider", captureFile);

        fragment.takePictureLauncher.launch(captureUri);
    }

    public void savePictureFromCamera() {
        File imageFile = new File(appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + questionData.SGQA + PHOTO_FILE_EXTENSION);
        // A missing capture shows the alert but, unlike a failed compression, sends no analytics
        // event.
        if (!imageFile.exists()) {
            fragment.activity.alertHandler.showOkAlert(R.string.alert_default_title, R.string.invalid_image_alert_msg);
            return;
        }

        // compressImage writes the JPEG to the answer file itself; the returned bitmap only
        // signals success.
        Bitmap compressedBitmap = compressImage(imageFile.getAbsolutePath());

        if (compressedBitmap == null) {
            fragment.activity.alertHandler.showOkAlert(R.string.alert_default_title, R.string.invalid_image_alert_msg);
            appContainer.getAnalyticsHandler().sendEvent("Image Response", "Failed From Camera", null);
            return;
        }

        addImageToUploadList();

        // The raw capture is removed only after a successful save; on failure it stays in
        // Pictures.
        imageFile.delete();

        sendImagePathToWebView();

        Timer.stop();
        appContainer.getAnalyticsHandler().sendEvent("Image Response", "Select From Camera", "time", Timer.getElapsedTime());
    }

    public void savePictureFromGallery(Uri imageUri) {
        // The gallery content is first copied to a local file, because decodeFile and
        // ExifInterface below both take a path.
        String localAbsolutePath = getRealPathFromURI(imageUri);

        if(localAbsolutePath == null) {
            fragment.activity.alertHandler.showOkAlert(R.string.alert_default_title, R.string.invalid_image_alert_msg);
            appContainer.getAnalyticsHandler().sendEvent("Image Response", "Failed From Gallery", null);
            return;
        }

        Bitmap compressedBitmap = compressImage(localAbsolutePath);

        // Delete local file
        File localFile = new File(localAbsolutePath);
        // The temporary copy is deleted whether or not compression succeeded.
        localFile.delete();

        if (compressedBitmap==null) {
            fragment.activity.alertHandler.showOkAlert(R.string.alert_default_title, R.string.invalid_image_alert_msg);
            appContainer.getAnalyticsHandler().sendEvent("Image Response", "Failed From Gallery", null);
            return;
        }

        addImageToUploadList();

        sendImagePathToWebView();

        Timer.stop();
        appContainer.getAnalyticsHandler().sendEvent("Image Response", "Select From Gallery", "time", Timer.getElapsedTime());
    }

    private void addImageToUploadList() {
        SurveyRunTimeDetails srd = fragment.getSurveyRunTimeDetails();
        srd.addUploadFile(questionData.SGQA + PHOTO_FILE_EXTENSION);
        appContext.saveSurveyRunTimeDetails(questionData.SURVEY_ID, srd);
    }

    private void sendImagePathToWebView() {
        ObjectMapper mapper = appContainer.getObjectMapper();
        ObjectNode params = mapper.createObjectNode();
        ObjectNode data = params.putObject("PHOTO_QUESTION_DATA");
        // The WebView receives {"PHOTO_QUESTION_DATA":{"IMAGE_PATH":"<answer file>"}}.
        data.put("IMAGE_PATH", filePath);

        fragment.sendDataToWebview(params.toString());
    }

    /**
     * Reads the image from the filePath parameter, which hides the field, and writes the result to
     * this.filePath, the answer file. It returns null on any decode failure, caught exception or
     * out-of-memory error, and the callers then show an alert.
     */
    private Bitmap compressImage(String filePath) {
        Bitmap scaledBitmap;

        try {
            //by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            int actualHeight = options.outHeight;
            int actualWidth = options.outWidth;

            //max Height and width values of the compressed image is taken as 612x816
            float maxHeight = 816.0f;
            float maxWidth = 612.0f;
            float imgRatio = (float)actualWidth / actualHeight;

            //width and height values are set maintaining the aspect ratio of the image
            if (actualHeight > maxHeight || actualWidth > maxWidth) {
                if (imgRatio < maxWidth / maxHeight) {
                    actualWidth = (int)((maxHeight / actualHeight) * actualWidth);
                    actualHeight = (int)maxHeight;
                } else if (imgRatio > maxWidth / maxHeight) {
                    actualHeight = (int)((maxWidth / actualWidth) * actualHeight);
                    actualWidth = (int)maxWidth;
                } else {
                    actualHeight = (int)maxHeight;
                    actualWidth = (int)maxWidth;
                }
            }


            //setting inSampleSize value allows to load a scaled down version of the original image
            options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);

            //inJustDecodeBounds set to false to load the actual bitmap
            options.inJustDecodeBounds = false;

            options.inTempStorage = new byte[16 * 1024];

            //load the bitmap from its path
            Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
            // A null here means the file could not be decoded as an image, so no answer file is
            // written.
            if (bmp == null) return null;

            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);

            // After the full decode, outWidth and outHeight hold the sampled size. For 3000x4000,
            // calculateInSampleSize returns 5, which the decoder rounds down to the power of two
            // 4, giving 750x1000. ratioX = 612/750 = 0.816 and ratioY = 816/1000 = 0.816.
            float ratioX = actualWidth / (float) options.outWidth;
            float ratioY = actualHeight / (float) options.outHeight;
            float middleX = actualWidth / 2.0f;
            float middleY = actualHeight / 2.0f;

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

            Canvas canvas = new Canvas(scaledBitmap);
            canvas.setMatrix(scaleMatrix);
            // The bitmap is drawn centred on the canvas and then scaled about that centre, so it
            // fills the whole target size.
            canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));


            //check the rotation of the image and display it properly
            ExifInterface exif;
            exif = new ExifInterface(filePath);

            // Orientations ROTATE_90, ROTATE_180 and ROTATE_270 become 90, 180 and 270 degree
            // rotations. Any other value, including UNDEFINED when the tag is missing, leaves the
            // image as drawn.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            // With a 90 or 270 degree rotation the width and height swap, so 612x816 becomes
            // 816x612.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

            // Compressed image goes to the survey response file
            FileOutputStream out = new FileOutputStream(this.filePath);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            ZLog.Companion.debug("Image Compression Successful");
            return scaledBitmap;
        } catch (OutOfMemoryError | IOException | IllegalArgumentException e) {
            ZLog.Companion.exception(e);
        }

        return null;

    }

    private String getRealPathFromURI(Uri contentUri) {
        try (InputStream in = appContext.getContentResolver().openInputStream(contentUri)) {
            // Math.random() * 10000 truncates to 0 to 9999; for example, 0.12345 gives "img_1234".
            // REPLACE_EXISTING overwrites any earlier file of the same name.
            File imageFile = appContainer.getFileHandler().getFileObject("img_" + (int) (Math.random() * 10000), false);
            // The whole stream is copied; available() may report only part of it.
            Files.copy(in, imageFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return imageFile.getAbsolutePath();
        } catch (Exception e) {
            ZLog.Companion.exception(e);
        }
        return null;
    }

    /**
     * Does nothing, and notifies nothing, when there is no answer file. Otherwise the upload entry
     * is removed and the WebView gets {"PHOTO_QUESTION_DATA":{"REMOVED":true}}. The analytics
     * value is 1 or 0 depending on whether the delete succeeded, and the upload list is updated
     * either way.
     */
    public void deleteImage() {
        File imageFile = new File(filePath);
        if (imageFile.exists()) {
            Boolean deleted = imageFile.delete();

            SurveyRunTimeDetails srd = fragment.getSurveyRunTimeDetails();
            srd.removeUploadFileFromList(questionData.SGQA + PHOTO_FILE_EXTENSION);
            appContext.saveSurveyRunTimeDetails(questionData.SURVEY_ID, srd);

            ObjectMapper mapper = appContainer.getObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            ObjectNode data = params.putObject("PHOTO_QUESTION_DATA");
            data.put("REMOVED", true);

            fragment.sendDataToWebview(params.toString());
            appContainer.getAnalyticsHandler().sendEvent("Image Response", "Delete", "success", deleted?1L:0L);
        }

    }

    /**
     * Starts from the smaller of the rounded height and width ratios, so the decoded image is no
     * smaller than needed. It then raises the value while the decoded pixels would still exceed
     * twice the target area. For 3000x4000 to 612x816 both ratios round to 5, and 12,000,000/25 =
     * 480,000 is within the cap of 998,784, so it returns 5.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height/ (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }
}
