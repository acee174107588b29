package com.telririo.client.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/** A release folder written by a test: files/..., and manifest.json listing them. */
class Release
{
	final Path folder;
	final JSONArray entries = new JSONArray();

	Release(Path folder)
	{
		this.folder = folder;
	}

	/** Puts a file under files/ and lists it with its true size and sha256. */
	byte[] publish(String path, String text) throws Exception
	{
		byte[] bytes = text.getBytes(UTF_8);
		return publish(path, bytes, new JSONObject().put("size", bytes.length).put("sha256", sha256(bytes)));
	}

	/** Puts a file under files/ and lists it as the entry says. */
	byte[] publish(String path, byte[] bytes, JSONObject entry) throws Exception
	{
		Path file = folder.resolve("files/" + path);
		Files.createDirectories(file.getParent());
		Files.write(file, bytes);
		entries.put(entry.put("path", path));
		return bytes;
	}

	/** Writes manifest.json; a null zip leaves the "zip" field out. Returns its bytes. */
	byte[] writeManifest(String version, String zip) throws Exception
	{
		JSONObject manifest = new JSONObject().put("version", version).put("files", entries);
		if (zip != null)
			manifest.put("zip", zip);
		byte[] bytes = manifest.toString().getBytes(UTF_8);
		Files.write(folder.resolve("manifest.json"), bytes);
		return bytes;
	}

	static String sha256(byte[] bytes) throws Exception
	{
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
	}
}
