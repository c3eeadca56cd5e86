package org.geometerplus.fbreader.library;

/**
 * The publication a library book belongs to, named after its issue info.
 */
public class Publication {
	public final String title;

	Publication(String title) {
		this.title = title;
	}
}
