/*
 * Finds a URI's display name, MIME type, existence and size in KB, using the ContentResolver first
 * and path parsing or the extension map as fallbacks. The size lookup tries file length or a SIZE
 * query first, then counting stream bytes, then a full cursor query. It stops at the first result
 * other than Constants.INVALID_SIZE. getUriSizeKbSafe turns any exception from that chain into 0.
 */
package com.dalbedex.inboxit.Helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.dalbedex.inboxit.Constants;
import com.dalbedex.inboxit.Logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class UtilsUri {
    private static final String TAG = UtilsUri.class.getSimpleName();

    public static String getUriFileName(Uri uri, ContentResolver contentResolver) {
        // content and file URIs are first asked for a display name; other schemes go straight to
        // path parsing.
        if (uri.getScheme() != null &&
                (uri.getScheme().equals("content") || uri.getScheme().equals("file"))) {
            Cursor cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    // An empty cursor or a null name falls through to path parsing. The finally
                    // closes the cursor on every route, including the early return.
                    if (cursor.moveToFirst()) {
                        String fileBaseName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        if (fileBaseName != null) {
                            return fileBaseName;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        // "/storage/x/photo.jpg" gives "photo.jpg", while a path without "/" is returned whole.
        String fileBaseName = uri.getPath();

        // uri.getPath(): filtering out the full file path
        if (fileBaseName != null) {
            int startIndex = fileBaseName.lastIndexOf('/');
            if (startIndex != -1) {
                fileBaseName = fileBaseName.substring(startIndex + 1);
            }

            return fileBaseName;
        }

        // Reached only when the URI has no path.
        return Utils.getDefaultFileName();
    }

    public static String getMimeType(Uri uri, ContentResolver contentResolver) {
        String mimeType;

        // content URIs ask the provider. Other URIs use the extension in the URI string,
        // lowercased so that "A.JPG" and "a.jpg" look up the same key.
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            mimeType = contentResolver.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        return mimeType;
    }

    public static boolean isFileExists(Uri uri, ContentResolver contentResolver) {
        // Existence means only that the provider returned a cursor. An empty cursor still counts
        // as found, and exceptions from the query are not caught here.
        Cursor cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);

        boolean isFound = cursor != null;

        if (cursor != null) {
            cursor.close();
        }

        return isFound;
    }

    /**
     * Returns image/*, video/*, etc.
     */
    public static String getGenericMimeType(String mimeType) {
        if (mimeType == null) {
            return "";
        }

        int idx = mimeType.indexOf("/");
        if (idx == -1) {
            return "";
        }

        return mimeType.substring(0, idx) + "/*";
    }

    public static long getUriSizeKbSafe(Uri uri, Context context) {
        long uriSizeKb;

        try {
            // A failure anywhere in the chain is logged as non-fatal and reported as 0 KB, so
            // callers never see an exception.
            uriSizeKb = getUriSizeKb(uri, context);
        } catch (Exception e) {
            Logger.logNonFatalException(context, TAG, "Error getting attachment size, continuing without", e);
            uriSizeKb = 0;
        }

        return uriSizeKb;
    }

    private static long getUriSizeKb(Uri uri, Context context) throws Exception {
        long uriSizeKb;

        // The order matters: cheap lookups first, the full stream read second, and the throwing
        // cursor query last.
        uriSizeKb = getUriSizeByFileScheme(uri, context);

        if (uriSizeKb != Constants.INVALID_SIZE) {
            // success
            return uriSizeKb;
        }

        uriSizeKb = getUriSizeByInputStream(uri, context);

        if (uriSizeKb != Constants.INVALID_SIZE) {
            return uriSizeKb;
        }

        // Last resort: its exceptions propagate to getUriSizeKbSafe.
        uriSizeKb = getUriSizeByContentResolver(uri, context);
        return uriSizeKb;
    }

    private static long getUriSizeByContentResolver(Uri uri, Context context) throws Exception {
        long sizeKb;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            throw new Exception("null cursor or no items, uri=" + uri.toString());
        }

        // can also be just OpenableColumns.SIZE
        int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        if (columnIndex == -1) {
            // no SIZE column
            cursor.close();
            throw new Exception("no SIZE column for uri=" + uri.toString());
        }

        sizeKb = cursor.getLong(columnIndex);
        cursor.close();

        // Integer division truncates, so 1536 bytes gives 1 and anything under 1024 bytes gives 0.
        sizeKb /= 1024;

        return sizeKb;
    }

    private static long getUriSizeByInputStream(Uri uri, Context context) {
        try {
            // A null stream goes straight to INVALID_SIZE. Counting reads the whole content, so
            // the time taken grows with the size.
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                try {
                    // Counts the bytes up to the end of the stream, in whole KB. An IOException
                    // falls through to INVALID_SIZE.
                    long size = 0;
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        size += read;
                    }
                    return size / 1024;
                } finally {
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            // ignored
        }

        return Constants.INVALID_SIZE;
    }

    private static long getUriSizeByFileScheme(Uri uri, Context context) throws Exception {
        long uriSizeKb;

        String scheme = uri.getScheme();
        if (scheme == null) {
            return Constants.INVALID_SIZE;
        }

        // File.length returns 0 for a missing file, so a missing file yields 0 KB here and the
        // other strategies are not tried.
        if (scheme.equals("file")) {
            if (uri.getPath() == null) {
                throw new Exception("URI file scheme but no path, uri=" + uri.toString());
            }

            File file = new File(uri.getPath());
            uriSizeKb = file.length() / 1024;
            return uriSizeKb;
        }

        // The four-argument query overload below needs API 26, so older versions skip it and fall
        // through to the stream count.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Constants.INVALID_SIZE;
        }

        if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            final String[] sizeProjection = {
                    MediaStore.MediaColumns.SIZE
            };
            Cursor cursor = context.getContentResolver().query(uri, sizeProjection, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex(sizeProjection[0]))) {
                        // The size is read as text and parsed, so a non-numeric value throws
                        // NumberFormatException, which getUriSizeKbSafe turns into 0.
                        uriSizeKb = Long.parseLong(cursor.getString(cursor.getColumnIndex(sizeProjection[0]))) / 1024;
                        return uriSizeKb;
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        // Other schemes, or a content query with no row or no size, fall through to the stream
        // method.
        return Constants.INVALID_SIZE;
    }
}
