/*
 * Loads a native library from a private directory named "lib-<versionCode>", extracting it from
 * the app's own APK when it is missing there. loadLibrary maps the name to the platform file name,
 * for example "zbarjni" to "libzbarjni.so", and passes that file to System.load. On a miss it runs
 * unpackLibrariesOnce, which empties the directory and copies two libraries, iconv and zbarjni,
 * from the APK's lib/<abi>/ entries. The static librariesUnpacked flag allows one extraction
 * attempt per process, so any later miss fails without trying again.
 */
package com.selrira.midapp.astdemo.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class helps to load a library.
 * Unpack them if they are not extracted to the lib folder
 */
public class NativeLibLoader {

    private static boolean librariesUnpacked = false;

    private static File getLibraryDir(Context context) {
        int iPackageVersion;
        try {
            iPackageVersion = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unreadable version falls back to "lib-0"; getDir creates the directory if it does
            // not exist.
            iPackageVersion = 0;
        }
        return context.getDir("lib-" + iPackageVersion, Context.MODE_PRIVATE);
    }

    public static boolean loadLibrary(Context context, String LibraryName) {

        String libname = System.mapLibraryName(LibraryName);

        File libFile = new File(getLibraryDir(context), libname);

        Log.d("NATIVE FIX: ", " libfile absolutePath(): "+libFile.getAbsolutePath());

        // Extraction is tried only when the file is missing. Afterwards the same path is loaded,
        // so any name other than the two extracted ones still fails in System.load below.
        if (!libFile.exists() && (!unpackLibrariesOnce(context))) {
            Log.d("NATIVE FIX: ", "libfile does not exist OR unpackLibrariesOnce(context) == false");
            return false;
        }

        try {
            System.load(libFile.getAbsolutePath());
            return true;
        } catch (UnsatisfiedLinkError ule) {
            Log.d("NATIVE FIX: ", "Exception while executing  System.load(libFile.getAbsolutePath())");
            return false;
        }
    }

    private static boolean unpackLibrariesOnce(Context context) {

        // only the first call unpacks; later calls report failure
        if (librariesUnpacked) {
            return false;
        }

        // The flag is set before any work, so a failed extraction is not retried either.
        librariesUnpacked = true;

        File f = getLibraryDir(context);
        // Starts from an empty directory. deleteDir also removes the directory itself, which
        // getLibraryDir recreates further down.
        deleteDir(f);

        try {

            ApplicationInfo mAppInfo = context.getApplicationInfo();
            File zip = new File(mAppInfo.sourceDir);
            ZipFile mZipFile = new ZipFile(zip, ZipFile.OPEN_READ);

            ArrayList<String> libs = new ArrayList<String>();
            libs.add("iconv");
            libs.add("zbarjni");
            for (int i = 0, l = libs.size(); i < l; i++) {
                // Any ABI containing "armeabi", such as "armeabi-v7a", reads from lib/armeabi/.
                // Other ABIs, such as "x86", use their own folder name.
                String abi = Build.CPU_ABI;
                if (abi.contains("armeabi")) {
                    abi = "armeabi";
                }
                ZipEntry entry = mZipFile.getEntry("lib/" + abi + "/" + System.mapLibraryName(libs.get(i)));
                // One missing library aborts the whole extraction and wipes anything already
                // copied.
                if (entry == null) {
                    mZipFile.close();
                    deleteDir(f);
                    return false;
                }

                String add = System.mapLibraryName(libs.get(i));
                // getLibraryDir is called again instead of reusing f, because getDir recreates the
                // directory that was deleted above.
                File libfile = new File(getLibraryDir(context), add);
                InputStream entryStream = null;
                FileOutputStream fOut = null;

                try {
                    try {

                        boolean success = libfile.createNewFile();

                        // createNewFile returns false when the file already exists, and that case
                        // is treated as an I/O failure.
                        if (!success)
                            throw new IOException();

                        entryStream = mZipFile.getInputStream(entry);
                        fOut = new FileOutputStream(libfile);

                        byte[] buffer = new byte[16384];
                        int length;
                        while ((length = entryStream.read(buffer)) > 0) {
                            fOut.write(buffer, 0, length);
                        }

                    } finally {

                        // The nested finally closes the output stream even if closing the entry
                        // stream throws.
                        try {
                            if (entryStream != null) {
                                entryStream.close();
                            }
                        } finally {
                            if (fOut != null) {
                                fOut.close();
                            }
                        }

                    }

                    // The file is made readable and executable by everyone. setWritable(true)
                    // defaults to owner-only, so only the owner can write.
                    libfile.setReadable(true, false);
                    libfile.setExecutable(true, false);
                    libfile.setWritable(true);
                } catch (IOException e) {
                    // Removes the partial file and rethrows to the outer handler, which wipes the
                    // directory and returns false.
                    if (libfile.exists()) {
                        libfile.delete();
                    }
                    mZipFile.close();
                    throw e;
                }

            }

            mZipFile.close();

        } catch (IOException io) {
            deleteDir(f);
            return false;
        }
        return true;
    }

    /**
     * Deletes only the direct children and then the directory itself. A non-empty subdirectory
     * stays, and every error is ignored.
     */
    private static void deleteDir(File dir) {
        try {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    child.delete();
                }
            }
            dir.delete();
        } catch (Exception ex) {
        }
    }
}
