/*
 * Runs blocking HTTP GET and form POST calls through one lazily built, process-wide Apache
 * HttpClient and hands the outcome to an HttpListener. Each call stores either the response body
 * or an error text beginning with "error " in the instance's result field, then notifies the
 * listener from a finally block. The listener is thus called once per call, on the calling thread,
 * on success and on failure alike, and reads the outcome through getResult.
 */
package com.dralario.http;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.util.Log;

import com.selveren.BrandMain;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpRequest {
	/**
	 * Shared by every instance and created once by getNewHttpClient; its thread-safe connection
	 * manager lets concurrent requests use it together.
	 */
	private static DefaultHttpClient httpclient;
	HttpListener listener;
	public int REQ_ID = 0;
	public static int REQUEST_ID = 0;
	String result;
	private static final String TAG = "HttpRequest";

	public HttpRequest(HttpListener hl) {
		listener = hl;
	}

    /**
     * Synchronized so concurrent first calls cannot build two clients; after the first call every
     * caller gets the same instance, and its settings never change afterwards.
     */
    public static synchronized DefaultHttpClient getNewHttpClient() {
        if (httpclient != null) {
            Log.d(TAG, "Existing client");
            return httpclient;
        } else {
            File dir = new File(BrandMain.APP_DIR + "/sslcache");
            SSLSessionCache sessionCache = null;

            // If the cache directory under BrandMain.APP_DIR cannot be used, the error is logged
            // and a null cache is passed on, so TLS handshakes go ahead without session reuse
            // rather than failing.
            try {
                sessionCache = new SSLSessionCache(dir);
            } catch (IOException e) {
                Log.d(TAG, "Unable to create cache");
                e.printStackTrace();
            }

            // 15000 ms is the TLS handshake timeout; the plain connect timeout below uses the same
            // value.
            final SSLSocketFactory sslSocketFactory = SSLCertificateSocketFactory
                    .getHttpSocketFactory(15000,
                            sessionCache);
            sslSocketFactory
                    .setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
            HttpParams params = new BasicHttpParams();
            // Per-route and total limits are both 30, so a single host can take the whole pool of
            // 30 connections.
            params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
                    new ConnPerRouteBean(30));
            params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
            params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                    15000);
            params.setParameter(CoreConnectionPNames.TCP_NODELAY, true);
            // With stale checks off, a pooled connection the server has closed is not probed
            // before it is reused.
            params.setParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            params.setParameter(CoreProtocolPNames.USER_AGENT, BrandMain.APP_USER_AGENT);

            ClientConnectionManager cm = new ThreadSafeClientConnManager(
                    params, schemeRegistry);
            httpclient = new DefaultHttpClient(cm, params);
            Log.d(TAG, "New client");
            return httpclient;
        }
    }

	public void request(String url) {
		String curl = url.trim();
		// The query string carries session and credential values, so only the part before it is logged
		String logUrl = curl.contains("?") ? curl.substring(0, curl.indexOf("?")) : curl;

		HttpClient httpclient = getNewHttpClient();

		// Built before the try block, so a URL that is not a valid URI throws out of request
		// without setting result or notifying the listener.
		HttpGet get = new HttpGet(curl);

		// ClientProtocolException and UnknownHostException are both IOException subclasses, so
		// their catches must come before the IOException one, which in turn precedes the catch-all
		// for any other Exception.
		try {
			Log.v(TAG, "GET URL Start: " + logUrl);
			HttpResponse response = httpclient.execute(get);
			Log.v(TAG, "GET URL Stop: " + logUrl);
			HttpEntity resEntityGet = response.getEntity();

			// With no entity, result is left as it was: null on a fresh instance, or the text of
			// this instance's previous call.
			if (resEntityGet != null) {
				result = EntityUtils.toString(resEntityGet);
				resEntityGet.consumeContent();
			}
		} catch (ClientProtocolException e) {
			// Each failure builds result as a fixed label plus the exception message and then,
			// after a space, the cause; an IOException "timed out" with no cause gives "error IO
			// Exception timed out".
			get.abort();
			result = "error Client protocol ";
			String pmsg = e.getMessage();

			if (pmsg != null) {
				result += pmsg;
			}

			if (e.getCause() != null) {
				result += " " + e.getCause().toString();
			}

			Log.e(TAG, "GET result: " + result);

			if (e.getStackTrace() != null) {
				e.printStackTrace();
			}
		} catch (UnknownHostException e) {
			get.abort();
			result = "error Unknown Host Exception ";
			String pmsg = e.getMessage();

			if (pmsg != null) {
				result += pmsg;
			}

			if (e.getCause() != null) {
				result += " " + e.getCause().toString();
			}

			Log.e(TAG, "GET result: " + result);

			if (e.getStackTrace() != null) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			get.abort();
			result = "error IO Exception ";
			String pmsg = e.getMessage();

			if (pmsg != null) {
				result += pmsg;
			}

			if (e.getCause() != null) {
				result += " " + e.getCause().toString();
			}

			Log.e(TAG, "GET result: " + result);

			if (e.getStackTrace() != null) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			get.abort();
			result = "error Exception ";
			String pmsg = e.getMessage();

			if (pmsg != null) {
				result += pmsg;
			}

			if (e.getCause() != null) {
				result += " " + e.getCause().toString();
			}

			Log.e(TAG, "GET result: " + result);

			if (e.getStackTrace() != null) {
				e.printStackTrace();
			}
		} finally {
			// Runs after success and after each caught failure, so the listener hears about every
			// call that reaches the try block.
			listener.notifyResponse(this);
		}
	}

	public void post(String url, String[] params) {
		String curl = url.trim();
		String logUrl = curl.contains("?") ? curl.substring(0, curl.indexOf("?")) : curl;

		HttpClient httpclient = getNewHttpClient();

		HttpPost post = new HttpPost(curl);

		try {
			// Only params[0] is sent, URL-encoded as UTF-8 into the single form field logcontent;
			// an empty or null array throws inside the try and ends as an "error Exception "
			// result.
			List<NameValuePair> postValues = new ArrayList<NameValuePair>(1);

			Log.v(TAG, "Http post ***************" + params[0]);

			postValues.add(new BasicNameValuePair("logcontent", URLEncoder
					.encode(params[0], "UTF-8")));
			post.setEntity(new UrlEncodedFormEntity(postValues));

			Log.v(TAG, "POST URL Start: " + logUrl);
			HttpResponse response = httpclient.execute(post);
			Log.v(TAG, "POST URL Stop: " + logUrl);
			HttpEntity resEntityGet = response.getEntity();

			if (resEntityGet != null) {
				result = EntityUtils.toString(resEntityGet);
				resEntityGet.consumeContent();
			}
		} catch (ClientProtocolException e) {
			post.abort();
			result = "error Client protocal ";
			String pmsg = e.getMessage();

			if (pmsg != null) {
				result += pmsg;
			}

			if (e.getCause() != null) {
				result += " " + e.getCause().toString();
			}

			Log.e(TAG, "POST result: " + result);

			if (e.getStackTrace() != null) {
				e.printStackTrace();
			}
		} catch (UnknownHostException e) {
			post.abort();
			result = "error Unknown Host Exception ";
			String pmsg = e.getMessage();

			if (pmsg != null) {
				result += pmsg;
			}

			if (e.getCause() != null) {
				result += " " + e.getCause().toString();
			}

			Log.e(TAG, "POST result: " + result);

			if (e.getStackTrace() != null) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			post.abort();
			result = "error IO Exception ";
			String pmsg = e.getMessage();

			if (pmsg != null) {
				result += pmsg;
			}

			if (e.getCause() != null) {
				result += " " + e.getCause().toString();
			}

			Log.e(TAG, "POST result: " + result);

			if (e.getStackTrace() != null) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			post.abort();
			result = "error Exception ";
			String pmsg = e.getMessage();

			if (pmsg != null) {
				result += pmsg;
			}

			if (e.getCause() != null) {
				result += " " + e.getCause().toString();
			}

			Log.e(TAG, "POST result: " + result);

			if (e.getStackTrace() != null) {
				e.printStackTrace();
			}
		} finally {
			listener.notifyResponse(this);
		}
	}

	/**
	 * Null until a call has set it; read it from the listener's notifyResponse, since both request
	 * methods set it before notifying.
	 */
	public String getResult() {
		return result;
	}
}
