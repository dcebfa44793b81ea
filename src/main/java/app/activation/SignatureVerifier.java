/*
 * verify reads the expected hex digest from a resource, collects the paths of the mapped copies of
 * the first NbNames library from /proc/self/maps, and hashes each file on disk with SHA-256. The
 * recorded digest is read first, so a missing record throws even when the library is not loaded.
 * The first mismatch ends the check with a log entry.
 */
package app.activation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Checks the native library that this process has loaded (found in /proc/self/maps) against the
 * SHA-256 digest that the build recorded next to this class (nb.sha256, as sha256sum prints it).
 */
public final class SignatureVerifier {

    private static final String TAG = AppLog.tagOf(SignatureVerifier.class);

    private SignatureVerifier() {
    }

    /**
     * True only if the library is loaded and every mapped copy of it has the recorded digest.
     * A missing or unreadable digest record throws.
     */
    public static boolean verify() throws IOException, NoSuchAlgorithmException {
        String expected = recordedDigest();
        // Only the first entry of NbNames is checked. Its file name comes from mapLibraryName, as
        // lib<name>.so.
        Set<String> libraries = loadedLibraries(System.mapLibraryName(NbNames.NB_NAMES[0]));
        if (libraries.isEmpty()) {
            AppLog.LOG.beginEntry(TAG).appendString("native library not loaded").newline();
            return false;
        }
        for (String library : libraries) {
            // toHex yields uppercase digits while sha256sum prints lowercase, which is why the
            // comparison ignores case.
            if (!ByteUtils.toHex(digestOf(new File(library))).equalsIgnoreCase(expected)) {
                AppLog.LOG.beginEntry(TAG).appendString("digest mismatch: ").appendRaw(library).newline();
                return false;
            }
        }
        return true;
    }

    private static String recordedDigest() throws IOException {
        InputStream in = SignatureVerifier.class.getResourceAsStream("nb.sha256");
        if (in == null) {
            throw new IOException("no recorded digest of the native library");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"))) {
            String line = reader.readLine();
            String hex = line == null ? "" : line.trim().split("\\s+")[0];
            // SHA-256 yields 32 bytes, which is 64 hex digits.
            if (hex.length() != 64) {
                throw new IOException("malformed digest record");
            }
            return hex;
        }
    }

    private static Set<String> loadedLibraries(String fileName) throws IOException {
        Set<String> paths = new LinkedHashSet<String>();
        try (BufferedReader maps = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = maps.readLine()) != null) {
                int slash = line.indexOf('/');
                // A library usually has several file-backed mappings that all end with the same
                // path. The set keeps one path per file, in the order first seen.
                if (slash >= 0 && line.endsWith("/" + fileName)) {
                    // The path starts at the first slash, because the earlier columns hold the
                    // address range, permissions, offset, device and inode.
                    paths.add(line.substring(slash));
                }
            }
        }
        return paths;
    }

    private static byte[] digestOf(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        return digest.digest();
    }
}
