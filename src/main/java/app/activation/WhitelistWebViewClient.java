/*
 * WebViewClient that restricts a WebView to URLs matching a set of regular expressions and
 * replaces failed loads with an HTML error page. It overrides SSL errors only when the server
 * certificate matches the proxy certificate from CertificateProvider. Blocked navigations, blocked
 * resources and certificate failures are reported through the WebViewController with a
 * SecurityError. onReceivedError records the failed view so reconnect can go back from the error
 * page, and shouldOverrideUrlLoading clears that record on navigations it checks. Many callbacks
 * only log and forward to an optional WebViewListener.
 */
package app.activation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bridge.WebViewListener;
import app.bridge.model.SecurityError;
import app.util.FieldClearer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

class WhitelistWebViewClient extends WebViewClient {

	private final String tag = AppLog.simpleNameOf(this);
	private WebViewController errorReporter;
	/**
	 * Static, so every construction replaces the pattern set for all instances; a later client's
	 * whitelist also applies to earlier ones.
	 */
	private static Set<String> whitelist;

	/**
	 * reloadPending, failingUrl and errorWebView form one record of the last failed load: set
	 * together in onReceivedError, consumed by reconnect, cleared by shouldOverrideUrlLoading.
	 */
	private boolean reloadPending = false;
	private String failingUrl = null;
	private WebView errorWebView = null;
	private WebViewListener listener;
	/**
	 * When set through setErrorPage, this HTML is shown as-is instead of the template, and the
	 * error code and message are not shown.
	 */
	private String errorPageHtml = null;

	/**
	 * First placeholder is the message, second the code; showErrorPage(view, 0, "Resource blocked
	 * x") yields the heading "Resource blocked x (0)".
	 */
	private static final String errorPageTemplate = "<html><body style=\"background-color: FBFCFD\"><div align=\"center\"><br /><br /><p><h2> %s (%s)</h2></p></div></body></html>";

	WhitelistWebViewClient(WebViewController controller, Set<String> whitelist) {
		this.errorReporter = controller;
		WhitelistWebViewClient.whitelist = whitelist;
	}


	private X509Certificate parseCertificate(byte[] certificate) throws CertificateException {
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certificate));
	}

	private void showErrorPage(WebView view, int errorCode, String errorMessage) {
		if (errorPageHtml == null) {
			view.loadDataWithBaseURL(null, String.format(errorPageTemplate, errorMessage, errorCode), "text/html", "utf-8", null);
		} else {
			view.loadDataWithBaseURL(null, errorPageHtml, "text/html", "utf-8", null);
		}
	}

	/**
	 * The SslCertificate handed over by WebView does not expose its X509Certificate, so the
	 * private field is read by reflection; if that field is missing or inaccessible the result is
	 * false and the connection is cancelled.
	 */
	private boolean extractAndCheckCertificate(SslError error) {
		boolean remoteCertificateOK = false;
		try {
			// read the wrapped X509 certificate from the private field of the SslCertificate
			Class<?> clazz = error.getCertificate().getClass();
			Field field = clazz.getDeclaredField("mX509Certificate");
			field.setAccessible(true);
			remoteCertificateOK = checkRemoteCertificate2((X509Certificate) field.get(error.getCertificate()));
		} catch (Exception ex) {
			AppLog.LOG.beginEntry(tag).append("handleCertificate() something went wrong with accessing the field, it is okay : ").appendValue(ex.getLocalizedMessage()).newline();
		}
		return remoteCertificateOK;
	}

	/**
	 * The remote certificate passes only if its issuer name equals the proxy certificate's issuer
	 * in encoded form, its issuer unique ID (when present) equals the proxy's, and the serial
	 * numbers match; a null issuer principal or absent unique ID skips that comparison, and any
	 * parse or comparison exception yields false.
	 */
	private boolean checkRemoteCertificate2(X509Certificate certificate) {
		try {
			boolean isOnIssuer, isOnIssuerId;
			// The proxy certificate is parsed anew on every check.
			X509Certificate proxyCert = parseCertificate(CertificateProvider.getProxyCertificate());
			AppLog.LOG.beginEntry(tag).append("checkRemoteCertificate() ssl certificate remote : \n").appendValue(certificate.toString()).newline();
			AppLog.LOG.beginEntry(tag).append("checkRemoteCertificate() proxy certificate : \n").appendValue(proxyCert.toString()).newline();
		
			// validation of the remote certificate
			X500Principal certIssuerPrincipal = certificate.getIssuerX500Principal();
			if (certIssuerPrincipal != null) {
				isOnIssuer = Arrays.equals(certIssuerPrincipal.getEncoded(), proxyCert.getIssuerX500Principal().getEncoded());
				if (!isOnIssuer) return false;
			}

			boolean[] certIssuerUniqueId = certificate.getIssuerUniqueID(); 
			if (certIssuerUniqueId != null) { // Issuer Unique ID can be null 
				isOnIssuerId = Arrays.equals(certIssuerUniqueId, proxyCert.getIssuerUniqueID());
				if (!isOnIssuerId) return false;
			}
			
			// the serial number has to match the proxy certificate
			if(proxyCert.getSerialNumber().equals(certificate.getSerialNumber())) {
				return true;
			}

		} catch (Exception ex) {
			AppLog.LOG.beginEntry(tag).append("checkRemoteCertificate() something went wrong with accessing the field, it is okay : ").appendValue(ex.getLocalizedMessage()).newline();
		}
		return false;
	}

	private boolean isUrlWhitelisted(String url) {
		try {
			AppLog.LOG.beginEntry(tag).append("Whitelist-check ").appendEscaped(url).newline();
			for (String pattern : whitelist) {
				if (url.matches(pattern)) {
					AppLog.LOG.beginEntry(tag).append("URL OK: ").appendEscaped(url).newline();
					return true;
				}
			}
			AppLog.LOG.beginEntry(tag).append("URL Blocked ").appendEscaped(url).newline();
			return false;
		} catch (Exception ex) {
			AppLog.LOG.beginEntry(tag).append(ex).newline();
			return false;
		}
	}

	/** Goes back from the error page if a reload is pending */
	void reconnect(final Context context) {
		// Acts only after onReceivedError; goBack leaves the error page and is posted to the UI
		// thread, so a non-Activity context makes the cast fail and goBack is tried on the calling
		// thread instead. The pending flag is cleared even if both attempts fail.
		AppLog.LOG.beginEntry(tag).append("reconnecting to (").append(reloadPending).append("): ").appendEscaped(failingUrl).newline();
		if (reloadPending) {
			try {
				AppLog.LOG.beginEntry(tag).append("goback").newline();
				try {

					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							errorWebView.goBack();
							errorWebView.clearFormData();
						}
					});

				} catch (Exception ex) {
					AppLog.LOG.beginEntry(tag).append(ex).newline();
					errorWebView.goBack();
				}
			} catch (Exception ex) {
				AppLog.LOG.beginEntry(tag).append(ex).newline();
			}
			reloadPending = false;
		}
	}

	void setListener(WebViewListener listener) {
		this.listener = listener;
	}

	void setErrorPage(String html) {
		this.errorPageHtml = html;
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		super.doUpdateVisitedHistory(view, url, isReload);
		FieldClearer.logDebug(AppLog.LOG, tag, "doUpdateVisitedHistory");
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		super.onFormResubmission(view, dontResend, resend);
		FieldClearer.logDebug(AppLog.LOG, tag, "onFormResubmission");
		if (listener != null) {
			listener.onFormResubmission(view, dontResend, resend);
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
		AppLog.LOG.beginEntry(tag).append("onLoadResource: ").appendEscaped(url).newline();
		// A blocked subresource replaces the whole page with the error page, and the listener is
		// still told about the load afterwards.
		if (!isUrlWhitelisted(url)) {
			errorReporter.dispatch(url, SecurityError.WHITE_LIST_ERROR);
			showErrorPage(view, 0, "Resource blocked " + url);
		}
		if (listener != null) {
			listener.onLoadResource(view, url);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		AppLog.LOG.beginEntry(tag).append("onPageFinished: ").appendEscaped(url).newline();
		// An https page reached over an unintended channel is only logged here, not blocked.
		if (url.startsWith("https")) {
			if (!CertificateProvider.isIntendedChannel(url)) {
				AppLog.LOG.beginEntry(tag).append("UNINTENDED_CHANNEL for ").appendValue(url).newline();
			}
		}
		if (listener != null) {
			listener.onPageFinished(view, url);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		AppLog.LOG.beginEntry(tag).append("onPageStarted: ").appendEscaped(url).newline();
		if (listener != null) {
			listener.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		try {
			super.onReceivedError(view, errorCode, description, failingUrl);
			AppLog.LOG.beginEntry(tag).append("onReceivedError: '").appendValue(errorCode).append("' - ").appendValue(description).append(" - ").appendValue(failingUrl).newline();
			// Recorded before the error page is loaded so reconnect can navigate back from it to
			// the failed page.
			reloadPending = true;
			this.failingUrl = failingUrl;
			this.errorWebView = view;
			showErrorPage(view, errorCode, description);
		} catch (Exception ex) {
			AppLog.LOG.beginEntry(tag).append(ex).newline();
		}
		// The listener is notified even if recording the error threw.
		if (listener != null) {
			listener.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		AppLog.LOG.beginEntry(tag).append("onReceivedHttpAuthRequest host: <").appendValue(host).append("> realm: <").appendValue(realm).append(">").newline();
		// Credentials are those stored on the controller's webView for this host and realm; the
		// request is cancelled unless both user name and password are present.
		String[] credentials = errorReporter.webView.getHttpAuthUsernamePassword(host, realm);
		if (credentials == null || credentials[0] == null || credentials[1] == null) {
			handler.cancel();
		} else {
			handler.proceed(credentials[0], credentials[1]);
		}
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		FieldClearer.logDebug(AppLog.LOG, tag, "onReceivedHttpError() was called. ");
		super.onReceivedHttpError(view, request, errorResponse);
		if (listener != null) {
			listener.onReceivedHttpError(view, request, errorResponse);
		}
	}

	/**
	 * onReceivedSslError occurs when there is a problem with the SSL certificate provided by the server for an HTTPS request.
	 */
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		AppLog.LOG.beginEntry(tag).append("onReceivedSslError").append(error).newline();
		boolean remoteCertificateOK = extractAndCheckCertificate(error);
		// Both conditions are required: a certificate equal to the proxy's on a non-whitelisted
		// URL is still cancelled and reported as CERTIFICATE_ERROR.
		if (remoteCertificateOK && isUrlWhitelisted(error.getUrl())) {
			AppLog.LOG.beginEntry(tag).append("onReceivedSslError() certificate verification was successful").newline();
			handler.proceed();
		} else {
			handler.cancel();
			FieldClearer.logDebug(AppLog.LOG, tag, "onReceivedSslError() certificate verification failed");
			errorReporter.dispatch(error.getUrl(), SecurityError.CERTIFICATE_ERROR);

		}
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		super.onScaleChanged(view, oldScale, newScale);
		FieldClearer.logDebug(AppLog.LOG, tag, "onScaleChanged");
		if (listener != null) {
			listener.onScaleChanged(view, oldScale, newScale);
		}
	}

	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
		super.onTooManyRedirects(view, cancelMsg, continueMsg);
		FieldClearer.logDebug(AppLog.LOG, tag, "onTooManyRedirects");
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		super.onUnhandledKeyEvent(view, event);
		FieldClearer.logDebug(AppLog.LOG, tag, "onUnhandledKeyEvent");
		if (listener != null) {
			listener.onUnhandledKeyEvent(view, event);
		}
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		FieldClearer.logDebug(AppLog.LOG, tag, "shouldOverrideKeyEvent");
		return super.shouldOverrideKeyEvent(view, event);
	}

	/**
	 * called by the webview when a new url shall be loaded
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		AppLog.LOG.beginEntry(tag).append("shouldOverrideUrlLoading: ").appendEscaped(url).newline();

		// A listener returning true takes over the URL, so this client skips the whitelist check
		// and leaves the pending-reload record untouched.
		if (listener != null && listener.shouldOverrideUrlLoading(url)) {
			AppLog.LOG.beginEntry(tag).append("App is responsible for URL ").appendValue(url).newline();
			return true;
		}

		// Any navigation that reaches the whitelist check clears the failed-load record, so a
		// later reconnect will not go back.
		reloadPending = false;
		failingUrl = null;
		errorWebView = null;
		// Returning false lets the WebView load the URL; returning true below stops the load after
		// reporting WHITE_LIST_ERROR.
		if (isUrlWhitelisted(url)) {
			return false;
		}
		errorReporter.dispatch(url, SecurityError.WHITE_LIST_ERROR);
		return true;
	}

}
