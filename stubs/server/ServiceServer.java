// Stand-in for the web services the app reaches through its string resources (can't be had here):
// the address geocoder (XML), the OSM place search (JSON), the stop-word and place-name lists and
// the venue service (categories, venue search). Answers on http://127.0.0.1:8765 by looking things
// up in places.csv beside this file. Start from the repo root: java stubs/server/ServiceServer.java
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class ServiceServer {
	static final String BASE = "http://127.0.0.1:8765";
	static final List<String[]> rows = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		Path src = Paths.get(System.getProperty("jdk.launcher.sourcefile", "stubs/server/ServiceServer.java"));
		for (String line : Files.readAllLines(src.resolveSibling("places.csv"), StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.split(";", -1));
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		} catch (BindException e) {
			System.err.println("ServiceServer: port 8765 is taken (already running?), not started");
			System.exit(1);
			return;
		}
		server.createContext("/", ServiceServer::handle);
		server.start();
		System.out.println("ServiceServer listening on " + BASE);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		String type = "application/json", body;
		byte[] bytes = null;
		if (path.equals("/geocode")) {
			type = "text/xml";
			body = geocode(q.getOrDefault("q", ""));
		} else if (path.equals("/osm/search")) {
			body = osmSearch(q.getOrDefault("q", ""), num(q.get("lat")), num(q.get("lon")));
		} else if (path.equals("/words/stop") || path.equals("/words/geo")) {
			type = "text/plain";
			body = rows("stop".equals(path.substring(7)) ? "stop" : "geo").stream().map(r -> r[1] + "\n")
					.collect(Collectors.joining());
		} else if (path.equals("/venues/categories")) {
			body = "{\"categories\":" + categories("") + "}";
		} else if (path.equals("/venues/search")) {
			body = venues(q);
		} else if (path.startsWith("/img/")) {
			type = "image/png";
			bytes = png(path);
			body = null;
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		if (bytes == null)
			bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=UTF-8"));
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	static List<String[]> rows(String kind) {
		return rows.stream().filter(r -> r[0].equals(kind)).collect(Collectors.toList());
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Address lookup. Quality code: one letter each for town, street and house number; A = found as
	 * asked, D = not asked, E = asked but not found (the next best place is given instead).
	 */
	static String geocode(String query) {
		List<String> words = new ArrayList<>(Arrays.asList(query.toLowerCase(Locale.ROOT).trim().split("[\\s,]+")));
		List<String[]> addr = rows("addr");
		List<String> towns = addr.stream().map(r -> r[2].toLowerCase(Locale.ROOT)).filter(t -> words.contains(t)).distinct()
				.collect(Collectors.toList());
		String number = words.stream().filter(w -> w.matches("\\d{1,4}\\w?")).findFirst().orElse(null);
		List<String> rest = words.stream().filter(w -> !w.isEmpty() && !towns.contains(w) && !w.matches("\\d+\\w?"))
				.collect(Collectors.toList());
		String street = String.join(" ", rest);
		List<String[]> found = new ArrayList<>();
		List<String> quality = new ArrayList<>();
		if (street.isEmpty()) {
			for (String[] r : addr)
				if (r[4].isEmpty() && towns.contains(r[2].toLowerCase(Locale.ROOT))) {
					found.add(r);
					quality.add("ADD");
				}
		} else {
			for (String[] r : addr) {
				boolean inTown = towns.contains(r[2].toLowerCase(Locale.ROOT));
				if (!r[4].equalsIgnoreCase(street) || !(inTown || towns.isEmpty())
						|| found.stream().anyMatch(f -> f[2].equals(r[2])))
					continue;
				// the asked house if it is known, else the first house of the street in that town
				String[] hit = addr.stream().filter(o -> o[2].equals(r[2]) && o[4].equals(r[4]) && o[5].equalsIgnoreCase(number))
						.findFirst().orElse(r);
				found.add(hit);
				quality.add((inTown ? "A" : "D") + "A" + (hit != r || r[5].equalsIgnoreCase(number) ? "A" : number == null ? "D" : "E"));
			}
			if (found.isEmpty())
				for (String[] r : addr)
					if (r[4].isEmpty() && towns.contains(r[2].toLowerCase(Locale.ROOT))) {
						found.add(r);
						quality.add("AED");
					}
		}
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < found.size(); i++) {
			String[] r = found.get(i);
			double[] m = mercator(num(r[6]), num(r[7]));
			out.append("<address><zipcode>").append(xml(r[1])).append("</zipcode><city>").append(xml(r[2]))
					.append("</city><part>").append(xml(r[3])).append("</part><street>").append(xml(r[4]))
					.append("</street><housenumber>").append(xml(r[5])).append("</housenumber><coordinates><wgs84><x>")
					.append(r[7]).append("</x><y>").append(r[6]).append("</y></wgs84><web_mercator><x>").append((int) m[0])
					.append("</x><y>").append((int) m[1]).append("</y></web_mercator></coordinates><quality>")
					.append(quality.get(i)).append("</quality></address>");
		}
		String error = out.length() == 0 ? "no address found for: " + xml(query.trim()) : "";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><geocoder><error>" + error + "</error><addresses>" + out
				+ "</addresses></geocoder>";
	}

	static double[] mercator(double lat, double lon) {
		return new double[] { Math.toRadians(lon) * 6378137.0,
				Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * 6378137.0 };
	}

	/** OSM search: places whose name, town and part hold every query word, nearest first. */
	static String osmSearch(String query, double lat, double lon) {
		List<String> words = Arrays.asList(query.toLowerCase(Locale.ROOT).trim().split("\\s+"));
		return rows("osm").stream()
				.filter(r -> !query.isBlank() && words.stream().allMatch(w -> (r[1] + " " + r[8] + " " + r[9]).toLowerCase(Locale.ROOT).contains(w)))
				.sorted(Comparator.comparingDouble(r -> distance(lat, lon, num(r[3]), num(r[4]))))
				.map(r -> "{\"display_name\":" + js(Stream.of(r[1], (r[5] + " " + r[6]).trim(), r[7] + " " + r[8])
						.filter(t -> !t.isEmpty()).collect(Collectors.joining(", ")))
						+ ",\"type\":" + js(r[2]) + ",\"lat\":" + js(r[3]) + ",\"lon\":" + js(r[4]) + ",\"address\":{\"road\":"
						+ js(r[5]) + ",\"house_number\":" + js(r[6]) + ",\"postcode\":" + js(r[7]) + ",\"city\":" + js(r[8])
						+ ",\"suburb\":" + js(r[9]) + "}}")
				.collect(Collectors.joining(",", "[", "]"));
	}

	static String categories(String parent) {
		return rows("cat").stream().filter(r -> r[2].equals(parent)).map(r -> {
			String subs = categories(r[1]);
			return "{\"id\":" + js(r[1]) + ",\"name\":" + js(r[3]) + ",\"icon\":" + js(BASE + "/img/" + r[1] + ".png")
					+ (subs.equals("[]") ? "" : ",\"categories\":" + subs) + "}";
		}).collect(Collectors.joining(",", "[", "]"));
	}

	static boolean inCategory(String cat, String wanted) {
		for (String c = cat; c != null && !c.isEmpty();) {
			if (c.equals(wanted))
				return true;
			final String cc = c;
			c = rows("cat").stream().filter(r -> r[1].equals(cc)).map(r -> r[2]).findFirst().orElse(null);
		}
		return false;
	}

	/**
	 * Venue search near ll=lat,lon: by categoryId (with its subcategories) and/or by query words in
	 * the name or category name, within radius metres (default 10000), nearest first.
	 */
	static String venues(Map<String, String> q) {
		String[] ll = q.getOrDefault("ll", "0,0").split(",");
		double lat = num(ll[0]), lon = num(ll.length > 1 ? ll[1] : "0");
		double radius = q.containsKey("radius") ? num(q.get("radius")) : 10000;
		String cat = q.get("categoryId");
		List<String> words = Arrays.asList(q.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+"));
		String list = rows("venue").stream().filter(r -> cat == null || inCategory(r[2], cat))
				.filter(r -> words.stream().allMatch(w -> (r[3] + " " + catName(r[2])).toLowerCase(Locale.ROOT).contains(w)))
				.filter(r -> distance(lat, lon, num(r[4]), num(r[5])) <= radius)
				.sorted(Comparator.comparingDouble(r -> distance(lat, lon, num(r[4]), num(r[5]))))
				.map(r -> "{\"id\":" + js(r[1]) + ",\"name\":" + js(r[3]) + ",\"categoryIcon\":" + js(BASE + "/img/" + r[2] + ".png")
						+ ",\"location\":{\"street\":" + js(r[6]) + ",\"housenumber\":" + js(r[7]) + ",\"postalCode\":" + js(r[8])
						+ ",\"city\":" + js(r[9]) + ",\"lat\":" + r[4] + ",\"lng\":" + r[5] + ",\"distance\":"
						+ Math.round(distance(lat, lon, num(r[4]), num(r[5]))) + "}"
						+ (r[10].isEmpty() ? "" : ",\"phone\":" + js(r[10])) + (r[11].isEmpty() ? "" : ",\"url\":" + js(r[11]))
						+ ",\"photos\":" + Arrays.stream(r[12].split("\\|")).filter(p -> !p.isEmpty())
								.map(p -> "{\"prefix\":" + js(BASE + "/img/" + p + "_") + ",\"suffix\":\".png\"}")
								.collect(Collectors.joining(",", "[", "]")) + "}")
				.collect(Collectors.joining(","));
		return "{\"venues\":[" + list + "]}";
	}

	static String catName(String id) {
		return rows("cat").stream().filter(r -> r[1].equals(id)).map(r -> r[3]).findFirst().orElse("");
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/** A small one-colour picture for icons and photos. */
	static byte[] png(String path) throws IOException {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		// Only the hash of the path picks the hue, so every icon and photo comes back as a plain
		// 16 by 16 square of one colour rather than the picture the real service sends for that
		// name.
		int rgb = Color.HSBtoRGB((path.hashCode() & 255) / 255f, 0.6f, 0.8f);
		for (int i = 0; i < 256; i++)
			img.setRGB(i % 16, i / 16, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static String js(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
