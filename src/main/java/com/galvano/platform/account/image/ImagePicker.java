/*
 * Picks a profile image through the system picker and hands back a cached copy. pickImage stores
 * the application context and the listener, then starts the picker. onImagePickResult, reached
 * through the host's result forwarding, turns the result into a file or an error code. deliver
 * clears the listener before calling it, so each pick reports once. All state is held by the
 * single instance, so only one pick is pending at a time.
 */
package com.galvano.platform.account.image;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an image for the profile. pickImage starts the system picker with a plain
 * startActivityForResult on the given activity; its result must reach onImagePickResult, which
 * the host's onActivityResult forwarding does (JoypleActivityHelper, then Joyple.onActivityResult).
 * The picked image is copied into the app's cache directory, under the folder that the
 * "<package>.joyplefileprovider" FileProvider shares (res/xml/joyple_file_paths.xml), and that
 * file is handed to the listener.
 */
public class ImagePicker {
    private static final String TAG = JoypleUtil.GetClassTagName(ImagePicker.class);

    /**
     * Matched by isImagePickerResult; it differs from the 15002 the main screen's result uses.
     */
    private static final int PICK_IMAGE_REQUEST_CODE = 15001;

    /**
     * Cache sub folder shared by the file provider (cache-path "joyple_image").
     */
    private static final String IMAGE_DIR = "joyple_image";
    /**
     * One fixed name, so a new pick replaces the previous copy of the same type.
     */
    private static final String IMAGE_NAME = "profile_image";

    /**
     * Receives the picked image, on the thread that delivered the activity result.
     */
    public interface OnPickImageEventListner {
        /**
         * isSuccess with the copied file; otherwise errorCode and message (-510 the user cancelled,
         * -500 the image could not be read or no picker exists), and imageFile is null.
         */
        void onPick(boolean isSuccess, int errorCode, String message, File imageFile);
    }

    private static final class ImagePickerHolder {
        public static final ImagePicker INSTANCE = new ImagePicker();
    }

    public static ImagePicker getInstance() {
        return ImagePickerHolder.INSTANCE;
    }

    /**
     * The application context, so the activity is not retained while the picker is open.
     */
    private Context mContext;
    private OnPickImageEventListner mListener;

    private ImagePicker() {
    }

    public static boolean isImagePickerResult(int requestCode) {
        return requestCode == PICK_IMAGE_REQUEST_CODE;
    }

    /**
     * A second call before the first result replaces the first listener.
     */
    public void pickImage(Activity activity, OnPickImageEventListner listener) {
        mContext = activity.getApplicationContext();
        mListener = listener;

        // GET_CONTENT with CATEGORY_OPENABLE asks for content that can be opened as a stream,
        // which copyToCache needs.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            JoypleLogger.d(TAG + "no image picker: %s", e.getMessage());
            // With no picker, the error is delivered at once on the calling thread.
            deliver(false, -500, "No activity to pick an image", null);
        }
    }

    public void onImagePickResult(int requestCode, int resultCode, Intent data) {
        JoypleLogger.d(TAG + "onImagePickResult requestCode:%d resultCode:%d", requestCode, resultCode);
        // A null listener means no pick is pending, e.g. the result already came, so the result is
        // ignored.
        if (mListener == null) {
            return;
        }

        Uri uri = data == null ? null : data.getData();
        // A cancelled picker and an OK result without a URI are both reported as -510.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            deliver(false, -510, "User Cancel", null);
            return;
        }

        try {
            // The copy runs on the thread that delivered the result, before the listener is
            // called.
            deliver(true, 0, "", copyToCache(uri));
        } catch (IOException e) {
            JoypleLogger.d(TAG + "image copy failed: %s", e.getMessage());
            deliver(false, -500, "Unable to read the picked image: " + e.getMessage(), null);
        }
    }

    /**
     * Copies the picked content to cache/joyple_image/profile_image[.ext], the extension taken from
     * the content's MIME type; an earlier copy is overwritten.
     */
    private File copyToCache(Uri uri) throws IOException {
        ContentResolver resolver = mContext.getContentResolver();
        File dir = new File(mContext.getCacheDir(), IMAGE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }

        String type = resolver.getType(uri);
        // E.g. image/png gives "png" and the file profile_image.png; a type with no known
        // extension gives plain profile_image.
        String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        File file = new File(dir, extension == null ? IMAGE_NAME : IMAGE_NAME + "." + extension);

        InputStream in = resolver.openInputStream(uri);
        // openInputStream can return null for some providers, which is reported as an IOException.
        if (in == null) {
            throw new IOException("no content for " + uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // The nested finally blocks close the output, then the input, even when the copy
                // throws.
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    private void deliver(boolean isSuccess, int errorCode, String message, File imageFile) {
        // Cleared before the call, so a listener that calls pickImage again from onPick keeps its
        // new listener.
        OnPickImageEventListner listener = mListener;
        mListener = null;
        listener.onPick(isSuccess, errorCode, message, imageFile);
    }
}
