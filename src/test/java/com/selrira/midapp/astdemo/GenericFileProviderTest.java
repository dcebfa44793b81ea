/*
 * Checks that a file in the app's external files directory gets a content URI from the
 * FileProvider registered under the package name plus ".provider", with that directory mapped to
 * the path name "downloads".
 */
package com.selrira.midapp.astdemo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GenericFileProviderTest {

    /** A downloaded file is shared through the provider that the manifest and res/xml/file_paths declare. */
    @Test
    public void downloadedFileGetsContentUriOfTheAppsProvider() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getExternalFilesDir(null), "report.pdf");
        // The file is created before its URI is asked for.
        file.createNewFile();

        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

        // The directory maps to "downloads", and the file name is kept as the last segment.
        assertEquals("content://com.selrira.midapp.astdemo.provider/downloads/report.pdf", uri.toString());
    }
}
