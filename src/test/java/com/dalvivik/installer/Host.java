package com.dalvivik.installer;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Plays the host's part in the tests: the plug-in's AppletStub and
 * AppletContext, which give the applet its parameters and document base and
 * record showDocument, and a portal on localhost that records each request
 * and serves the packages a test makes.
 */
public class Host implements InvocationHandler, HttpHandler {
	/** Each request's path and query, a space, and its Cookie header. */
	public Vector requests = new Vector();

	private Map params = new HashMap();
	private Map packages = new HashMap();
	private HttpServer server;
	private URL shown;

	public Host() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public void param(String name, String value) {
		params.put(name, value);
	}

	public void serve(String path, byte[] data) {
		packages.put(path, data);
	}

	/**
	 * Hands the applet its stub and calls init, as the plug-in does.
	 */
	public void attach(InstallerApplet applet) {
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {AppletStub.class, AppletContext.class}, this));
		applet.init();
	}

	/**
	 * Runs the applet as the plug-in does and waits for showDocument.
	 * @return the URL that the browser was sent to, or null
	 */
	public synchronized URL run(InstallerApplet applet) throws InterruptedException {
		attach(applet);
		applet.start();
		long end = System.currentTimeMillis() + 30000;
		while (shown == null && System.currentTimeMillis() < end)
			wait(500);
		server.stop(0);
		return shown;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws IOException {
		String name = method.getName();
		if (name.equals("getParameter"))
			return params.get(args[0]);
		if (name.equals("getDocumentBase") || name.equals("getCodeBase"))
			return new URL("http://localhost:" + server.getAddress().getPort() + "/page.html");
		if (name.equals("getAppletContext"))
			return proxy;
		if (name.equals("isActive"))
			return Boolean.TRUE;
		if (name.equals("showDocument")) {
			synchronized (this) {
				shown = (URL) args[0];
				notifyAll();
			}
		}
		return null;
	}

	public void handle(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestURI() + " "
			+ exchange.getRequestHeaders().getFirst("Cookie"));
		byte[] data = (byte[]) packages.get(exchange.getRequestURI().getPath());
		if (data == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, data.length);
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		}
		exchange.close();
	}

	/**
	 * Reads a stream to its end and closes it.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] data = new byte[4096];
		int count;
		while ((count = in.read(data)) >= 0)
			bytes.write(data, 0, count);
		in.close();
		return bytes.toByteArray();
	}

	/**
	 * A zip whose entries, in the order given, each hold the text.
	 */
	public static byte[] zip(String[] names, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < names.length; i++) {
			zip.putNextEntry(new ZipEntry(names[i]));
			zip.write(text.getBytes());
		}
		zip.close();
		return bytes.toByteArray();
	}
}
