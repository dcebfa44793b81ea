/*
 * Writes log entries as a chain of fragments, each encoded by LogFormat and passed to one native
 * SdkInterface call. An entry starts with beginEntry, which writes "$$", the tag, "/", the thread
 * name and " - ", continues with append calls and ends with newline(). The synchronized appends
 * lock the single enum constant only for their own fragment, so fragments from entries on
 * different threads can interleave between calls. The class also asks the media scanner to index
 * the rotated SDK log files.
 */
package app.activation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Environment;

import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.io.File;

public enum AppLog {
	LOG;
	
	public AppLog appendEscaped(String raw) {
		this.write(LogFormat.escape(raw));
		return this;
	}
    
    // Logging methods
    
    private SdkInterface nativeLog = new SdkInterface();
    
    public synchronized AppLog appendBoolean(boolean value) {
        this.write(Boolean.toString(value));
        return this;
    }
    
    public synchronized AppLog appendDouble(double value) {
        this.write(Double.toString(value));
        return this;
    }
    
    /**
     * Prefixes the number with a dollar sign, for example 42 is written as "$42"; dollarString
     * returns the same text without writing it.
     */
    public synchronized AppLog appendDollarInt(int value) {
        this.write("$" + value);
        return this;
    }
    
    public synchronized String dollarString(int value) {
        return "$" + value;
    }
    
    public synchronized String passthrough(String s) {
    	return s;
    }
    
    public synchronized <E extends Enum<E>> AppLog appendEnum(E value) {
    	// A null enum is written as the text "null".
    	String s = value == null ? "null" : value.toString();
        this.write(s);
        return this;
    }
    
    public synchronized AppLog appendInt(int value) {
        this.write(Integer.toString(value));
        return this;
    }
    
    public synchronized AppLog appendLong(long value) {
        this.write(Long.toString(value));
        return this;
    }
    
    public synchronized AppLog appendRaw(String value) {
        this.write(value);
        return this;
    }
    
    public synchronized AppLog appendSslError(SslError error) {
        // Writes the primary error code, a colon and a space, then the error's own text, for
        // example "3: " followed by toString().
        this.write("" + error.getPrimaryError() + ": " + error.toString());
        return this;
    }
    
    public synchronized AppLog appendString(String value) {
        this.write(value);
        return this;
    }
    
    public synchronized AppLog append(Object value) {
        this.write(String.valueOf(value));
        return this;
    }
    
    /**
     * A value that comes from outside (a name, a status, a message) is escaped like appendEscaped.
     */
    public synchronized AppLog appendValue(Object value) {
        // String.valueOf turns null into "null" before escaping.
        this.write(LogFormat.escape(String.valueOf(value)));
        return this;
    }
    
    public synchronized AppLog appendThrowable(Throwable val) {
        if (val == null) {
            this.write(null);
            return this;
        }
        StringBuilder sb = new StringBuilder();
        Throwable cause;
        // The Throwable's monitor is held while its message, trace and cause are read.
        synchronized (val) {
            sb.append(val.toString());
            StackTraceElement[] caller = val.getStackTrace();
            for (StackTraceElement e : caller)
                sb.append("\n\tat ").append(e);
            cause = val.getCause();
            // Causes are printed with frames shared with the enclosing trace left out.
            if (cause != null) AppLog.appendCause(sb, cause, caller);
        }
        this.write(sb.toString());
        return this;
    }
    
    /**
     * Appends the Throwable's cause by stripping common stack.
     */
    private static void appendCause(StringBuilder sb, Throwable cause, StackTraceElement[] caller) {
        StackTraceElement[] trace = cause.getStackTrace();
        // Walks both traces from their last frame while frames match. For example, a 5-frame cause
        // under a 4-frame caller whose last three frames match stops with m at 1, prints frames 0
        // and 1, then "... 3 more".
        int m = trace.length - 1;
        int n = caller.length - 1;
        while (m >= 0 && n >= 0  &&  trace[m].equals(caller[n])) {
            m--;
            n--;
        }
        
        int common = trace.length - 1 - m;
        sb.append("\nCaused by: ").append(cause);
        for (int i=0; i<=m; i++)
            sb.append("\n\tat ").append(trace[i]);
        if (common != 0)
            sb.append("\n\t... ").append(common).append(" more");
        
        // Each deeper cause is compared against this cause's full trace, not the top-level one.
        cause = cause.getCause();
        if (cause != null) AppLog.appendCause(sb, cause, trace);
    }
    
    private void write(String value) {
        // Every fragment, including the newline, goes through LogFormat.encode before the native
        // call.
        this.nativeLog.nb_16(LogFormat.encode(value));
    }
    
    public synchronized void newline() {
        this.nativeLog.nb_16(LogFormat.encode("\n"));
    }
    
    public static String tagOf(Class<?> klazz) {
        return klazz.getSimpleName();
    }
    
    public static String simpleNameOf(Object o) {
        return o.getClass().getSimpleName();
    }
    
    public synchronized AppLog beginEntry(String tag) {
        // "$$" marks the start of an entry.
        this.write("$$");
        this.write(tag);
        this.appendString("/");
        this.write(Thread.currentThread().getName());
        this.appendString(" - ");
        return this;
    }
    
    @Deprecated
    public synchronized AppLog appendPrefixed(String value) {
        this.write("$$" + value);
        return this;
    }

    /**
     * Sends a MEDIA_SCANNER_SCAN_FILE broadcast message for a file relative to the external storage's root directory.
     * <p>This function has no effect for files that do not exist.</p>
     * 
     * @param context the context to send the broadcast from.
     * @param relativePath the path of the file relative to the root of the external storage. 
     */
    private void scanMediaFile(Context context, String relativePath) {
        File file = new File(Environment.getExternalStorageDirectory().getPath(), relativePath);
        if (!file.exists()) return;

        @SuppressWarnings("deprecation")
        Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        i.setData(Uri.fromFile(file));
        context.sendBroadcast(i);
    }
    
    /**
     * Sends a broadcast message for each log file to the media scanner.
     */
    public void scanLogFiles(Context c) {
        // The five fixed names cover the main log file and four numbered ones; any failure is
        // swallowed, so scanning never throws.
        try {
            this.scanMediaFile(c, "astSdkLogging.dat");
            this.scanMediaFile(c, "astSdkLogging.dat.1");
            this.scanMediaFile(c, "astSdkLogging.dat.2");
            this.scanMediaFile(c, "astSdkLogging.dat.3");
            this.scanMediaFile(c, "astSdkLogging.dat.4");
        }
        catch (Throwable cause) {}
    }


}
