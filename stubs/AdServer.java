// Stand-in for the ad server that AdService calls (adcontroller_v1.php): a plain loopback HTTP
// server with the ads of a tab-separated data file, for runs and tests where the real one can't be had.
// Start it with: java stubs/AdServer.java [port] [ads file] [ad interval in seconds]
// and point the JVM's proxy settings (http.proxyHost 127.0.0.1, http.proxyPort) at it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer
{
	/** One line for each request answered: the query, then the answer. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Modes that are answered with a server error (HTTP 500), as by a failing server. */
	public final Set<String> failing = ConcurrentHashMap.newKeySet();

	private final Map<String, Map<String, String>> ads = new LinkedHashMap<>();
	private final Map<Integer, String> adRequests = new HashMap<>();
	private final Map<Integer, Integer> clicks = new HashMap<>();
	private static final String FAILED = "server error";
	private final String adInterval;
	private final HttpServer server;

	/** port 0 takes a free one; the first row of the ads file names the columns. */
	public AdServer(int port, Path adsFile, String adInterval) throws IOException
	{
		this.adInterval = adInterval;
		List<String> lines = Files.readAllLines(adsFile, StandardCharsets.UTF_8);
		String[] columns = lines.get(0).split("\t");
		for(String line : lines.subList(1, lines.size()))
		{
			if(line.isBlank())
				continue;
			String[] values = line.split("\t", -1);
			Map<String, String> ad = new LinkedHashMap<>();
			for(int i = 0; i < columns.length; i++)
				ad.put(columns[i], i < values.length ? values[i] : "");
			ads.put(ad.get("AdId"), ad);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/adcontroller_v1.php", this::handle);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String query = exchange.getRequestURI().getQuery();
		String answer = answer(query == null ? "" : query);
		String line = String.format("ad server: %s -> %s", query, answer);
		requests.add(line);
		System.out.println(line);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer.equals(FAILED) ? 500 : 200, body.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private synchronized String answer(String query)
	{
		Map<String, String> params = new HashMap<>();
		for(String pair : query.split("&"))
		{
			int equals = pair.indexOf('=');
			if(equals > 0)
				params.put(pair.substring(0, equals), pair.substring(equals + 1));
		}
		String mode = params.getOrDefault("mode", "");
		if(failing.contains(mode))
			return FAILED;
		switch(mode)
		{
			case "getappinfo":
				return "[" + row(Map.of("AdInterval", adInterval)) + "]";
			case "getadlist":
				List<String> rows = new ArrayList<>();
				for(String adId : ads.keySet())
					rows.add(row(Map.of("AdId", adId)));
				return "[" + String.join(",", rows) + "]";
			case "getad":
				Map<String, String> ad = ads.get(params.get("adId"));
				if(ad == null)
					return "[]";
				Map<String, String> fields = new LinkedHashMap<>(ad);
				fields.put("DestinationURL", URLEncoder.encode(ad.get("DestinationURL"), StandardCharsets.UTF_8));
				return "[" + row(fields) + "]";
			case "adregister":
				int adRequestId = adRequests.size() + 1;
				adRequests.put(adRequestId, params.get("adId"));
				return "[" + row(Map.of("AdRequestId", String.valueOf(adRequestId))) + "]";
			case "AdClick":
				Integer clicked = parse(params.get("adRequestId"));
				if(clicked == null || !adRequests.containsKey(clicked))
					return "0";
				clicks.merge(clicked, 1, Integer::sum);
				return "1";
			default:
				return "[]";
		}
	}

	private static Integer parse(String value)
	{
		try
		{
			return Integer.valueOf(value);
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}

	/** One flat JSON object with string values. */
	private static String row(Map<String, String> fields)
	{
		List<String> members = new ArrayList<>();
		for(Map.Entry<String, String> field : fields.entrySet())
			members.add(quote(field.getKey()) + ":" + quote(field.getValue()));
		return "{" + String.join(",", members) + "}";
	}

	private static String quote(String text)
	{
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path adsFile = Path.of(args.length > 1 ? args[1] : "stubs/ads.tsv");
		String adInterval = args.length > 2 ? args[2] : "20";
		AdServer server = new AdServer(port, adsFile, adInterval);
		System.out.println("ad server stand-in on 127.0.0.1:" + server.port());
	}
}
