/*
 * Records every script passed to evaluateJavascript, in order, before the normal shadow handles
 * it. The scripts list only grows, and read counts how many of them awaitScript has already
 * consumed, so each script is checked once.
 */
package com.telririo.client.launcher;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** ShadowWebView that keeps every script sent to the page, in order (robolectric.properties). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView
{
	final List<String> scripts = new ArrayList<>();
	int read = 0;

	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> resultCallback)
	{
		scripts.add(script);
		super.evaluateJavascript(script, resultCallback);
	}
}
