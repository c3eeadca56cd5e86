/*
 * Serves a 40×60 PNG from a loopback HttpServer and checks that ImageManager has no data for a
 * LoadableImage until load() fetches it, and that the loaded data then gives a bitmap scaled to
 * fit 20 by 100.
 */
package org.geometerplus.zlibrary.ui.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import org.geometerplus.zlibrary.core.image.LoadableImage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoverLoadingTest {
	@Test
	public void coverIsLoadedFromItsUrlIntoABitmapThatFits() throws Exception {
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", png);
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cover.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			final LoadableImage image = new LoadableImage("http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png");
			assertNull(ImageManager.instance().getImageData(image));
			image.load();
			// Fitting 40×60 into 20×100: the width limits the scale to 0.5, so the bitmap is 20×30
			// and keeps its aspect ratio.
			final Bitmap bitmap = ImageManager.instance().getImageData(image).getBitmap(20, 100);
			assertEquals(20, bitmap.getWidth());
			assertEquals(30, bitmap.getHeight());
		} finally {
			server.stop(0);
		}
	}
}
