/*
 * Stand-in for the game's update server (updates.example and cdn.example), which no machine here
 * can reach. It serves the files of one folder by request path on a loopback port, 404 for what the
 * folder lacks; the app's fixed URLs reach it through the JVM's proxy setting.
 */
package com.example.updates;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class UpdateServer
{
	/** The folder that stubs/updates holds, relative to the project root. */
	public static final File DEFAULT_ROOT = new File("stubs/updates");

	private UpdateServer()
	{
	}

	public static HttpServer start(File root) throws IOException
	{
		final String top = root.getCanonicalPath() + File.separator;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(top, exchange.getRequestURI().getPath()).getCanonicalFile();
			boolean found = file.getPath().startsWith(top) && file.isFile();
			byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found\n".getBytes("UTF-8");
			System.out.println("update server: " + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/** Points the JVM's HTTP proxy at the server, so that any http URL reaches it. */
	public static void useAsProxy(HttpServer server)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}
}
