/*
 * Tests UtilsUri against Robolectric's content resolver shadow. A file name comes from the
 * provider's DISPLAY_NAME row, then the Uri's last path segment, then the default "file". A size
 * is counted from the stream when the provider gives no row. MIME types are cut down to their
 * top-level type with a wildcard.
 */
package com.dalbedex.inboxit.Helper;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.io.InputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsUriTest
{
    @Test
    public void fileNameComesFromTheProviderThenThePathThenTheDefault()
    {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri named = Uri.parse("content://media.example/items/17");
        // A cursor with one DISPLAY_NAME row makes the provider the source of the name.
        shadowOf(resolver).setCursor(named, names(new Object[][]{{"holiday.jpg"}}));
        assertEquals("holiday.jpg", UtilsUri.getUriFileName(named, resolver));

        // A provider without a row for it, and a file Uri: the last path segment.
        shadowOf(resolver).setCursor(Uri.parse("content://media.example/items/18"), names(new Object[0][]));
        assertEquals("18", UtilsUri.getUriFileName(Uri.parse("content://media.example/items/18"), resolver));
        assertEquals("a.pdf", UtilsUri.getUriFileName(Uri.parse("file:///sdcard/docs/a.pdf"), resolver));

        // No path at all: the default name.
        assertEquals("file", UtilsUri.getUriFileName(Uri.parse("mailto:me@example.com"), resolver));
    }

    private static RoboCursor names(Object[][] rows)
    {
        RoboCursor cursor = new RoboCursor();
        // One column is enough, since every row here holds only a name.
        cursor.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
        cursor.setResults(rows);
        return cursor;
    }

    @Test
    public void sizeWithoutAProviderRowIsCountedFromTheStream()
    {
        // A stream that cannot tell its length ahead (available() is 0), as a provider's pipe.
        Uri uri = Uri.parse("content://media.example/items/19");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new InputStream()
        {
            // 3 × 1024 = 3072 bytes to serve.
            private int left = 3 * 1024;

            @Override
            public int read()
            {
                // The post-decrement yields 3072 'x' bytes and then -1. available() is not
                // overridden, so the stream reports 0 bytes available.
                return left-- > 0 ? 'x' : -1;
            }
        });
        // 3072 bytes counted ÷ 1024 = 3 KB.
        assertEquals(3, UtilsUri.getUriSizeKbSafe(uri, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void genericMimeTypeKeepsOnlyTheTopLevelType()
    {
        assertEquals("image/*", UtilsUri.getGenericMimeType("image/jpeg"));
        assertEquals("application/*", UtilsUri.getGenericMimeType("application/vnd.ms-excel"));
        // A type without a slash gives an empty string, and so does null.
        assertEquals("", UtilsUri.getGenericMimeType("image"));
        assertEquals("", UtilsUri.getGenericMimeType(null));
    }
}
