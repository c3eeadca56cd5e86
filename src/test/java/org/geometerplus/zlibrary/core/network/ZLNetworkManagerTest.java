/*
 * Runs ZLNetworkManager.perform against a JDK HttpServer on a free loopback port. It checks that a
 * ZLPostRequest's body is sent with POST and that the reply stream and its length reach
 * handleStream, and that a refused connection becomes a ZLNetworkException with the
 * couldntConnectMessage code and a message naming the host.
 */
package org.geometerplus.zlibrary.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class ZLNetworkManagerTest {
	/**
	 * Records what perform passes to handleStream: the reply decoded as UTF-8, and the length
	 * argument.
	 */
	static class Request extends ZLPostRequest {
		String reply;
		int length;

		Request(String url, String body) {
			super(url, null, body);
		}

		@Override
		public void handleStream(InputStream in, int length) throws IOException {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads to the end of the stream one byte at a time; the loop body is empty because
			// the write happens in the loop's update part.
			for (int b; (b = in.read()) != -1; out.write(b));
			reply = out.toString("UTF-8");
			this.length = length;
		}
	}

	@Test
	public void postBodyReachesTheServerAndItsReplyTheRequest() throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api", exchange -> {
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			// The handler echoes the method and the body, so a single assert covers both.
			final byte[] reply = (exchange.getRequestMethod() + " " + body.toString("UTF-8")).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try {
			final Request request = new Request("http://127.0.0.1:" + server.getAddress().getPort() + "/api", "{\"method\":\"ParkReaderX\"}");
			ZLNetworkManager.instance().perform(request);
			assertEquals("POST {\"method\":\"ParkReaderX\"}", request.reply);
			// The reply is ASCII, so its character count equals the byte count sent as the
			// response length.
			assertEquals(request.reply.length(), request.length);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void refusedConnectionIsANetworkException() throws Exception {
		// Binding to port 0 picks a free port; closing the socket leaves nothing listening there,
		// so the connection is refused.
		final ServerSocket socket = new ServerSocket(0);
		final int port = socket.getLocalPort();
		socket.close();
		try {
			ZLNetworkManager.instance().perform(new Request("http://127.0.0.1:" + port + "/api", "x"));
			fail();
		} catch (ZLNetworkException e) {
			assertEquals("couldntConnectMessage", e.getCode());
			assertEquals("Cannot connect to 127.0.0.1", e.getMessage());
		}
	}
}
