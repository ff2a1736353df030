/*
 * Stand-in for the outside servers, on loopback: the asset server (listassets, downloadasset)
 * and the referral store's config server. It serves the folder stubs/server-data: assets.txt
 * lists each asset's file, version, type and extract flag; config/<product_id>.json is a
 * product's store config. HTTPS on 127.0.0.1:443 for the production and config hosts, plain
 * HTTP on 127.0.0.1:8080 for the staging host; stubs/hosts points the code's hosts here, and the
 * key store named by javax.net.ssl.trustStore holds the certificate it presents.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.rules.ExternalResource;

public class StubServer extends ExternalResource implements HttpHandler {

	private final File dataDir = new File("stubs/server-data");
	private HttpsServer https;
	private HttpServer http;

	/** Starts both listeners; as a JUnit class rule, before a test class. */
	@Override
	public void before() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		for (HttpServer each : new HttpServer[] { https, http }) {
			each.createContext("/", this);
			each.setExecutor(Executors.newCachedThreadPool());
			each.start();
		}
	}

	/** Stops both listeners. */
	@Override
	public void after() {
		https.stop(0);
		http.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String[] parts = path.split("/");
		byte[] body = null;
		String type = "application/json";
		if (path.startsWith("/amps/api/listassets/")) {
			body = listAssets(query).getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/amps/api/downloadasset/") && parts.length == 6) {
			String[] asset = findAsset(parts[5]);
			if (asset != null) {
				body = Files.readAllBytes(new File(dataDir, asset[1]).toPath());
				type = "application/octet-stream";
			}
		} else if (path.equals("/mobilenetwork/referralstore/v1/config")) {
			File config = new File(dataDir, "config/" + query.get("product_id") + ".json");
			if (config.isFile()) {
				body = Files.readAllBytes(config.toPath());
			}
		}
		int status = 200;
		if (body == null) {
			body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
			status = 404;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * One record per line of assets.txt, with the device, language, screen size and quality
	 * that were asked for, and sizes measured from the files.
	 */
	private String listAssets(Map<String, String> query) throws IOException {
		StringBuilder data = new StringBuilder();
		for (String[] asset : readListing()) {
			File file = new File(dataDir, asset[1]);
			boolean archive = asset[1].endsWith(".zip");
			long uncompressed = archive ? uncompressedSize(file) : file.length();
			data.append(data.length() == 0 ? "" : ",").append('{')
					.append(field("asset", asset[0])).append(',')
					.append(field("fileName", asset[1])).append(',')
					.append(field("assetVersion", asset[2])).append(',')
					.append(field("assetType", asset[3])).append(',')
					.append("\"archive\":").append(archive).append(',')
					.append("\"extractToSubdirectory\":").append(Boolean.parseBoolean(asset[4])).append(',')
					.append(field("device", query.get("device"))).append(',')
					.append(field("language", query.get("language"))).append(',')
					.append(field("screenSize", query.get("screenSize"))).append(',')
					.append(field("assetQuality", query.get("assetQuality"))).append(',')
					.append(field("fileSize", String.valueOf(file.length()))).append(',')
					.append(field("fileSizeUncompressed", String.valueOf(uncompressed)))
					.append('}');
		}
		return "{\"result\":{\"data\":[" + data + "]}}";
	}

	private String[] findAsset(String name) throws IOException {
		for (String[] asset : readListing()) {
			if (asset[0].equals(name)) {
				return asset;
			}
		}
		return null;
	}

	/**
	 * The rows of assets.txt: asset, fileName, assetVersion, assetType, extractToSubdirectory.
	 */
	private List<String[]> readListing() throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dataDir, "assets.txt").toPath())) {
			String[] asset = line.trim().split("\\s+");
			if (!line.startsWith("#") && asset.length >= 5) {
				rows.add(asset);
			}
		}
		return rows;
	}

	private static long uncompressedSize(File zip) throws IOException {
		long total = 0;
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				total += entries.nextElement().getSize();
			}
		}
		return total;
	}

	private static String field(String name, String value) {
		return "\"" + name + "\":\"" + (value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}
}
