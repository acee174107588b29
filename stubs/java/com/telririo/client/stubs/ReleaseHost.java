/*
 * Stand-in for the release host: plain static hosting of one release folder
 * (manifest.json, manifest.json.sig, the client zip, files/...). Jetty's ResourceHandler
 * serves it and answers Range requests with 206 or 416. It listens on the host and port
 * of the app's releases_base_url string.
 */
package com.telririo.client.stubs;

import android.content.Context;

import com.telririo.client.R;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

public class ReleaseHost implements AutoCloseable
{
	private final Server server;

	public ReleaseHost(Context context, Path releaseFolder) throws Exception
	{
		URI base = URI.create(context.getString(R.string.releases_base_url).trim());
		server = new Server(new InetSocketAddress(base.getHost(), base.getPort()));
		ResourceHandler files = new ResourceHandler();
		files.setBaseResource(ResourceFactory.of(server).newResource(releaseFolder.toAbsolutePath()));
		server.setHandler(files);
		server.start();
	}

	@Override
	public void close() throws Exception
	{
		server.stop();
	}
}
