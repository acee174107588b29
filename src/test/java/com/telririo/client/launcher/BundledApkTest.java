/*
 * Runs the launcher under Robolectric against a resource package built with the test assets, which
 * a nested runner swaps in. One test checks what the first launch does: it copies bundled assets
 * into the files dir, writes a manifest marked bundled and leaves a marker file, and a later
 * launch copies nothing again. The other test signs a release manifest with the private key and
 * serves it through ReleaseHost. It shows that the update is offered only while a signature file
 * matches the manifest's exact bytes.
 */
package com.telririo.client.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.telririo.client.stubs.ReleaseHost;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher on a resource package that also holds src/test/assets: bundled game data
 * and the manifest-signing public key.
 */
@RunWith(BundledApkTest.BundledApkRunner.class)
public class BundledApkTest
{
	/** Loads target/launcher-bundled.ap_ in place of the app's own resource package. */
	public static class BundledApkRunner extends RobolectricTestRunner
	{
		public BundledApkRunner(Class<?> testClass) throws InitializationError
		{
			super(testClass);
		}

		@Override
		protected Properties getBuildSystemApiProperties()
		{
			// The build's properties are copied first so every other setting stays, and only
			// android_resource_apk is pointed at the launcher_bundled_apk path. The build must
			// supply that path, since a null value makes setProperty throw.
			Properties properties = new Properties();
			properties.putAll(super.getBuildSystemApiProperties());
			properties.setProperty("android_resource_apk", properties.getProperty("launcher_bundled_apk"));
			return properties;
		}
	}

	/** Private half of src/test/assets/launcher_manifest_pub.pem (PKCS#8, base64). */
	private static final String SIGNING_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgxQq8N/gZT452fI0A6QNwpwjo3KUfU2n6Y830mSmxPaahRANCAAQxnJnwhO7rzd1fB4dwxqApl8T9eVjHpbSvcYuK0+HFmxzETksbyvrLDjWpK0n+0/wo7d2iT1BB1sfmL1TCF69G";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void firstLaunchUnpacksTheBundledDataOnce() throws Exception
	{
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		File filesDir = launcher.getFilesDir();
		// Each pair is an asset path and the place it lands under the files dir: the gamedata/
		// prefix is dropped and ultralight/ is kept.
		String[][] copies = {{"gamedata/readme.txt", "readme.txt"}, {"gamedata/modules/client.otmod", "modules/client.otmod"},
			{"ultralight/resources.txt", "ultralight/resources.txt"}};
		for (String[] copy : copies)
		{
			try (InputStream asset = launcher.getAssets().open(copy[0]))
			{
				assertArrayEquals(copy[1], asset.readAllBytes(), Files.readAllBytes(new File(filesDir, copy[1]).toPath()));
			}
		}
		assertTrue(new String(Files.readAllBytes(new File(filesDir, "game_manifest.json").toPath()), UTF_8).contains("\"bundled\""));
		assertTrue(new File(filesDir, ".bundled_extracted").exists());

		// The marker from the first launch stops a second extraction, so the deleted file stays
		// gone; had the copy run again, readme.txt would be back.
		new File(filesDir, "readme.txt").delete();
		Robolectric.setupActivity(LauncherActivity.class);
		assertFalse(new File(filesDir, "readme.txt").exists());
	}

	// With a key in the APK, the manifest counts only with a valid signature.
	@Test
	public void signedManifestIsTrustedOnlyWithAValidSignature() throws Exception
	{
		Release release = new Release(temp.getRoot().toPath());
		release.publish("init.lua", "print('init')\n");
		byte[] manifest = release.writeManifest("3.0.0", null);
		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(SIGNING_KEY, Base64.DEFAULT))));
		// The signature covers the exact bytes written to manifest.json, so any later rewrite of
		// the manifest invalidates it.
		signer.update(manifest);
		File sig = new File(temp.getRoot(), "manifest.json.sig");
		Files.write(sig.toPath(), Base64.encode(signer.sign(), Base64.NO_WRAP));
		// The manifest lists one file, init.lua, and it is absent locally, so the check offers one
		// download.
		assertEquals("onUpdateCheckComplete(true, 1)", awaitCheck(release));

		// Version 3.0.1 changes the manifest bytes while the old signature file stays, so
		// verification fails and the update is not offered.
		release.writeManifest("3.0.1", null);
		assertTrue(awaitCheck(release).contains("Game files missing"));
		sig.delete();
		assertTrue(awaitCheck(release).contains("Game files missing"));
	}

	/** Serves the release (a new host, whose cache holds nothing yet) to a new launcher's check. */
	private static String awaitCheck(Release release) throws Exception
	{
		try (ReleaseHost host = new ReleaseHost(RuntimeEnvironment.getApplication(), release.folder))
		{
			return LauncherStart.awaitScript(LauncherStart.check(), "onUpdateCheckComplete", "Game files missing");
		}
	}
}
