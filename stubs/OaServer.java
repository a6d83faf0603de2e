/*
 * Stand-in for the OA web server that the app logs in to; the real server is not part of this
 * project. It needs only the JDK:
 *
 *     java stubs/OaServer.java PORT DIR
 *
 * DIR holds users.txt ("name password" a line) and the voice attachments as DIR/<id>/<name>.
 *   POST /ispirit/login.php    USERNAME, PASSWORD: a fresh session id P as the body, 403 otherwise
 *   GET  /ispirit/index.php?P= the session's page: the user's name, a link for each attachment that
 *                              downloads it through PlayVoice.getvoicefile and plays it, and a
 *                              stop link; 403 for an unknown P
 *   POST /ispirit/im/down.php  P, ATTACHMENT_ID, ATTACHMENT_NAME: the file's bytes, 403 for an
 *                              unknown P, 404 for no such file
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OaServer {
	private static final SecureRandom random = new SecureRandom();
	private static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private static Path dir;

	public static void main(String[] args) throws IOException {
		dir = Path.of(args[1]).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/ispirit/login.php", OaServer::login);
		server.createContext("/ispirit/index.php", OaServer::index);
		server.createContext("/ispirit/im/down.php", OaServer::down);
		server.start();
		System.out.println("OA stand-in on http://127.0.0.1:" + args[0] + " serving " + dir);
	}

	private static void login(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex);
		String name = form.get("USERNAME");
		for (String line : Files.readAllLines(dir.resolve("users.txt"))) {
			String[] user = line.trim().split("\\s+", 2);
			if (user.length == 2 && user[0].equals(name) && user[1].equals(form.get("PASSWORD"))) {
				byte[] bytes = new byte[16];
				random.nextBytes(bytes);
				StringBuilder p = new StringBuilder();
				for (byte b : bytes) p.append(String.format("%02x", b));
				sessions.put(p.toString(), name);
				send(ex, 200, p.toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		send(ex, 403, null);
	}

	private static void index(HttpExchange ex) throws IOException {
		String p = form(ex).get("P");
		String user = p == null ? null : sessions.get(p);
		if (user == null) {
			send(ex, 403, null);
			return;
		}
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><script>\n"
				+ "function play(a){PlayVoice.play(PlayVoice.getvoicefile(a.dataset.id,a.dataset.name,'" + p
				+ "',location.origin));}\n</script></head><body><h1>" + html(user) + "</h1><ul>\n");
		File[] ids = dir.toFile().listFiles(File::isDirectory);
		for (File id : ids == null ? new File[0] : ids) {
			for (String name : id.list()) {
				page.append("<li><a href=\"#\" onclick=\"play(this)\" data-id=\"").append(html(id.getName()))
						.append("\" data-name=\"").append(html(name)).append("\">").append(html(name)).append("</a></li>\n");
			}
		}
		page.append("</ul><a href=\"#\" onclick=\"PlayVoice.stop()\">停止</a></body></html>");
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		send(ex, 200, page.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void down(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex);
		if (form.get("P") == null || !sessions.containsKey(form.get("P"))) {
			send(ex, 403, null);
			return;
		}
		Path file = dir.resolve(String.valueOf(form.get("ATTACHMENT_ID")))
				.resolve(String.valueOf(form.get("ATTACHMENT_NAME"))).normalize();
		if (!file.startsWith(dir) || file.getNameCount() != dir.getNameCount() + 2 || !Files.isRegularFile(file)) {
			send(ex, 404, null);
			return;
		}
		send(ex, 200, Files.readAllBytes(file));
	}

	/** The query's fields and, for a POST, the url-encoded body's. */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
