/*
 * Builds files and content Uris for camera and video capture, starts the capture apps and
 * galleries for a result, and turns a picked Uri back into a file path. A caller makes a file with
 * getCaptureImageOrVideoFilePath, wraps it with getUriFromFile and hands that Uri to launchCamera
 * or launchCameraForVIDEO, so the capture app writes straight into that file. The outcome comes
 * back to the activity's onActivityResult under the request code given here. getPath serves the
 * other direction, for Uris returned by the gallery pickers.
 */
package com.solnemex.lastanswer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

public class Util {

    /** Must match the authority of GenericFileProvider in the manifest. */
    private static final String FILE_PROVIDER_AUTHORITY = "com.solnemex.lastanswer.provider";

    /**
     * A new file for the camera to write to: a .jpg under Pictures for "image", a .mp4 under
     * Movies for "video".
     */
    public static File getCaptureImageOrVideoFilePath(Context context, String type) {
        // Any other type, null included, counts as an image; calling equals on the literal keeps a
        // null type from throwing.
        boolean isVideo = "video".equals(type);
        File folder = context.getExternalFilesDir(isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        // Creates the folder on first use and does nothing when it already exists.
        folder.mkdirs();
        // At a clock of 1700000000000 ms an image is named IMG_1700000000000.jpg, so names differ
        // only by the millisecond.
        return new File(folder, (isVideo ? "VID_" : "IMG_") + System.currentTimeMillis() + (isVideo ? ".mp4" : ".jpg"));
    }

    public static Uri getUriFromFile(Context context, File file) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths the
        // provider is set to share.
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    public static void launchCamera(Activity activity, int requestCode, Uri output) {
        launchCapture(activity, MediaStore.ACTION_IMAGE_CAPTURE, requestCode, output);
    }

    public static void launchCameraForVIDEO(Activity activity, int requestCode, Uri output) {
        launchCapture(activity, MediaStore.ACTION_VIDEO_CAPTURE, requestCode, output);
    }

    private static void launchCapture(Activity activity, String action, int requestCode, Uri output) {
        Intent intent = new Intent(action);
        // EXTRA_OUTPUT makes the capture app write the full result into this Uri, so the result
        // Intent may carry no data and the caller reads back its own file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // Another app cannot open this content Uri by itself; the read and write grants let the
        // capture app write into it.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The picture gallery; several pictures may be picked. */
    public static void launchGalleryIntent(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // When several pictures are chosen they come back as ClipData rather than through getData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launchGalleryForVideo(Activity activity, int requestCode) {
        // ACTION_PICK on the video collection returns the content Uri of a single video.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The file behind a picked Uri: a file Uri's own path, or the media store's data column. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Stays empty when the query gives no cursor or no row.
        String path = "";
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider's cursor
                // has no data column.
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
