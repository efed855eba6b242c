/*
 * Stand-in for the page's upload handler, which belongs to the web application and not to this project.
 * UploadServer <port> [folder], on 127.0.0.1: it stores the file parts of each multipart POST in the folder
 * and answers with one JSON object of the text fields and the files it got; GET gives a stored file back.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UploadServer implements HttpHandler {
	private final File folder;

	private UploadServer(File folder) {
		this.folder = folder;
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new UploadServer(folder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		File folder = (args.length > 1) ? new File(args[1]) : Files.createTempDirectory("uploads").toFile();
		folder.mkdirs();
		HttpServer server = start(Integer.parseInt(args[0]), folder);
		System.out.println(new StringBuilder("UploadServer on http://127.0.0.1:").append(server.getAddress().getPort())
				.append("/ stores in ").append(folder.getAbsolutePath()).toString());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if ("POST".equals(exchange.getRequestMethod())) {
			try {
				answer(exchange, 200, "application/json; charset=UTF-8", store(exchange).getBytes("UTF-8"));
			} catch (FileUploadException e) {
				throw new IOException(e);
			}
			return;
		}
		File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
		if (file.isFile()) {
			String type = URLConnection.guessContentTypeFromName(file.getName());
			answer(exchange, 200, (type != null) ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
		} else {
			answer(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
		}
	}

	private String store(final HttpExchange exchange) throws FileUploadException, IOException {
		FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {
			@Override
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			@Override
			public String getContentType() {
				return exchange.getRequestHeaders().getFirst("Content-Type");
			}

			@Override
			public int getContentLength() {
				return -1;
			}

			@Override
			public InputStream getInputStream() {
				return exchange.getRequestBody();
			}
		});

		StringBuilder fields = new StringBuilder();
		StringBuilder files = new StringBuilder();
		while (items.hasNext()) {
			FileItemStream item = items.next();
			if (item.isFormField()) {
				fields.append((fields.length() == 0) ? "" : ",").append(quote(item.getFieldName()))
						.append(":").append(quote(Streams.asString(item.openStream(), "UTF-8")));
			} else {
				File stored = File.createTempFile("upload", "-" + new File(item.getName()).getName().replaceAll("[^\\w.-]", "_"), folder);
				Files.copy(item.openStream(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
				files.append((files.length() == 0) ? "" : ",").append("{\"field\":").append(quote(item.getFieldName()))
						.append(",\"name\":").append(quote(item.getName())).append(",\"size\":").append(stored.length())
						.append(",\"url\":\"http://127.0.0.1:").append(exchange.getLocalAddress().getPort())
						.append("/").append(stored.getName()).append("\"}");
			}
		}
		return new StringBuilder("{\"fields\":{").append(fields).append("},\"files\":[").append(files).append("]}").toString();
	}

	private static String quote(String val) {
		return new StringBuilder("\"").append(val.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"").toString();
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
