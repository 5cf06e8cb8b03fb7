/*
 * Stand-in for the app's template server, which can't be had here. It serves the template zips
 * of one folder, all it says coming from them: POST /Api/Template/index2 lists the templates
 * whose names were not posted in name[], and GET /t/<zip> or /t/<zip>/<entry> sends a zip or one
 * of its images, honouring a Range header. Plain JDK, no Android classes.
 * Start: java -cp target/classes com.cyverio.server.TemplateServer <port> <folder of zips>
 */
package com.cyverio.server;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TemplateServer {

	private static final Pattern DICT = Pattern.compile("<dict>(.*?)</dict>", Pattern.DOTALL);

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new InetSocketAddress(Integer.parseInt(args[0])), new File(args[1]));
		System.out.println("Template server on port " + server.getAddress().getPort() + ", zips of " + args[1]);
	}

	/**
	 * Serves the zips of folder at address (port 0: a free port), the files through the filters
	 * given; stop it with stop(0).
	 */
	public static HttpServer start(InetSocketAddress address, File folder, Filter... fileFilters) throws IOException {
		HttpServer server = HttpServer.create(address, 0);
		server.createContext("/Api/Template/index2", ex -> list(ex, folder));
		server.createContext("/t/", ex -> send(ex, folder)).getFilters().addAll(Arrays.asList(fileFilters));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
		return server;
	}

	/** {"status":1,"data":[{name, downloadUrl, templates:[{fake, thumb, photos}] x 3}]}. */
	private static void list(HttpExchange ex, File folder) throws IOException {
		Set<String> known = new HashSet<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && URLDecoder.decode(kv[0], UTF_8).equals("name[]")) {
				known.add(URLDecoder.decode(kv[1], UTF_8));
			}
		}
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/t/";
		File[] zips = folder.listFiles((dir, n) -> n.endsWith(".zip"));
		Arrays.sort(zips);
		StringBuilder data = new StringBuilder();
		for (File zip : zips) {
			try (ZipFile z = new ZipFile(zip)) {
				// The template's name is the zip's top folder, which the app loads it by.
				String name = z.entries().nextElement().getName().split("/")[0];
				if (known.contains(name)) {
					continue;
				}
				String url = base + zip.getName();
				StringBuilder layouts = new StringBuilder();
				for (int n = 1; n <= 3; n++) {
					String plist = new String(read(z, name + "/" + name + "_" + n + ".plist"), UTF_8);
					String slots = plist.substring(plist.indexOf("<key>photoInfo</key>"));
					Matcher m = DICT.matcher(slots.substring(0, slots.indexOf("</array>")));
					StringBuilder photos = new StringBuilder();
					while (m.find()) {
						photos.append(photos.length() > 0 ? "," : "").append("{\"x\":").append(number(m.group(1), "XRatio"))
								.append(",\"y\":").append(number(m.group(1), "YRatio"))
								.append(",\"width\":").append(number(m.group(1), "widthRatio"))
								.append(",\"height\":").append(number(m.group(1), "heightRatio")).append('}');
					}
					layouts.append(n > 1 ? "," : "").append("{\"fake\":").append(quote(url + "/" + name + "/" + image(plist, "fakeBgImage")))
							.append(",\"thumb\":").append(quote(url + "/" + name + "/" + image(plist, "thumbImage")))
							.append(",\"photos\":[").append(photos).append("]}");
				}
				data.append(data.length() > 0 ? "," : "").append("{\"name\":").append(quote(name))
						.append(",\"downloadUrl\":").append(quote(url)).append(",\"templates\":[").append(layouts).append("]}");
			}
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		reply(ex, 200, ("{\"status\":1,\"data\":[" + data + "]}").getBytes(UTF_8), 0, -1);
	}

	/** A zip of the folder, or one entry of it, whole or from the Range header's first byte. */
	private static void send(HttpExchange ex, File folder) throws IOException {
		String[] path = ex.getRequestURI().getPath().substring(3).split("/", 2);
		File zip = new File(folder, path[0]);
		byte[] bytes = null;
		if (!path[0].startsWith(".") && zip.isFile()) {
			try (ZipFile z = new ZipFile(zip)) {
				bytes = path.length == 1 ? Files.readAllBytes(zip.toPath()) : read(z, path[1]);
			}
		}
		if (bytes == null) {
			reply(ex, 404, new byte[0], 0, -1);
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			reply(ex, 200, bytes, 0, -1);
			return;
		}
		String[] r = range.substring(6).split("-", 2);
		int from = Integer.parseInt(r[0].trim());
		if (from >= bytes.length) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
			reply(ex, 416, new byte[0], 0, -1);
			return;
		}
		int to = r[1].trim().isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(r[1].trim()), bytes.length - 1);
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
		reply(ex, 206, bytes, from, to);
	}

	/** Sends bytes[from..to] (to -1: to the end) with its Content-Length. */
	private static void reply(HttpExchange ex, int code, byte[] bytes, int from, int to) throws IOException {
		int length = (to < 0 ? bytes.length - 1 : to) - from + 1;
		ex.sendResponseHeaders(code, length == 0 ? -1 : length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes, from, length);
		}
	}

	private static byte[] read(ZipFile z, String entry) throws IOException {
		ZipEntry e = z.getEntry(entry);
		return e == null ? null : z.getInputStream(e).readAllBytes();
	}

	private static String value(String xml, String key) {
		Matcher m = Pattern.compile("<key>" + key + "</key>\\s*<string>([^<]*)</string>").matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}

	private static float number(String xml, String key) {
		return Float.parseFloat(value(xml, key));
	}

	/** The entry of an image named in a plist, as the app names it: "fake1.png" is "fake1@1x.png". */
	private static String image(String plist, String key) {
		String name = value(plist, key);
		String[] parts = name.split("\\.");
		return parts.length == 2 ? parts[0] + "@1x." + parts[1] : parts.length == 1 ? name + "@1x.png" : name;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
