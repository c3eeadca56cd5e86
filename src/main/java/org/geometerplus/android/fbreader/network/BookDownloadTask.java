/*
 * Downloads one book into a local file as a network request. doBefore swaps the request URL for
 * the one NetworkLibrary resolves. handleStream then copies the response body into the file,
 * XOR-encoding it when a key exists, and reports progress to a Handler. Progress messages carry
 * what 0, arg1 as bytes loaded and arg2 as the total size; what -1 signals an unknown size.
 */
package org.geometerplus.android.fbreader.network;

import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.geometerplus.fbreader.network.NetworkLibrary;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.network.ZLNetworkRequest;
import org.geometerplus.zlibrary.core.util.StringUtil;
import org.geometerplus.zlibrary.core.util.XorOutputStream;

class BookDownloadTask extends ZLNetworkRequest {
    final BookDownloaderService service;
    final String requestedUrl;
    final Handler handler;
    final File file;
    /**
     * Seed for ZLFile.makeXorKey; when that returns null, the file is written as received.
     */
    final int xorBase;

    BookDownloadTask(BookDownloaderService service, String url, String login, String password, String requestedUrl, Handler handler, File file, int xorBase) {
        super(url, login, password);
        this.service = service;
        this.requestedUrl = requestedUrl;
        this.handler = handler;
        this.file = file;
        this.xorBase = xorBase;
    }

    /**
     * Swaps in the resolved download url; when none resolves, the request fails with
     * somethingWrongMessage naming requestedUrl.
     */
    public void doBefore() throws ZLNetworkException {
        NetworkLibrary networkLibrary = NetworkLibrary.getInstance();
        networkLibrary.initialize();
        String realUrl = networkLibrary.resolveDownloadUrl(getUrl());
        if (realUrl == null) {
            throw new ZLNetworkException("somethingWrongMessage", StringUtil.describeUrl(this.requestedUrl));
        }
        setUrl(realUrl);
    }

    public void handleStream(InputStream inputStream, int size) throws IOException, ZLNetworkException {
        // Progress is throttled to at most one message per second, with the first allowed one
        // second after the call.
        long nextUpdateTime = System.currentTimeMillis() + 1000;
        // A size of zero or less means the length is unknown: the handler gets what -1 once, and
        // no progress messages follow.
        if (size <= 0) {
            this.handler.sendEmptyMessage(-1);
        }
        OutputStream outStream;
        try {
            // A FileNotFoundException while opening the file is rethrown as
            // couldntCreateFileMessage with the file path.
            outStream = new FileOutputStream(this.file);
            byte[] xorKey = ZLFile.makeXorKey(this.xorBase);
            if (xorKey != null) {
                outStream = new XorOutputStream(outStream, xorKey);
            }
        } catch (FileNotFoundException e) {
            throw new ZLNetworkException("couldntCreateFileMessage", this.file.getPath());
        }
        try {
            byte[] buffer = new byte[8192];
            int loadedTotal = 0;
            while (true) {
                int loadedBySingleCall = inputStream.read(buffer);
                // A read that returns zero or -1 ends the copy.
                if (loadedBySingleCall <= 0) {
                    break;
                }
                loadedTotal += loadedBySingleCall;
                if (size > 0) {
                    long currentTime = System.currentTimeMillis();
                    // Example: size 100000 with reads ending at 0.4 s, 1.2 s and 1.5 s: only the
                    // read at 1.2 s sends a message, and the next one is due after 2.2 s.
                    if (currentTime > nextUpdateTime) {
                        nextUpdateTime = currentTime + 1000;
                        this.handler.sendMessage(this.handler.obtainMessage(0, loadedTotal, size));
                    }
                }
                outStream.write(buffer, 0, loadedBySingleCall);
            }
            if (size > 0) {
                // The closing message reports the full size as loaded, whatever loadedTotal
                // reached.
                this.handler.sendMessage(this.handler.obtainMessage(0, size, size));
            }
        } finally {
            // Closes the stream, including any XOR wrapper, after the copy ends or when read or
            // write throws.
            outStream.close();
        }
    }
}
