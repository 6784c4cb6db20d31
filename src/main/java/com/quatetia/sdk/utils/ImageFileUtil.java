/*
 * Holds two separate image helpers. compressImage decodes a file at reduced resolution, using a
 * bounds-only pass to pick a sample size, then writes it as JPEG at the given quality to the
 * output path, replacing any existing file. getPathFromUri turns a content or document Uri into a
 * file path by matching its authority and querying the media or downloads providers, with
 * getDataColumn doing the single-row lookup.
 */
package com.quatetia.sdk.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;

public class ImageFileUtil {

    public static String compressImage(String in, String out, int quality) {
        // If the file cannot be decoded the bitmap is null; the exception this causes is caught
        // below, so the output path is still returned with nothing written.
        Bitmap bm = decodeSampledBitmap(in);
        File outFile = new File(out);
        try {
            // A new file needs its parent folders first; an existing one is deleted so the stream
            // starts empty.
            if (!outFile.exists()) {
                outFile.getParentFile().mkdirs();
            } else {
                outFile.delete();
            }

            try (FileOutputStream stream = new FileOutputStream(outFile)) {
                bm.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outFile.getPath();
    }

    private static Bitmap decodeSampledBitmap(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight without allocating pixels, so the sample
        // size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options) {
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > 400 || width > 240) {
            // Example: a 1200x800 image gives min(round(3.0), round(2.0)) = 2, so each side is
            // halved.
            return (int) Math.min(Math.round(height / 400.0), Math.round(width / 400.0));
        } else {
            return 1;
        }
    }

    public static String getPathFromUri(Context context, Uri uri) {
        String picturePath = "";

        // This query only tests whether the resolver knows the Uri; a null cursor falls back to
        // the Uri's own path.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }

        if (uri.toString().contains("content://com.android.providers.media.documents/document/image")) {
            String fullId = Uri.decode(uri.toString());
            // Takes the text after the last colon of the decoded Uri as the image row id, e.g.
            // "image:42" gives "42".
            final String id = fullId.substring(fullId.lastIndexOf(":") + 1);

            String selection = " _id = ?";
            Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, new String[]{id}, null);
            if (c != null && c.moveToFirst()) {
                int image_index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                picturePath = c.getString(image_index);
            }

            if (c != null && !c.isClosed()) {
                c.close();
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return picturePath;
        }
        // Closed here because the branches below open their own cursors.
        cursor.close();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=?";
                // docId has the form type:id, so its second part is the row id looked up in the
                // images table.
                picturePath = getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, new String[]{id});
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                if (docId.startsWith("raw:")) {
                    // Dropping the four-character "raw:" prefix leaves a direct file path.
                    picturePath = docId.substring(4);
                } else if (TextUtils.isDigitsOnly(docId)) {
                    // A numeric docId becomes the last path segment of the public downloads Uri.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                                    Long.valueOf(docId));
                    picturePath = getDataColumn(context, contentUri, null, null);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            String author = uri.getAuthority();
            if (author.equals("media")) {
                picturePath = getDataColumn(context, uri, null, null);
            } else if (author.equals("com.pcb.mall.fileprovider")) {
                // For this authority the path is built from the external Pictures folder plus the
                // Uri's last segment, with no query.
                picturePath = Environment.getExternalStorageDirectory() + "/Pictures/" + uri.getLastPathSegment();
            }
        }

        // Stays empty when no branch matches, but is null when a lookup ran and found no row.
        return picturePath;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
        // Stays null when the query returns no cursor or no row.
        String path = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }

        return path;
    }

}
