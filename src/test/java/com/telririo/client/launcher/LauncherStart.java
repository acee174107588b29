package com.telririo.client.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.telririo.client.R;
import com.telririo.client.stubs.ReleaseHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the launcher under Robolectric against the stand-in release host, which serves
 * stubs/sample-release or the folder named by -Drelease=PATH. It plays the WebView's part:
 * the page finishing, then the user's Download and Play taps.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart
{
	@Test
	public void start() throws Exception
	{
		ShadowLog.stream = System.out;
		Path release = Paths.get(System.getProperty("release", "stubs/sample-release"));
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		WebView webView = webView(launcher);
		try (ReleaseHost host = new ReleaseHost(launcher, release))
		{
			System.out.println("serving " + release.toAbsolutePath() + " at " + launcher.getString(R.string.releases_base_url));
			finishPage(webView);
			String told = awaitScript(webView, "onUpdateCheckComplete(", "Game files missing");
			if (told.startsWith("onUpdateCheckComplete(true"))
			{
				System.out.println("user taps Download");
				bridge(webView).startDownload();
				told = awaitScript(webView, "onDownloadComplete()", "Download incomplete");
			}
			System.out.println("version: " + bridge(webView).getGameVersion());
			File filesDir = launcher.getFilesDir();
			try (Stream<Path> files = Files.walk(filesDir.toPath()))
			{
				files.filter(Files::isRegularFile).forEach(f -> System.out.println("file: "
					+ filesDir.toPath().relativize(f) + " (" + f.toFile().length() + " bytes)"));
			}
			if (told.startsWith("onDownloadComplete") || told.startsWith("onUpdateCheckComplete(false"))
			{
				System.out.println("user taps Play");
				bridge(webView).playGame();
			}
			Intent started = shadowOf(launcher).getNextStartedActivity();
			System.out.println("started: " + (started == null ? "nothing" : started.getComponent().getClassName())
				+ (launcher.isFinishing() ? "; launcher finished" : ""));
		}
	}

	/** The launcher's WebView, which the activity sets as its content. */
	static WebView webView(LauncherActivity launcher)
	{
		return (WebView) shadowOf(launcher).getContentView();
	}

	static LauncherActivity.LauncherBridge bridge(WebView webView)
	{
		return (LauncherActivity.LauncherBridge) shadowOf(webView).getJavascriptInterface("Android");
	}

	/** What the WebView does once the page has loaded. */
	static void finishPage(WebView webView)
	{
		ShadowWebView page = shadowOf(webView);
		page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
	}

	/** Starts a launcher and finishes its page, which starts the update check. */
	static WebView check()
	{
		WebView webView = webView(Robolectric.setupActivity(LauncherActivity.class));
		finishPage(webView);
		return webView;
	}

	/**
	 * Idles the main looper, printing each script that the launcher sends to the page,
	 * until one holds any of the wanted texts; returns that script.
	 */
	static String awaitScript(WebView webView, String... wanted) throws InterruptedException
	{
		RecordingWebView page = Shadow.extract(webView);
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
			while (page.read < page.scripts.size())
			{
				String script = page.scripts.get(page.read++);
				System.out.println("page <- " + script);
				for (String text : wanted)
				{
					if (script.contains(text))
						return script;
				}
			}
			Thread.sleep(5);
		}
		throw new AssertionError("the page was never told " + Arrays.toString(wanted));
	}
}
