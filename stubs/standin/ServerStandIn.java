package standin;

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
 * Stand-in for the promotion, exec, analytics and check-mission servers, on 127.0.0.1. A POST to
 * /promotion answers the promotion-list file it was given; a GET answers the file of that path
 * under its folder (the images); either is 404 without its file. Every other request answers
 * 200. It prints and keeps each request as "METHOD path body".
 *
 * Start: java -cp target/classes standin.ServerStandIn PORT [PROMOTION_LIST_JSON [FOLDER]]
 */
public class ServerStandIn {
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	final File mPromotionList;
	final File mFolder;
	final HttpServer mServer;

	public ServerStandIn(int port, File promotionList, File folder) throws IOException {
		mPromotionList = promotionList;
		mFolder = folder;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	public void stop() {
		mServer.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String request = method + " " + path + " " + body;
		System.out.println("stand-in server: " + request);
		requests.add(request);
		byte[] bytes = "{}".getBytes(StandardCharsets.UTF_8);
		if (method.equals("GET") || path.equals("/promotion")) {
			File answer = method.equals("GET") ? new File(mFolder, path) : mPromotionList;
			bytes = answer != null && answer.isFile() ? Files.readAllBytes(answer.toPath()) : null;
		}
		exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null || bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (bytes != null) {
				out.write(bytes);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		File list = args.length > 1 ? new File(args[1]) : null;
		new ServerStandIn(Integer.parseInt(args[0]), list, new File(args.length > 2 ? args[2] : "."));
	}
}
