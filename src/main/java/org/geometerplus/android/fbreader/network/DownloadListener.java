package org.geometerplus.android.fbreader.network;

/**
 * Hears of the downloads of BookDownloaderService through BookDownloaderCallback; every listener
 * hears of every url and picks its own. errorMessage is null when the download succeeded.
 */
public interface DownloadListener {
	void onStart(String url);
	void onProgress(String url, int downloaded, int total);
	void onFinish(String url, String errorMessage, String errorCode);
}
