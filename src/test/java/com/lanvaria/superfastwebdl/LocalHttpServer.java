/*
 * Runs an HTTP server on a free local port for tests. Every path returns the same body, except
 * paths starting with /missing, which get a 404. When ranges is true it answers "bytes=from-to"
 * requests with 206 and a Content-Range header; otherwise it always sends the full body. bytesSent
 * adds up the bytes of every complete body write, so tests can see how much was transferred.
 */
package com.lanvaria.superfastwebdl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

/** Test server on 127.0.0.1: serves one body under any path, with or without Range support; /missing answers 404. */
public class LocalHttpServer implements AutoCloseable {
	public final byte[] body;
	public final AtomicLong bytesSent = new AtomicLong();
	public volatile String contentType = "video/mp4";
	private final HttpServer server;

	public LocalHttpServer(byte[] body, boolean ranges) throws IOException {
		this.body = body;
		// Port 0 lets the system choose a free port; url() reads it back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The "/" context matches every request path, so all files share one body.
		server.createContext("/", exchange -> serve(exchange, ranges));
		server.start();
	}

	/** A body of n pseudo-random bytes. */
	public static byte[] randomBody(int n) {
		byte[] b = new byte[n];
		// The generator is seeded with n, so the same size always gives the same bytes.
		new java.util.Random(n).nextBytes(b);
		return b;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void serve(HttpExchange exchange, boolean ranges) throws IOException {
		if (exchange.getRequestURI().getPath().startsWith("/missing")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		// With no usable Range header the whole body is sent: bytes 0 to length-1.
		int from = 0, to = body.length - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		exchange.getResponseHeaders().set("Content-Type", contentType);
		if (ranges) {
			exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		}
		int status = 200;
		if (ranges && range != null && range.startsWith("bytes=")) {
			// Splitting with limit -1 keeps the trailing empty part: "bytes=100-" gives
			// ["100",""], so `to` stays at the last byte. With a 40000-byte body that sends 39900
			// bytes and "bytes 100-39999/40000".
			String[] se = range.substring(6).split("-", -1);
			from = Integer.parseInt(se[0]);
			if (!se[1].isEmpty()) {
				to = Math.min(to, Integer.parseInt(se[1]));
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		}
		int length = to - from + 1;
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		// A HEAD request gets the same headers with length -1, so no body is sent.
		exchange.sendResponseHeaders(status, head ? -1 : length);
		if (!head) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, from, length);
				// Bytes are counted only after a write completes, so a transfer the client cuts
				// short adds nothing.
				bytesSent.addAndGet(length);
			} catch (IOException e) {
				// the client stopped reading (a paused part)
			}
		}
		exchange.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
