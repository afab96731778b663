/*
 * Stand-in for the newsstand's backend server, which cannot be had here: a small working server on the JDK's HTTP
 * server that answers what air.Novinarnica.API, the download code (RemoteContent.downloadToFilesystem) and the
 * purchase and credit pages of WebviewActivity ask. Its catalogue comes from the data files (Catalogue.java); users,
 * tokens, profiles, credits, purchases, statistics and uploaded logs live in memory.
 * Billing: the purchase page only spends credits a user already has, and the credit page adds none. Only a test's
 * own call (giveCredits, markPurchased) gives credits or marks a purchase; no HTTP route does.
 * Start: java backend.Backend [port [data dir]], or new Backend(port).start() in-process (stop() ends it).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Backend
{
	public static final int PORT = 18765;

	private static class User
	{
		final String email, password;
		final Map<String, String> profile = new LinkedHashMap<>();
		int credits;
		/** the title of the user's operator package, null for none */
		String distributorPackage;
		/** "publication:<id>", "edition:<id>" (subscription) or "book:<id>" → when it was bought */
		final Map<String, String> purchases = new LinkedHashMap<>();

		User(String email, String password)
		{
			this.email = email;
			this.password = password;
			for (String key : new String[] { "first_name", "last_name", "sex", "birthday", "country", "city" })
				profile.put(key, "");
		}
	}

	private final int port;
	private final Catalogue catalogue;
	private final Map<String, User> users = new ConcurrentHashMap<>();
	private final Map<String, User> tokens = new ConcurrentHashMap<>();
	private final List<Map<String, String>> statistics = Collections.synchronizedList(new ArrayList<>());
	private final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<>());
	private volatile JsonObject status;
	private HttpServer server;
	private ExecutorService executor;

	public Backend() throws IOException
	{
		this(PORT);
	}

	public Backend(int port) throws IOException
	{
		this(port, new File("stubs/backend/data"));
	}

	public Backend(int port, File dataDirectory) throws IOException
	{
		this.port = port;
		catalogue = new Catalogue(dataDirectory);
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		Backend backend = args.length > 1 ? new Backend(port, new File(args[1])) : new Backend(port);
		backend.start();
		System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/");
	}

	public void start() throws IOException
	{
		System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor = Executors.newCachedThreadPool());
		server.start();
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	// ---- for tests only: nothing the app can reach calls these

	public synchronized void giveCredits(String email, int credits)
	{
		user(email).credits += credits;
	}

	public int credits(String email)
	{
		return user(email).credits;
	}

	/** Gives the user an active operator package with this title. */
	public synchronized void givePackage(String email, String title)
	{
		user(email).distributorPackage = title;
	}

	/** The profile fields stored for the user: first_name, last_name, sex, birthday, country, city. */
	public Map<String, String> profileFields(String email)
	{
		return new LinkedHashMap<>(user(email).profile);
	}

	/** kind: "publication" (id = publication_id), "edition" (a subscription, id = edition_id) or "book" (id = book_id). */
	public synchronized void markPurchased(String email, String kind, int id)
	{
		mark(user(email), kind, id);
	}

	/** The statistics received, each with the sender's email ("" when anonymous). */
	public List<Map<String, String>> statistics()
	{
		return new ArrayList<>(statistics);
	}

	/** Makes each sync reply carry a status: a notice (update false) or a call to update the app (true); null for none. */
	public void status(Boolean update, String text)
	{
		JsonObject o = new JsonObject();
		o.addProperty("update", update);
		o.addProperty("update_text", text);
		status = update == null ? null : o;
	}

	/** The log uploads received (package, time, comment, log). */
	public List<Map<String, String>> logs()
	{
		return new ArrayList<>(logs);
	}

	private User user(String email)
	{
		User user = users.get(email.trim().toLowerCase());
		if (user == null)
			throw new IllegalArgumentException("no such user: " + email);
		return user;
	}

	// ---- entitlement and billing

	private static void mark(User user, String kind, int id)
	{
		user.purchases.put(kind + ":" + id, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
	}

	private static boolean has(User user, String kind, int id)
	{
		return user != null && user.purchases.containsKey(kind + ":" + id);
	}

	private boolean owns(User user, JsonObject pub)
	{
		return has(user, "publication", Catalogue.id(pub, "publication_id")) || has(user, "edition", Catalogue.id(pub, "edition_id"));
	}

	private boolean mayDownload(User user, JsonObject pub)
	{
		return catalogue.isFree(pub) || owns(user, pub);
	}

	private boolean mayDownloadBook(User user, JsonObject book)
	{
		return !book.has("price") || has(user, "book", Catalogue.id(book, "book_id"));
	}

	/** What a purchase costs and what it is called, or null when it is not for sale (unknown, free, already owned). */
	private Object[] offer(User user, String kind, int id)
	{
		JsonObject item = kind.equals("book") ? catalogue.books.get(id) : kind.equals("edition") ? catalogue.editions.get(id) : catalogue.publications.get(id);
		if (item == null || has(user, kind, id))
			return null;
		if (kind.equals("book"))
			return item.has("price") ? new Object[] { item.getAsJsonObject("price").get("rsd").getAsInt(), item.get("name").getAsString() } : null;
		if (kind.equals("edition"))
			return item.has("subscription") ? new Object[] { item.getAsJsonObject("subscription").get("rsd").getAsInt(), item.get("name").getAsString() + ", pretplata" } : null;
		JsonObject edition = catalogue.edition(item);
		if (catalogue.isFree(item) || owns(user, item))
			return null;
		return new Object[] { edition.getAsJsonObject("price").get("rsd").getAsInt(), edition.get("name").getAsString() + ", " + item.get("number").getAsString() };
	}

	/** Spends the user's credits on the item. Returns null when bought, else why not. */
	private synchronized String buy(User user, String kind, int id)
	{
		Object[] offer = offer(user, kind, id);
		if (offer == null)
			return "Ovo nije na prodaju ili ga već imate.";
		int cost = (Integer) offer[0];
		if (user.credits < cost)
			return "Nemate dovoljno kredita: potrebno je " + cost + ", a imate " + user.credits + ". Ništa nije kupljeno.";
		user.credits -= cost;
		mark(user, kind, id);
		return null;
	}

	/** The app's purchase page names a single issue, a subscription (by one of its issues) or a book. */
	private String[] item(String sta, String id)
	{
		try
		{
			int n = Integer.parseInt(id);
			switch (sta)
			{
				case "knjige": return new String[] { "book", id };
				case "pojedinacno": return new String[] { "publication", id };
				case "pretplata": return new String[] { "edition", String.valueOf(Catalogue.id(catalogue.publications.get(n), "edition_id")) };
				default: return null;
			}
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	// ---- HTTP

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			// the raw request target: a path starting with "//" would otherwise be read as a host
			String target = exchange.getRequestURI().toString();
			int query = target.indexOf('?');
			String path = (query < 0 ? target : target.substring(0, query)).replaceAll("/+", "/").replaceAll("^/|/$", "");
			Map<String, String> p = form(query < 0 ? null : target.substring(query + 1));
			p.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String host = exchange.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + port) + "/";
			String[] s = path.split("/");
			User user = tokens.get(p.getOrDefault("token", ""));
			switch (s[0])
			{
				case "cover":
				case "book-cover":
				case "page":
				{
					// cover/<pdf_id>[/<width>], book-cover/<book_id>[/<width>], page/<pdf_id>/<page>/<width>
					boolean page = s[0].equals("page");
					int width = number(s, page ? 3 : 2);
					send(exchange, 200, "image/jpeg", catalogue.page(number(s, 1), page ? number(s, 2) : 1, width > 0 ? Math.min(width, 1200) : 420));
					return;
				}
				case "img":
					send(exchange, 200, "image/jpeg", catalogue.image(path, 200, 200));
					return;
				case "zip":
				case "book-zip":
					download(exchange, s[0], number(s, 1));
					return;
				case "kupovina":
					page(exchange, purchasePage(user, p));
					return;
				case "kredit":
					page(exchange, user == null ? "<p>Prijavite se u aplikaciji.</p>"
							: "<p>Stanje: <b>" + user.credits + "</b> kredita.</p><p>Dopuna kredita ovde nije moguća: ova strana ne dodaje kredite.</p>");
					return;
				default:
					JsonObject answer = call(path, p, user, base);
					send(exchange, 200, "application/json; charset=utf-8",
							(answer != null ? answer : failure("Nepoznat zahtev.")).toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			send(exchange, 500, "application/json; charset=utf-8", failure("Greška na serveru.").toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The JSON calls API makes (form POSTs to the path), or null for an unknown path. */
	private JsonObject call(String path, Map<String, String> p, User user, String base)
	{
		String[] s = path.split("/");
		switch (s[0])
		{
			case "synchronize": return synchronize(p, user, base);
			case "login": return login(p);
			case "register": return register(p);
			case "logout":
				tokens.remove(p.getOrDefault("token", ""));
				return success(true, "Odjavljeni ste.");
			case "password-recovery":
				return users.containsKey(p.getOrDefault("email", "").trim().toLowerCase())
						? success(true, "Uputstvo za novu lozinku poslato je na vaš email.") : failure("Ne postoji nalog sa tim emailom.");
			case "profile":
				if (user == null)
					return failure("Niste prijavljeni.");
				if (s.length > 1 && s[1].equals("update"))
				{
					for (String key : user.profile.keySet())
						if (p.containsKey(key))
							user.profile.put(key, p.get(key).trim());
					return success(true, "Podaci su sačuvani.");
				}
				return profile(user, base);
			case "publication":
			{
				JsonObject pub = catalogue.publications.get(number(s, 1));
				if (pub == null)
					return failure("Nepoznato izdanje.");
				JsonObject o = new JsonObject();
				o.add("publication", catalogue.publication(pub, owns(user, pub), has(user, "edition", Catalogue.id(pub, "edition_id")),
						catalogue.publicationZip(pub).length));
				return o;
			}
			case "archive":
			{
				JsonObject edition = catalogue.editions.get(number(s, 1));
				return edition == null ? failure("Nepoznato izdanje.") : catalogue.archive(edition, integer(p.get("year")), integer(p.get("month")));
			}
			case "book":
			{
				JsonObject book = catalogue.books.get(number(s, 1));
				if (book == null)
					return failure("Nepoznata knjiga.");
				JsonObject o = new JsonObject();
				o.add("book", catalogue.book(book, has(user, "book", Catalogue.id(book, "book_id")), catalogue.bookZip(book).length));
				return o;
			}
			case "purchase":
			{
				if (user == null)
					return failure("Niste prijavljeni.");
				String[] item = "book".equals(p.get("type")) ? new String[] { "book", p.get("id") }
						: item("1".equals(p.get("subscription")) ? "pretplata" : "pojedinacno", p.get("id"));
				String refused = item == null ? "Nepoznat artikal." : buy(user, item[0], Integer.parseInt(item[1]));
				return refused == null ? success(true, "Kupovina je uspela.") : failure(refused);
			}
			case "statistics":
			{
				Map<String, String> entry = new LinkedHashMap<>();
				entry.put("email", user != null ? user.email : "");
				for (String key : new String[] { "model", "id", "action", "percent", "time" })
					entry.put(key, p.getOrDefault(key, ""));
				statistics.add(entry);
				return success(true, null);
			}
			case "json":
				if (!path.equals("json/tools/logs/__capture"))
					return null;
				Map<String, String> log = new LinkedHashMap<>();
				for (String key : new String[] { "package", "time", "comment", "log" })
					log.put(key, p.getOrDefault(key, ""));
				logs.add(log);
				return success(true, null);
			default:
				return null;
		}
	}

	private JsonObject synchronize(Map<String, String> p, User user, String base)
	{
		JsonObject data = new JsonObject(), o = new JsonObject(), categories = new JsonObject(), recommended = new JsonObject();
		// a token the server no longer knows (logged out, or the server restarted) logs the app out
		data.addProperty("logout", user == null && !p.getOrDefault("token", "").isEmpty());
		JsonArray editions = new JsonArray(), books = new JsonArray();
		for (JsonObject edition : catalogue.editions.values())
			editions.add(catalogue.editionRow(edition, owns(user, catalogue.issues(edition).get(0))));
		for (JsonObject book : catalogue.books.values())
			books.add(catalogue.bookRow(book, has(user, "book", Catalogue.id(book, "book_id"))));
		data.add("editions", editions);
		data.add("books", books);
		for (String kind : new String[] { "editions_categories", "book_categories" })
		{
			JsonArray list = catalogue.categories.getAsJsonArray(kind).deepCopy();
			for (int i = 0; i < list.size(); i++)
			{
				JsonObject c = list.get(i).getAsJsonObject();
				c.addProperty("image", base + "img/category-" + c.get("id").getAsString() + ".jpeg");
			}
			categories.add(kind, list);
		}
		recommended.add("publications", new JsonArray());
		recommended.add("books", new JsonArray());
		o.add("data", data);
		o.add("categories", categories);
		o.add("texts", catalogue.texts.deepCopy());
		o.add("recomended", recommended);
		if (status != null)
			o.add("status", status);
		return o;
	}

	private JsonObject login(Map<String, String> p)
	{
		User user = users.get(p.getOrDefault("email", "").trim().toLowerCase());
		if (user == null || !user.password.equals(p.get("password")))
			return failure("Pogrešan email ili lozinka.");
		JsonObject o = success(true, "Dobro došli!"), profile = new JsonObject();
		o.addProperty("token", token(user));
		profile.addProperty("credits", user.credits);
		user.profile.forEach(profile::addProperty);
		o.add("profile", profile);
		return o;
	}

	private JsonObject register(Map<String, String> p)
	{
		String email = p.getOrDefault("email", "").trim().toLowerCase(), password = p.getOrDefault("password", "");
		if (!email.contains("@") || password.isEmpty())
			return failure("Unesite email i lozinku.");
		User user = new User(email, password);
		if (users.putIfAbsent(email, user) != null)
			return failure("Nalog sa tim emailom već postoji.");
		JsonObject o = success(true, "Nalog je napravljen.");
		// lets the optional profile step that follows registration save its fields
		o.addProperty("token", token(user));
		return o;
	}

	private String token(User user)
	{
		String token = UUID.randomUUID().toString();
		tokens.put(token, user);
		return token;
	}

	private JsonObject profile(User user, String base)
	{
		JsonObject profile = new JsonObject(), library = new JsonObject(), ino = new JsonObject(), o = new JsonObject();
		profile.addProperty("credits", user.credits);
		user.profile.forEach(profile::addProperty);
		// an operator package only when a test gave the user one (givePackage)
		boolean active = user.distributorPackage != null;
		ino.addProperty("active", active);
		ino.addProperty("package_title", active ? user.distributorPackage : "Bez paketa");
		ino.addProperty("package_text", active ? "Paket operatera je aktivan." : "Nemate aktivan paket operatera.");
		ino.addProperty("logo_img_path", base + "img/package");
		ino.addProperty("distributor_domain", base);
		profile.add("ino_user", ino);
		JsonArray publications = new JsonArray(), books = new JsonArray();
		for (JsonObject pub : catalogue.publications.values())
			if (owns(user, pub))
			{
				JsonObject row = catalogue.publicationPreview(pub);
				String single = user.purchases.get("publication:" + Catalogue.id(pub, "publication_id"));
				row.addProperty("delivered", single != null ? single : user.purchases.get("edition:" + Catalogue.id(pub, "edition_id")));
				row.addProperty("categories", Catalogue.implode(catalogue.edition(pub).getAsJsonArray("categories")));
				publications.add(row);
			}
		for (JsonObject book : catalogue.books.values())
			if (has(user, "book", Catalogue.id(book, "book_id")))
			{
				JsonObject row = new JsonObject();
				Catalogue.copy(book, row, "book_id", "name", "author", "publisher", "year", "pdf_id", "aspect_ratio", "date");
				row.addProperty("delivered", user.purchases.get("book:" + Catalogue.id(book, "book_id")));
				row.addProperty("categories", Catalogue.implode(book.getAsJsonArray("categories")));
				books.add(row);
			}
		library.add("publications", publications);
		library.add("books", books);
		o.add("profile", profile);
		o.add("library", library);
		return o;
	}

	/** zip/<publication_id> and book-zip/<book_id>: 403 unless free or bought by the token's user (header "token"). */
	private void download(HttpExchange exchange, String kind, int id) throws IOException
	{
		User user = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("token")));
		JsonObject item = kind.equals("zip") ? catalogue.publications.get(id) : catalogue.books.get(id);
		if (item == null)
			send(exchange, 404, "text/plain", "Nepoznato".getBytes(StandardCharsets.UTF_8));
		else if (kind.equals("zip") ? !mayDownload(user, item) : !mayDownloadBook(user, item))
			send(exchange, 403, "text/plain", "Nije kupljeno".getBytes(StandardCharsets.UTF_8));
		else
			send(exchange, 200, "application/zip", kind.equals("zip") ? catalogue.publicationZip(item) : catalogue.bookZip(item));
	}

	/** kupovina?sta=knjige|pojedinacno|pretplata&id=<id>&token=…: shows the offer; its button (potvrda=1) buys. */
	private String purchasePage(User user, Map<String, String> p)
	{
		if (user == null)
			return "<p>Prijavite se u aplikaciji pre kupovine.</p>";
		String[] item = item(p.getOrDefault("sta", ""), p.getOrDefault("id", ""));
		Object[] offer = item == null ? null : offer(user, item[0], Integer.parseInt(item[1]));
		if (offer == null)
			return "<p>Ovo nije na prodaju ili ga već imate.</p>";
		String name = html(String.valueOf(offer[1]));
		if (!p.containsKey("potvrda"))
		{
			String form = "<p>" + name + ": <b>" + offer[0] + "</b> kredita. Vaše stanje: <b>" + user.credits + "</b> kredita.</p>";
			if (user.credits < (Integer) offer[0])
				return form + "<p>Nemate dovoljno kredita. Ništa nije kupljeno.</p>";
			form += "<form method=\"get\" action=\"kupovina\">";
			for (String key : new String[] { "sta", "id", "token" })
				form += "<input type=\"hidden\" name=\"" + key + "\" value=\"" + html(p.get(key)) + "\">";
			return form + "<input type=\"hidden\" name=\"potvrda\" value=\"1\"><button type=\"submit\">Kupi</button></form>";
		}
		String refused = buy(user, item[0], Integer.parseInt(item[1]));
		if (refused != null)
			return "<p>" + html(refused) + "</p>";
		String message = "Kupili ste: " + offer[1] + ".";
		return "<p>" + html(message) + "</p><script>if (window.PurchaseInterface) window.PurchaseInterface.success("
				+ new com.google.gson.JsonPrimitive(message) + ");</script>";
	}

	private static String html(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void page(HttpExchange exchange, String body) throws IOException
	{
		send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		if (body == null)
		{
			status = 404;
			body = "Nepoznato".getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static JsonObject success(boolean success, String message)
	{
		JsonObject o = new JsonObject();
		o.addProperty("success", success);
		if (message != null)
			o.addProperty("message", message);
		return o;
	}

	private static JsonObject failure(String message)
	{
		return success(false, message);
	}

	private static Map<String, String> form(String encoded)
	{
		Map<String, String> map = new HashMap<>();
		if (encoded != null)
			for (String pair : encoded.split("&"))
				if (!pair.isEmpty())
				{
					int eq = pair.indexOf('=');
					map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
		return map;
	}

	/** The path segment as a number, -1 when missing or not one. */
	private static int number(String[] segments, int index)
	{
		Integer n = segments.length > index ? integer(segments[index]) : null;
		return n != null ? n : -1;
	}

	private static Integer integer(String s)
	{
		try
		{
			return s == null || s.isEmpty() ? null : Integer.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
