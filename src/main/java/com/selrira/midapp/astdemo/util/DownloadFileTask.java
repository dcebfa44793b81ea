/*
 * Downloads one URL in the background and hands the saved file to another app for viewing. The
 * constructor records the app's external files directory and holds the activity weakly.
 * onPreExecute shows an indeterminate progress dialog. doInBackground picks a free file name,
 * copies the stream from the web view handler into it, and derives the MIME type. onPostExecute
 * reads those fields back on the UI thread: PDFs open at once, other known types ask first, and an
 * unknown type only shows a toast.
 */
package com.selrira.midapp.astdemo.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.gui.Activity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Task to download file from a specified by url
 */
public class DownloadFileTask extends AsyncTask {

    /**
     * Weak so that the task does not keep the activity reachable while the download runs. UI steps
     * read the activity through get().
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Set by doInBackground and read on the UI thread afterwards. AsyncTask runs the background
     * step before onPostExecute, so no extra locking is used.
     */
    private File downloadedFile;
    private File storageDir;
    private String mimeType;
    protected ProgressDialog progressDialog;
    protected String fileName;

    public DownloadFileTask(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        storageDir = activity.getExternalFilesDir(null);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // params[0] must be the URL as a String; any further params are ignored.
        String urlString = (String) params[0];
        try {
            String[] urlStrings = urlString.split("[?#]")[0].split("/");
            if (urlStrings.length > 0) {
                fileName = urlStrings[urlStrings.length - 1];
            } else {
                fileName = "REPORT.pdf";
            }
            // A malformed URL throws here, before the target file is chosen, and leads to the
            // failure result.
            URL url = new URL(urlString);
            // The target name is chosen before the download starts. A name without a dot gets no
            // extension.
            downloadedFile = uniqueFile(fileName);
            InputStream inputStream = HandlerRegistry.getInstance().getWebViewHandler().openDownload(url);
            // A null stream from the handler counts as failure, and nothing has been written yet.
            if (inputStream == null) {
                return 1;
            }
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            // The whole body is read into memory one byte at a time before the file is opened. As
            // a result, a read failure leaves no partial file, but the full download is held in
            // memory.
            ByteArrayOutputStream bo = new ByteArrayOutputStream(8192);
            int i;
            while ((i = bufferedInputStream.read()) != -1) {
                bo.write((byte) i);
            }
            FileOutputStream fileOutputStream = new FileOutputStream(this.downloadedFile);
            fileOutputStream.write(bo.toByteArray());
            fileOutputStream.flush();
            fileOutputStream.close();
            bufferedInputStream.close();

            // The MIME type comes from the saved file's extension, not from the server. An
            // unmapped or missing extension leaves mimeType null.
            String extension = MimeTypeMap.getFileExtensionFromUrl(downloadedFile.toURI().toURL().toString());
            mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
            return 0;
        } catch (final Exception err) {
            Logger.logWithException(Log.DEBUG, "doInBackground failed.", err);
            err.getMessage();
            return 1;
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        // 0 means the file was saved. 1 covers every failure, which ends silently once the dialog
        // is dismissed.
        final Integer success = (Integer) o;

        // The dialog is dismissed before the activity check, so it is closed even when the
        // activity has gone.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (success == 0) {
            // TextUtils.equals accepts a null mimeType, so unknown types fall through to the
            // branches below.
            if (TextUtils.equals(mimeType, "application/pdf")) {
                openDownloadedFile();
            } else {
                if (mimeType != null) {
                    // One listener serves both buttons, and it acts only on the positive one.
                    DialogClickListener onClickListener = new DialogClickListener(this);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                    String message = activityRef.get().getResources().getString(R.string.display_document_text) + "\n\n" + downloadedFile.getName();
                    builder.setMessage(message);
                    builder.setPositiveButton(activityRef.get().getResources().getString(R.string.yes), onClickListener);
                    builder.setNegativeButton(activityRef.get().getResources().getString(R.string.no), onClickListener);
                    // The dialog is not cancelable, so the user must answer yes or no.
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    builder.show();
                } else {
                    String message = activityRef.get().getResources().getString(R.string.err_no_applications);
                    Toast.makeText(activityRef.get(), message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
        // The dialog is attached to AppUtils.getTopActivity(), not to the activity held by this
        // task.
        progressDialog = ProgressDialog.show(AppUtils.getTopActivity(), "", AppUtils.getTopActivity().getString(R.string.file_downloading), true);
    }

    /**
     * Returns a name in storageDir that is not yet taken, without creating the file. If "a.pdf"
     * exists it tries "a (1).pdf", then "a (2).pdf", and so on. Only the last dot splits the base
     * name from the extension, so "x.tar.gz" becomes "x.tar (1).gz".
     */
    private File uniqueFile(final String fileNameWithExt) {
        int counter = 0;
        File storageFile = new File(storageDir, fileNameWithExt);

        int dot = fileNameWithExt.lastIndexOf(".");
        if (dot < 0) {
            dot = fileNameWithExt.length();
        }
        String fileName = fileNameWithExt.substring(0, dot);
        String extension = fileNameWithExt.substring(dot, fileNameWithExt.length());

        while (storageFile.exists()) {
            counter++;
            storageFile = new File(storageDir, fileName + " (" + counter + ")" + extension);
        }

        return storageFile;
    }

    /**
     * Hands the file to whichever app handles ACTION_VIEW for mimeType. FileProvider builds a
     * content URI under the authority "<package>.provider", which needs a matching provider
     * declaration. Any failure, including the case where no app can open the file, is logged and
     * shown as a toast.
     */
    final void openDownloadedFile() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String authority = activityRef.get().getPackageName() + ".provider";
            Uri apkURI = FileProvider.getUriForFile(activityRef.get(), authority, downloadedFile);
            intent.setDataAndType(apkURI, mimeType);
            // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets the
            // receiving app open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activityRef.get().startActivity(intent);
        } catch (Exception e) {
            Logger.logWithException(Log.DEBUG, "openDownloadedFile failed.", e);
            String message = activityRef.get().getResources().getString(R.string.err_no_applications);
            Toast.makeText(activityRef.get(), message, Toast.LENGTH_LONG).show();
        }
    }
}
