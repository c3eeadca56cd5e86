/*
 * Keeps the network catalog in a private SQLite file named network.db. It stores publications,
 * their issues and per-issue documents with authors, each user's purchased and held issue ids,
 * sync times and remote bookmarks. The constructor opens the file, turns on foreign-key checks and
 * brings the schema up to version 4 before any query runs. storePublications and storeIssues hand
 * a Runnable to runInTransaction, and that Runnable calls back into storePublication or storeIssue
 * for each item, so a batch commits or rolls back as one. Single-row writes use statements that
 * are compiled on first use, kept in fields and rebound on every call. Each read opens a Cursor,
 * copies rows into a caller-supplied collection or a new object, and closes it.
 */
package org.geometerplus.android.fbreader.network;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.geometerplus.android.util.SQLiteUtil;
import org.geometerplus.fbreader.network.ArticleInfo;
import org.geometerplus.fbreader.network.NetworkBook;
import org.geometerplus.fbreader.network.NetworkBookmark;
import org.geometerplus.fbreader.network.NetworkPublication;

class NetworkDatabase extends org.geometerplus.fbreader.network.NetworkManager {
	/**
	 * The one connection every method uses; it is opened in the constructor and never reassigned.
	 */
	private final SQLiteDatabase database;

	NetworkDatabase(Context context) {
		database = context.openOrCreateDatabase("network.db", Context.MODE_PRIVATE, null);
		// With foreign keys on, SQLite rejects an Issues, PurchasedIssues, HoldedIssues or
		// IssueDocuments row whose referenced key is absent. So publications must be stored before
		// their issues, and issues before their purchases, holds or documents.
		database.execSQL("PRAGMA foreign_keys = true");
		// The upgrade runs before the constructor returns, so every other method can rely on the
		// version 4 tables existing.
		upgradeDatabase();
	}

	private void upgradeDatabase() {
		// getVersion reads SQLite's user_version, which is 0 for a newly created file.
		final int version = database.getVersion();
		// A file already at version 4 or above skips the whole block. For example, a new file (0)
		// gets all three steps, version 1 skips the custom link tables, and version 2 or 3 only
		// adds RemoteBookmarks.
		if (version < 4) {
			database.beginTransaction();
			// cases fall through so that every later schema step is applied
			switch (version) {
				case 0:
					createCustomLinksTables();
				case 1:
					createTables();
				case 2:
				case 3:
					createBookmarksTable();
			}
			database.setTransactionSuccessful();
			database.endTransaction();
			// VACUUM cannot run inside a transaction, so it comes after endTransaction; it
			// rebuilds and compacts the file.
			database.execSQL("VACUUM");
			// The version is written last, so the next open skips the schema steps only after they
			// have run.
			database.setVersion(4);
		}
	}

	/**
	 * endTransaction sits in finally. If the task throws, setTransactionSuccessful is never
	 * reached and every write the task made is rolled back before the exception propagates.
	 */
	protected void runInTransaction(Runnable task) {
		database.beginTransaction();
		try {
			task.run();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	@Override
	public void loadAllPublicationIds(Collection<Integer> ids) {
		// Ids are appended to the caller's collection without clearing it, so a Set drops repeats
		// while a List keeps whatever it already held; the other load methods append the same way.
		Cursor cursor = database.rawQuery("SELECT pub_id FROM Publications", null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getInt(0));
		}
		cursor.close();
	}

	@Override
	public void loadAllIssueIds(Collection<String> ids) {
		Cursor cursor = database.rawQuery("SELECT issue_id FROM Issues", null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		cursor.close();
	}

	@Override
	public void loadPurchasedIssueIds(int userId, Collection<String> ids) {
		// userId is an int, so concatenating it puts only digits into the SQL; string ids
		// elsewhere go in as bound arguments.
		Cursor cursor = database.rawQuery("SELECT issue_id FROM PurchasedIssues WHERE user_id = " + userId, null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		cursor.close();
	}

	@Override
	public void loadHoldedIssueIds(int userId, Collection<String> ids) {
		Cursor cursor = database.rawQuery("SELECT issue_id FROM HoldedIssues WHERE user_id = " + userId, null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		cursor.close();
	}

	@Override
	public void loadPurchasedIssueIdsForPublication(int userId, int publicationId, Collection<String> ids) {
		// The join keeps only purchases whose Issues row carries the given pub_id; a purchase
		// whose issue has another pub_id is left out.
		Cursor cursor = database.rawQuery("SELECT PurchasedIssues.issue_id FROM PurchasedIssues INNER JOIN Issues ON PurchasedIssues.issue_id = Issues.issue_id WHERE PurchasedIssues.user_id = " + userId + " AND Issues.pub_id = " + publicationId, null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		cursor.close();
	}

	@Override
	public void loadHoldedIssueIdsForPublication(int userId, int publicationId, Collection<String> ids) {
		// Same join as the purchased variant, applied to HoldedIssues.
		Cursor cursor = database.rawQuery("SELECT HoldedIssues.issue_id FROM HoldedIssues INNER JOIN Issues ON HoldedIssues.issue_id = Issues.issue_id WHERE HoldedIssues.user_id = " + userId + " AND Issues.pub_id = " + publicationId, null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		cursor.close();
	}

	@Override
	public void storePublications(Collection<NetworkPublication> publications) {
		// The whole batch runs in one transaction: if any storePublication call throws, none of
		// the batch's rows are kept.
		runInTransaction(new StorePublicationsTask(this, publications));
	}

	void storePublication(NetworkPublication publication) {
		// A num of 0 is treated as unknown, and the stored value is kept. For example, a row
		// stored with num 5 and an update arriving with num 0 is written back with num 5. The
		// caller's object is also changed to 5.
		if (publication.num == 0) {
			final NetworkPublication storedPublication = loadPublication(publication.id);
			if (storedPublication != null) {
				publication.num = storedPublication.num;
			}
		}

		if (insertPublicationStatement == null) {
			// INSERT OR REPLACE keyed on pub_id overwrites every column of an existing row, which
			// is why num is restored before binding.
			insertPublicationStatement = database.compileStatement("INSERT OR REPLACE INTO Publications (pub_id, pub_type, title, free, num) VALUES (?,?,?,?,?)");
		}
		insertPublicationStatement.bindLong(1, publication.id);
		// A negative type is stored as NULL. The publication queries turn NULL back into -1.
		if (publication.type < 0) {
			insertPublicationStatement.bindNull(2);
		} else {
			insertPublicationStatement.bindLong(2, publication.type);
		}
		insertPublicationStatement.bindString(3, publication.title);
		// The free column receives the description flag as 1 or 0; the load methods turn any
		// non-zero value back into true.
		insertPublicationStatement.bindLong(4, publication.description ? 1 : 0);
		insertPublicationStatement.bindLong(5, publication.num);
		insertPublicationStatement.execute();
	}

	@Override
	public void storeIssues(Collection<NetworkBook> issues) {
		// The batch shares one transaction; each issue's sourceId must already exist in
		// Publications because of the foreign key.
		runInTransaction(new StoreIssuesTask(this, issues));
	}

	void storeIssue(NetworkBook issue) {
		if (insertIssueStatement == null) {
			// INSERT OR REPLACE keyed on issue_id: storing the same id again overwrites its
			// number, date, cover and price.
			insertIssueStatement = database.compileStatement("INSERT OR REPLACE INTO Issues (issue_id, pub_id, number, publish_date, cover, price) VALUES (?,?,?,?,?,?)");
		}
		insertIssueStatement.bindString(1, issue.id);
		// sourceId is the publication id the issue belongs to.
		insertIssueStatement.bindLong(2, issue.sourceId);
		insertIssueStatement.bindString(3, issue.number);
		insertIssueStatement.bindString(4, issue.publishDate);
		insertIssueStatement.bindString(5, issue.cover);
		SQLiteUtil.bindString(insertIssueStatement, 6, issue.price);
		insertIssueStatement.execute();
	}

	@Override
	public void storeIssueDocuments(String issueId, List<ArticleInfo> articles) {
		if (deleteIssueDocumentsStatement == null) {
			// Compiled before the transaction begins and kept in a package-visible field, unlike
			// most statements here.
			deleteIssueDocumentsStatement = database.compileStatement("DELETE FROM IssueDocuments WHERE issue_id = ?");
		}
		// StoreBooksRunnable runs inside a single transaction, so its writes for this issue commit
		// or roll back together.
		runInTransaction(new StoreBooksRunnable(this, issueId, articles));
	}

	void storeIssueDocument(String issueId, int docNumber, ArticleInfo article) {
		if (insertIssueDocumentStatement == null) {
			// INSERT OR IGNORE skips, without error, a document that repeats an existing (doc_id,
			// issue_id) or (issue_id, doc_number) pair, and the existing row is kept.
			insertIssueDocumentStatement = database.compileStatement("INSERT OR IGNORE INTO IssueDocuments (doc_id, issue_id, doc_number, authors_id, title, rubric, annotations) VALUES (?,?,?,?,?,?,?)");
		}
		insertIssueDocumentStatement.bindString(1, article.id);
		insertIssueDocumentStatement.bindString(2, issueId);
		insertIssueDocumentStatement.bindLong(3, docNumber);
		// The author is resolved before the insert runs, so a new Authors row can be created even
		// when the document itself is then ignored.
		insertIssueDocumentStatement.bindLong(4, getAuthorId(article.author));
		insertIssueDocumentStatement.bindString(5, article.title);
		SQLiteUtil.bindString(insertIssueDocumentStatement, 6, article.rubric);
		SQLiteUtil.bindString(insertIssueDocumentStatement, 7, article.annotations);
		insertIssueDocumentStatement.execute();
	}

	/**
	 * Finds the authors_id by exact name match, or inserts the name and returns the new id.
	 * Because name is UNIQUE, repeated calls for one name return the same id: the first call
	 * inserts and returns, say, 7, and later calls find 7.
	 */
	private long getAuthorId(String author) {
		long id = 0;
		boolean found = false;
		final Cursor cursor = database.rawQuery("SELECT authors_id FROM Authors WHERE name = ?", new String[]{author});
		if (cursor.moveToNext()) {
			id = cursor.getInt(0);
			found = true;
		}
		cursor.close();

		if (!found) {
			if (insertAuthorStatement == null) {
				insertAuthorStatement = database.compileStatement("INSERT INTO Authors (name) VALUES (?)");
			}
			insertAuthorStatement.bindString(1, author);
			// executeInsert returns the new rowid, which is authors_id because an INTEGER PRIMARY
			// KEY column aliases the rowid.
			id = insertAuthorStatement.executeInsert();
		}

		return id;
	}

	/**
	 * Each statement field starts null, is compiled on first use and then reused; every caller
	 * rebinds all parameters before executing, so values left from the previous call are
	 * overwritten.
	 */
	private SQLiteStatement insertPublicationStatement;
	private SQLiteStatement insertIssueStatement;
	SQLiteStatement deleteIssueDocumentsStatement;
	private SQLiteStatement insertIssueDocumentStatement;
	private SQLiteStatement insertAuthorStatement;

	@Override
	public void loadIssues(int publicationId, List<NetworkBook> issues) {
		// number is a TEXT column, so issues sort by string comparison; for example "10" comes
		// before "9".
		final Cursor cursor = database.rawQuery("SELECT issue_id, number, publish_date, cover, price FROM Issues WHERE pub_id = " + publicationId + " ORDER BY number", null);
		while (cursor.moveToNext()) {
			issues.add(new NetworkBook(cursor.getString(0), publicationId, cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)));
		}
		cursor.close();
	}

	@Override
	public void loadIssueDocuments(String issueId, List<ArticleInfo> docs) {
		// The inner join drops any document with no matching Authors row; results follow
		// doc_number, the position given when the document was stored.
		final Cursor cursor = database.rawQuery("SELECT IssueDocuments.doc_id, Authors.name, IssueDocuments.title, IssueDocuments.rubric, IssueDocuments.annotations FROM IssueDocuments INNER JOIN Authors ON IssueDocuments.authors_id = Authors.authors_id WHERE IssueDocuments.issue_id = ? ORDER BY IssueDocuments.doc_number", new String[]{issueId});
		while (cursor.moveToNext()) {
			docs.add(new ArticleInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)));
		}
		cursor.close();
	}

	@Override
	public String getIssuePrice(String issueId) {
		// Stays null both when the issue is absent and when its price column is NULL.
		String result = null;
		final Cursor cursor = database.rawQuery("SELECT price FROM Issues WHERE issue_id = ?", new String[]{issueId});
		if (cursor.moveToNext()) {
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}

	@Override
	public void setIssuePrice(String issueId, String price) {
		if (updateIssuePriceStatement == null) {
			// When issueId has no row, the UPDATE matches nothing and no row is created.
			updateIssuePriceStatement = database.compileStatement("UPDATE Issues SET price = ? WHERE issue_id = ?");
		}
		SQLiteUtil.bindString(updateIssuePriceStatement, 1, price);
		updateIssuePriceStatement.bindString(2, issueId);
		updateIssuePriceStatement.execute();
	}

	private SQLiteStatement updateIssuePriceStatement;

	@Override
	public void savePurchasedIssues(int accountUserId, Collection<String> issueIds) {
		// AddIdsRunnable runs inside one transaction, so its writes commit or roll back together.
		runInTransaction(new AddIdsRunnable(this, issueIds, accountUserId));
	}

	void storePurchasedIssue(int accountUserId, String issueId) {
		if (insertPurchasedIssueStatement == null) {
			// OR IGNORE skips a repeated (user_id, issue_id) pair because of the UNIQUE
			// constraint. Conflict clauses do not cover foreign keys, so an issue id missing from
			// Issues still fails.
			insertPurchasedIssueStatement = database.compileStatement("INSERT OR IGNORE INTO PurchasedIssues (user_id, issue_id) VALUES (?,?)");
		}
		insertPurchasedIssueStatement.bindLong(1, (long) accountUserId);
		insertPurchasedIssueStatement.bindString(2, issueId);
		insertPurchasedIssueStatement.execute();
	}

	private SQLiteStatement insertPurchasedIssueStatement;

	@Override
	public void loadPurchasedPublications(int accountUserId, List<NetworkPublication> publications) {
		// DISTINCT lists a publication once even when several of its issues were purchased. NULL
		// pub_type becomes -1, and a non-zero free value becomes true.
		final Cursor cursor = database.rawQuery("SELECT DISTINCT Publications.pub_id, Publications.pub_type, Publications.title, Publications.free, Publications.num FROM Publications INNER JOIN Issues ON Publications.pub_id = Issues.pub_id INNER JOIN PurchasedIssues ON Issues.issue_id = PurchasedIssues.issue_id WHERE PurchasedIssues.user_id = " + accountUserId + " ORDER BY Publications.title", null);
		while (cursor.moveToNext()) {
			publications.add(new NetworkPublication(cursor.getInt(0), cursor.isNull(1) ? -1 : cursor.getInt(1), cursor.getString(2), cursor.getInt(3) != 0, cursor.getInt(4)));
		}
		cursor.close();
	}

	@Override
	public void loadPurchasedIssuesByPublication(int accountUserId, Map<Integer, List<NetworkBook>> issuesByPublication) {
		// Rows come newest publish_date first, compared as text, so each publication's list is
		// built in that order.
		final Cursor cursor = database.rawQuery("SELECT Issues.issue_id, Issues.pub_id, Issues.number, Issues.publish_date, Issues.cover, Issues.price FROM Issues INNER JOIN PurchasedIssues ON Issues.issue_id = PurchasedIssues.issue_id WHERE PurchasedIssues.user_id = " + accountUserId + " ORDER BY Issues.publish_date DESC", null);
		while (cursor.moveToNext()) {
			final int publicationId = cursor.getInt(1);
			List<NetworkBook> issues = issuesByPublication.get(publicationId);
			// The first issue seen for a publication creates its list. Lists the caller already
			// put in the map are extended, not replaced.
			if (issues == null) {
				issues = new LinkedList<NetworkBook>();
				issuesByPublication.put(publicationId, issues);
			}
			issues.add(new NetworkBook(cursor.getString(0), publicationId, cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)));
		}
		cursor.close();
	}

	@Override
	public void loadPurchasedIssuesForPublication(int accountUserId, int publicationId, List<NetworkBook> issues) {
		final Cursor cursor = database.rawQuery("SELECT Issues.issue_id, Issues.number, Issues.publish_date, Issues.cover, Issues.price FROM Issues INNER JOIN PurchasedIssues ON Issues.issue_id = PurchasedIssues.issue_id WHERE PurchasedIssues.user_id = " + accountUserId + " AND Issues.pub_id = " + publicationId + " ORDER BY Issues.publish_date DESC", null);
		while (cursor.moveToNext()) {
			issues.add(new NetworkBook(cursor.getString(0), publicationId, cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)));
		}
		cursor.close();
	}

	@Override
	public void saveHoldedIssues(int accountUserId, Collection<String> issueIds) {
		// RemoveIdsRunnable runs inside one transaction, so its writes commit or roll back
		// together.
		runInTransaction(new RemoveIdsRunnable(this, issueIds, accountUserId));

	}

	void storeHoldedIssue(int accountUserId, String issueId) {
		if (insertHoldedIssueStatement == null) {
			// Same duplicate and foreign-key behavior as storePurchasedIssue, applied to
			// HoldedIssues.
			insertHoldedIssueStatement = database.compileStatement("INSERT OR IGNORE INTO HoldedIssues (user_id, issue_id) VALUES (?,?)");
		}
		insertHoldedIssueStatement.bindLong(1, accountUserId);
		insertHoldedIssueStatement.bindString(2, issueId);
		insertHoldedIssueStatement.execute();
	}

	@Override
	public void removeHoldedIssues(int accountUserId, Collection<String> issueIds) {
		// UpdateIdsRunnable runs inside one transaction, so its writes commit or roll back
		// together.
		runInTransaction(new UpdateIdsRunnable(this, issueIds, accountUserId));

	}

	void removeHoldedIssue(int accountUserId, String issueId) {
		if (deleteHoldedIssueStatement == null) {
			// Deleting a pair that is not stored changes nothing.
			deleteHoldedIssueStatement = database.compileStatement("DELETE FROM HoldedIssues WHERE user_id = ? AND issue_id = ?");
		}
		deleteHoldedIssueStatement.bindLong(1, accountUserId);
		deleteHoldedIssueStatement.bindString(2, issueId);
		deleteHoldedIssueStatement.execute();
	}

	private SQLiteStatement insertHoldedIssueStatement;
	private SQLiteStatement deleteHoldedIssueStatement;

	@Override
	public void loadHoldedPublications(int accountUserId, List<NetworkPublication> publications) {
		// Only four columns are read, and the four-argument constructor is used, so num is not
		// loaded here, unlike loadPurchasedPublications.
		final Cursor cursor = database.rawQuery("SELECT DISTINCT Publications.pub_id, Publications.pub_type, Publications.title, Publications.free FROM Publications INNER JOIN Issues ON Publications.pub_id = Issues.pub_id INNER JOIN HoldedIssues ON Issues.issue_id = HoldedIssues.issue_id WHERE HoldedIssues.user_id = " + accountUserId + " ORDER BY Publications.title", null);
		while (cursor.moveToNext()) {
			publications.add(new NetworkPublication(cursor.getInt(0), cursor.isNull(1) ? -1 : cursor.getInt(1), cursor.getString(2), cursor.getInt(3) != 0));
		}
		cursor.close();
	}

	@Override
	public void loadHoldedIssuesByPublication(int accountUserId, Map<Integer, List<NetworkBook>> issuesByPublication) {
		// Groups held issues by pub_id exactly as loadPurchasedIssuesByPublication does, newest
		// publish_date first.
		final Cursor cursor = database.rawQuery("SELECT Issues.issue_id, Issues.pub_id, Issues.number, Issues.publish_date, Issues.cover, Issues.price FROM Issues INNER JOIN HoldedIssues ON Issues.issue_id = HoldedIssues.issue_id WHERE HoldedIssues.user_id = " + accountUserId + " ORDER BY Issues.publish_date DESC", null);
		while (cursor.moveToNext()) {
			final int publicationId = cursor.getInt(1);
			List<NetworkBook> issues = issuesByPublication.get(publicationId);
			if (issues == null) {
				issues = new LinkedList<NetworkBook>();
				issuesByPublication.put(publicationId, issues);
			}
			issues.add(new NetworkBook(cursor.getString(0), publicationId, cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)));
		}
		cursor.close();
	}

	private void storeSyncTime(String key, Date time) {
		if (insertSyncTimeStatement == null) {
			// INSERT OR REPLACE keyed on key keeps one row per key, so each store overwrites the
			// previous time.
			insertSyncTimeStatement = database.compileStatement("INSERT OR REPLACE INTO SynchronizationTime (key, time) VALUES (?,?)");
		}
		insertSyncTimeStatement.bindString(1, key);
		SQLiteUtil.bindDate(insertSyncTimeStatement, 2, time);
		insertSyncTimeStatement.execute();
	}

	@Override
	public void storeHoldedSyncTime(Date date) {
		// The held-issue sync time is kept under the fixed key "holded".
		storeSyncTime("holded", date);
	}

	private SQLiteStatement insertSyncTimeStatement;

	@Override
	public NetworkBook loadIssue(String issueId) {
		NetworkBook book = null;
		// book stays null when no Issues row has this id.
		final Cursor cursor = database.rawQuery("SELECT pub_id, number, publish_date, cover, price FROM Issues WHERE issue_id = ?", new String[]{issueId});
		if (cursor.moveToNext()) {
			book = new NetworkBook(issueId, cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
		}
		cursor.close();
		return book;
	}

	@Override
	public NetworkPublication loadPublication(int publicationId) {
		NetworkPublication publication = null;
		// NULL pub_type is turned back into -1, matching the way storePublication stores a
		// negative type.
		final Cursor cursor = database.rawQuery("SELECT pub_type, title, free, num FROM Publications WHERE pub_id = " + publicationId, null);
		if (cursor.moveToNext()) {
			publication = new NetworkPublication(publicationId, cursor.isNull(0) ? -1 : cursor.getInt(0), cursor.getString(1), cursor.getInt(2) != 0, cursor.getInt(3));
		}
		cursor.close();
		return publication;
	}

	@Override
	public boolean isIssuePurchased(int accountUserId, String issueId) {
		// The user id is concatenated and the issue id is bound; the result is true when at least
		// one row matches.
		final Cursor cursor = database.rawQuery("SELECT issue_id FROM PurchasedIssues WHERE user_id = " + accountUserId + " AND issue_id = ?", new String[]{issueId});
		final boolean value = cursor.moveToNext();
		cursor.close();
		return value;
	}

	@Override
	public boolean isIssueHolded(int accountUserId, String issueId) {
		final Cursor cursor = database.rawQuery("SELECT issue_id FROM HoldedIssues WHERE user_id = " + accountUserId + " AND issue_id = ?", new String[]{issueId});
		final boolean value = cursor.moveToNext();
		cursor.close();
		return value;
	}

	@Override
	public boolean hasIssue(String issueId) {
		// Returns true exactly when an Issues row with this id exists.
		final Cursor cursor = database.rawQuery("SELECT issue_id FROM Issues WHERE issue_id = ?", new String[]{issueId});
		final boolean value = cursor.moveToNext();
		cursor.close();
		return value;
	}

	@Override
	public boolean hasPublication(int publicationId) {
		// Returns true exactly when a Publications row with this id exists.
		final Cursor cursor = database.rawQuery("SELECT pub_id FROM Publications WHERE pub_id = " + publicationId, null);
		final boolean value = cursor.moveToNext();
		cursor.close();
		return value;
	}

	private void createCustomLinksTables() {
		// Link titles are unique. CustomLinkUrls holds at most one url per (key, link_id), and
		// each of its rows must point at an existing CustomLinks row.
		database.execSQL(
			"CREATE TABLE CustomLinks(" +
			"link_id INTEGER PRIMARY KEY," +
			"title TEXT UNIQUE NOT NULL," +
			"site_name TEXT NOT NULL," +
			"summary TEXT," +
			"icon TEXT" +
			")"
		);
		database.execSQL(
			"CREATE TABLE CustomLinkUrls(" +
			"key TEXT NOT NULL," +
			"link_id INTEGER NOT NULL REFERENCES CustomLinks(link_id)," +
			"url TEXT NOT NULL," +
			"CONSTRAINT CustomLinkUrls_PK PRIMARY KEY (key, link_id)" +
			")"
		);
	}

	/**
	 * Creates the catalog tables in dependency order, so each REFERENCES target exists before the
	 * table that points to it.
	 */
	private void createTables() {
		database.execSQL(
			"CREATE TABLE Publications(" +
			"pub_id INTEGER PRIMARY KEY," +
			"pub_type INTEGER," +
			"title TEXT NOT NULL," +
			"free INTEGER NOT NULL," +
			"num INTEGER NOT NULL" +
			")"
		);
		database.execSQL(
			"CREATE TABLE Issues(" +
			"issue_id TEXT PRIMARY KEY," +
			"pub_id INTEGER NOT NULL REFERENCES Publications(pub_id)," +
			"number TEXT NOT NULL," +
			"publish_date TEXT NOT NULL," +
			"cover TEXT NOT NULL," +
			"price TEXT" +
			")"
		);
		database.execSQL(
			"CREATE TABLE PurchasedIssues(" +
			"user_id INTEGER NOT NULL," +
			"issue_id TEXT NOT NULL REFERENCES Issues(issue_id)," +
			"CONSTRAINT PurchasedIssues_Unique UNIQUE (user_id, issue_id)" +
			")"
		);
		database.execSQL(
			"CREATE TABLE HoldedIssues(" +
			"user_id INTEGER NOT NULL," +
			"issue_id TEXT NOT NULL REFERENCES Issues(issue_id)," +
			"CONSTRAINT HoldedIssues_Unique UNIQUE (user_id, issue_id)" +
			")"
		);
		database.execSQL(
			"CREATE TABLE Authors(" +
			"authors_id INTEGER PRIMARY KEY," +
			"name TEXT UNIQUE NOT NULL" +
			")"
		);
		// A document id may appear once per issue, and each doc_number once per issue;
		// storeIssueDocument relies on both with INSERT OR IGNORE.
		database.execSQL(
			"CREATE TABLE IssueDocuments(" +
			"doc_id TEXT NOT NULL," +
			"issue_id TEXT NOT NULL REFERENCES Issues(issue_id)," +
			"doc_number INTEGER NOT NULL," +
			"authors_id INTEGER NOT NULL REFERENCES Authors(authors_id)," +
			"title TEXT NOT NULL," +
			"rubric TEXT," +
			" annotations TEXT," +
			"CONSTRAINT IssueDocument_Unique0 UNIQUE (doc_id, issue_id)," +
			"CONSTRAINT IssueDocument_Unique1 UNIQUE (issue_id, doc_number)" +
			")"
		);
		// Holds one timestamp per key, as written by storeSyncTime.
		database.execSQL(
			"CREATE TABLE SynchronizationTime(" +
			"key TEXT PRIMARY KEY," +
			"time INTEGER NOT NULL" +
			")"
		);
	}

	/**
	 * remote_id is UNIQUE; storeBookmark binds NULL there for a bookmark not uploaded yet (-1),
	 * so several new bookmarks can be stored.
	 */
	private void createBookmarksTable() {
		// RemoteBookmarks has no REFERENCES, so a bookmark can be stored without any Issues row.
		// Its id column is the local id used by storeBookmark, removeBookmark and loadBookmark.
		database.execSQL(
			"CREATE TABLE RemoteBookmarks(" +
					"id INTEGER PRIMARY KEY," +
					"remote_id INTEGER UNIQUE," +
					"pub_id INTEGER NOT NULL," +
					"local_id INTEGER," +
					"issue_id TEXT NOT NULL," +
					"number TEXT NOT NULL," +
					"title TEXT," +
					"citation TEXT," +
					"create_time INTEGER NOT NULL," +
					"synchronize_time INTEGER," +
					"shift INTEGER NOT NULL," +
					"state TEXT NOT NULL," +
					"publish_date TEXT," +
					"comment TEXT," +
					"toc_name TEXT," +
					"page_number INTEGER" +
					")"
		);
	}

	/**
	 * Compiled on first use like the other statements; deleteBookmarkStatement is package-visible.
	 */
	private SQLiteStatement insertBookmarkStatement = null;
	private SQLiteStatement updateBookmarkStatement = null;
	SQLiteStatement deleteBookmarkStatement = null;

	@Override
	public long storeBookmark(NetworkBookmark bookmark) {
		final SQLiteStatement statement;
		// A localId of -1 marks a bookmark not yet stored, which is inserted; any other value
		// updates the row whose id equals it.
		if (bookmark.localId != -1) {
			if (updateBookmarkStatement == null) {
				updateBookmarkStatement = database.compileStatement("UPDATE RemoteBookmarks SET remote_id = ?, pub_id = ?, local_id = ?, issue_id = ?, number = ?, title = ?, citation = ?, create_time = ?, synchronize_time = ?, shift = ?, state = ?, publish_date = ?, comment = ?, toc_name = ?, page_number = ? WHERE id = ?");
			}
			statement = updateBookmarkStatement;
		} else {
			if (insertBookmarkStatement == null) {
				// INSERT OR IGNORE skips a row whose non-null remote_id is already stored;
				// executeInsert then returns -1.
				insertBookmarkStatement = database.compileStatement("INSERT OR IGNORE INTO RemoteBookmarks (remote_id,pub_id,local_id,issue_id,number,title,citation,create_time,synchronize_time,shift,state,publish_date,comment,toc_name,page_number) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			}
			statement = insertBookmarkStatement;
		}

		if (bookmark.remoteId == -1) {
			statement.bindNull(1);
		} else {
			statement.bindLong(1, bookmark.remoteId);
		}
		statement.bindLong(2, bookmark.sourceId);
		// Columns are filled as follows: local_id gets libraryBookId, issue_id gets releaseGuid
		// and number gets issueNumber.
		statement.bindLong(3, bookmark.libraryBookId);
		statement.bindString(4, bookmark.releaseGuid);
		statement.bindString(5, bookmark.issueNumber);
		statement.bindString(6, bookmark.title);
		statement.bindString(7, bookmark.citation);
		// Both times are stored as milliseconds since the epoch from Date.getTime; create_time
		// comes from date and synchronize_time from updateDate.
		statement.bindLong(8, bookmark.date.getTime());
		statement.bindLong(9, bookmark.updateDate.getTime());
		statement.bindLong(10, bookmark.shift);
		// state stores the enum constant's name.
		statement.bindString(11, bookmark.status.name());
		// publish_date receives bookTitle, comment receives text with null stored as an empty
		// string, toc_name receives note, and page_number receives version.
		statement.bindString(12, bookmark.bookTitle);
		statement.bindString(13, bookmark.text != null ? bookmark.text : "");
		statement.bindString(14, bookmark.note);
		statement.bindLong(15, bookmark.version);

		final long result;
		if (bookmark.localId == -1) {
			// The new row id becomes the bookmark's local id; -1 comes back when the insert was
			// ignored.
			result = statement.executeInsert();
		} else {
			// Only the update has a sixteenth parameter, the WHERE id; the insert binds fifteen.
			statement.bindLong(16, bookmark.localId);
			statement.execute();
			// The given localId is returned even when no row had that id and nothing was updated.
			result = bookmark.localId;
		}
		return result;
	}

	@Override
	public void removeBookmark(long localId) {
		if (deleteBookmarkStatement == null) {
			deleteBookmarkStatement = database.compileStatement("DELETE FROM RemoteBookmarks WHERE id = ?");
		}
		// Deleting an id that is not stored changes nothing.
		deleteBookmarkStatement.bindLong(1, localId);
		deleteBookmarkStatement.execute();
	}

	@Override
	public List<NetworkBookmark> loadAllBookmarks() {
		final Cursor cursor = database.rawQuery("SELECT * FROM RemoteBookmarks", null);
		// Capacity is the row count, but the list can end up shorter because rows that fail to
		// convert are skipped.
		final List<NetworkBookmark> list = new ArrayList<NetworkBookmark>(cursor.getCount());
		while (cursor.moveToNext()) {
			try {
				list.add(new NetworkBookmark(cursor));
			} catch (IllegalArgumentException e) {
				// A row whose NetworkBookmark constructor throws IllegalArgumentException is
				// logged under the tag "park" and skipped; the loop goes on to the next row.
				Log.e("park", Log.getStackTraceString(e));
			}
		}
		cursor.close();
		return list;
	}

	@Override
	public NetworkBookmark loadBookmark(long id) {
		final Cursor cursor = database.rawQuery("SELECT * FROM RemoteBookmarks WHERE id = ?", new String[] {Long.toString(id)});
		try {
			// Returns null when no row matches. If conversion throws, the error is logged,
			// execution falls through to the final return null, and finally closes the cursor in
			// every case.
			return cursor.moveToNext() ? new NetworkBookmark(cursor) : null;
		} catch (IllegalArgumentException e) {
			Log.e("park", Log.getStackTraceString(e));
		} finally {
			cursor.close();
		}
		return null;
	}

	@Override
	public NetworkBookmark loadBookmarkByLocalId(long localId) {
		// Matches the local_id column, which storeBookmark fills from libraryBookId, not the id
		// primary key; only the first matching row is returned.
		final Cursor cursor = database.rawQuery("SELECT * FROM RemoteBookmarks WHERE local_id = ?", new String[] {Long.toString(localId)});
		try {
			return cursor.moveToNext() ? new NetworkBookmark(cursor) : null;
		} catch (IllegalArgumentException e) {
			Log.e("park", Log.getStackTraceString(e));
		} finally {
			cursor.close();
		}
		return null;
	}

	@Override
	public void removeAllBookmarks() {
		// Deletes every bookmark in a single statement, outside runInTransaction.
		database.execSQL("DELETE FROM RemoteBookmarks");
	}
}
