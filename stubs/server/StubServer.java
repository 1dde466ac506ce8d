/*
 * Stand-in for the app's own server, which can't be had: sign-up, pages, smart-prefix search and
 * the fetching of URLs for the app. It serves the pages of stubs/pages.txt in the reply format that
 * BPSocket's top comment gives, filtering a page's rows by the typed text. The host names the app
 * builds reach it through the JVM's hosts file (-Djdk.net.hosts.file); it listens on port 80 of
 * the address that file gives them, and speaks plain HTTP/1.1 with Content-Length replies.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class StubServer
{
	public static final String HOST = "unsw.lib.flavorhost.example";

	public static class Request
	{
		public String method;
		public String path;
		public String query;
		public final Map<String, String> headers = new HashMap<String, String>();
		public byte[] body;

		/** The named query argument, URL-decoded, or "". */
		public String param(String name)
		{
			for (String arg : query == null ? new String[0] : query.split("&"))
			{
				if (arg.startsWith(name + "="))
				{
					return URLDecoder.decode(arg.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
			return "";
		}
	}

	public static class Reply
	{
		final int code;
		final String type;
		final byte[] body;

		public Reply(int code, String type, byte[] body)
		{
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	public interface Handler
	{
		Reply handle(Request r) throws IOException;
	}

	/** The services, by the path they serve (a path that ends in / serves all below it). */
	public static final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
	/** The path and query of each request, in order. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	static final Map<String, List<String>> pages = new LinkedHashMap<String, List<String>>();
	static String mapCenter;
	/** The uploaded photos and the pages that show them, by name. */
	public static final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();
	/** The app finder's table: the package of the app that opens each URL scheme it knows. */
	static final Map<String, String> APPS = Map.of("spotify", "com.spotify.music", "zoommtg", "us.zoom.videomeetings");
	private static ServerSocket serverSocket;
	private static final List<Socket> connections = Collections.synchronizedList(new ArrayList<Socket>());

	/** Starts the server if it is not running, and sets up its services anew. */
	public static synchronized void start() throws IOException
	{
		handlers.clear();
		handlers.put("/service/register/", r -> text("guid=" + UUID.randomUUID()));
		handlers.put("/umenu", r -> text(page(r.param("u"))));
		handlers.put("/wwu", r -> text(page(r.query.substring(r.query.indexOf("&u=") + 3), r.param("c"))));
		handlers.put("/curl", r -> text(curl(r.param("u"))));
		handlers.put("/unsw.lib/", r -> image(r.path.substring("/unsw.lib/".length())));
		mapCenter = null;
		handlers.put("/service/photo/", StubServer::photo);
		handlers.put("/photos/", r -> file(photos.get(r.path.substring(8)), r.path));
		handlers.put("/files/", r -> file(Files.exists(Paths.get("stubs", r.path)) ? Files.readAllBytes(Paths.get("stubs", r.path)) : null, r.path));
		handlers.put("/intent", r -> text(APPS.containsKey(scheme(r.param("url"))) ? "intent=" + APPS.get(scheme(r.param("url"))) : ""));
		handlers.put("/find", r -> find(r.param("url")));
		if (serverSocket != null)
		{
			return;
		}
		if (pages.isEmpty())
		{
			List<String> page = null;
			for (String line : Files.readAllLines(Paths.get("stubs/pages.txt"), StandardCharsets.UTF_8))
			{
				if (line.startsWith("page\t"))
				{
					page = new ArrayList<String>();
					pages.put(line.substring(5), page);
				} else if (page != null && line.length() > 0 && !line.startsWith("#"))
				{
					page.add(line);
				}
			}
		}
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName(HOST), 80));
		serverSocket = ss;
		Thread t = new Thread(() -> {
			while (!ss.isClosed())
			{
				try
				{
					Socket s = ss.accept();
					connections.add(s);
					new Thread(() -> serve(s)).start();
				} catch (IOException e)
				{
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Stops listening and drops the open connections, as a lost server would. */
	public static synchronized void stop() throws IOException
	{
		if (serverSocket != null)
		{
			serverSocket.close();
			serverSocket = null;
		}
		for (Socket s : connections.toArray(new Socket[0]))
		{
			s.close();
		}
		connections.clear();
	}

	public static void main(String[] args) throws IOException
	{
		start();
		System.out.println("listening on " + serverSocket.getLocalSocketAddress());
	}

	public static Reply text(String body)
	{
		return new Reply(200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/** Answers the requests of one connection until the client closes it or asks to. */
	static void serve(Socket s)
	{
		try (Socket socket = s)
		{
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String line;
			while ((line = readLine(in)) != null && line.length() > 0)
			{
				Request r = new Request();
				String[] parts = line.split(" ");
				r.method = parts[0];
				URI uri = URI.create(parts[1]);
				r.path = uri.getRawPath();
				r.query = uri.getRawQuery();
				while ((line = readLine(in)) != null && line.length() > 0)
				{
					int ix = line.indexOf(':');
					r.headers.put(line.substring(0, ix).trim().toLowerCase(Locale.ROOT), line.substring(ix + 1).trim());
				}
				r.body = in.readNBytes(Integer.parseInt(r.headers.getOrDefault("content-length", "0")));
				requests.add(parts[1]);
				Handler h = handlers.get(r.path);
				for (String prefix : handlers.keySet())
				{
					if (h == null && prefix.endsWith("/") && r.path.startsWith(prefix))
					{
						h = handlers.get(prefix);
					}
				}
				Reply reply = h == null ? new Reply(404, "text/plain", "not found".getBytes()) : h.handle(r);
				String head = "HTTP/1.1 " + reply.code + (reply.code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + reply.type
						+ "\r\nContent-Length: " + reply.body.length + "\r\n\r\n";
				out.write(head.getBytes(StandardCharsets.ISO_8859_1));
				out.write(reply.body);
				out.flush();
				if ("close".equalsIgnoreCase(r.headers.get("connection")))
				{
					break;
				}
			}
		} catch (Exception e)
		{
		}
	}

	static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n')
		{
			if (b == -1)
			{
				return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
			}
			if (b != '\r')
			{
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	/** The page a URL such as http://host/i/Catalogue/@ab names, filtered by what follows the @. */
	static String page(String url)
	{
		int ixAt = url.indexOf('@');
		return ixAt == -1 ? page(url, "") : page(url.substring(0, ixAt), URLDecoder.decode(url.substring(ixAt + 1), StandardCharsets.UTF_8));
	}

	/** The page a URL names, with only the rows whose label has a word starting with each typed word. */
	static String page(String url, String typed)
	{
		String path = URI.create(url.replace(" ", "%20")).getPath();
		String name = path != null && path.startsWith("/i/") ? path.substring(3).replaceAll("/.*", "") : "";
		List<String> lines = pages.get(name);
		if (lines == null)
		{
			return "status\tNo such page: " + url + "\n";
		}
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
		{
			if (!line.startsWith("row\t") || matches(line.split("\t")[1], typed))
			{
				sb.append(line).append('\n');
			}
		}
		if (mapCenter != null)
		{
			sb.append("center\t").append(mapCenter).append('\n');
		}
		return sb.toString();
	}

	static boolean matches(String label, String typed)
	{
		String[] words = label.toLowerCase(Locale.ROOT).split("\\W+");
		for (String t : typed.toLowerCase(Locale.ROOT).trim().split("\\s+"))
		{
			boolean found = false;
			for (String w : words)
			{
				found |= w.startsWith(t);
			}
			if (!found)
			{
				return false;
			}
		}
		return true;
	}

	/** The image service (http://img.mofiservice.example/unsw.lib/NAME): the image stubs/images/NAME, or 404. */
	static Reply image(String name) throws IOException
	{
		java.nio.file.Path file = Paths.get("stubs/images", name);
		return Files.isRegularFile(file) ? new Reply(200, "image/png", Files.readAllBytes(file)) : new Reply(404, "text/plain", "no such image".getBytes());
	}

	/** Fetches a URL for the app: its own pages and settings; of anything else it says it can't. */
	static String curl(String url)
	{
		URI uri = URI.create(url.replace(" ", "%20"));
		if (HOST.equals(uri.getHost()) && uri.getPath().startsWith("/i/"))
		{
			return page(url.replaceAll("[?&](uid|mofiid|B-PIN|B-GPS)=.*", ""));
		}
		if (HOST.equals(uri.getHost()) && uri.getPath().equals("/service/set/") && uri.getQuery().contains("name=MapCenter"))
		{
			mapCenter = uri.getQuery().replaceAll(".*latlon=([^&]*).*", "$1");
			return "status\tThe search centre is now " + mapCenter + "\n";
		}
		if (HOST.equals(uri.getHost()) && uri.getPath().equals("/service/borrow/"))
		{
			return borrow(uri.getRawQuery());
		}
		return "status\tThe server cannot fetch " + url + "\n";
	}

	/** Lends the item whose barcode the app scanned (BSCANDATA, BSCANFORMAT): it joins the Loans page. */
	static String borrow(String query)
	{
		Request r = new Request();
		r.query = query;
		String code = r.param("BSCANDATA");
		if (code.length() == 0)
		{
			return "status\tNo barcode was scanned\n";
		}
		pages.get("Loans").add("row\tItem " + code + " (" + r.param("BSCANFORMAT") + ")");
		return "status\tYou borrowed item " + code + "\n";
	}

	/** Stores the photo of a multipart upload and answers with the URL of a page that shows it, or "" when it holds none. */
	static Reply photo(Request r)
	{
		String boundary = "--" + r.headers.getOrDefault("content-type", "").replaceAll(".*boundary=", "");
		Map<String, String> parts = new HashMap<String, String>();
		for (String part : new String(r.body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary)))
		{
			int ix = part.indexOf("\r\n\r\n");
			if (ix != -1)
			{
				parts.put(part.substring(0, ix).replaceAll("(?s).*? name=\"([^\"]*)\".*", "$1"), part.substring(ix + 4, part.length() - 2));
			}
		}
		if (!parts.containsKey("photo"))
		{
			return text("");
		}
		String name = UUID.randomUUID().toString();
		photos.put(name + ".jpg", parts.get("photo").getBytes(StandardCharsets.ISO_8859_1));
		photos.put(name + ".html", ("<html><body><p>" + parts.get("kind") + " photo from " + parts.get("uid") + "</p><img src=\"" + name
				+ ".jpg\"></body></html>").getBytes(StandardCharsets.UTF_8));
		return text("http://" + HOST + "/photos/" + name + ".html");
	}

	/** The app finder's page for a URL no app is known to open: a link to the store's search for its scheme. */
	static Reply find(String url)
	{
		return file(("<html><body><p>No application is known to open " + url.replace("&", "&amp;").replace("<", "&lt;")
				+ ".</p><p><a href=\"market://search?q=" + scheme(url) + "\">Look for one in the store</a></p></body></html>").getBytes(StandardCharsets.UTF_8), ".html");
	}

	/** The scheme of a URL, in lower case. */
	static String scheme(String url)
	{
		return url.substring(0, Math.max(url.indexOf(':'), 0)).toLowerCase(Locale.ROOT);
	}

	/** The bytes of a file, typed by the end of its name, or "not found". */
	static Reply file(byte[] body, String name)
	{
		String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".jpg") ? "image/jpeg" : "text/html; charset=utf-8";
		return body == null ? new Reply(404, "text/plain", "not found".getBytes()) : new Reply(200, type, body);
	}
}
