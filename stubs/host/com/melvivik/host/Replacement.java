package com.melvivik.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Replacement of the photo-sharing server (PM API, PMServer) and of Facebook's Graph (GraphServer,
 * under /graph), on 127.0.0.1: JDK only, data in memory, uploads in a temp folder, seeds from
 * stubs/seed.txt. Start() runs one in-process and points the app at it through the system
 * properties pm.server and fb.graph; main runs it on its own.
 */
public class Replacement implements HttpHandler {
	static Replacement sInstance;
	public final HttpServer server;
	/** While true, every connection is closed unanswered, as when the network is down. */
	public volatile boolean offline;
	public final String base;
	public final PMServer pm;
	public final GraphServer graph;
	final File uploads;

	/** One request: form fields (query and body), uploaded files, cookies. */
	public static class Request {
		public String method, path, host;
		public Map<String, String> params = new HashMap<String, String>();
		public Map<String, String> fileNames = new HashMap<String, String>();
		public Map<String, byte[]> files = new HashMap<String, byte[]>();
		public Map<String, String> cookies = new HashMap<String, String>();
		public List<String> setCookies = new ArrayList<String>();

		public String Url(String path) {
			return "http://" + host + path;
		}
	}

	public Replacement(int port, File seeds) throws IOException {
		uploads = Files.createTempDirectory("replacement-uploads").toFile();
		uploads.deleteOnExit();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", this);
		server.setExecutor(Executors.newFixedThreadPool(8));
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		List<String[]> records = new ArrayList<String[]>();
		for (String line : Files.readAllLines(seeds.toPath(), StandardCharsets.UTF_8))
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				records.add(line.split("\\|", -1));
		pm = new PMServer(this, records);
		graph = new GraphServer(this, records);
		server.start();
	}

	/** Starts the replacement once per class loader and points the app at it. */
	public static synchronized Replacement Start() throws IOException {
		if (sInstance == null) {
			sInstance = new Replacement(0, SeedFile());
			System.setProperty("pm.server", sInstance.base);
			// Unlike the real Graph API, which is reached over HTTPS at a fixed host, the app's
			// Facebook class is pointed here at plain HTTP on a loopback port chosen when the
			// server starts, under the /graph prefix.
			System.setProperty("fb.graph", sInstance.base + "/graph");
		}
		return sInstance;
	}

	static File SeedFile() {
		File f = new File("stubs/seed.txt");
		return f.exists() ? f : new File(System.getProperty("basedir", "."), "stubs/seed.txt");
	}

	public static void main(String[] args) throws Exception {
		Replacement r = new Replacement(Integer.getInteger("replacement.port", 0), SeedFile());
		System.out.println("PM API:         -Dpm.server=" + r.base);
		System.out.println("Facebook Graph: -Dfb.graph=" + r.base + "/graph");
	}

	/** Stores an uploaded or seeded image and gives its path on this server. */
	public String Store(String name, byte[] data) throws IOException {
		Files.write(new File(uploads, name).toPath(), data);
		return "/uploads/" + name;
	}

	/** A small placeholder PNG: a solid square, or a solid disc on a clear ground. */
	public static byte[] Placeholder(int rgb, int size, boolean disc) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		float r = size * 3 / 8f;
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				float dx = x + 0.5f - size / 2f, dy = y + 0.5f - size / 2f;
				boolean in = !disc || dx * dx + dy * dy <= r * r;
				raw.write(rgb >> 16 & 0xff);
				raw.write(rgb >> 8 & 0xff);
				raw.write(rgb & 0xff);
				raw.write(in ? 0xff : 0);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteBuffer header = ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 6);
		Chunk(png, "IHDR", header.array());
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		DeflaterOutputStream deflate = new DeflaterOutputStream(packed);
		deflate.write(raw.toByteArray());
		deflate.close();
		Chunk(png, "IDAT", packed.toByteArray());
		Chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	static void Chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		png.write(ByteBuffer.allocate(4).putInt(data.length).array());
		png.write(type.getBytes(StandardCharsets.US_ASCII));
		png.write(data);
		png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (offline) {
			exchange.close();
			return;
		}
		try {
			Request request = Parse(exchange);
			Object reply;
			if (request.path.startsWith("/uploads/")) {
				File f = new File(uploads, request.path.substring(9));
				reply = f.isFile() && f.getParentFile().equals(uploads) ? Files.readAllBytes(f.toPath()) : null;
			} else if (request.path.startsWith("/graph/")) {
				reply = graph.Handle(request, request.path.substring(7));
			} else {
				reply = pm.Handle(request);
			}
			for (String c : request.setCookies)
				exchange.getResponseHeaders().add("Set-Cookie", c);
			Send(exchange, reply);
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
		} finally {
			exchange.close();
		}
	}

	/** byte[]: an image; String: plain text; a Map: JSON; GraphServer.Error: a JSON error; null: 404. */
	static void Send(HttpExchange exchange, Object reply) throws IOException {
		int status = HttpURLConnection.HTTP_OK;
		byte[] body;
		String type = "application/json; charset=utf-8";
		if (reply == null) {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			return;
		} else if (reply instanceof byte[]) {
			body = (byte[]) reply;
			type = "application/octet-stream";
		} else {
			if (reply instanceof GraphServer.Error) {
				status = HttpURLConnection.HTTP_BAD_REQUEST;
				reply = ((GraphServer.Error) reply).json;
			}
			body = (reply instanceof String ? (String) reply : Json.Write(reply)).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static Request Parse(HttpExchange exchange) throws IOException {
		Request r = new Request();
		r.method = exchange.getRequestMethod();
		r.path = exchange.getRequestURI().getPath();
		r.host = exchange.getRequestHeaders().getFirst("Host");
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie != null)
			for (String c : cookie.split(";")) {
				int eq = c.indexOf('=');
				if (eq > 0)
					r.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
			}
		ParseForm(exchange.getRequestURI().getRawQuery(), r.params);
		byte[] body = ReadAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			ParseMultipart(body, type, r);
		else
			ParseForm(new String(body, StandardCharsets.UTF_8), r.params);
		return r;
	}

	static byte[] ReadAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static void ParseForm(String form, Map<String, String> params) throws IOException {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	static int IndexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static String Attribute(String header, String name) {
		int at = header.indexOf(name + "=\"");
		return at < 0 ? null : header.substring(at + name.length() + 2, header.indexOf('"', at + name.length() + 2));
	}

	static void ParseMultipart(byte[] body, String type, Request r) {
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = IndexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2;
			int next = IndexOf(body, delimiter, start);
			if (next < 0)
				break;
			int headersEnd = IndexOf(body, headerEnd, start);
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			String name = Attribute(headers, "name");
			String fileName = Attribute(headers, "filename");
			if (fileName != null) {
				r.files.put(name, content);
				r.fileNames.put(name, fileName);
			} else {
				r.params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}
	}
}
