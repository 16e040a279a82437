/*
 * Runs an avatar pick-and-crop flow through activity results and exposes its progress as a status
 * that callers poll. init stores the Activity and fixed external-storage file locations.
 * getImageFromStorage or getImageByCamera starts a request, and the host Activity must forward its
 * results to onActivityResult. A successful pick or capture is chained into a square crop written
 * to the avatar file, which uploadImage then sends through UploadHelper.
 */
package org.cocos2dx.lib.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class AvatarHelper {

    public static final String TAG = AvatarHelper.class.getSimpleName();

    /**
     * The three request codes used here are this base plus 0, 1 and 2, that is 0x100 to 0x102.
     */
    public static final int BASE_REQUEST_CODE = 0x100;

    private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = BASE_REQUEST_CODE;
    private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = BASE_REQUEST_CODE+1;
    private static final int REQUEST_CODE_CROP_IMAGE = BASE_REQUEST_CODE+2;

    private static Activity mActivity;
    private static Uri mCaptureUri;
    private static Uri mAvatarUri;
    private static String mAvatarPath;
    /**
     * -1 while a request is in progress, 0 after a successful crop, and 1 after a cancel or
     * failure.
     */
    private static int mStatus;

    public static int getStatus()
    {
        return mStatus;
    }

    public static String getAvatarPath()
    {
        return mAvatarPath;
    }

    static public void init(Activity activity)
    {
        mActivity = activity;
        // init must run before anything else. The capture and crop targets are fixed file names,
        // so every new pick overwrites the previous files.
        mCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "lantarex_hall_temp.jpg"));
        mAvatarUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "lantarex_hall_avatar.jpg"));
        // Points to the same file as mAvatarUri, but as a plain path for the upload.
        mAvatarPath = Environment.getExternalStorageDirectory().getPath()+"/lantarex_hall_avatar.jpg";
    }

    static public void getImageFromStorage() {
        mStatus = -1;
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        mActivity.startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYSDCARD);
    }

    static public void getImageByCamera() {
        mStatus = -1;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
        mActivity.startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);
    }

    /**
     * A pick or capture that returns OK chains into the crop and returns while the status stays
     * -1. The crop result sets 0 or 1. Everything that falls through sets 1, including any other
     * request code; for example, request 0x100 with RESULT_CANCELED sets 1.
     */
    static public void onActivityResult(int request, int response, Intent data) {

        if (request == REQUEST_CODE_GETIMAGE_BYSDCARD) {
            if (response == Activity.RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    startPhotoZoom(uri);
                    return;
                }
            }
        } else if (request == REQUEST_CODE_GETIMAGE_BYCAMERA) {
            if (response == Activity.RESULT_OK) {
                // The camera returns no URI here; the image was already written to mCaptureUri
                // through EXTRA_OUTPUT.
                startPhotoZoom(mCaptureUri);
                return;
            }
        } else if (request == REQUEST_CODE_CROP_IMAGE) {
            mStatus = response == Activity.RESULT_OK ? 0 : 1;
            return;
        }

        mStatus = 1;
    }

    /**
     * Asks for a 1:1 crop scaled to 240x240 and saved as JPEG to mAvatarUri. return-data is false,
     * so the image is not returned as a bitmap in the result.
     */
    static public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 240);
        intent.putExtra("outputY", 240);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mAvatarUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);

        mActivity.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    /**
     * Handle returned by UploadHelper.upload for the latest upload; the status and result getters
     * pass it back to UploadHelper.
     */
    static int sLastUpload;

    static public void uploadImage(String urlString, String cookies){
        sLastUpload = UploadHelper.upload(mAvatarPath, "image/jpeg", urlString, cookies);
    }

    static public int getUploadStatus(){
        return UploadHelper.getUploadStatus(sLastUpload);
    }

    static public String getUploadResult(){
        return UploadHelper.getUploadResult(sLastUpload);
    }

    /**
     * Returns true if any method declared on this class with this name is both public and static,
     * so a caller can check a name before invoking it.
     */
    static public boolean isMethodStaticAndPublic(String name)
    {
        boolean result = false;
        Method[] ms = AvatarHelper.class.getDeclaredMethods();
        for( Method m : ms)
        {
            boolean isStaticAndPublic = ((Modifier.isStatic(m.getModifiers()))&&
                    (Modifier.isPublic(m.getModifiers())));
            if (isStaticAndPublic)
            {
                if (m.getName().equals(name))
                {
                    result = true;
                }
            }
        }
        return result;
    }
}
