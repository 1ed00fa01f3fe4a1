/*
 * Adapts a URI to the javax.activation DataSource interface. Streams come straight from the
 * ContentResolver. The type and name are looked up through UtilsUri on every call and are not
 * cached.
 */
package com.dalbedex.inboxit.Helper;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class UriDataSource implements DataSource {

    private Uri uri;
    private ContentResolver contentResolver;

    public UriDataSource(Uri uri, ContentResolver contentResolver) {
        this.uri = uri;
        this.contentResolver = contentResolver;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return contentResolver.openInputStream(uri);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return contentResolver.openOutputStream(uri);
    }

    @Override
    public String getContentType() {
        // May return null when neither the provider nor the extension map knows the type; see
        // UtilsUri.getMimeType.
        return UtilsUri.getMimeType(uri, contentResolver);
    }

    @Override
    public String getName() {
        // Falls back in order from the provider's display name, to the last path segment, to the
        // default file name.
        return UtilsUri.getUriFileName(uri, contentResolver);
    }
}
