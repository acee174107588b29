/*
 * Checks the launcher activity's page and its JavaScript bridge under Robolectric. The bundled
 * index.html must load with a bridge named Android, and the page must define the functions the
 * launcher calls and the controls that call back. playGame must start the game activity only for
 * some sets of files in the files dir, and openUrl must hand the link to an outside view intent.
 */
package com.telririo.client.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest
{
	@Test
	public void startLoadsThePageWithTheBridge() throws Exception
	{
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ShadowWebView page = shadowOf(LauncherStart.webView(launcher));
		assertEquals("file:///android_asset/launcher/index.html", page.getLastLoadedUrl());
		assertTrue(page.getJavascriptInterface("Android") instanceof LauncherActivity.LauncherBridge);

		String html;
		try (InputStream in = launcher.getAssets().open("launcher/index.html"))
		{
			html = new String(in.readAllBytes(), UTF_8);
		}
		// The page must define each function the launcher calls by script, and a plain text search
		// for its declaration checks that here.
		for (String function : new String[] {"setStatus", "showSection", "onUpdateCheckComplete", "updateDownloadProgress",
			"onDownloadComplete"})
			assertTrue(function, html.contains("function " + function + "("));
		for (String part : new String[] {"id=\"updateSection\"", "id=\"downloadSection\"", "Android.startDownload()",
			"Android.playGame()", "Android.getGameVersion()"})
			assertTrue(part, html.contains(part));
	}

	// The game starts only on data that is ready.
	@Test
	public void playStartsTheGameOnlyWhenDataIsReady() throws Exception
	{
		// Each set is tried on a fresh launcher. init.lua or data.zip alone counts as ready, while
		// aegis_paths.idx, bootstrap.dhk and map.dhk count only when all three are present, so any
		// one or two of them fails.
		String[][] notReady = {{}, {"bootstrap.dhk"}, {"aegis_paths.idx", "bootstrap.dhk"}, {"bootstrap.dhk", "map.dhk"}};
		for (String[] files : notReady)
		{
			LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
			WebView webView = LauncherStart.webView(launcher);
			// Files are laid out after setupActivity, so anything the launcher writes while
			// starting is cleared first.
			putOnly(launcher.getFilesDir(), files);
			LauncherStart.bridge(webView).playGame();
			assertNull(String.join(",", files), shadowOf(launcher).getNextStartedActivity());
			assertFalse(launcher.isFinishing());
			assertTrue(LauncherStart.awaitScript(webView, "setStatus").contains("Game files missing"));
		}

		String[][] ready = {{"init.lua"}, {"data.zip"}, {"aegis_paths.idx", "bootstrap.dhk", "map.dhk"}};
		for (String[] files : ready)
		{
			LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
			putOnly(launcher.getFilesDir(), files);
			LauncherStart.bridge(LauncherStart.webView(launcher)).playGame();
			Intent started = shadowOf(launcher).getNextStartedActivity();
			assertEquals(String.join(",", files), "com.telririo.client.OlimpiaActivity", started.getComponent().getClassName());
			// Once it has handed off to the game activity, the launcher finishes itself.
			assertTrue(launcher.isFinishing());
		}
	}

	@Test
	public void openUrlViewsTheLinkOutsideTheApp()
	{
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		LauncherStart.bridge(LauncherStart.webView(launcher)).openUrl("https://example.com/news");
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.com/news"), intent.getData());
	}

	/** Leaves exactly the named empty files in the files dir. */
	private static void putOnly(File dir, String... names) throws Exception
	{
		// Only top-level entries are removed: File.delete fails on a non-empty directory, which
		// then stays.
		for (File f : dir.listFiles())
			f.delete();
		for (String name : names)
			new File(dir, name).createNewFile();
	}
}
