/*
 * Fetches a URL with an HTTP GET on a background thread and hands the result back through a field
 * that the caller polls. GETRequest clears responseString, then starts a thread that gets a client
 * from MySSLSocketFactory, reads the body with inputStreamToString and stores either the body or
 * "error". Callers must poll getResponseString until it is non-null.
 */
package co.alvalia.LibAnySSL;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Main {

	/**
	 * Each call builds a new instance, so results are never shared between callers.
	 */
	public static Main instance() {
		return new Main();
	}

	private static final String TAG = "LibAnySSL";

	public String getResponseString() {
		return responseString;
	}

	/**
	 * volatile so the worker thread's write is visible to the thread that polls.
	 */
	public volatile String responseString;

	// Runs the GET request on a background thread and stores the result in responseString
	public void GETRequest(final String url) {

		Log.d(TAG, "GETing URL: " + url);
		// Null means pending; it is reset before the thread starts so a poller never sees the
		// previous result.
		responseString = null;

		Thread thread = new Thread() {

			@Override
			public void run() {

				DefaultHttpClient httpClient = null;
				try {

					httpClient = MySSLSocketFactory
							.getNewHttpClient();
					HttpGet method = new HttpGet(new URI(url));

					HttpResponse response = httpClient.execute(method);
					InputStream content = response.getEntity().getContent();

					int statusCode = response.getStatusLine().getStatusCode();
					
					String result = inputStreamToString(content).toString();
					
					Log.d(TAG, "responseString: " + result);
					
					// A non-2xx status such as 404 replaces the body with "error", which looks the
					// same as a thrown exception.
					if (statusCode < 200 || statusCode >= 300) {
						result = "error";
					}
					
					Log.d(TAG, "responseString after statusCode(" + statusCode + "): " + result);
					responseString = result;

				} catch (Exception e) {
					// Unable to make request!
					e.printStackTrace();
					responseString = "error";
				} finally {
					if (httpClient != null) {
						// Runs in finally so connections are released on both success and failure.
						httpClient.getConnectionManager().shutdown();
					}
				}

			}
		};
		thread.start();
	}

	private StringBuilder inputStreamToString(InputStream is) {
		String line = "";
		StringBuilder total = new StringBuilder();

		try {
			// Wrap a BufferedReader around the InputStream
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));

			// Read response until the end
			while ((line = rd.readLine()) != null) {
				// readLine drops line terminators, so a body of "a\nb" becomes "ab".
				total.append(line);
			}

		} catch (Exception e) {
			// The wrapped exception is caught in run and turned into "error".
			throw new RuntimeException(e);
		}

		// Return full string
		return total;
	}

}
