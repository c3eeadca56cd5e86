package org.geometerplus.fbreader.library;

import java.io.Serializable;

/**
 * Issue info of a book: the issue GUID, the publication name, the issue number and its date.
 * Sent to the downloader as the ParkIssueInfoKey intent extra and kept by BookLibrary per book.
 */
public class ParkIssueInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String guid;
	public final String name;
	public final String number;
	public final String date;

	public ParkIssueInfo(String guid, String name, String number, String date) {
		this.guid = guid;
		this.name = name;
		this.number = number;
		this.date = date;
	}
}
