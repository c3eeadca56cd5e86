package org.geometerplus.fbreader.network;

/**
 * An article of an issue. rubric and annotations may be null.
 */
public class ArticleInfo {
	public final String id;
	public final String author;
	public final String title;
	public final String rubric;
	public final String annotations;

	public ArticleInfo(String id, String author, String title, String rubric, String annotations) {
		this.id = id;
		this.author = author;
		this.title = title;
		this.rubric = rubric;
		this.annotations = annotations;
	}
}
