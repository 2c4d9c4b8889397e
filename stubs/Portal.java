/*
 * Stand-in for the Virtual Office web portal (not the real server): a small
 * HTTP server on localhost that serves the files of a folder by the request's
 * path, the query ignored, answers 404 for a missing file, and prints each
 * request line with its Cookie header.
 *
 * Usage: java stubs/Portal.java PORT FOLDER
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Portal implements HttpHandler {
	private File root;

	public Portal(File root) {
		this.root = root;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(
			new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", new Portal(new File(args[1])));
		server.start();
		System.out.println("Portal stand-in on http://localhost:" + args[0] + "/");
	}

	public void handle(HttpExchange exchange) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
			+ " " + exchange.getProtocol()
			+ "  Cookie: " + exchange.getRequestHeaders().getFirst("Cookie"));
		File file = new File(root, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		InputStream in = new FileInputStream(file);
		OutputStream out = exchange.getResponseBody();
		byte[] data = new byte[4096];
		int count;
		while ((count = in.read(data)) >= 0)
			out.write(data, 0, count);
		in.close();
		exchange.close();
	}
}
