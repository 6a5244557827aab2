/*
 * STAND-IN for the content server (the real one is outside this project). A small HTTP server on
 * 127.0.0.1 that serves a folder (stubs/content): paths map to files under it; every patch.json is
 * sent with "{{base}}" replaced by this server's base URL, so the catalogue's URLs point back here;
 * "Range: bytes=N-" and "bytes=N-M" get 206 with Content-Range (DownloadTask resumes with them);
 * a missing file gets 404. Runs on the JVM (tests, or main to serve by hand), not on Android.
 */
package kr.co.sysavan.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ContentServer {

	private final File folder;
	private final int port;
	private HttpServer server;
	private ExecutorService executor;

	public ContentServer(File folder, int port) {
		this.folder = folder;
		this.port = port;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ContentServer");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	/** "http://127.0.0.1:PORT/", ending with "/". */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	protected void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path);
		if (path.contains("..") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] patched = null;
		long length = file.length();
		if (file.getName().equals("patch.json")) {
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			patched = text.replace("{{base}}", getBaseUrl()).getBytes(StandardCharsets.UTF_8);
			length = patched.length;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");

		long start = 0;
		long end = length - 1;
		int code = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] parts = range.substring(6).trim().split("-", -1);
			try {
				start = Long.parseLong(parts[0].trim());
				if (parts.length > 1 && parts[1].trim().length() > 0) {
					end = Math.min(end, Long.parseLong(parts[1].trim()));
				}
			} catch (NumberFormatException e) {
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			if (start >= length || start > end) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		long count = end - start + 1;
		// 0 would mean chunked for HttpServer; -1 means no body.
		exchange.sendResponseHeaders(code, count > 0 ? count : -1);
		if (count <= 0) {
			return;
		}
		OutputStream out = exchange.getResponseBody();
		if (patched != null) {
			out.write(patched, (int) start, (int) count);
		} else {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				in.seek(start);
				byte[] buf = new byte[8192];
				while (count > 0) {
					int n = in.read(buf, 0, (int) Math.min(buf.length, count));
					if (n < 0) {
						break;
					}
					out.write(buf, 0, n);
					count -= n;
				}
			} finally {
				in.close();
			}
		}
		out.close();
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".json")) return "application/json; charset=utf-8";
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".zip")) return "application/zip";
		if (n.endsWith(".mp4")) return "video/mp4";
		return "application/octet-stream";
	}

	/** Serves args[0] on port args[1] (default 0 = any) until killed. */
	public static void main(String[] args) throws IOException {
		ContentServer s = new ContentServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		s.start();
		System.out.println("Serving " + args[0] + " at " + s.getBaseUrl());
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
