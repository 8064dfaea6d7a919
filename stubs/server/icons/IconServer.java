// Stand-in for the channel-icon update server, which can't be had here. HTTP on 127.0.0.1:80; it
// serves /app/index.xml and the images that it names from a folder (stubs/icons by default).
package icons;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IconServer {
	private final File folder;
	private HttpServer server;
	/** The paths asked for, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public IconServer(String folder) {
		this.folder = new File(folder);
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/app/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		requests.add(path);
		File file = new File(folder, path.substring("/app/".length()));
		boolean found = file.isFile();
		byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
		ex.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "text/xml" : "image/png");
		ex.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** Runs the stand-in alone until the process is stopped. */
	public static void main(String[] args) throws Exception {
		new IconServer(args.length > 0 ? args[0] : "stubs/icons").start();
		System.out.println("icon stand-in on http://127.0.0.1:80/app/index.xml");
	}
}
