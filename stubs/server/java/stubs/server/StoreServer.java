/*
 * STAND-IN for the store API server, its content (issue file) host and the account web site.
 * Test code only: the app never links it. Tests, the start command and CI start it on 127.0.0.1;
 * the app reaches it through <data directory>/server.xml (API URL) and the JVM proxy settings
 * (http.proxyHost/http.proxyPort) for the fixed hosts it names. Requests are routed by path only.
 * The account site's https:// pages come through a second, HTTPS side behind a CONNECT proxy
 * (https.proxyHost/https.proxyPort = 127.0.0.1:tunnelPort()), with the stand-in certificate of
 * account.example in stub-tls.p12 (a test key made for this stand-in; tlsContext() trusts it).
 * State (sessions, holds, purchases, balances, bookmarks) lives in memory and starts afresh from
 * stub-store.json at every start: no sessions, holds or purchases, all balances 0. Nothing here
 * adds money, whatever the app sends; only test code may (src/test/java/stubs/server/Balances).
 *
 * Start: StoreServer.start(0) returns the bound port (tunnelPort() the CONNECT proxy's);
 * StoreServer.stop(). By hand:
 *   mvn -q -o test-compile && java -cp target/test-classes stubs.server.StoreServer 8099
 * Users in the data file: reader@example.org / reader1 (id 1001, has bookmarks),
 *   second@example.org / second2 (id 1002).
 *
 * ==== API: POST /soap_server_android.php ====
 * Request body: {"method":"ParkReaderX","params":{...}}
 * Reply: {"ErrorCode":n,"ErrorMessages":["..."],"Response":...}; ErrorMessages is never empty.
 *   0 ok; 2 missing or unknown SessionID (the app logs in again and resends once);
 *   3 fatal: unknown method, bad JSON, bad number, unknown/empty ReleaseGUID where one release
 *   is named, unknown bookmark on save. Business failures (purchase, register, unhold) come with
 *   ErrorCode 0 and an "Error" key in the Response, since only code 0 hands the Response over.
 * Any SessionID that is given and non-empty must be known, else code 2; [S] marks methods that
 *   need one. Ids: SourceID, CtgID, BookMarkID, UserID are ints (object keys "101" etc.);
 *   ReleaseGUID ("R101-0002") and DocID ("D101-0002-1") are upper-case non-numeric strings,
 *   matched case-insensitively. A list param also takes a scalar; ints also come as decimal text.
 *   SelFrom is 1-based except in GetPublicationReleases (0-based); no SelNum = all.
 *   Paged replies are {TotalFound:int, Result:[...]} over the whole filtered list.
 *
 * Catalogue
 *   ParkReaderGetCategories {SelFrom?,SelNum?}
 *     -> {TotalFound, Result:[{CtgID:int, CtgName:str, PublicationCount:int}]}
 *   ParkReaderGetCategoryPublications {CtgID, Order:"Name"|"Date", SelFrom, SelNum}
 *     -> {TotalFound, Result:[SourceID int...]}  (by name, or newest release first)
 *   ParkReaderGetPublicationsBySearch {SearchDirection:"full"|other, SearchString, SelFrom, SelNum}
 *     -> {TotalFound, Result:[SourceID int...]}  case-insensitive substring of the name; "full"
 *        also searches description and article titles; "" finds all; by name
 *   ParkReaderGetPublicationInfo {SourceID:[str|int...]}
 *     -> {"<SourceID>":{SourceName:str, SourceTypeID:int, SourceIsFree:"1"|"0",
 *         LastReleaseGUID:str, SourceDescription:str, TotalReleases:int}}  (unknown ids left out)
 *   ParkReaderGetPublicationReleases {SourceID, SelFrom (0-based), SelNum}
 *     -> {TotalFound, Result:[{ReleseseGUID:str}]}  newest first (key spelt as the app reads it)
 *   ParkReaderGetReleaseInfo {ReleaseGUID:[str...]|str}
 *     -> {"<GUID>":{PublishDate:"yyyy-MM-dd", ReleaseNum:str, SourceID:int,
 *         Cover:{max_icon, med_icon, min_icon: "http://<Host>/img/<GUID>/max.png" ...}}}
 *   ParkReaderGetReleaseCost {SessionID?, ReleaseGUID:[str...]|str}
 *     -> {"<GUID>": int price in RUB}  (0 for a free publication)
 *   ParkReaderGetReleaseArticliesList {SessionID?, ReleaseGUID} -> {Result:[DocID...]} by page
 *   ParkReaderGetArticleInfo {DocID:[str...]|str}
 *   ParkReaderGetArticleInfoLoader {DocID:[str...]|str, Year:"yyyy"}  (only releases of that year)
 *     -> {"<DocID>":{ArticleTitle, ArticleAuthors, ArticleRubric, ArticleAnnotation: str,
 *         ArticlePage:int, ReleaseGUID:str}}
 *   ParkReaderGetReleasePageArticles {SessionID?, ReleaseGUID, PageNum:int}
 *     -> [DocID]  the article that holds that page ([] before the first article)
 * User's issues
 *   ParkReaderGetUserReleaseInfo [S] {SessionID, ReleaseGUID}
 *     -> {Purchased:0|1, SourceIsFree:0|1, Holded:0|1}
 *   ParkReaderGetMaterialGroupReleases [S] {MaterialGroupID:0, SessionID}
 *     -> {Result:[GUID...]}  held issues in order of holding (other groups: [])
 *   ParkReaderGetUserPublicationsList [S] {SessionID, SelFrom, SelNum}
 *     -> {TotalFound, Result:[{SourceID:int, ReleaseGUID:str newest bought, TotalReleases:int
 *         bought}]}  publications with bought issues, by name
 *   ParkReaderGetUserReleases [S] {SessionID, SourceID, SelFrom, SelNum}
 *     -> {TotalFound, Result:[GUID...]}  bought issues of that publication, newest first
 *   ParkReaderPurchaseRelease [S] {SessionID, ReleaseGUID}
 *     -> {Result:1, OrderID:int, Price:int, Balance:int}  (draws the price from the balance,
 *        ends a hold on it) or {Result:0, Error:"purchaseNotEnoughMoney"|"purchaseAlreadyPurchased"
 *        |"purchaseMissingBook", Message:str, Price?, Balance?}
 *   ParkReaderHoldRelease [S] {SessionID, ReleaseGUID} -> {Result:1, AlreadyHolded:0|1}
 *   ParkReaderUnholdRelease [S] {SessionID, ReleaseGUID}
 *     -> {Result:1} or {Result:0, Error:"releaseNotHolded"}
 * Bookmarks
 *   ParkReaderGetUserBookMarksList [S] {SessionID, SelFrom?, SelNum?} -> {TotalFound, Result:[id int...]}
 *   ParkReaderGetBookMarkInfo [S] {SessionID, BookMarkID:[int...]|int}
 *     -> {"<id>":{CreateDate:"yyyy-MM-dd", SourceName, SourceID:int, ReleaseGUID, ReleaseNum,
 *         PublishDate, BookMarkTitle, BookMarkShift:int, BookMarkPageNum:int (-1 unknown),
 *         BookMarkCitation, BookMarkComment, IsAutoBookMark:0|1}}  (the user's own only)
 *   ParkReaderSaveBookMark [S] {SessionID, BookMarkTitle, SourceID, ReleaseGUID, BookMarkCitation,
 *       BookMarkShift:int, BookMarkID:int (0 = new), BookMarkPageNum?, BookMarkComment?}
 *     -> int id (new or updated); another user's or unknown id: code 3
 *   ParkReaderDeleteBookMark [S] {SessionID, BookMarkID} -> 1 deleted, 0 none such
 * Account (sessions also come from the /android/ sign-in page)
 *   ParkReaderLogin {Login, Password}
 *     -> {Authorized:1, SessionID, UserID:int, UserName, UserLogin} or {Authorized:0}
 *   ParkReaderCheckSession {SessionID}  (never refuses: an unknown session is {Authorized:0})
 *     -> {Authorized:1, SessionID, UserID, UserName, UserLogin} or {Authorized:0}
 *   ParkReaderLogout {SessionID} -> {Result:1 ended | 0 none such}
 *   ParkReaderRegisterUser {Login (e-mail), Password}
 *     -> {Registered:1, SessionID, UserID, UserName, UserLogin}
 *        or {Registered:0, Error:"incorrectEmail"|"passwordIsEmpty"|"loginTaken"}
 *   ParkReaderGetUserInfo [S] {SessionID}
 *     -> {UserID, UserLogin, UserName, Balance:int, Currency:"RUB", PurchasedCount, HoldedCount}
 *   ParkReaderGetUserAdminUrl [S] {SessionID, Amount:int}
 *     -> {Url:"http://<Host>/mobile-room/user_admin?ses_id=..&amount=.."}  (the refill page)
 *
 * ==== Files and pages (GET unless said) ====
 *   /get_content.php?ses_id=&rid=&type=epubp  demo issue (EPUB zip) to anyone
 *   /get_content.php?ses_id=&rid=&type=epub   full issue: only for a session that bought rid, or a
 *                                             free publication; else 403 (unknown rid 404)
 *   /img/<GUID>/{min,med,max}.png             cover: a plain solid shape
 *   /android/            sign-in form; POST login+password sets cookie park_cookie (URL-encoded
 *                        JSON: park_auth, time, park_error, UserLogin, UserName, park_session,
 *                        park_user_id) with a new session; a wrong password sets nothing
 *   /android/payments/, /android/promocode/ (POST code: never accepted), /android/profile/,
 *   /android/payments_list/, /android/auth_param/, /android/change_password/ (form posts to
 *   /action.php?action=change_password), /action.php?action=logout (ends the cookie's session and
 *   clears the cookie), /mobile-room/user_admin (refill page: payments are not taken here), /
 */
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StoreServer {
	public static final String API_PATH = "/soap_server_android.php";

	private static HttpServer server;
	private static HttpsServer tlsServer;
	private static ServerSocket tunnel;
	static Store store;
	private static final Map<String,byte[]> files = new HashMap<String,byte[]>();

	private StoreServer() {
	}

	/** Starts the server on 127.0.0.1 with fresh data; port 0 takes any free port. Returns the port. */
	public static synchronized int start(int port) throws IOException {
		stop();
		System.setProperty("java.awt.headless", "true");
		final InputStream in = StoreServer.class.getResourceAsStream("/stub-store.json");
		store = new Store(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", StoreServer::handle);
		server.start();
		tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		tlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
		tlsServer.createContext("/", StoreServer::handle);
		tlsServer.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final ServerSocket listening = tunnel;
		final int tlsPort = tlsServer.getAddress().getPort();
		daemon(() -> accept(listening, tlsPort));
		return server.getAddress().getPort();
	}

	/** The port of the CONNECT proxy in front of the HTTPS side. */
	public static synchronized int tunnelPort() {
		return tunnel.getLocalPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
			tlsServer.stop(0);
			try {
				tunnel.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * TLS with the stand-in certificate of account.example: its key for the HTTPS side, and the
	 * certificate as the only one trusted, for a client that is to trust the stand-in site.
	 */
	public static SSLContext tlsContext() throws IOException {
		final char[] password = "stubtls".toCharArray();
		try (InputStream in = StoreServer.class.getResourceAsStream("/stub-tls.p12")) {
			final KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password);
			final TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			final SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static void daemon(Runnable work) {
		final Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	/** The CONNECT proxy: each connection is tunnelled to the HTTPS side, whatever host it names. */
	private static void accept(ServerSocket listening, int tlsPort) {
		try {
			while (true) {
				final Socket client = listening.accept();
				daemon(() -> tunnel(client, tlsPort));
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	private static void tunnel(Socket client, int tlsPort) {
		try (Socket from = client; Socket to = new Socket(InetAddress.getLoopbackAddress(), tlsPort)) {
			final InputStream in = from.getInputStream();
			// the CONNECT request's head ends with an empty line
			for (int c, last = 0; (c = in.read()) != -1 && !(c == '\n' && last == '\n'); ) {
				if (c != '\r') {
					last = c;
				}
			}
			from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			daemon(() -> copy(to, from));
			copy(from, to);
		} catch (IOException e) {
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
		}
	}

	public static void main(String[] args) throws IOException {
		final int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("Stub store server: http://127.0.0.1:" + port + API_PATH);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			synchronized (store) {
				route(ex);
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void route(HttpExchange ex) throws IOException {
		final String path = ex.getRequestURI().getPath();
		final boolean post = "POST".equals(ex.getRequestMethod());
		final Map<String,String> query = form(ex.getRequestURI().getRawQuery());
		final String body = post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
		if (path.equals(API_PATH) && post) {
			api(ex, body);
		} else if (path.equals("/get_content.php")) {
			content(ex, query);
		} else if (path.startsWith("/img/")) {
			cover(ex, path.substring("/img/".length()));
		} else if (path.equals("/action.php")) {
			action(ex, query.get("action"), form(body));
		} else if (path.startsWith("/android") || path.equals("/mobile-room/user_admin") || path.equals("/")) {
			account(ex, path.endsWith("/") ? path : path + "/", post ? form(body) : query);
		} else {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---- API ----

	@SuppressWarnings("unchecked")
	private static void api(HttpExchange ex, String body) throws IOException {
		final Map<String,Object> reply = new LinkedHashMap<String,Object>();
		int code = Store.OK;
		String message = "OK";
		Object response = null;
		try {
			final Object request = Json.parse(body);
			if (!(request instanceof Map) || !(((Map<String,Object>)request).get("method") instanceof String)) {
				throw new Store.Refusal(Store.FATAL, "No method");
			}
			final Map<String,Object> map = (Map<String,Object>)request;
			final Object params = map.get("params");
			response = store.call((String)map.get("method"),
				params instanceof Map ? (Map<String,Object>)params : new HashMap<String,Object>(), host(ex));
		} catch (Store.Refusal r) {
			code = r.code;
			message = r.getMessage();
		} catch (IllegalArgumentException e) {
			code = Store.FATAL;
			message = e.getMessage();
		}
		reply.put("ErrorCode", code);
		reply.put("ErrorMessages", List.of(message));
		reply.put("Response", response);
		send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
	}

	private static String host(HttpExchange ex) {
		final String host = ex.getRequestHeaders().getFirst("Host");
		return host != null ? host : "127.0.0.1:" + server.getAddress().getPort();
	}

	// ---- issue files and covers ----

	private static void content(HttpExchange ex, Map<String,String> q) throws IOException {
		final String rid = q.get("rid") == null ? "" : q.get("rid").toUpperCase();
		final Store.Release r = store.releases.get(rid);
		final String type = q.get("type");
		if (r == null) {
			send(ex, 404, "text/plain", "No such issue".getBytes(StandardCharsets.UTF_8));
		} else if (!"epub".equals(type) && !"epubp".equals(type)) {
			send(ex, 400, "text/plain", "Unknown type".getBytes(StandardCharsets.UTF_8));
		} else if ("epub".equals(type) && !store.mayDownload(q.get("ses_id"), r)) {
			send(ex, 403, "text/plain", "This issue is not bought".getBytes(StandardCharsets.UTF_8));
		} else {
			byte[] data = files.get(rid + type);
			if (data == null) {
				files.put(rid + type, data = epub(r, "epubp".equals(type)));
			}
			ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + rid + ("epubp".equals(type) ? "-demo" : "") + ".epub\"");
			send(ex, 200, "application/epub+zip", data);
		}
	}

	private static byte[] epub(Store.Release r, boolean demo) throws IOException {
		final String title = r.publication.name + " №" + r.num + " (" + r.date + ")" + (demo ? " demo" : "");
		final StringBuilder text = new StringBuilder();
		for (Store.Article a : r.articles) {
			text.append("<h2>").append(html(a.title)).append("</h2><p>").append(html(a.authors)).append("</p><p>")
				.append(html(a.annotation)).append("</p>");
			if (demo) {
				text.append("<p>The full issue is for sale.</p>");
				break;
			}
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ZipOutputStream zip = new ZipOutputStream(bytes);
		final byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
		final ZipEntry first = new ZipEntry("mimetype");
		first.setMethod(ZipEntry.STORED);
		first.setSize(mimetype.length);
		final CRC32 crc = new CRC32();
		crc.update(mimetype);
		first.setCrc(crc.getValue());
		zip.putNextEntry(first);
		zip.write(mimetype);
		entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		entry(zip, "content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>"
			+ html(title) + "</dc:title><dc:identifier id=\"id\">" + r.guid + "</dc:identifier><dc:language>en</dc:language><dc:date>" + r.date
			+ "</dc:date></metadata><manifest><item id=\"t\" href=\"issue.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"t\"/></spine></package>");
		entry(zip, "issue.xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
			+ html(title) + "</title></head><body><h1>" + html(title) + "</h1>" + text + "</body></html>");
		zip.close();
		return bytes.toByteArray();
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
	}

	private static final Color[] COLORS = {
		new Color(0xC0392B), new Color(0x2980B9), new Color(0x27AE60), new Color(0x8E44AD), new Color(0xD35400)
	};

	private static void cover(HttpExchange ex, String rest) throws IOException {
		final int slash = rest.indexOf('/');
		final Store.Release r = slash < 0 ? null : store.releases.get(rest.substring(0, slash).toUpperCase());
		final int scale = slash < 0 ? 0 : List.of("min.png", "med.png", "max.png").indexOf(rest.substring(slash + 1)) + 1;
		if (r == null || scale == 0) {
			send(ex, 404, "text/plain", "No such cover".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] data = files.get(rest);
		if (data == null) {
			final int w = 48 << (scale - 1), h = 64 << (scale - 1);
			final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = image.createGraphics();
			g.setColor(new Color(0xF4F1EA));
			g.fillRect(0, 0, w, h);
			g.setColor(COLORS[r.publication.id % COLORS.length]);
			final int m = w / 6;
			switch (r.publication.releases.indexOf(r) % 4) {
				case 0: g.fillOval(m, h / 2 - (w / 2 - m), w - 2 * m, w - 2 * m); break;
				case 1: g.fillRect(m, m, w - 2 * m, h - 2 * m); break;
				case 2: g.fillPolygon(new Polygon(new int[] { w / 2, w - m, m }, new int[] { m, h - m, h - m }, 3)); break;
				default: g.fillPolygon(new Polygon(new int[] { w / 2, w - m, w / 2, m }, new int[] { m, h / 2, h - m, h / 2 }, 4));
			}
			g.dispose();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			files.put(rest, data = out.toByteArray());
		}
		send(ex, 200, "image/png", data);
	}

	// ---- account site ----

	private static void action(HttpExchange ex, String action, Map<String,String> form) throws IOException {
		final Store.User user = cookieUser(ex);
		if ("logout".equals(action)) {
			final String sid = cookieSession(ex);
			if (sid != null) {
				store.sessions.remove(sid);
			}
			ex.getResponseHeaders().add("Set-Cookie", "park_cookie=" + encode("{\"park_auth\":false}") + "; Path=/; Max-Age=0");
			page(ex, "Signed out", "<p>You have signed out.</p>");
		} else if ("change_password".equals(action)) {
			final String next = form.get("new_password");
			if (user == null) {
				page(ex, "Password", "<p>Please sign in first.</p>");
			} else if (!user.password.equals(form.get("old_password")) || next == null || next.isEmpty()) {
				page(ex, "Password", "<p>The password was not changed: the old password is wrong or the new one is empty.</p>");
			} else {
				user.password = next;
				page(ex, "Password", "<p>The password has been changed.</p>");
			}
		} else {
			send(ex, 404, "text/plain", "Unknown action".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void account(HttpExchange ex, String path, Map<String,String> form) throws IOException {
		Store.User user = cookieUser(ex);
		switch (path) {
			case "/android/":
				if ("POST".equals(ex.getRequestMethod())) {
					final Store.User found = store.checkPassword(form.get("login"), form.get("password"));
					if (found == null) {
						page(ex, "Sign in", "<p>Wrong login or password.</p>" + SIGN_IN_FORM);
						return;
					}
					final String sid = store.newSession(found);
					final Map<String,Object> cookie = Store.obj("park_auth", true, "time", System.currentTimeMillis(),
						"park_error", 0, "UserLogin", found.login, "UserName", found.name,
						"park_session", sid, "park_user_id", found.id);
					ex.getResponseHeaders().add("Set-Cookie", "park_cookie=" + encode(Json.write(cookie)) + "; Path=/");
					page(ex, "Signed in", "<p>Signed in as " + html(found.name) + ".</p>");
				} else if (user != null) {
					page(ex, "Signed in", "<p>Signed in as " + html(user.name) + ".</p>");
				} else {
					page(ex, "Sign in", SIGN_IN_FORM);
				}
				return;
			case "/":
				page(ex, "Bookshop", "<p><a href=\"/android/\">Sign in</a></p>");
				return;
			case "/android/promocode/":
				page(ex, "Promo code", "POST".equals(ex.getRequestMethod())
					? "<p>The promo code is not accepted.</p>"
					: "<form method=\"post\"><input name=\"code\"/><input type=\"submit\" value=\"Apply\"/></form>");
				return;
			case "/android/change_password/":
				page(ex, "Change password", "<form method=\"post\" action=\"/action.php?action=change_password\">"
					+ "Old <input type=\"password\" name=\"old_password\"/> New <input type=\"password\" name=\"new_password\"/>"
					+ "<input type=\"submit\" value=\"Change\"/></form>");
				return;
			case "/mobile-room/user_admin/":
				if (form.get("ses_id") != null && store.sessions.get(form.get("ses_id")) != null) {
					user = store.sessions.get(form.get("ses_id"));
				}
				page(ex, "Refill", user == null ? "<p>Please sign in first.</p>"
					: "<p>Requested: " + html(String.valueOf(form.get("amount"))) + " RUB. Balance: " + user.balance
					+ " RUB.</p><p>Payments are not taken here; the balance is unchanged.</p>");
				return;
		}
		if (user == null) {
			page(ex, "Account", "<p>Please sign in first.</p><p><a href=\"/android/\">Sign in</a></p>");
			return;
		}
		switch (path) {
			case "/android/payments/":
				page(ex, "Payments", "<p>Balance: " + user.balance + " RUB.</p><p>Payments are not taken here.</p>");
				break;
			case "/android/profile/":
				page(ex, "Profile", "<p>Login: " + html(user.login) + "</p><p>Name: " + html(user.name)
					+ "</p><p>Balance: " + user.balance + " RUB</p>");
				break;
			case "/android/payments_list/": {
				final StringBuilder rows = new StringBuilder();
				for (Store.Purchase p : user.purchases.values()) {
					rows.append("<li>").append(p.date).append(" order ").append(p.orderId).append(": ")
						.append(html(p.release.publication.name)).append(" №").append(p.release.num)
						.append(", ").append(p.price).append(" RUB</li>");
				}
				page(ex, "Payment history", rows.length() == 0 ? "<p>No payments yet.</p>" : "<ul>" + rows + "</ul>");
				break;
			}
			case "/android/auth_param/":
				page(ex, "Sign-in settings", "<p>You sign in with " + html(user.login) + " and a password.</p>");
				break;
			default:
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static final String SIGN_IN_FORM = "<form method=\"post\" action=\"/android/\">"
		+ "Login <input name=\"login\"/> Password <input type=\"password\" name=\"password\"/>"
		+ "<input type=\"submit\" value=\"Sign in\"/></form>";

	private static String cookieSession(HttpExchange ex) {
		final List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String cookie : header.split(";")) {
					final String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals("park_cookie")) {
						try {
							final Object value = Json.parse(URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
							if (value instanceof Map && ((Map<?,?>)value).get("park_session") instanceof String) {
								return (String)((Map<?,?>)value).get("park_session");
							}
						} catch (IllegalArgumentException e) {
							// not ours: ignored
						}
					}
				}
			}
		}
		return null;
	}

	private static Store.User cookieUser(HttpExchange ex) {
		final String sid = cookieSession(ex);
		return sid == null ? null : store.sessions.get(sid);
	}

	// ---- plumbing ----

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static Map<String,String> form(String raw) {
		final Map<String,String> map = new HashMap<String,String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				final int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void page(HttpExchange ex, String title, String body) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>" + html(title)
			+ "</title></head><body><h1>" + html(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		final OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
