package app.ixnovan.utsushite.copy.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.AppLinks;

/**
 * Picker to pick image.
 */
public class ImagePicker {

    /**
     * Each code encodes both the picker kind (QR or plain) and the API path. The four values must
     * stay distinct because isPictureRequest and isQrRequest classify results by code alone.
     */
    private static final int REQUEST_PICK_PICTURE_KITKAT = 1001;
    private static final int REQUEST_PICK_PICTURE_FROM_GALLERY = 1000;
    private static final int REQUEST_PICK_QR_PICTURE_FROM_GALLERY = 1002;
    private static final int REQUEST_PICK_QR_PICTURE_KITKAT = 1003;

    public static void startPicker(Activity context, boolean isQR) {
        MyApplication app = (MyApplication) context.getApplication();

        // KitKat and later use the document picker; older releases fall back to
        // ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            if (isQR) {
                context.startActivityForResult(intent, REQUEST_PICK_QR_PICTURE_KITKAT);
            } else {
                context.startActivityForResult(intent, REQUEST_PICK_PICTURE_KITKAT);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            // Replaces the ACTION_PICK set in the constructor, so the intent sent is
            // ACTION_GET_CONTENT.
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            if (isQR) {
                context.startActivityForResult(intent, REQUEST_PICK_QR_PICTURE_FROM_GALLERY);
            } else {
                context.startActivityForResult(intent, REQUEST_PICK_PICTURE_FROM_GALLERY);
            }
        }
    }

    public static boolean isPictureRequest(int requestCode) {
        switch (requestCode) {
            case REQUEST_PICK_PICTURE_FROM_GALLERY:
            case REQUEST_PICK_PICTURE_KITKAT:
                return true;
            default:
                return false;
        }
    }

    public static boolean isQrRequest(int requestCode) {
        switch (requestCode) {
            case REQUEST_PICK_QR_PICTURE_FROM_GALLERY:
            case REQUEST_PICK_QR_PICTURE_KITKAT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Acts only on successful plain-picture results and does nothing otherwise. On success it
     * finishes callingActivity and returns the picked URI with "recognition_mode" set to PICTURE.
     */
    public static void handlePictureResult(Activity callingActivity, int requestCode, int resultCode, Intent data) {
        if (isPictureRequest(requestCode) && resultCode == Activity.RESULT_OK) {
            // Hand the picked image back to the caller for recognition.
            Intent result = new Intent();
            result.putExtra("recognition_mode", AppLinks.InputSource.PICTURE);
            result.setData(data.getData());
            callingActivity.setResult(Activity.RESULT_OK, result);
            callingActivity.finish();
        }
    }

    /**
     * Same as handlePictureResult, with QR_PICTURE as the mode. Callers route a QR-picture choice
     * here by their own flag, whichever picker code it came back with.
     */
    public static void handleQrResult(Activity callingActivity, int requestCode, int resultCode, Intent data) {
        if ((isQrRequest(requestCode) || isPictureRequest(requestCode)) && resultCode == Activity.RESULT_OK) {
            // Hand the picked image back to the caller for QR recognition.
            Intent result = new Intent();
            result.setData(data.getData());
            result.putExtra("recognition_mode", AppLinks.InputSource.QR_PICTURE);
            callingActivity.setResult(Activity.RESULT_OK, result);
            callingActivity.finish();
        }
    }
}
