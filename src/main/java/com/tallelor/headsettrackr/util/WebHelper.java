package com.tallelor.headsettrackr.util;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebHelper {
	public static final String REGISTRATION_URL = "https://www.registration-host.example/headsettrackrregg/oauthregg.php";
    private static final String LOG_TAG = "WebHelper";
	
	/**
	 * Posts a collection of name-value pairs as a form
	 * to the given URL.
	 * 
	 * @param args the form data to be posted.
	 * @param url the URL to post to.
	 * @return the server response, or null if the request failed.
	 */
	public HttpResponse postHTTPRequest(final List<NameValuePair> args, final String url) {
		// A new client is built on every call, so no connection or state is shared between posts.
		final HttpClient httpclient = new DefaultHttpClient();
		final HttpPost httppost = new HttpPost(url);
        HttpResponse response = null;
		
		try {
			// Add your data
			httppost.setEntity(new UrlEncodedFormEntity(args));
			// Execute HTTP Post Request
			response = httpclient.execute(httppost);
            Log.v(LOG_TAG, "POST response status code: "
                    + response.getStatusLine().getStatusCode());
		} catch (final Exception e) {
            Log.e(LOG_TAG, "Failed to post registration data", e);
            response = null;
		}
        return response;
	}
}
