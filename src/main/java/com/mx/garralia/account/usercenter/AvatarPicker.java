/*
 * Runs a three-step avatar pick for an Activity. openCamera or openGallery starts an external app,
 * and the host forwards results to onActivityResult, which sends the picture to CropImageActivity.
 * The crop result then reaches the PickResultListener as a file path. configure must be called
 * first, because createImageFile builds its directory from saveDir. captureUri is the state shared
 * across the steps: it is set before each crop starts, names the PNG the crop writes to, and is
 * checked when the crop result returns.
 */
package com.mx.garralia.account.usercenter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.brisarex.utils.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AvatarPicker {
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them, so the
     * three values must stay distinct.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 200;

    private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 300;

    private static final int GET_IMG_FROM_GALLERY_QEQUEST_CODE = 400;

    /**
     * Set by configure: saveDir is the directory for crop output files, and the aspect and output
     * values are passed unchanged to the crop screen as extras.
     */
    private String saveDir;
    private int aspectX;
    private int aspectY;
    private int outputX ;
    private int outputY;

    /**
     * File URI of the PNG the crop writes to. It is null when saveDir could not be created, and
     * then handlePickResult never calls the listener.
     */
    private Uri captureUri;
    /** Camera output: a content URI, since a file URI handed to the camera app is refused from API 24. */
    private Uri cameraUri;
    private Activity activity;

    private PickResultListener callback;

    public interface PickResultListener {
        void onPathReceived(String pickPhotoPath);
    }

    public AvatarPicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * config this picker
     * @param saveDir directory to save photo
     * @param aspectX x value of aspect ratio
     * @param aspectY y value of aspect ratio
     * @param outputX output image width
     * @param outputY output image height
     */
    public void configure(String saveDir, int aspectX, int aspectY , int outputX, int outputY) {
        // Null is rejected here because createImageFile passes saveDir straight to the File
        // constructor.
        if (saveDir == null) {
            throw new RuntimeException("save dir can not be null");
        }

        this.saveDir = saveDir;
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.outputX = outputX;
        this.outputY = outputY;
    }

    /**
     * use capture action to take photo
     */
    public void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // This is null when the save directory cannot be created.
            captureUri = createCaptureUri();
            // An empty MediaStore row is inserted to get a content URI for the camera to write
            // into. The row is deleted again if no camera app is found or the capture is
            // cancelled.
            cameraUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new android.content.ContentValues());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            activity.startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            if (cameraUri != null) {
                activity.getContentResolver().delete(cameraUri, null, null);
                cameraUri = null;
            }
            Toast.makeText(activity
                    , activity.getString(R.string.can_not_find_camera)
                    , Toast.LENGTH_LONG).show();
        }
    }

    public void openGallery() {
        try {
            Intent intentPickPhoto;
            // From API 19 the picker queries MediaStore images directly; older versions fall back
            // to a generic GET_CONTENT request limited to images.
            if(AppConfig.SDK_VER >= 19) {
                intentPickPhoto = new Intent(Intent.ACTION_PICK);
                intentPickPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            }
            else {
                intentPickPhoto = new Intent(Intent.ACTION_GET_CONTENT, null);
                intentPickPhoto.setType("image/*");
            }
            activity.startActivityForResult(intentPickPhoto, GET_IMG_FROM_GALLERY_QEQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.can_not_find_gallery, Toast.LENGTH_LONG).show();
        }
    }

    private Uri createCaptureUri() {
        File file = createImageFile();
        if (file != null) {
            return Uri.fromFile(file);
        } else {
            return null;
        }
    }

    /**
     * Returns null only when the directory is missing and mkdirs fails; an existing directory is
     * reused. File names carry the time to the second, so two picks within the same second get the
     * same name.
     */
    private File createImageFile() {
        File file = null;
        File outputDirFile = new File(saveDir);
        if (!outputDirFile.exists() && !outputDirFile.mkdirs()) {
            file = null;
        } else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            file = new File(outputDirFile.getPath() + File.separator + "IMG_" + timeStamp + ".png");
        }

        return file;
    }

    /**
     * Argument order differs from the framework callback: data, then resultCode, then requestCode.
     * A non-OK camera result also removes the placeholder row made in openCamera; other non-OK
     * results are dropped.
     */
    public void onActivityResult(Intent data, int resultCode, int requestCode) {
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && cameraUri != null) {
                activity.getContentResolver().delete(cameraUri, null, null);
                cameraUri = null;
            }
            return ;
        }

        switch (requestCode) {
            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                // The camera picture is cropped into the capture file.
                startCrop(cameraUri, captureUri);
                break;

            case GET_IMG_FROM_GALLERY_QEQUEST_CODE:
                if (data != null) {
                    Uri imagePickUri = data.getData();
                    if (imagePickUri != null) {
                        // Each gallery pick gets a fresh target file, which replaces any earlier
                        // captureUri.
                        captureUri = createCaptureUri();

                        Logger.logInfo("filename", "onClientViewResult: "+imagePickUri);
                        startCrop(imagePickUri, captureUri);
                    }
                }
                break;

            case CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // resultCode is always RESULT_OK here, because every other code returned at the
                // top.
                handlePickResult(resultCode, data);
                break;

            default:
                break;
        }
    }

    /**
     * The listener is called only when the crop returned data, captureUri names an existing
     * regular file ending in .png, and a listener is set. Otherwise the result is dropped without
     * notice.
     */
    private void handlePickResult(int resultCode, Intent data) {
        Logger.logInfo("filename", "doAfterPickPhotoAction: "+data);
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // get picked photo path
                if (captureUri != null && isValidPngFile(captureUri) && callback != null) {
                    String pickPhotoPath = captureUri.getPath();
                    callback.onPathReceived(pickPhotoPath);
                }
            }
        }
    }

    /**
     * Passes the source and output URIs plus the configured aspect and size as extras to
     * CropImageActivity. Any exception while starting it is only printed, so no crop result
     * arrives and the listener is never called.
     */
    public void startCrop(Uri imageUri, Uri outPutUri) {
        Intent intent = new Intent();
        intent.setClass(activity, CropImageActivity.class);

        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");

        // aspect ratio
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);

        // output image size
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);

        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG);

        try {
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isValidPngFile(Uri uri) {
        boolean isValid = false;
        if (uri != null) {
            String path = uri.getPath();
            if(isPngPath(path)) {
                File f = new File(path);
                Logger.logInfo("filename", "exist: "+f.exists()+" isFile: "+f.isFile()+" path: "+path);
                if(f.exists() && f.isFile()) {
                    isValid = true;
                }
            }
        }

        return isValid;
    }
    /**
     * Accepts a path whose text after the last dot is PNG in any case. For example, "a/b.PNG"
     * passes; "a/b." fails because the dot is the last character, and a path without a dot fails.
     */
    private boolean isPngPath(String path){
        if(path != null && !"".equals(path)){
            int index = path.lastIndexOf('.');
            if(index > -1 && index < path.length()-1){
                String postFix = path.substring(index+1);
                if("PNG".equalsIgnoreCase(postFix)){
                    return true;
                }
            }
        }
        return false;
    }

    public void setCallback(PickResultListener callback) {
        this.callback = callback;
    }
}
