/*
 * Sends HTTP requests through native SDK calls, with each instance tied to the thread that created
 * it, whose id is its native handle. Under a lock, transfer checks state, loads trusted
 * certificates once, adds CookieManager cookies and runs the request, then fetches the body and
 * headers and copies Set-Cookie values back. cancel and abort close the instance for good. The
 * cookie switch and the SdkInterface are static, so every instance and the static cookie helpers
 * share them.
 */
package app.activation;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import app.bridge.http.ConnectionStatus;
import app.bridge.http.Describable;
import app.bridge.http.HttpMethod;
import app.bridge.http.HttpRequest;
import app.bridge.http.StatusProvider;
import com.selrira.midapp.ast.sdk.sdkapi.ContextHolder;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class HttpTransfer implements StatusProvider {
    /**
     * Matched case-sensitively at the start of a header; "Set-Cookie: a=1; Path=/" yields "a=1;
     * Path=/" once the prefix is cut off and the rest trimmed.
     */
    private static final String SET_COOKIE_HEADER = "Set-Cookie:";
    private static final String tag = AppLog.tagOf(HttpTransfer.class);

    /**
     * Map shared with the creator and keyed by thread id; cancel removes this instance's entry
     * while synchronized on the map.
     */
    private HashMap<Long, StatusProvider> sessions;
    /**
     * transfer and cancel act only on this thread, and every native call gets this id.
     */
    private long threadId;
    /**
     * Cleared by cancel and abort and never set back to true.
     */
    private Boolean connected = true;
    /**
     * Set only when loadTrustedCerts succeeds, so a failed load is tried again on the next
     * transfer.
     */
    private boolean initialized;
    private static boolean cookieSyncEnabled = true;

    private static SdkInterface sdk = new SdkInterface();
    /**
     * Held for the whole of transfer; abort probes it with tryLock.
     */
    private ReentrantLock lock = new ReentrantLock();

    public HttpTransfer(HashMap<Long, StatusProvider> sessions) {
        threadId = Thread.currentThread().getId();
        this.sessions = sessions;
        initialized = false;
    }

    /**
     * From any thread but the owner, it logs and returns WRONG_THREAD without changing anything.
     */
    @Override
    public ConnectionStatus cancel() {
        ConnectionStatus result = ConnectionStatus.WRONG_THREAD;
        if (Thread.currentThread().getId() != threadId) {
            AppLog.LOG.beginEntry(tag)
                    .appendRaw(ConnectionStatus.WRONG_THREAD.name())
                    .appendString(" ")
                    .appendLong(threadId)
                    .newline();
        } else {
            connected = false;
            sdk.nb_6b(threadId);
            synchronized (sessions) {
                sessions.remove(threadId);
            }
            result = ConnectionStatus.OK;
        }

        return result;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Callable from any thread. If a transfer holds the lock, only nb_6a runs here, and transfer
     * calls nb_6b itself after unlocking because it then finds connected false; otherwise nb_6b
     * runs at once.
     */
    public void abort() {
        connected = false;
        if (!lock.tryLock()) {
            sdk.nb_6a(threadId);
        } else {
            sdk.nb_6b(threadId);
            lock.unlock();
        }
    }

    /**
     * Carries the status, native code and HTTP status to the catch in transfer; httpStatus stays
     * -1 except for HTTP status errors.
     */
    private class TransferException extends Exception {
        private static final long serialVersionUID = 4543869596318325148L;
        ConnectionStatus error;
        int nativeCode;
        int httpStatus;

        public TransferException(ConnectionStatus err, int nativeErr) {
            error = err;
            nativeCode = nativeErr;
            httpStatus = -1;
        }

        public TransferException(ConnectionStatus err, int nativeErr, int statusCode) {
            error = err;
            nativeCode = nativeErr;
            httpStatus = statusCode;
        }
    }

    /*
     * Copy the Set-Cookie headers from the response to the CookieManager
     */
    private void syncCookies(HttpRequest request, List<String> headers) {
        // Each matching header is stored for the request URL, and the store is synced once after
        // the loop.
        CookieSyncManager cookieManager = CookieSyncManager.createInstance(ContextHolder.INSTANCE.getContext());
        CookieManager manager = getCookieManager();
        for (String header : headers) {
            if (header.startsWith(SET_COOKIE_HEADER)) {
                String cookieHeader = header.substring((SET_COOKIE_HEADER.length())).trim();
                AppLog.LOG.beginEntry(tag).appendString("update CookieStore").newline();
                manager.setCookie(request.getUrl(), cookieHeader);
            }
        }
        cookieManager.sync();
    }

    /**
     * clearCookies runs first, so nb_13 gets the old value and the store is emptied whether
     * cookies are being turned on or off; only then is the new value stored and sent.
     */
    public static void setCookieSyncEnabled(boolean aCookieSyncEnabled) {
        clearCookies();
        cookieSyncEnabled = aCookieSyncEnabled;
        sdk.nb_13(aCookieSyncEnabled);
    }

    /*
     * Replace the Cookie headers of the request with the cookies the CookieManager holds for its URL
     */
    private List<String> addCookiesToRequest(HttpRequest request) {
        // Edits the list that getHeaders returns in place, so that list must allow remove and add.
        // With sync on, every "Cookie:" header is dropped even if the manager has nothing for the
        // URL; if the manager has "a=1", one "Cookie: a=1" header is added.
        List<String> headers = request.getHeaders();
        if (cookieSyncEnabled) {
            CookieSyncManager cookieManager = CookieSyncManager.createInstance(ContextHolder.INSTANCE.getContext());
            CookieManager manager = getCookieManager();
            cookieManager.sync();

            String cookie = manager.getCookie(request.getUrl());

            Iterator<String> iterator = headers.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().startsWith("Cookie:")) {
                    iterator.remove();
                }
            }

            if (cookie != null) {
                String cookieHeader = "Cookie: " + cookie;
                AppLog.LOG.beginEntry(tag)
                        .appendString("CookieManager provided a cookie for transfer on ")
                        .appendEscaped(request.getUrl())
                        .newline();
                headers.add(cookieHeader);
            }
        }

        return headers;
    }

    /**
     * A result of 0 is success, and any other result becomes a TransferException. The specific
     * codes are tested before the ranges, and a value above 1000 is an HTTP status plus 1000: 1404
     * gives HTTP_STATUS with httpStatus 404, while 1000 itself falls to INTERNAL_ERROR.
     */
    private void executeRequest(HttpRequest request) throws TransferException {
        boolean post = (request.getMethod() == HttpMethod.POST);
        List<String> headers = addCookiesToRequest(request);
        String[] headerArray = headers.toArray(new String[headers.size()]);
        int result = sdk.nb_3a(threadId, ByteUtils.toBytes(request.getUrl()),
                request.getBody(), request.getTimeout(),
                post, headerArray);

        if (result == 151 ||
                result == 158 ||
                result == 159 ||
                result == 160 ||
                result == 183) {
            AppLog.LOG.beginEntry(tag).appendString("nb_3 returned SSL error ")
                    .appendInt(result)
                    .newline();
            throw new TransferException(ConnectionStatus.SSL_ERROR, result);
        } else if (result == 128) {
            AppLog.LOG.beginEntry(tag).appendString("nb_3 returned connection error ")
                    .appendInt(result)
                    .newline();
            throw new TransferException(ConnectionStatus.CONN_TIMEOUT, result);
        } else if (result == 106) {
            AppLog.LOG.beginEntry(tag).appendString("nb_3 returned connection error ")
                    .appendInt(result)
                    .newline();
            throw new TransferException(ConnectionStatus.CONN_FAILED, result);
        } else if (result == 142) {
            AppLog.LOG.beginEntry(tag).appendString("nb_3 returned connection aborted ")
                    .appendInt(result)
                    .newline();
            throw new TransferException(ConnectionStatus.CONN_ABORTED, result);
        } else if (result == 2) {
            AppLog.LOG.beginEntry(tag).appendString("nb_3 returned ERROR_NOT_INITIALIZED ")
                    .appendInt(result)
                    .newline();
            throw new TransferException(ConnectionStatus.CONN_CLOSED, result);
        } else if (result > 1000) {
            AppLog.LOG.beginEntry(tag).appendString("nb_3 returned http error ")
                    .appendInt(result)
                    .newline();
            throw new TransferException(ConnectionStatus.HTTP_STATUS, result, result - 1000);
        } else if (result != 0) {
            AppLog.LOG.beginEntry(tag).appendString("nb_3 returned internal error ")
                    .appendInt(result)
                    .newline();
            throw new TransferException(ConnectionStatus.INTERNAL_ERROR, result);
        }
    }

    /**
     * Pushes the current cookie setting to native code, then empties the CookieManager store.
     */
    public static void clearCookies() {
        applyCookieSetting();
        clearCookieStore();
    }

    private static void applyCookieSetting() {
        sdk.nb_13(cookieSyncEnabled);
    }

    /**
     * Gives up silently if no CookieManager can be obtained. Otherwise it waits 200 ms, and while
     * cookies remain it removes them all, syncs and waits 100 ms before checking again, so one
     * removal takes 300 ms in all; an interrupted sleep does not end the loop.
     */
    public static void clearCookieStore() {
        CookieSyncManager cookieManager = CookieSyncManager.createInstance(ContextHolder.INSTANCE.getContext());
        CookieManager manager;
        try {
            manager = getCookieManager();
        } catch (RuntimeException e) {
            return;
        }
        cookieManager.sync();

        long sleep = 200;
        while (true) {
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                AppLog.LOG.beginEntry(tag).appendString("Failed to sleep").newline();
            }

            if (!manager.hasCookies()) {
                break;
            }

            manager.removeAllCookie();
            cookieManager.sync();
            sleep = 100;
        }
    }

    /**
     * Makes up to six attempts: the first five failures (i = 0 to 4) each log and sleep 200 ms,
     * and the sixth failure is rethrown, about one second in all. Interrupted sleeps are ignored.
     */
    private static CookieManager getCookieManager() {
        CookieManager manager;
        int i = 0;
        while (true) {
            try {
                manager = CookieManager.getInstance();
                break;
            } catch (RuntimeException e) {
                if (i < 5) {
                    AppLog.LOG.beginEntry(tag)
                            .appendString("Failed to get a CookieManager instance, try again in 200ms")
                            .appendThrowable(e)
                            .newline();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    AppLog.LOG.beginEntry(tag).appendString("Failed to get a CookieManager instance and failed to recover")
                            .appendThrowable(e)
                            .newline();
                    throw e;
                }
            }
            i++;
        }
        return manager;
    }

    /**
     * A read failure becomes NOT_AVAILABLE with the TRUSTED_CERTS_PEM_READ_ERROR code, an nb_11
     * result of 15 becomes INTERNAL_ERROR, and any other non-zero result becomes
     * INVALID_PARAMETER; only 0 marks the instance initialized.
     */
    private void loadTrustedCerts() throws TransferException {
        int result;
        byte[] trustedCerts;
        try {
            trustedCerts = ConfigStorage.INSTANCE.readTrustedCerts();
        } catch (IOException e) {
            AppLog.LOG.beginEntry(tag)
                    .appendRaw(ErrorCode2.TRUSTED_CERTS_PEM_READ_ERROR.name())
                    .newline();
            throw new TransferException(ConnectionStatus.NOT_AVAILABLE, ErrorCode2.TRUSTED_CERTS_PEM_READ_ERROR.code);
        }
        result = sdk.nb_11(this.threadId, trustedCerts);
        AppLog.LOG.beginEntry(tag)
                .appendString("nb_11 returned ")
                .appendInt(result)
                .newline();
        if (result == 15) {
            throw new TransferException(ConnectionStatus.INTERNAL_ERROR, result);
        } else if (result != 0) {
            // nb_11 returned an error
            throw new TransferException(ConnectionStatus.INVALID_PARAMETER, result);
        }
        this.initialized = true;
    }

    /**
     * The lock is taken before any check, and each early return releases it. The checks run in the
     * order closed, wrong thread, null request, so a closed instance answers CONN_CLOSED with
     * native code 2 even when called from another thread.
     */
    public Describable transfer(HttpRequest request) {
        AppLog.LOG.beginEntry(tag).appendString("-> transfer()").newline();
        lock.lock();
        TransferResponse.ResponseBuilder builder = new TransferResponse.ResponseBuilder();
        byte[] result;
        if (!this.connected) {
            AppLog.LOG.beginEntry(tag)
                    .appendEnum(ConnectionStatus.CONN_CLOSED)
                    .appendString(" ")
                    .appendLong(threadId)
                    .newline();
            lock.unlock();
            return builder.setStatus(ConnectionStatus.CONN_CLOSED).setHttpStatus(-1).setNativeCode(2).build();

        } else if (Thread.currentThread().getId() != threadId) {
            AppLog.LOG.beginEntry(tag)
                    .appendEnum(ConnectionStatus.WRONG_THREAD)
                    .appendString(" ")
                    .appendLong(threadId)
                    .newline();
            lock.unlock();
            return builder.setStatus(ConnectionStatus.WRONG_THREAD).setHttpStatus(-1).build();
        } else if (request == null) {
            AppLog.LOG.beginEntry(tag)
                    .appendEnum(ConnectionStatus.INVALID_PARAMETER)
                    .appendString(": request is null")
                    .newline();
            lock.unlock();
            return builder.setStatus(ConnectionStatus.INVALID_PARAMETER).setHttpStatus(-1).build();
        } else {
            // A failure here only records its status in the builder; finally still fetches the
            // body and headers, so an error response can carry them too.
            try {
                if (!this.initialized) {
                    loadTrustedCerts();
                }
                executeRequest(request);
            } catch (TransferException e) {
                // builds error response
                builder.setStatus(e.error).setNativeCode(e.nativeCode).setHttpStatus(e.httpStatus).build();
            } finally {
                // get response from core
                result = sdk.nb_4(threadId);

                if (result != null) {
                    builder.setBody(result);
                }

                // sync the cookies here if applicable
                List<String> headers = Arrays.asList(sdk.nb_12(threadId));
                builder.setHeaders(headers);
                if (cookieSyncEnabled && connected) {
                    syncCookies(request, headers);
                }
            }
        }
        // This is the same builder, so the response holds the status from the catch along with the
        // body and headers from finally.
        Describable response = builder.build();
        AppLog.LOG.beginEntry(tag)
                .appendString("Received:\n")
                .appendRaw(response.toString())
                .newline();
        // Unlocking comes before the connected check, so after an abort during this transfer,
        // nb_6b runs here, outside the lock.
        lock.unlock();
        if (!connected) {
            sdk.nb_6b(threadId);
        }
        AppLog.LOG.beginEntry(tag).appendString("<- transfer()").newline();
        return response;
    }


    /**
     * Calls nb_6a without the lock or a thread check, and leaves connected unchanged.
     */
    public void suspend() {
        sdk.nb_6a(threadId);
    }

}
