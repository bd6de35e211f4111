package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's own server (an ad service, not rebuilt here): on 127.0.0.1 it serves the
 * files of a folder for GETs, the query left aside, and answers POSTs with 200, printing what
 * came and keeping it in {@link #posts}. Run: java stubs/server/StandInServer.java FOLDER [PORT]
 */
public final class StandInServer {
	public final List<String> posts = new CopyOnWriteArrayList<>();
	public final HttpServer http;
	private final File folder;

	public StandInServer(File folder, int port) throws IOException {
		this.folder = folder;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** The base URL the SDK's setting calmenia.server takes. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (exchange.getRequestMethod().equals("POST")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String line = "POST " + path + " " + body;
			System.out.println(line);
			posts.add(line);
			send(exchange, 200, new byte[0]);
			return;
		}
		File file = new File(folder, path.substring(1));
		if (path.contains("..") || !file.isFile()) {
			send(exchange, 404, new byte[0]);
		} else {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(new File(args[0]),
				args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Serving " + args[0] + " at " + server.url());
	}
}
