package com.selrira.midapp.ast.sdk.sdkapi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Part of the stand-in for the SDK's native core ({@link SdkInterface}): its HTTP, with
 * java.net.HttpURLConnection. {@link #call} is the core's own request to the backend server (a
 * form POST answered by key=value lines); the rest serves HttpTransfer's channel (SdkInterface's
 * nb_11, nb_3a, nb_4, nb_12, nb_6a, nb_6b), one channel per thread id.
 */
final class NativeHttp {

    private static final int INVALID_PARAMETER = 25;

    private static final class Transfer {
        SSLSocketFactory ssl;
        volatile HttpURLConnection connection;
        volatile boolean aborted;
        byte[] body;
        String[] headers = new String[0];
    }

    private static final Map<Long, Transfer> transfers = new ConcurrentHashMap<>();

    private NativeHttp() {
    }

    /**
     * A POST of the form parameters (name, value pairs; null values left out) to url: the answer's
     * key=value lines, URL-decoded; status=NOT_REACHABLE when no answer came, INTERNAL_ERROR when
     * it had no status.
     */
    static Map<String, String> call(String url, String... pairs) {
        Map<String, String> answer = new HashMap<>();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
            }
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            for (String line : new String(in == null ? new byte[0] : in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    answer.put(line.substring(0, eq), URLDecoder.decode(line.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            answer.putIfAbsent("status", "INTERNAL_ERROR");
        } catch (IOException | RuntimeException e) {
            answer.put("status", "NOT_REACHABLE");
        }
        return answer;
    }

    /** nb_11: trusts the PEM certificates for the channel's HTTPS requests: 0, or INVALID_PARAMETER when none parse. */
    static int trust(long threadId, byte[] pem) {
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            int i = 0;
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(pem))) {
                trusted.setCertificateEntry("trusted" + i++, certificate);
            }
            if (i == 0) {
                return INVALID_PARAMETER;
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, factory.getTrustManagers(), null);
            transfers.computeIfAbsent(threadId, id -> new Transfer()).ssl = ssl.getSocketFactory();
            return 0;
        } catch (Exception e) {
            return INVALID_PARAMETER;
        }
    }

    /**
     * nb_3a: performs the request (timeout in seconds; 0: 30): 0 for a 2xx answer, 1000 + the HTTP
     * status otherwise, 151 SSL error, 128 time-out, 142 aborted (nb_6a), 106 no connection.
     */
    static int perform(long threadId, byte[] url, byte[] body, int timeout, boolean post, String[] headers) {
        Transfer transfer = transfers.computeIfAbsent(threadId, id -> new Transfer());
        transfer.body = null;
        transfer.headers = new String[0];
        transfer.aborted = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new String(url, StandardCharsets.UTF_8)).openConnection();
            transfer.connection = connection;
            if (connection instanceof HttpsURLConnection && transfer.ssl != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(transfer.ssl);
            }
            connection.setConnectTimeout(timeout > 0 ? timeout * 1000 : 30000);
            connection.setReadTimeout(timeout > 0 ? timeout * 1000 : 30000);
            connection.setInstanceFollowRedirects(false);
            for (String header : headers == null ? new String[0] : headers) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    connection.addRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
            }
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body == null ? new byte[0] : body);
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            transfer.body = in == null ? new byte[0] : in.readAllBytes();
            List<String> received = new ArrayList<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                for (String value : header.getKey() == null ? new ArrayList<String>() : header.getValue()) {
                    received.add(header.getKey() + ": " + value);
                }
            }
            transfer.headers = received.toArray(new String[0]);
            return code >= 200 && code < 300 ? 0 : 1000 + code;
        } catch (IOException e) {
            return transfer.aborted ? 142 : e instanceof SSLException ? 151 : e instanceof SocketTimeoutException ? 128 : 106;
        } finally {
            transfer.connection = null;
        }
    }

    /** nb_4: the body of the channel's last response. */
    static byte[] body(long threadId) {
        Transfer transfer = transfers.get(threadId);
        return transfer == null ? null : transfer.body;
    }

    /** nb_12: the headers of the channel's last response ("Name: value"). */
    static String[] headers(long threadId) {
        Transfer transfer = transfers.get(threadId);
        return transfer == null ? new String[0] : transfer.headers;
    }

    /** nb_6a: aborts the channel's running request. */
    static void abort(long threadId) {
        Transfer transfer = transfers.get(threadId);
        if (transfer != null) {
            transfer.aborted = true;
            HttpURLConnection connection = transfer.connection;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** nb_6b: closes the channel. */
    static void close(long threadId) {
        abort(threadId);
        transfers.remove(threadId);
    }
}
