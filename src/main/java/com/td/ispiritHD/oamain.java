package com.td.ispiritHD;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * OA main screen: logs in to the OA server at URL with USERNAME and PASSWORD and shows that
 * session's page, which plays voice messages through PlayVoice.
 */
public class oamain extends Activity {
	private WebView webView;
	private String StrURL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oamain);
		webView = (WebView)findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new PlayVoice(), "PlayVoice");
		Intent intent = getIntent();
		final String strName = intent.getStringExtra("USERNAME");
		final String strPassword = intent.getStringExtra("PASSWORD");
		StrURL = intent.getStringExtra("URL");
		// The login goes over the network, so it runs off the UI thread.
		new Thread() {
			public void run() {
				final String Psession = Login(strName, strPassword);
				runOnUiThread(new Runnable() {
					public void run() {
						if (Psession == null) {
							relogin(new Intent().putExtra("error", 1));
						} else {
							webView.loadUrl(StrURL + "/ispirit/index.php?P=" + Psession);
						}
					}
				});
			}
		}.start();
	}

	/** Returns the session id P, or null when the server refuses the login or does not answer. */
	private String Login(String strName, String strPassword) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("USERNAME", strName));
		params.add(new BasicNameValuePair("PASSWORD", strPassword));
		try {
			HttpPost request = new HttpPost(StrURL + "/ispirit/login.php");
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Back to the login screen; the extra keeps it from logging in again at once. */
	private void relogin(Intent intent) {
		intent.setClass(this, ispiritHD.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			relogin(new Intent().putExtra("RELOGIN", "back"));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
