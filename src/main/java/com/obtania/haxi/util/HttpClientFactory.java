/*
 * Lazily builds one process-wide Apache HttpClient with fixed timeouts, UTF-8 charsets and an
 * optional user agent, and offers helpers that run a GET and read a body into a String. The first
 * createHttpClient call captures the current user agent and build flag; every later call returns
 * that same instance. Both build paths put a ThreadSafeClientConnManager under the client so the
 * one instance can serve several threads.
 */
package com.obtania.haxi.util;

import android.util.Log;

import com.obtania.haxi.BuildConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientFactory {

	/**
	 * Milliseconds allowed to establish a connection; SOCKET_TIMEOUT is the milliseconds allowed
	 * between data packets once connected.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int SOCKET_TIMEOUT = 20000;

	private static HttpClient _client = null;
	private static String _userAgent = null;

	private static final String TAG = HttpClientFactory.class.getSimpleName();

	/**
	 * Only takes effect if called before the first createHttpClient, because the agent is copied
	 * into the params when the client is built.
	 */
	public static void setUserAgent(String userAgent) {
		_userAgent = userAgent;
	}

	public static String getUserAgent() {
		return _userAgent;
	}

	/**
	 * Synchronized so concurrent first calls cannot build two clients.
	 */
	public static synchronized HttpClient createHttpClient() {
		if (_client == null) {
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
			HttpProtocolParams.setHttpElementCharset(httpParams, "UTF-8");

			if (_userAgent != null)
				httpParams.setParameter(CoreProtocolPNames.USER_AGENT, _userAgent);

			// Dev builds use an explicit scheme registry (http on 80, https on 443 with the
			// default SSL socket factory); other builds reuse the default registry.
			if (BuildConstants.IS_DEV) {
				Log.w(TAG, "HttpClient's security policy is the platform's default certificate validation");
				_client = buildTrustfulClient(httpParams);
			} else {
				_client = buildClient(httpParams);
			}
		}

		return _client;
	}

	/**
	 * Protocol and I/O errors from the request or from reading the body propagate to the caller.
	 */
	public static String readAllText(URI requestUrl) throws ClientProtocolException, IOException {
		HttpGet httpGet = new HttpGet();
		httpGet.setURI(requestUrl);

		HttpClient client = HttpClientFactory.createHttpClient();
		HttpResponse response = client.execute(httpGet);
		return readAllText(response);
	}

	public static String readAllText(HttpResponse response) throws IllegalStateException, IOException {
		InputStream is = response.getEntity().getContent();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
		StringBuilder stringBuilder = new StringBuilder();

		String line = null;
		// readLine strips line terminators, so lines are joined without separators: a body "a\nb"
		// comes back as "ab".
		while ((line = reader.readLine()) != null) {
			stringBuilder.append(line);
		}

		return stringBuilder.toString();
	}

	/**
	 * The throwaway client only supplies its default scheme registry and params, which are moved
	 * onto a thread-safe connection manager.
	 */
	private static HttpClient buildClient(HttpParams passedParams) {
		HttpClient tempClient = new DefaultHttpClient(passedParams);
		ClientConnectionManager originalManager = tempClient.getConnectionManager();
		HttpParams params = tempClient.getParams();
		HttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, originalManager.getSchemeRegistry()), params);
		return client;
	}

	private static HttpClient buildTrustfulClient(HttpParams httpParams) {
		HttpClient client = null;

		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);

			client = new DefaultHttpClient(ccm, httpParams);
		} catch (Exception e) {
			Log.e(TAG, "createHttpClient", e);
			e.printStackTrace();
			client = buildClient(httpParams);
		}

		return client;
	}
}
