package com.bribera.topringtonenokiajadul;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A loopback HTTP server on an ephemeral port that serves fixed answers and counts requests. */
final class TestHttpServer implements AutoCloseable {

	final HttpServer server;
	final AtomicInteger requests = new AtomicInteger();
	/** Answers of the "/held" path wait for this. */
	final CountDownLatch release = new CountDownLatch(1);

	TestHttpServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	/** Serves the body under the path with that content type; a null body answers 404. */
	TestHttpServer serve(final String path, final String contentType, final byte[] body) {
		server.createContext(path, exchange -> {
			requests.incrementAndGet();
			if (path.startsWith("/held")) {
				try {
					release.await(20, TimeUnit.SECONDS);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		return this;
	}

	String url(final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		release.countDown();
		server.stop(0);
	}
}
