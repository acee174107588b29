/*
 * Drives the launcher's update check and download through LauncherStart's helpers, against release
 * folders built with Release and served by ReleaseHost. Every launcher in a test reads and writes
 * the same app files dir, so the asserts inspect it after the launcher's work. A host is opened
 * before any check that should reach it. startDownload and playGame are called only after the
 * check has reported.
 */
package com.telririo.client.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.telririo.client.stubs.ReleaseHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher against release folders served by the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private static File filesDir()
	{
		return RuntimeEnvironment.getApplication().getFilesDir();
	}

	private static byte[] local(String path) throws Exception
	{
		return Files.readAllBytes(new File(filesDir(), path).toPath());
	}

	@Test
	public void checkCountsTheSafeFilesAndReadsTheVersion() throws Exception
	{
		Release release = new Release(temp.getRoot().toPath());
		release.publish("init.lua", "print('init')\n");
		release.publish("maps/world.otbm", "world");
		// These entries get no file and no hash. Suffixes .exe, .DLL and .shaka, or a path that
		// climbs out, is absolute, or holds a dot segment, drive letter or empty segment keep them
		// out of the count, so of ten entries only the two published files count.
		for (String refused : new String[] {"bin/game.exe", "engine.DLL", "client.shaka", "../escape.lua", "/abs.lua",
			"a/./b.lua", "c:/x.lua", "a//b.lua"})
			release.entries.put(new JSONObject().put("path", refused).put("size", 1));
		release.writeManifest("2.3.4", null);
		try (ReleaseHost host = new ReleaseHost(RuntimeEnvironment.getApplication(), release.folder))
		{
			WebView webView = LauncherStart.webView(Robolectric.setupActivity(LauncherActivity.class));
			// Before the check the version is 1.0.0; after it, the version is the manifest's
			// 2.3.4.
			assertEquals("1.0.0", LauncherStart.bridge(webView).getGameVersion());
			LauncherStart.finishPage(webView);
			assertEquals("onUpdateCheckComplete(true, 2)", LauncherStart.awaitScript(webView, "onUpdateCheckComplete"));
			assertEquals("2.3.4", LauncherStart.bridge(webView).getGameVersion());
		}
	}

	// With the host down, the local data decides.
	@Test
	public void hostDownLetsLocalDataDecide() throws Exception
	{
		// No host is opened, so the check reaches none. With no game data it reports missing
		// files, and a single empty init.lua is enough for no update and zero downloads.
		assertTrue(LauncherStart.awaitScript(LauncherStart.check(), "Game files missing", "onUpdateCheckComplete").contains("Game files missing"));
		new File(filesDir(), "init.lua").createNewFile();
		assertEquals("onUpdateCheckComplete(false, 0)", LauncherStart.awaitScript(LauncherStart.check(), "Game files missing", "onUpdateCheckComplete"));
	}

	// The zip, then the per-file diff.
	@Test
	public void firstSyncUnpacksTheManifestsZip() throws Exception
	{
		Release release = new Release(temp.getRoot().toPath());
		byte[] init = release.publish("init.lua", "print('init')\n");
		release.publish("maps/world.otbm", "world");
		release.writeManifest("1.0.1", "client-1.0.1.zip");
		// The zip sits at the release root under the name in the manifest's zip field. It holds
		// init.lua, an entry that climbs out of the files dir, and a game_manifest.json.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(temp.getRoot(), "client-1.0.1.zip"))))
		{
			String[][] entries = {{"init.lua", new String(init, UTF_8)}, {"../escape.lua", "escaped"},
				{"game_manifest.json", "{\"hash\":\"from-zip\"}"}};
			for (String[] entry : entries)
			{
				zip.putNextEntry(new ZipEntry(entry[0]));
				zip.write(entry[1].getBytes(UTF_8));
				zip.closeEntry();
			}
		}
		try (ReleaseHost host = new ReleaseHost(RuntimeEnvironment.getApplication(), release.folder))
		{
			// maps/world.otbm is not in the zip: the diff finds it missing.
			assertEquals("onUpdateCheckComplete(true, 1)", LauncherStart.awaitScript(LauncherStart.check(), "onUpdateCheckComplete", "Game files missing"));
		}
		// init.lua came from the zip, and the climbing entry wrote nothing beside the files dir.
		// Neither the zip's game_manifest.json nor the temporary zip copy remains.
		assertArrayEquals(init, local("init.lua"));
		assertFalse(new File(filesDir().getParentFile(), "escape.lua").exists());
		assertFalse(new File(filesDir(), "game_manifest.json").exists());
		assertFalse(new File(filesDir(), "_tmp_client-1.0.1.zip").exists());
	}

	// Fresh files, a .part resumed with Range (206), a .part restarted on 416; then a re-check of the resident install.
	@Test
	public void downloadPutsFilesInPlaceAndSavesTheManifest() throws Exception
	{
		Release release = new Release(temp.getRoot().toPath());
		byte[] init = release.publish("init.lua", "print('init')\n");
		byte[] world = release.publish("maps/world.otbm", "world");
		release.publish("resumed.bin", "0123456789abcdefghij".getBytes(UTF_8), new JSONObject().put("size", 20));
		byte[] restarted = "short".getBytes(UTF_8);
		release.publish("restarted.bin", restarted, new JSONObject().put("size", 0).put("sha256", Release.sha256(restarted)));
		release.writeManifest("1.0.1", null);
		// The resumed .part holds bytes of its own: they stay only if the host was asked for the rest alone.
		Files.write(new File(filesDir(), "resumed.bin.part").toPath(), "ABCDEFGHIJ".getBytes(UTF_8));
		// This part is 33 bytes, past the end of the 5-byte file, so a Range request for the rest
		// gets 416 and the file is fetched whole.
		Files.write(new File(filesDir(), "restarted.bin.part").toPath(), "a stale part longer than the file".getBytes(UTF_8));
		try (ReleaseHost host = new ReleaseHost(RuntimeEnvironment.getApplication(), release.folder))
		{
			WebView webView = LauncherStart.check();
			// All four files are missing locally, so the check counts four downloads.
			assertEquals("onUpdateCheckComplete(true, 4)", LauncherStart.awaitScript(webView, "onUpdateCheckComplete"));
			LauncherStart.bridge(webView).startDownload();
			assertEquals("onDownloadComplete()", LauncherStart.awaitScript(webView, "onDownloadComplete", "Download incomplete"));
			assertArrayEquals(init, local("init.lua"));
			assertArrayEquals(world, local("maps/world.otbm"));
			// The 10-byte part was kept and only bytes 10 to 19 of the served file, abcdefghij,
			// were appended; a full refetch would give 0123456789abcdefghij.
			assertEquals("ABCDEFGHIJabcdefghij", new String(local("resumed.bin"), UTF_8));
			assertArrayEquals(restarted, local("restarted.bin"));
			assertFalse(new File(filesDir(), "resumed.bin.part").exists());
			assertTrue(new File(filesDir(), "game_manifest.json").exists());

			// With the saved manifest and all files in place, a new check finds nothing to fetch.
			assertEquals("onUpdateCheckComplete(false, 0)", LauncherStart.awaitScript(LauncherStart.check(), "onUpdateCheckComplete"));
		}
	}

	// A download through Play while an update is needed: a bad sha256 leaves the download incomplete.
	@Test
	public void badSha256LeavesTheDownloadIncomplete() throws Exception
	{
		Release release = new Release(temp.getRoot().toPath());
		byte[] init = release.publish("init.lua", "print('init')\n");
		// The 8 bytes served match the listed size but not the sha256 of original.
		release.publish("maps/world.otbm", "tampered".getBytes(UTF_8),
			new JSONObject().put("size", 8).put("sha256", Release.sha256("original".getBytes(UTF_8))));
		release.writeManifest("1.0.1", null);
		try (ReleaseHost host = new ReleaseHost(RuntimeEnvironment.getApplication(), release.folder))
		{
			WebView webView = LauncherStart.check();
			assertEquals("onUpdateCheckComplete(true, 2)", LauncherStart.awaitScript(webView, "onUpdateCheckComplete"));
			// playGame while an update is pending starts the download, and the failed hash sends
			// the page back to the update section.
			LauncherStart.bridge(webView).playGame();
			assertTrue(LauncherStart.awaitScript(webView, "onDownloadComplete", "Download incomplete")
				.contains("showSection('updateSection')"));
		}
		// init.lua, which verified, stays, while the bad file is gone along with its part, and no
		// manifest is saved.
		assertArrayEquals(init, local("init.lua"));
		assertFalse(new File(filesDir(), "maps/world.otbm").exists());
		assertFalse(new File(filesDir(), "maps/world.otbm.part").exists());
		assertFalse(new File(filesDir(), "game_manifest.json").exists());
	}
}
