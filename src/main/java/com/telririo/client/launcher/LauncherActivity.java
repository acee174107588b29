package com.telririo.client.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telririo.client.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class LauncherActivity extends Activity
{
	private static final String TAG = "LauncherActivity";

	// Buffer/concurrency tunables
	/** Maximum number of files downloaded at the same time. */
	private static final int MAX_CONCURRENT_DOWNLOADS = 4;
	/**
	 * Streaming copy buffer (128 KB), used for both the zip download and the
	 * per-file downloads.
	 */
	private static final int BUFFER_SIZE = 1024 * 128;

	// Sidecar files kept in the data dir next to the game assets.
	private static final String MANIFEST_FILE = "game_manifest.json";
	/** APK asset holding the public key that signs the remote manifest. */
	private static final String MANIFEST_PUBKEY_ASSET = "launcher_manifest_pub.pem";

	// -- Zip bootstrap ----------------------------------------------------
	// With a release base URL and a client zip name, the first sync downloads
	// ONE zip holding the client files, unpacks it locally, then runs the usual
	// manifest-based diff.
	//
	//   releasesBaseUrl : release directory URL, WITHOUT trailing slash.
	//   clientZipName   : zip file name used when the remote manifest names none.
	//
	// A blank zip name skips the zip download and relies on the manifest alone.
	private String releasesBaseUrl;
	private String clientZipName;

	/**
	 * Zip published under the release URL: the "zip" field of the remote manifest,
	 * or clientZipName when the manifest names none.
	 */
	private String manifestZipName;

	// -- State ------------------------------------------------------------
	private Map<String, GameFile> filesToDownload = new HashMap<>();
	private int totalFiles = 0;
	private long totalBytes = 0;
	private boolean needsUpdate = false;
	private boolean isCheckingUpdates = false;
	/** True while a download worker is running; blocks double-start and Play races. */
	private final AtomicBoolean downloadRunning = new AtomicBoolean(false);

	// Files discovered from remote manifest (including nested folders)
	private List<GameFile> serverFiles = new ArrayList<>();

	// Release version read from the remote manifest (exposed to the page via the bridge)
	private String gameVersion = "1.0.0";
	
	private WebView webView;
	private String gameDataPath;
	private PowerManager.WakeLock wakeLock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		gameDataPath = getFilesDir().getAbsolutePath();

		// Release base URL from the string resources, trimmed and never null.
		// Trailing slash stripped so the runtime URL join always yields exactly one slash.
		String cfgUrl = getString(R.string.releases_base_url);
		if (cfgUrl != null)
			cfgUrl = cfgUrl.trim();
		if (cfgUrl == null || cfgUrl.isEmpty())
			cfgUrl = "";
		releasesBaseUrl = cfgUrl.replaceAll("/+$", "");
		String cfgZip = getString(R.string.client_zip);
		clientZipName = (cfgZip == null || cfgZip.trim().isEmpty()) ? "" : cfgZip.trim();

		// Set up the WebView
		webView = new WebView(this);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setAllowContentAccess(false);
		webSettings.setGeolocationEnabled(false);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		
		// Extract bundled game assets from APK (idempotent, fast on re-launch)
		extractBundledAssetsIfNeeded();
		
		// JavaScript interface for launcher actions
		webView.addJavascriptInterface(new LauncherBridge(), "Android");
		
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Check for updates after page is ready.
				// Extraction already completed synchronously before the page was loaded.
				checkForUpdates();
			}
		});
		
		setContentView(webView);
		
		// Load the launcher HTML from APK assets
		webView.loadUrl("file:///android_asset/launcher/index.html");
	}
	
	/**
	 * Extracts game assets bundled in the APK's assets/gamedata/ folder.
	 * Runs synchronously; the full copy only happens on first install.
	 */
	private void extractBundledAssetsIfNeeded()
	{
		// Marker file to track extraction (avoid re-copying every launch)
		File marker = new File(gameDataPath, ".bundled_extracted");
		if (marker.exists())
			return;
			
		try
		{
			String[] assets = getAssets().list("gamedata");
			if (assets == null || assets.length == 0)
				return; // No bundled gamedata
				
			Log.i(TAG, "Extracting bundled game assets...");
			extractAssetDir("gamedata", gameDataPath);

			// ultralight is its own APK asset folder, extracted to its own target.
			// OPTIONAL: when there is no assets/ultralight folder this no-ops.
			extractOptionalAssetDir("ultralight", gameDataPath + "/ultralight");

			// Create a minimal manifest so the update check knows what's bundled
			File manifest = new File(gameDataPath, MANIFEST_FILE);
			if (!manifest.exists())
			{
				// Its placeholder hash never matches, so checkForUpdates fetches from R2
				// to discover any new files beyond the bundled base game.
				FileWriter mw = new FileWriter(manifest);
				mw.write("{\"hash\":\"bundled\",\"timestamp\":" + System.currentTimeMillis() + ",\"fileCount\":0}");
				mw.close();
			}
			
			// Mark extraction complete so re-launches skip this
			FileWriter mw = new FileWriter(marker);
			mw.close();
			
			Log.i(TAG, "Bundled assets extracted successfully.");
		}
		catch (Exception e)
		{
			Log.e(TAG, "extractBundledAssetsIfNeeded error", e);
		}
	}
	
	/**
	 * Recursively extracts assets from an asset directory to a target file directory.
	 */
	private void extractAssetDir(String assetPath, String targetDir) throws IOException
	{
		String[] entries = getAssets().list(assetPath);
		if (entries == null)
			return;
			
		if (entries.length == 0)
		{
			// It's a file (list() returns empty for files in some configurations)
			File outFile = new File(targetDir);
			File parent = outFile.getParentFile();
			if (parent != null && !parent.exists())
				parent.mkdirs();
				
			try (InputStream in = getAssets().open(assetPath); OutputStream out = new FileOutputStream(outFile))
			{
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			return;
		}
		
		// It's a directory
		File dir = new File(targetDir);
		if (!dir.exists())
			dir.mkdirs();
			
		for (String entry : entries)
		{
			extractAssetDir(assetPath + "/" + entry, targetDir + "/" + entry);
		}
	}

	// Like extractAssetDir, but an asset folder that is missing or empty is silently
	// skipped (extractAssetDir would treat it as a file and open() would throw).
	private void extractOptionalAssetDir(String assetPath, String targetDir) throws IOException
	{
		String[] entries = getAssets().list(assetPath);
		if (entries == null || entries.length == 0)
			return; // no such folder -> nothing to extract
		extractAssetDir(assetPath, targetDir);
	}
	
	/**
	 * Checks whether the game runtime data is present: loose gamedata (init.lua), a
	 * single data.zip, or the bootstrap bundle (index + bootstrap chunk + at least one
	 * other chunk). Used to decide Play-vs-Download, and as the fail-closed gate before
	 * launching OlimpiaActivity.
	 */
		private boolean isGameDataReady()
		{
			// 1) loose game data (init.lua).
			if (new File(gameDataPath, "init.lua").exists())
				return true;
			if (new File(gameDataPath, "data.zip").exists())
				return true; // 1b) single data archive.
		// 2) bootstrap bundle: the index AND the bootstrap chunk must be present, plus
		// at least one further .dhk chunk.
			if (!new File(gameDataPath, "aegis_paths.idx").exists())
				return false;
			if (!new File(gameDataPath, "bootstrap.dhk").exists())
				return false;
			File[] files = new File(gameDataPath).listFiles();
			if (files == null)
				return false;
			for (File f : files)
			{
				String name = f.getName().toLowerCase();
				if (f.isFile() && name.endsWith(".dhk") && !name.equals("bootstrap.dhk"))
					return true;
			}
			return false;
		}

	private static boolean isSafeRelativePath(String relativePath)
	{
		if (relativePath == null || relativePath.isEmpty() || relativePath.length() > 512)
			return false;
		if (relativePath.startsWith("/") || relativePath.startsWith("\\"))
			return false;
		if (relativePath.indexOf(':') >= 0 || relativePath.indexOf('\0') >= 0)
			return false;
		for (String segment : relativePath.split("/"))
		{
			if (segment.isEmpty() || segment.equals(".") || segment.equals(".."))
				return false;
		}
		return true;
	}

	/** Tells the page that game data is missing and shows the update section. */
	private void notifyGameDataMissing()
	{
		String js = "setStatus('Game files missing. Download required before playing.'); showSection('updateSection');";
		runOnUiThread(() -> webView.evaluateJavascript(js, null));
	}
	
	// Check for updates by reading the remote manifest from R2.
	// The manifest is a compact JSON listing all files with sizes and modified times.
	private void checkForUpdates()
	{
		if (isCheckingUpdates)
			return;
		isCheckingUpdates = true;
		
		new Thread(() -> {
			try
			{
				uiEval("setStatus('Checking for updates...')");
				
				// Fetch manifest.json from R2 (fast, compact file listing).
				serverFiles.clear();
				boolean manifestLoaded = fetchManifestFromR2();
				
				if (!manifestLoaded)
				{
					// Fallback: use local game if available
					if (isGameDataReady())
						uiEval("onUpdateCheckComplete(false, 0)");
					else
						notifyGameDataMissing();
					isCheckingUpdates = false;
					return;
				}
				
				// Compare local manifest hash with remote
				String manifestHash = generateManifestHash(serverFiles);
				File localManifest = new File(gameDataPath, MANIFEST_FILE);
				
				// First sync (no local manifest) downloads and extracts the client zip.
				// This must run before the manifest comparison below.
				if (!localManifest.exists() && manifestZipName != null && !manifestZipName.isEmpty())
				{
					uiEval("setStatus('Downloading game files...')");
					boolean zipOk = false;
					PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
					PowerManager.WakeLock zipWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Olimpia::ZipDL");
					zipWl.acquire(30 * 60 * 1000L);
					try
					{
						zipOk = downloadAndExtractZip(releasesBaseUrl, manifestZipName);
					}
					finally
					{
						if (zipWl.isHeld())
							zipWl.release();
					}
					Log.i(TAG, "zip result=" + zipOk + " ready=" + isGameDataReady() + " -> verificando contra o manifesto");
				}

				// A resident installation is trusted only when the hash saved after the
				// last successful check matches the remote manifest and the game data is
				// present. Then there is nothing to download.
				if (localManifest.exists())
				{
					try
					{
						BufferedReader br = new BufferedReader(new FileReader(localManifest));
						String manifestLine = br.readLine();
						br.close();
						JSONObject localJson = new JSONObject(manifestLine);
						String localHash = localJson.optString("hash", "");
						if (!localHash.isEmpty() && localHash.equals(manifestHash) && isGameDataReady())
						{
							uiEval("onUpdateCheckComplete(false, 0)");
							isCheckingUpdates = false;
							return;
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "Error reading manifest: " + e.getMessage());
					}
				}
				
				// Compare the server files against the local folder to build
				// filesToDownload; only the aggregate totals are posted to the page.
				filesToDownload.clear();
				
				for (GameFile sf : serverFiles)
				{
					File localFile = new File(gameDataPath, sf.relativePath);
					if (!localFile.exists() || isFileOutdated(localFile, sf))
					{
						filesToDownload.put(sf.relativePath, sf);
					}
				}
				
				totalFiles = filesToDownload.size();
				needsUpdate = totalFiles > 0;
				
				runOnUiThread(() -> {
					if (needsUpdate)
						webView.evaluateJavascript("onUpdateCheckComplete(true, " + totalFiles + ")", null);
					else if (isGameDataReady())
					{
						// Manifest was fetched successfully and no files need downloading -- local game is correct
						saveManifest(manifestHash);
						webView.evaluateJavascript("onUpdateCheckComplete(false, 0)", null);
					}
					else
						notifyGameDataMissing();
					isCheckingUpdates = false;
				});
			}
			catch (Exception e)
			{
				Log.e(TAG, "checkForUpdates error", e);
				uiEval("onUpdateCheckComplete(false, 0)");
				isCheckingUpdates = false;
			}
		}).start();
	}
	
	/**
	 * Fetches the game file manifest from the releases base URL
	 * (the releases_base_url string resource).
	 * Populates serverFiles with the file listing.
	 * Returns true on success.
	 */
	private boolean fetchManifestFromR2()
	{
		try
		{
			// manifest.json lists every file with its size, modification time and sha256.
			URL url = new URL(releasesBaseUrl + "/manifest.json");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			
			int code = conn.getResponseCode();
			if (code != 200)
			{
				Log.e(TAG, "R2 manifest HTTP " + code);
				conn.disconnect();
				return false;
			}
			
			// The manifest body (and its .sig) are read with a size cap so a
			// corrupted/malicious response can't OOM the launcher.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream manifestBody = new ByteArrayOutputStream();
			byte[] buf = new byte[32768];
			int n;
			final int MAX_MANIFEST_BYTES = 8 * 1024 * 1024;
			long totalManifest = 0;
			while ((n = in.read(buf)) != -1)
			{
				totalManifest += n;
				if (totalManifest > MAX_MANIFEST_BYTES)
					throw new IOException("manifest.json grande demais");
				manifestBody.write(buf, 0, n);
			}
			in.close();
			conn.disconnect();

			// AUTHENTICITY FIRST: the signature covers the exact manifest bytes and gates
			// every server-driven value consumed below (version, zip, every file entry).
			// verifyManifestSignature returns TRUE only when no key is embedded in the APK
			// or the signature verifies.
			byte[] manifestBytes = manifestBody.toByteArray();
			if (!verifyManifestSignature(manifestBytes))
			{
				Log.e(TAG, "manifest.json recusado: assinatura ausente ou invalida");
				return false;
			}
			JSONObject manifest = new JSONObject(new String(manifestBytes, "UTF-8"));
			gameVersion = manifest.optString("version", "1.0.0");

			JSONArray filesArr = manifest.optJSONArray("files");
			if (filesArr != null)
			{
				for (int i = 0; i < filesArr.length(); i++)
				{
					JSONObject f = filesArr.getJSONObject(i);
					String path = f.optString("path", "").replace('\\', '/');
					if (path.isEmpty())
						continue;
					// Executables and engine libraries are never taken from the manifest.
					String lower = path.toLowerCase();
					if (lower.endsWith(".exe") || lower.endsWith(".dll") || lower.endsWith(".shaka"))
						continue;
					if (!isSafeRelativePath(path))
					{
						Log.e(TAG, "manifesto: caminho recusado: " + path);
						continue;
					}
					GameFile gf = new GameFile();
					gf.id = path; // use path as unique id
					gf.relativePath = path;
					gf.name = path.substring(path.lastIndexOf('/') + 1);
					gf.size = f.optLong("size", 0);
					gf.modifiedTime = f.optString("lastModified", "");
					gf.sha256 = f.optString("sha256", "").replace("\"", "");
					serverFiles.add(gf);
				}
			}

			// The manifest may name the client zip; otherwise the configured one is used.
			manifestZipName = manifest.optString("zip", "").trim();
			if (manifestZipName.isEmpty())
				manifestZipName = clientZipName;

			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "fetchManifestFromR2 error", e);
			return false;
		}
	}

	/** The pinned manifest-signing public key, or null when no pem is in the APK assets
	 *  or it cannot be parsed. Caller treats null as "cannot verify". */
	private PublicKey loadManifestPublicKey()
	{
		try
		{
			InputStream in = getAssets().open(MANIFEST_PUBKEY_ASSET);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] tmp = new byte[4096];
			int n;
			while ((n = in.read(tmp)) != -1)
				buf.write(tmp, 0, n);
			in.close();
			String pem = new String(buf.toByteArray(), "UTF-8")
				.replace("-----BEGIN PUBLIC KEY-----", "")
				.replace("-----END PUBLIC KEY-----", "")
				.replaceAll("\\s", "");
			byte[] der = Base64.decode(pem, Base64.DEFAULT);
			return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
		}
		catch (FileNotFoundException e)
		{
			return null; // no pem embedded -> cannot verify
		}
		catch (Exception e)
		{
			Log.e(TAG, "chave publica do manifesto invalida", e);
			return null;
		}
	}

	/** Small bounded GET used only for the .sig fetch (caps at maxBytes; null on any non-200). */
	private byte[] fetchSmall(String urlStr, int maxBytes) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try
		{
			if (conn.getResponseCode() != 200)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			long total = 0;
			while ((n = in.read(buf)) != -1)
			{
				total += n;
				if (total > maxBytes)
					throw new IOException("resposta grande demais: " + urlStr);
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		finally
		{
			conn.disconnect();
		}
	}

	/** Fetches manifest.json.sig from the release base and ECDSA-verifies it against the
	 *  signed manifestBody. Returns TRUE only on a verifying signature, OR when there is no
	 *  embedded key to check with. */
	private boolean verifyManifestSignature(byte[] manifestBody)
	{
		PublicKey key = loadManifestPublicKey();
		if (key == null)
		{
			Log.w(TAG, "manifesto NAO verificado: launcher_manifest_pub.pem ausente no APK");
			return true;
		}
		try
		{
			byte[] sigRaw = fetchSmall(releasesBaseUrl + "/manifest.json.sig", 16384);
			if (sigRaw == null)
			{
				Log.e(TAG, "manifest.json.sig ausente no servidor");
				return false;
			}
			byte[] sig = Base64.decode(new String(sigRaw, "UTF-8").trim(), Base64.DEFAULT);
			Signature verifier = Signature.getInstance("SHA256withECDSA");
			verifier.initVerify(key);
			verifier.update(manifestBody);
			return verifier.verify(sig);
		}
		catch (Exception e)
		{
			Log.e(TAG, "verifyManifestSignature", e);
			return false;
		}
	}
	
	/**
	 * Downloads a zip from `baseUrl/zipName` then extracts it into gameDataPath.
	 * Streams zip -> temp file -> entry-by-entry unpack. Returns true on success.
	 *
	 * Entries named game_manifest.json or .bundled_extracted are skipped: those
	 * files are owned by the launcher.
	 */
	private boolean downloadAndExtractZip(String baseUrl, String zipName)
	{
		File tempZip = null;
		FileOutputStream fos = null;
		InputStream in = null;
		ZipInputStream zs = null;
		OutputStream os = null;
		try
		{
			tempZip = new File(gameDataPath, "_tmp_" + zipName);

			URL url = new URL(baseUrl + "/" + zipName);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);

			int code = conn.getResponseCode();
			if (code != 200)
			{
				conn.disconnect();
				return false;
			}

			in = conn.getInputStream();
			fos = new FileOutputStream(tempZip);
			byte[] buf = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buf)) > 0)
				fos.write(buf, 0, n);
			fos.close();
			in.close();
			conn.disconnect();

			// Unpack. game_manifest.json and .bundled_extracted are owned by the
			// launcher and must not be clobbered by whatever ships in the zip.
			zs = new ZipInputStream(new FileInputStream(tempZip));
			ZipEntry ze;
			byte[] zbuf = new byte[8192];
			// Zip-slip guard: every extracted entry must land inside gameDataPath.
			String destCanonical = new File(gameDataPath).getCanonicalPath() + File.separator;
			long extractedBytes = 0;
			int extractedEntries = 0;
			while ((ze = zs.getNextEntry()) != null)
			{
				// Bound the extraction (zip-bomb guard): cap total bytes AND entry count;
				// abort on either, so an oversized zip can't fill the disk.
				if (++extractedEntries > 50000)
					throw new IOException("zip com entradas demais");
				String entryName = ze.getName().replace('\\', '/');
				// Reject path-traversal / absolute entries outright.
				if (entryName.contains("..") || entryName.startsWith("/"))
					continue;
				if (MANIFEST_FILE.equals(entryName) || ".bundled_extracted".equals(entryName))
					continue;
				if (ze.isDirectory())
				{
					new File(gameDataPath, entryName).mkdirs();
					zs.closeEntry();
					continue;
				}
				File outFile = new File(gameDataPath, entryName);
				File parent = outFile.getParentFile();
				if (parent != null && !parent.exists())
					parent.mkdirs();
				if (!outFile.getCanonicalPath().startsWith(destCanonical))
				{
					zs.closeEntry();
					continue;
				}
				os = new FileOutputStream(outFile);
				int len;
				while ((len = zs.read(zbuf)) > 0)
				{
					extractedBytes += len;
					if (extractedBytes > 4L * 1024 * 1024 * 1024)
					{
						os.close();
						throw new IOException("zip grande demais");
					}
					os.write(zbuf, 0, len);
				}
				os.close();
				zs.closeEntry();
			}
			zs.close();

			if (!tempZip.delete())
				Log.w(TAG, "nao consegui apagar " + tempZip.getName() + " (extracao ok mesmo assim)");
			// game_manifest.json is not written here; checkForUpdates writes it via
			// saveManifest(manifestHash) after the per-file diff.
			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "downloadAndExtractZip", e);
			try { if (fos != null) fos.close(); } catch (Exception ignored) {}
			try { if (in != null) in.close(); } catch (Exception ignored) {}
			try { if (os != null) os.close(); } catch (Exception ignored) {}
			try { if (zs != null) zs.close(); } catch (Exception ignored) {}
			if (tempZip != null && tempZip.exists())
				tempZip.delete();
			return false;
		}
	}

	/**
	 * Returns true if `localFile` differs in size from `serverFile`, or, when the
	 * manifest carries a sha256, differs in content.
	 */
	private boolean isFileOutdated(File localFile, GameFile serverFile)
	{
		if (localFile.length() != serverFile.size)
			return true;
		// Size matches. If the manifest carries a sha256, verify it; re-download on mismatch.
		if (serverFile.sha256 == null || serverFile.sha256.isEmpty())
			return false;
		try
		{
			String localHash = calculateSha256(localFile);
			return !localHash.equalsIgnoreCase(serverFile.sha256);
		}
		catch (Exception e)
		{
			return true;
		}
	}
	
	/**
	 * Calculates SHA256 hash of a file.
	 */
	private String calculateSha256(File file) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		InputStream fis = new FileInputStream(file);
		byte[] buffer = new byte[8192];
		int bytesRead;
		
		while ((bytesRead = fis.read(buffer)) != -1)
		{
			digest.update(buffer, 0, bytesRead);
		}
		
		fis.close();
		byte[] hashBytes = digest.digest();
		
		StringBuilder sb = new StringBuilder();
		for (byte b : hashBytes)
		{
			String hex = Integer.toHexString(0xff & b);
			if (hex.length() == 1)
				sb.append('0');
			sb.append(hex);
		}
		return sb.toString();
	}
	
	/**
	 * Generates a hash for the remote manifest (used to detect changes).
	 */
	private String generateManifestHash(List<GameFile> files)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for (GameFile file : files)
			{
				sb.append(file.relativePath).append("|").append(file.size).append("|").append(file.modifiedTime).append("|")
				  .append(file.sha256).append("\n");
			}
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hashBytes = digest.digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hashBytes)
			{
				String h = Integer.toHexString(0xff & b);
				if (h.length() == 1)
					hex.append('0');
				hex.append(h);
			}
			return hex.toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	private void saveManifest(String manifestHash)
	{
		try
		{
			JSONObject manifest = new JSONObject();
			manifest.put("hash", manifestHash);
			manifest.put("timestamp", System.currentTimeMillis());
			manifest.put("fileCount", serverFiles.size());
			
			FileWriter writer = new FileWriter(new File(gameDataPath, MANIFEST_FILE));
			writer.write(manifest.toString());
			writer.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, "saveManifest", e);
		}
	}
	
	private void startDownload()
	{
		// Idempotent start: a fresh tap would re-scan filesToDownload and rewrite the
		// part/target files of an in-flight download. Refuse to start a second one.
		if (!downloadRunning.compareAndSet(false, true))
		{
			Log.w(TAG, "startDownload ignorado: ja existe um download em andamento");
			return;
		}
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Olimpia::DownloadWL");
		wakeLock.acquire(60 * 60 * 1000L);
		
		totalBytes = 0;
		for (GameFile gf : filesToDownload.values())
			totalBytes += gf.size;
		
		uiEval("showSection('downloadSection')");
		uiEval("updateDownloadProgress(0, " + totalFiles + ", 0, " + totalBytes + ")");
		
		new Thread(() -> {
			try
			{
				// Semaphore limits concurrent connections
				Semaphore semaphore = new Semaphore(MAX_CONCURRENT_DOWNLOADS);
				// List of files to download
				List<GameFile> filesList = new ArrayList<>(filesToDownload.values());
				CountDownLatch latch = new CountDownLatch(filesList.size());
				AtomicInteger completed = new AtomicInteger(0);
				AtomicInteger failed = new AtomicInteger(0);
				final AtomicLong downloadedBytes = new AtomicLong(0);
				
				for (GameFile file : filesList)
				{
					new Thread(() -> {
						// The ?v= query carries a sha256 prefix so each content revision
						// gets its own URL and a cache can't serve stale bytes.
						HttpURLConnection conn = null;
						File targetFile = null;
						File partFile = null;
						InputStream in = null;
						OutputStream out = null;
						long existingBytes = 0;
						// Bytes this worker added to downloadedBytes; taken back out on failure.
						long countedBytes = 0;
						boolean resuming = false;
						try
						{
							semaphore.acquire();
							targetFile = new File(gameDataPath, file.relativePath);
							File parent = targetFile.getParentFile();
							if (parent != null && !parent.exists())
								parent.mkdirs();

							// Partial-download workflow: stream into <rel>.part; on success
							// rename to <rel>. A crash mid-download leaves the .part behind
							// so the next launch resumes via HTTP Range instead of starting
							// from byte 0.
							partFile = new File(targetFile.getAbsolutePath() + ".part");
							existingBytes = partFile.exists() ? partFile.length() : 0;
							if (file.size > 0 && existingBytes > file.size)
							{
								partFile.delete();
								existingBytes = 0;
							}
							// A .part that already has the expected length is promoted
							// without another request.
							if (file.size > 0 && existingBytes == file.size)
							{
								downloadedBytes.addAndGet(existingBytes);
								countedBytes = existingBytes;
								promoteDownload(partFile, targetFile);
								uiEval("updateDownloadProgress(" + completed.incrementAndGet() + ", " + totalFiles + ", "
									+ downloadedBytes.get() + ", " + totalBytes + ")");
								return;
							}

							String encodedPath;
							try
							{
								encodedPath = URLEncoder.encode(file.relativePath, "UTF-8").replace("+", "%20")
									.replace("%2F", "/");
							}
							catch (Exception e)
							{
								encodedPath = file.relativePath;
							}
							// ?v=<sha256[:16]> -- unique per content revision.
							String bustQuery = "";
							if (file.sha256 != null && file.sha256.length() >= 16)
								bustQuery = "?v=" + file.sha256.substring(0, 16);
							URL url = new URL(releasesBaseUrl + "/files/" + encodedPath + bustQuery);
							conn = (HttpURLConnection) url.openConnection();
							conn.setRequestMethod("GET");
							conn.setConnectTimeout(30000);
							conn.setReadTimeout(30000);
							if (existingBytes > 0)
								conn.setRequestProperty("Range", "bytes=" + existingBytes + "-");

							int code = conn.getResponseCode();
							// 416 Requested Range Not Satisfiable: the server thinks our .part
							// is already past the end. Restart from byte 0.
							if (existingBytes > 0 && code == 416)
							{
								conn.disconnect();
								conn = null;
								partFile.delete();
								conn = (HttpURLConnection) url.openConnection();
								conn.setRequestMethod("GET");
								conn.setConnectTimeout(30000);
								conn.setReadTimeout(30000);
								code = conn.getResponseCode();
								existingBytes = 0;
							}
							// Resume accepted only on 206; if the server returns 200 (no Range
							// support), restart from byte 0.
							if (existingBytes > 0 && code == 206)
							{
								resuming = true;
							}
							else if (code == 200)
							{
								resuming = false;
								existingBytes = 0;
							}
							else
							{
								throw new RuntimeException("HTTP " + code);
							}
							if (existingBytes > 0)
							{
								downloadedBytes.addAndGet(existingBytes);
								countedBytes = existingBytes;
							}

							in = conn.getInputStream();
							out = new FileOutputStream(partFile, resuming);

							byte[] buffer = new byte[BUFFER_SIZE];
							int len;
							while ((len = in.read(buffer)) > 0)
							{
								out.write(buffer, 0, len);
								existingBytes += len;
								downloadedBytes.addAndGet(len);
								countedBytes += len;
							}
							out.close();
							out = null;
							in.close();
							in = null;
							// existingBytes now holds the whole length of the .part file.
							// Validate it against the manifest size and hash before promoting.
							if (file.size > 0 && existingBytes != file.size)
							{
								if (existingBytes > file.size)
									partFile.delete();
								throw new RuntimeException("tamanho " + existingBytes + " != " + file.size);
							}
							if (file.sha256 != null && !file.sha256.isEmpty()
								&& !calculateSha256(partFile).equalsIgnoreCase(file.sha256))
							{
								partFile.delete();
								throw new RuntimeException("sha256 divergente em " + file.relativePath);
							}

							promoteDownload(partFile, targetFile);

							int done = completed.incrementAndGet();
							long dl = downloadedBytes.get();
							// Only aggregate numbers are posted to the page.
							uiEval("updateDownloadProgress(" + done + ", " + totalFiles + ", " + dl + ", " + totalBytes + ")");
						}
						catch (Exception e)
						{
							failed.incrementAndGet();
							if (countedBytes > 0)
								downloadedBytes.addAndGet(-countedBytes);
							Log.e(TAG, "Download fail: " + file.relativePath, e);
						}
						finally
						{
							try { if (out != null) out.close(); }
							catch (Exception ignored) {}
							try { if (in != null) in.close(); }
							catch (Exception ignored) {}
							if (conn != null)
								conn.disconnect();
							semaphore.release();
							latch.countDown();
						}
					}).start();
				}
				
				// Wait for all downloads to complete
				latch.await();
				
				if (wakeLock != null && wakeLock.isHeld())
					wakeLock.release();
				
				// Do NOT stamp the current manifest as resident unless every file was
				// promoted and the game data is ready.
				if (failed.get() > 0 || !isGameDataReady())
				{
					needsUpdate = true;
					runOnUiThread(() -> webView.evaluateJavascript(
						"setStatus('Download incomplete. Check connection and retry.'); showSection('updateSection');",
						null));
				}
				else
				{
					// Save manifest hash so future update checks know the current state
					saveManifest(generateManifestHash(serverFiles));
					runOnUiThread(() -> webView.evaluateJavascript("onDownloadComplete()", null));
					needsUpdate = false;
				}
				
			}
			catch (Exception e)
			{
				Log.e(TAG, "startDownload", e);
				if (wakeLock != null && wakeLock.isHeld())
					wakeLock.release();
			}
			finally
			{
				downloadRunning.set(false);
			}
		}).start();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}
	
	private void launchGame()
	{
		// Fail-closed: the Play button is WebView-reachable and must NEVER launch into a
		// missing/partial game tree. Re-run the resident gate here.
		if (!isGameDataReady())
		{
			needsUpdate = true;
			notifyGameDataMissing();
			return;
		}
		
		try
		{
			Intent intent = new Intent(LauncherActivity.this, Class.forName("com.telririo.client.OlimpiaActivity"));
			startActivity(intent);
			finish();
		}
		catch (Exception e)
		{
			Log.e(TAG, "launchGame", e);
		}
	}
	
	// Finalizes a completed download: removes any previous file, then moves the staged
	// .part into place. Throws IOException on failure so the caller's catch logs it.
	private void promoteDownload(File partFile, File targetFile) throws IOException
	{
		if (targetFile.exists() && !targetFile.delete())
			throw new IOException("nao consegui remover o antigo " + targetFile.getName());
		if (!partFile.renameTo(targetFile))
			throw new IOException("nao consegui renomear " + partFile.getName());
	}

	private void uiEval(final String script)
	{
		runOnUiThread(() -> webView.evaluateJavascript(script, null));
	}

	/**
	 * JavaScript bridge exposed to WebView as window.Android
	 */
	public class LauncherBridge
	{
		@JavascriptInterface
		public void playGame()
		{
			runOnUiThread(() -> {
				if (needsUpdate)
					startDownload();
				else
					launchGame();
			});
		}
		
		@JavascriptInterface
		public void startDownload()
		{
			runOnUiThread(() -> LauncherActivity.this.startDownload());
		}
		
		@JavascriptInterface
		public String getGameVersion()
		{
			return gameVersion;
		}
		
		@JavascriptInterface
		public void openUrl(String url)
		{
			runOnUiThread(() -> {
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
				catch (Exception e) { }
			});
		}
	}
	
	/**
	 * Represents a game file on the server.
	 */
	static class GameFile
	{
		String id;
		String name;
		String relativePath;
		long size;
		String modifiedTime;
		String sha256;
	}
}
