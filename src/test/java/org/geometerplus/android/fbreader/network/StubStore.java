package org.geometerplus.android.fbreader.network;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.RuntimeEnvironment;

import org.geometerplus.fbreader.Paths;
import org.geometerplus.fbreader.network.NetworkLibrary;
import org.geometerplus.fbreader.network.request.ParkLink;

import stubs.server.StoreServer;

/**
 * Test set-up: starts the stub store server with fresh data and points the app at it as a user's
 * settings would (server.xml in the data directory; the JVM proxy for the fixed hosts of issue
 * files and account pages, whose https:// pages trust the stand-in site's certificate), opens the network cache as the app does at start-up; the link is
 * then found as the app finds it.
 * The server keeps its first port for the run, as ParkLink reads server.xml once.
 */
public final class StubStore {
	private static int port;

	public static ParkLink start() throws IOException {
		port = StoreServer.start(port);
		new File(Paths.dataDirectory()).mkdirs();
		final FileWriter writer = new FileWriter(Paths.dataDirectory() + "/server.xml");
		writer.write("<config><soap_settings><url>http://127.0.0.1:" + port + StoreServer.API_PATH + "</url></soap_settings></config>");
		writer.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(StoreServer.tunnelPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(StoreServer.tlsContext().getSocketFactory());
		new NetworkDatabase(RuntimeEnvironment.getApplication());
		return (ParkLink)NetworkLibrary.getInstance().getLink("park.ru");
	}
}
