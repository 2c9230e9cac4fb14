/*
 * Stand-in for the game's update server (updates.example and cdn.example), which no machine here
 * can reach. It serves the files of one folder by request path over HTTPS on a loopback port, 404
 * for what the folder lacks, with the certificate for both hosts that the build makes
 * (target/updates.p12); the app's fixed https URLs reach it through the JVM's proxy setting.
 */
package com.example.updates;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServer
{
	/** The folder that stubs/updates holds, relative to the project root. */
	public static final File DEFAULT_ROOT = new File("stubs/updates");

	/** The build's key store: one self-signed certificate for updates.example and cdn.example. */
	private static final File KEY_STORE = new File("target/updates.p12");
	private static final char[] PASSWORD = "updates".toCharArray();

	private UpdateServer()
	{
	}

	public static HttpServer start(File root) throws IOException
	{
		final String top = root.getCanonicalPath() + File.separator;
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context()));
		server.createContext("/", exchange -> {
			File file = new File(top, exchange.getRequestURI().getPath()).getCanonicalFile();
			boolean found = file.getPath().startsWith(top) && file.isFile();
			byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found\n".getBytes("UTF-8");
			System.out.println("update server: https://" + exchange.getRequestHeaders().getFirst("Host")
					+ exchange.getRequestURI() + " -> " + (found ? 200 : 404));
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/** The default TLS (Conscrypt under Robolectric, as on Android), holding the build's certificate and trusting it. */
	private static SSLContext context() throws IOException
	{
		try (InputStream in = new FileInputStream(KEY_STORE))
		{
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, PASSWORD);
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, PASSWORD);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			return context;
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Points the JVM's HTTPS proxy at a tunnel to the server, so that any https URL reaches it,
	 * and has https connections trust the server's certificate, as a device trusts the real one.
	 */
	public static void useAsProxy(final HttpServer server) throws IOException
	{
		HttpsURLConnection.setDefaultSSLSocketFactory(
				((HttpsServer) server).getHttpsConfigurator().getSSLContext().getSocketFactory());
		final ServerSocket proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true)
			{
				final Socket client = proxy.accept();
				daemon(() -> tunnel(client, server.getAddress()));
			}
		});
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(proxy.getLocalPort()));
	}

	private interface Job
	{
		void run() throws Exception;
	}

	private static void daemon(final Job job)
	{
		Thread thread = new Thread(() -> {
			try
			{
				job.run();
			}
			catch (Exception e)
			{
				// the connection or the proxy is closed
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Answers the client's CONNECT request, then carries bytes both ways between it and the server. */
	private static void tunnel(Socket client, InetSocketAddress server) throws IOException
	{
		try (Socket app = client; Socket upstream = new Socket(server.getAddress(), server.getPort()))
		{
			InputStream request = app.getInputStream();
			for (int b, last = 0; last != 0x0d0a0d0a; last = last << 8 | b)
				if ((b = request.read()) < 0)
					return;
			app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
			daemon(() -> {
				request.transferTo(upstream.getOutputStream());
				upstream.shutdownOutput();
			});
			upstream.getInputStream().transferTo(app.getOutputStream());
		}
	}
}
