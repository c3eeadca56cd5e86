/*
 * Part of the stand-in for the store API server and account site (test code only, not the app).
 * The store's data (read from stub-store.json at start) and the work of every ParkReader* method;
 * the method contract is the comment at the top of StoreServer.java.
 */
package stubs.server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class Store {
	static final int OK = 0;
	static final int NO_SESSION = 2;
	static final int FATAL = 3;
	static final String EMPTY_RELEASE = "Ошибка - попытка обработать пустую запись выпуска";

	/** A refused request: the envelope gets this code and message. */
	static final class Refusal extends RuntimeException {
		final int code;

		Refusal(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final class Publication {
		int id, type;
		String name, description;
		boolean free;
		List<Integer> categories;
		final List<Release> releases = new ArrayList<Release>();
	}

	static final class Release {
		String guid, num, date;
		int price;
		Publication publication;
		final List<Article> articles = new ArrayList<Article>();
	}

	static final class Article {
		String id, title, authors, rubric, annotation;
		int page;
		Release release;
	}

	static final class Purchase {
		int orderId, price;
		String date;
		Release release;
	}

	static final class User {
		int id, balance;
		String login, password, name;
		final Map<String,Purchase> purchases = new LinkedHashMap<String,Purchase>();
		final LinkedHashSet<String> holds = new LinkedHashSet<String>();
	}

	static final class Bookmark {
		int id, user, shift, page, auto;
		String title, citation, comment, created;
		Release release;
	}

	final Map<Integer,String> categories = new LinkedHashMap<Integer,String>();
	final Map<Integer,Publication> publications = new LinkedHashMap<Integer,Publication>();
	final Map<String,Release> releases = new LinkedHashMap<String,Release>();
	final Map<String,Article> articles = new LinkedHashMap<String,Article>();
	final Map<Integer,User> users = new LinkedHashMap<Integer,User>();
	final Map<Integer,Bookmark> bookmarks = new TreeMap<Integer,Bookmark>();
	final Map<String,User> sessions = new LinkedHashMap<String,User>();
	private final SecureRandom random = new SecureRandom();
	private int nextBookmarkId = 1, nextUserId = 1, nextOrderId = 70001;

	@SuppressWarnings("unchecked")
	Store(String json) {
		final Map<String,Object> data = (Map<String,Object>)Json.parse(json);
		for (Map<String,Object> c : list(data, "categories")) {
			categories.put(num(c, "id"), (String)c.get("name"));
		}
		for (Map<String,Object> p : list(data, "publications")) {
			final Publication pub = new Publication();
			pub.id = num(p, "id");
			pub.type = num(p, "type");
			pub.name = (String)p.get("name");
			pub.description = (String)p.get("description");
			pub.free = Boolean.TRUE.equals(p.get("free"));
			pub.categories = new ArrayList<Integer>();
			for (Object o : (List<Object>)p.get("categories")) {
				pub.categories.add(((Number)o).intValue());
			}
			publications.put(pub.id, pub);
		}
		for (Map<String,Object> r : list(data, "releases")) {
			final Release rel = new Release();
			rel.guid = (String)r.get("guid");
			rel.num = (String)r.get("num");
			rel.date = (String)r.get("date");
			rel.price = num(r, "price");
			rel.publication = publications.get(num(r, "pub"));
			rel.publication.releases.add(rel);
			for (Map<String,Object> a : list(r, "articles")) {
				final Article art = new Article();
				art.id = (String)a.get("id");
				art.title = (String)a.get("title");
				art.authors = (String)a.get("authors");
				art.rubric = (String)a.get("rubric");
				art.annotation = (String)a.get("annotation");
				art.page = num(a, "page");
				art.release = rel;
				rel.articles.add(art);
				articles.put(art.id, art);
			}
			Collections.sort(rel.articles, new Comparator<Article>() {
				public int compare(Article a, Article b) {
					return a.page - b.page;
				}
			});
			releases.put(rel.guid, rel);
		}
		for (Publication pub : publications.values()) {
			Collections.sort(pub.releases, NEWEST_FIRST);
		}
		for (Map<String,Object> u : list(data, "users")) {
			final User user = new User();
			user.id = num(u, "id");
			user.login = (String)u.get("login");
			user.password = (String)u.get("password");
			user.name = (String)u.get("name");
			user.balance = num(u, "balance");
			users.put(user.id, user);
			nextUserId = Math.max(nextUserId, user.id + 1);
		}
		for (Map<String,Object> b : list(data, "bookmarks")) {
			final Bookmark mark = new Bookmark();
			mark.id = num(b, "id");
			mark.user = num(b, "user");
			mark.release = releases.get(b.get("release"));
			mark.title = (String)b.get("title");
			mark.citation = (String)b.get("citation");
			mark.comment = (String)b.get("comment");
			mark.shift = num(b, "shift");
			mark.page = num(b, "page");
			mark.created = (String)b.get("created");
			mark.auto = num(b, "auto");
			bookmarks.put(mark.id, mark);
			nextBookmarkId = Math.max(nextBookmarkId, mark.id + 1);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String,Object>> list(Map<String,Object> map, String key) {
		final Object value = map.get(key);
		return value == null ? Collections.<Map<String,Object>>emptyList() : (List<Map<String,Object>>)value;
	}

	private static int num(Map<String,Object> map, String key) {
		return ((Number)map.get(key)).intValue();
	}

	static final Comparator<Release> NEWEST_FIRST = new Comparator<Release>() {
		public int compare(Release a, Release b) {
			return b.date.compareTo(a.date);
		}
	};

	static final Comparator<Publication> BY_NAME = new Comparator<Publication>() {
		public int compare(Publication a, Publication b) {
			return a.name.compareToIgnoreCase(b.name);
		}
	};

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	// ---- accounts and sessions (also used by the account pages) ----

	User userByLogin(String login) {
		for (User u : users.values()) {
			if (u.login.equalsIgnoreCase(login)) {
				return u;
			}
		}
		return null;
	}

	User checkPassword(String login, String password) {
		final User u = login == null ? null : userByLogin(login.trim());
		return u != null && u.password.equals(password) ? u : null;
	}

	String newSession(User user) {
		final StringBuilder id = new StringBuilder();
		for (int i = 0; i < 16; ++i) {
			id.append(String.format("%02x", random.nextInt(256)));
		}
		sessions.put(id.toString(), user);
		return id.toString();
	}

	/** True for a full issue this session may fetch: the issue is bought, or its publication is free. */
	boolean mayDownload(String sessionId, Release release) {
		final User u = sessionId == null ? null : sessions.get(sessionId);
		return u != null && (release.publication.free || u.purchases.containsKey(release.guid));
	}

	// ---- the API ----

	/** Runs one method; returns its Response or throws a Refusal. */
	Object call(String method, Map<String,Object> p, String host) {
		switch (method) {
			case "ParkReaderGetCategories": {
				final List<Object> result = new ArrayList<Object>();
				for (Map.Entry<Integer,String> c : categories.entrySet()) {
					int count = 0;
					for (Publication pub : publications.values()) {
						count += pub.categories.contains(c.getKey()) ? 1 : 0;
					}
					result.add(obj("CtgID", c.getKey(), "CtgName", c.getValue(), "PublicationCount", count));
				}
				return paged(result, intParam(p, "SelFrom", 1) - 1, intParam(p, "SelNum", -1));
			}
			case "ParkReaderGetCategoryPublications": {
				final int category = intParam(p, "CtgID", -1);
				final List<Publication> found = new ArrayList<Publication>();
				for (Publication pub : publications.values()) {
					if (pub.categories.contains(category)) {
						found.add(pub);
					}
				}
				sortPublications(found, str(p, "Order"));
				return paged(ids(found), intParam(p, "SelFrom", 1) - 1, intParam(p, "SelNum", -1));
			}
			case "ParkReaderGetPublicationsBySearch": {
				final String pattern = str(p, "SearchString") == null ? "" : str(p, "SearchString").trim().toLowerCase(Locale.ROOT);
				final boolean full = "full".equals(str(p, "SearchDirection"));
				final List<Publication> found = new ArrayList<Publication>();
				for (Publication pub : publications.values()) {
					if (matches(pub, pattern, full)) {
						found.add(pub);
					}
				}
				sortPublications(found, "Name");
				return paged(ids(found), intParam(p, "SelFrom", 1) - 1, intParam(p, "SelNum", -1));
			}
			case "ParkReaderGetPublicationInfo": {
				final Map<String,Object> result = new LinkedHashMap<String,Object>();
				for (String id : listParam(p, "SourceID")) {
					final Publication pub = publication(id);
					if (pub != null) {
						result.put(String.valueOf(pub.id), obj(
							"SourceName", pub.name,
							"SourceTypeID", pub.type,
							"SourceIsFree", pub.free ? "1" : "0",
							"LastReleaseGUID", pub.releases.isEmpty() ? "" : pub.releases.get(0).guid,
							"SourceDescription", pub.description,
							"TotalReleases", pub.releases.size()));
					}
				}
				return result;
			}
			case "ParkReaderGetPublicationReleases": {
				final Publication pub = publication(str(p, "SourceID"));
				final List<Object> result = new ArrayList<Object>();
				if (pub != null) {
					for (Release r : pub.releases) {
						result.add(obj("ReleseseGUID", r.guid));
					}
				}
				return paged(result, intParam(p, "SelFrom", 0), intParam(p, "SelNum", -1));
			}
			case "ParkReaderGetReleaseInfo": {
				final Map<String,Object> result = new LinkedHashMap<String,Object>();
				for (String guid : listParam(p, "ReleaseGUID")) {
					final Release r = releases.get(guid.toUpperCase(Locale.ROOT));
					if (r != null) {
						final String cover = "http://" + host + "/img/" + r.guid + "/";
						result.put(r.guid, obj(
							"PublishDate", r.date,
							"ReleaseNum", r.num,
							"SourceID", r.publication.id,
							"Cover", obj("max_icon", cover + "max.png", "med_icon", cover + "med.png", "min_icon", cover + "min.png")));
					}
				}
				return result;
			}
			case "ParkReaderGetReleaseCost": {
				optionalUser(p);
				final Map<String,Object> result = new LinkedHashMap<String,Object>();
				for (String guid : listParam(p, "ReleaseGUID")) {
					final Release r = releases.get(guid.toUpperCase(Locale.ROOT));
					if (r != null) {
						result.put(r.guid, price(r));
					}
				}
				return result;
			}
			case "ParkReaderGetUserReleaseInfo": {
				final User u = user(p);
				final Release r = release(p);
				return obj("Purchased", u.purchases.containsKey(r.guid) ? 1 : 0,
					"SourceIsFree", r.publication.free ? 1 : 0,
					"Holded", u.holds.contains(r.guid) ? 1 : 0);
			}
			case "ParkReaderGetReleaseArticliesList": {
				optionalUser(p);
				final List<Object> result = new ArrayList<Object>();
				for (Article a : release(p).articles) {
					result.add(a.id);
				}
				return obj("Result", result);
			}
			case "ParkReaderGetArticleInfo":
			case "ParkReaderGetArticleInfoLoader": {
				final String year = method.endsWith("Loader") ? str(p, "Year") : null;
				final Map<String,Object> result = new LinkedHashMap<String,Object>();
				for (String id : listParam(p, "DocID")) {
					final Article a = articles.get(id.toUpperCase(Locale.ROOT));
					if (a != null && (year == null || a.release.date.startsWith(year))) {
						result.put(a.id, obj("ArticleTitle", a.title, "ArticleAuthors", a.authors,
							"ArticleRubric", a.rubric, "ArticleAnnotation", a.annotation,
							"ArticlePage", a.page, "ReleaseGUID", a.release.guid));
					}
				}
				return result;
			}
			case "ParkReaderGetReleasePageArticles": {
				optionalUser(p);
				final int page = intParam(p, "PageNum", -1);
				Article containing = null;
				for (Article a : release(p).articles) {
					if (a.page <= page) {
						containing = a;
					}
				}
				final List<Object> result = new ArrayList<Object>();
				if (containing != null) {
					result.add(containing.id);
				}
				return result;
			}
			case "ParkReaderGetMaterialGroupReleases": {
				final User u = user(p);
				final List<Object> result = new ArrayList<Object>();
				if (intParam(p, "MaterialGroupID", 0) == 0) {
					result.addAll(u.holds);
				}
				return obj("Result", result);
			}
			case "ParkReaderGetUserPublicationsList": {
				final User u = user(p);
				final Map<Publication,List<Release>> owned = ownedByPublication(u);
				final List<Publication> pubs = new ArrayList<Publication>(owned.keySet());
				Collections.sort(pubs, BY_NAME);
				final List<Object> result = new ArrayList<Object>();
				for (Publication pub : pubs) {
					final List<Release> bought = owned.get(pub);
					result.add(obj("SourceID", pub.id, "ReleaseGUID", bought.get(0).guid, "TotalReleases", bought.size()));
				}
				return paged(result, intParam(p, "SelFrom", 1) - 1, intParam(p, "SelNum", -1));
			}
			case "ParkReaderGetUserReleases": {
				final User u = user(p);
				final List<Release> bought = ownedByPublication(u).get(publication(str(p, "SourceID")));
				final List<Object> result = new ArrayList<Object>();
				if (bought != null) {
					for (Release r : bought) {
						result.add(r.guid);
					}
				}
				return paged(result, intParam(p, "SelFrom", 1) - 1, intParam(p, "SelNum", -1));
			}
			case "ParkReaderGetUserBookMarksList": {
				final User u = user(p);
				final List<Object> result = new ArrayList<Object>();
				for (Bookmark b : bookmarks.values()) {
					if (b.user == u.id) {
						result.add(b.id);
					}
				}
				return paged(result, intParam(p, "SelFrom", 1) - 1, intParam(p, "SelNum", -1));
			}
			case "ParkReaderGetBookMarkInfo": {
				final User u = user(p);
				final Map<String,Object> result = new LinkedHashMap<String,Object>();
				for (String id : listParam(p, "BookMarkID")) {
					final Bookmark b = bookmark(id, u);
					if (b != null) {
						result.put(String.valueOf(b.id), obj(
							"CreateDate", b.created,
							"SourceName", b.release.publication.name,
							"SourceID", b.release.publication.id,
							"ReleaseGUID", b.release.guid,
							"ReleaseNum", b.release.num,
							"PublishDate", b.release.date,
							"BookMarkTitle", b.title,
							"BookMarkShift", b.shift,
							"BookMarkPageNum", b.page,
							"BookMarkCitation", b.citation,
							"BookMarkComment", b.comment,
							"IsAutoBookMark", b.auto));
					}
				}
				return result;
			}
			case "ParkReaderSaveBookMark": {
				final User u = user(p);
				final Release r = release(p);
				final int id = intParam(p, "BookMarkID", 0);
				Bookmark b;
				if (id == 0) {
					b = new Bookmark();
					b.id = nextBookmarkId++;
					b.user = u.id;
					b.created = today();
					b.page = -1;
					b.comment = "";
				} else {
					b = bookmark(String.valueOf(id), u);
					if (b == null) {
						throw new Refusal(FATAL, "Unknown bookmark " + id);
					}
				}
				b.release = r;
				b.title = str(p, "BookMarkTitle") == null ? r.publication.name : str(p, "BookMarkTitle");
				b.citation = str(p, "BookMarkCitation") == null ? "" : str(p, "BookMarkCitation");
				b.shift = intParam(p, "BookMarkShift", 0);
				b.page = intParam(p, "BookMarkPageNum", b.page);
				if (str(p, "BookMarkComment") != null) {
					b.comment = str(p, "BookMarkComment");
				}
				bookmarks.put(b.id, b);
				return b.id;
			}
			case "ParkReaderDeleteBookMark": {
				final User u = user(p);
				final Bookmark b = bookmark(str(p, "BookMarkID"), u);
				if (b == null) {
					return 0;
				}
				bookmarks.remove(b.id);
				return 1;
			}
			case "ParkReaderLogin": {
				final User u = checkPassword(str(p, "Login"), str(p, "Password"));
				return u == null ? obj("Authorized", 0) : signedIn("Authorized", u, newSession(u));
			}
			case "ParkReaderCheckSession": {
				final String sid = str(p, "SessionID");
				final User u = sid == null ? null : sessions.get(sid);
				return u == null ? obj("Authorized", 0) : signedIn("Authorized", u, sid);
			}
			case "ParkReaderLogout": {
				final String sid = str(p, "SessionID");
				return obj("Result", sid != null && sessions.remove(sid) != null ? 1 : 0);
			}
			case "ParkReaderRegisterUser": {
				final String login = str(p, "Login") == null ? "" : str(p, "Login").trim();
				final String password = str(p, "Password");
				if (!login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					return obj("Registered", 0, "Error", "incorrectEmail");
				}
				if (password == null || password.isEmpty()) {
					return obj("Registered", 0, "Error", "passwordIsEmpty");
				}
				if (userByLogin(login) != null) {
					return obj("Registered", 0, "Error", "loginTaken");
				}
				final User u = new User();
				u.id = nextUserId++;
				u.login = login;
				u.password = password;
				u.name = login.substring(0, login.indexOf('@'));
				users.put(u.id, u);
				return signedIn("Registered", u, newSession(u));
			}
			case "ParkReaderGetUserInfo": {
				final User u = user(p);
				return obj("UserID", u.id, "UserLogin", u.login, "UserName", u.name, "Balance", u.balance,
					"Currency", "RUB", "PurchasedCount", u.purchases.size(), "HoldedCount", u.holds.size());
			}
			case "ParkReaderGetUserAdminUrl": {
				final String sid = str(p, "SessionID");
				user(p);
				return obj("Url", "http://" + host + "/mobile-room/user_admin?ses_id=" + sid + "&amount=" + intParam(p, "Amount", 0));
			}
			case "ParkReaderPurchaseRelease": {
				final User u = user(p);
				final Release r = releases.get(String.valueOf(str(p, "ReleaseGUID")).toUpperCase(Locale.ROOT));
				if (r == null) {
					return obj("Result", 0, "Error", "purchaseMissingBook", "Message", "No such issue.");
				}
				final int price = price(r);
				if (u.purchases.containsKey(r.guid)) {
					return obj("Result", 0, "Error", "purchaseAlreadyPurchased", "Message", "This issue is already bought.", "Price", price, "Balance", u.balance);
				}
				if (u.balance < price) {
					return obj("Result", 0, "Error", "purchaseNotEnoughMoney", "Message", "Not enough money: the issue costs " + price + " RUB, the balance is " + u.balance + " RUB.", "Price", price, "Balance", u.balance);
				}
				final Purchase purchase = new Purchase();
				purchase.orderId = nextOrderId++;
				purchase.price = price;
				purchase.date = today();
				purchase.release = r;
				u.balance -= price;
				u.purchases.put(r.guid, purchase);
				u.holds.remove(r.guid);
				return obj("Result", 1, "OrderID", purchase.orderId, "Price", price, "Balance", u.balance);
			}
			case "ParkReaderHoldRelease": {
				final User u = user(p);
				final Release r = release(p);
				final boolean was = !u.holds.add(r.guid);
				return obj("Result", 1, "AlreadyHolded", was ? 1 : 0);
			}
			case "ParkReaderUnholdRelease": {
				final User u = user(p);
				final Release r = release(p);
				return u.holds.remove(r.guid) ? obj("Result", 1) : obj("Result", 0, "Error", "releaseNotHolded");
			}
			default:
				throw new Refusal(FATAL, "Unknown method " + method);
		}
	}

	private Map<String,Object> signedIn(String flag, User u, String sid) {
		return obj(flag, 1, "SessionID", sid, "UserID", u.id, "UserName", u.name, "UserLogin", u.login);
	}

	private static int price(Release r) {
		return r.publication.free ? 0 : r.price;
	}

	private static boolean matches(Publication pub, String pattern, boolean full) {
		if (pub.name.toLowerCase(Locale.ROOT).contains(pattern)) {
			return true;
		}
		if (!full) {
			return false;
		}
		if (pub.description.toLowerCase(Locale.ROOT).contains(pattern)) {
			return true;
		}
		for (Release r : pub.releases) {
			for (Article a : r.articles) {
				if (a.title.toLowerCase(Locale.ROOT).contains(pattern)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void sortPublications(List<Publication> list, String order) {
		if ("Date".equalsIgnoreCase(order)) {
			Collections.sort(list, new Comparator<Publication>() {
				public int compare(Publication a, Publication b) {
					final String da = a.releases.isEmpty() ? "" : a.releases.get(0).date;
					final String db = b.releases.isEmpty() ? "" : b.releases.get(0).date;
					return db.compareTo(da);
				}
			});
		} else {
			Collections.sort(list, BY_NAME);
		}
	}

	private static List<Object> ids(List<Publication> list) {
		final List<Object> ids = new ArrayList<Object>();
		for (Publication pub : list) {
			ids.add(pub.id);
		}
		return ids;
	}

	/** {TotalFound, Result}: count items from the 0-based offset; a negative count takes the rest. */
	private static Map<String,Object> paged(List<Object> all, int offset, int count) {
		final int from = Math.min(Math.max(offset, 0), all.size());
		final int to = count < 0 ? all.size() : Math.min(all.size(), from + count);
		return obj("TotalFound", all.size(), "Result", new ArrayList<Object>(all.subList(from, to)));
	}

	/** The user's bought releases grouped by publication, newest first. */
	private static Map<Publication,List<Release>> ownedByPublication(User u) {
		final List<Release> bought = new ArrayList<Release>();
		for (Purchase purchase : u.purchases.values()) {
			bought.add(purchase.release);
		}
		Collections.sort(bought, NEWEST_FIRST);
		final Map<Publication,List<Release>> owned = new LinkedHashMap<Publication,List<Release>>();
		for (Release r : bought) {
			List<Release> list = owned.get(r.publication);
			if (list == null) {
				owned.put(r.publication, list = new ArrayList<Release>());
			}
			list.add(r);
		}
		return owned;
	}

	private Publication publication(String id) {
		try {
			return id == null ? null : publications.get(Integer.valueOf(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private Bookmark bookmark(String id, User u) {
		try {
			final Bookmark b = id == null ? null : bookmarks.get(Integer.valueOf(id.trim()));
			return b != null && b.user == u.id ? b : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The session's user; a missing or unknown session is refused (code 2: the app logs in again). */
	private User user(Map<String,Object> p) {
		final String sid = str(p, "SessionID");
		final User u = sid == null ? null : sessions.get(sid);
		if (u == null) {
			throw new Refusal(NO_SESSION, "Unknown session");
		}
		return u;
	}

	/** Public data: no session is needed, but one that is given must be known. */
	private void optionalUser(Map<String,Object> p) {
		final String sid = str(p, "SessionID");
		if (sid != null && !sid.isEmpty()) {
			user(p);
		}
	}

	private Release release(Map<String,Object> p) {
		final String guid = str(p, "ReleaseGUID");
		if (guid == null || guid.trim().isEmpty()) {
			throw new Refusal(FATAL, EMPTY_RELEASE);
		}
		final Release r = releases.get(guid.trim().toUpperCase(Locale.ROOT));
		if (r == null) {
			throw new Refusal(FATAL, "Unknown release " + guid);
		}
		return r;
	}

	static String str(Map<String,Object> p, String key) {
		final Object value = p.get(key);
		if (value instanceof List) {
			final List<?> list = (List<?>)value;
			return list.isEmpty() ? null : text(list.get(0));
		}
		return value == null ? null : text(value);
	}

	private static String text(Object value) {
		return value instanceof Double && ((Double)value) == Math.rint((Double)value)
			? String.valueOf(((Double)value).longValue()) : String.valueOf(value);
	}

	private static int intParam(Map<String,Object> p, String key, int defaultValue) {
		final String value = str(p, key);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new Refusal(FATAL, "Bad number " + key + "=" + value);
		}
	}

	/** A list parameter; a scalar counts as a list of one. */
	private static List<String> listParam(Map<String,Object> p, String key) {
		final Object value = p.get(key);
		final List<String> out = new ArrayList<String>();
		if (value instanceof List) {
			for (Object o : (List<?>)value) {
				if (o != null) {
					out.add(text(o).trim());
				}
			}
		} else if (value != null) {
			out.add(text(value).trim());
		}
		return out;
	}

	static Map<String,Object> obj(Object... keysAndValues) {
		final Map<String,Object> map = new LinkedHashMap<String,Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String)keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
