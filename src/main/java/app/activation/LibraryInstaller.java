package app.activation;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs the SDK's native libraries (NbNames) that the system did not unpack: each is copied
 * from the APK's lib/&lt;abi&gt;/ folder into a private folder of the app and loaded from there.
 */
public final class LibraryInstaller {

    private static final String TAG = AppLog.tagOf(LibraryInstaller.class);

    private LibraryInstaller() {
    }

    /**
     * Installs every library that is missing from the app's native library folder.
     */
    public static void installLibraries(Context context) {
        for (String name : NbNames.NB_NAMES) {
            File unpacked = new File(context.getApplicationInfo().nativeLibraryDir, System.mapLibraryName(name));
            if (!unpacked.exists()) {
                installLibrary(context, name);
            }
        }
    }

    /**
     * Returns true once the library is copied and loaded; false if the APK has no copy for this
     * device's ABIs or it cannot be loaded.
     */
    public static boolean installLibrary(Context context, String name) {
        String fileName = System.mapLibraryName(name);
        File target = new File(context.getDir("nblib", Context.MODE_PRIVATE), fileName);
        String apk = context.getApplicationInfo().sourceDir;
        if (apk == null) {
            return false;
        }
        try (ZipFile zip = new ZipFile(apk)) {
            for (String abi : Build.SUPPORTED_ABIS) {
                ZipEntry entry = zip.getEntry("lib/" + abi + "/" + fileName);
                if (entry == null) {
                    continue;
                }
                // written beside it and then renamed: a copy loaded before keeps its file as mapped
                File part = new File(target.getPath() + ".part");
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                if (!part.renameTo(target)) {
                    throw new IOException("cannot rename " + part);
                }
                System.load(target.getAbsolutePath());
                return true;
            }
        } catch (IOException | UnsatisfiedLinkError e) {
            AppLog.LOG.beginEntry(TAG).appendString("installLibrary(").appendRaw(name).appendString(") failed: ")
                    .appendThrowable(e).newline();
        }
        return false;
    }
}
