// Stand-in for the Android system's part in a run under Robolectric: it idles the main looper and
// starts the services that the app asked for (Robolectric only records startService), the way the
// system would, until a condition holds. It does no more than the host would.
package stubs.host;

import java.util.function.BooleanSupplier;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class Host {
	/** Runs the looper and the requested services until condition holds; false on time-out. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final long end = System.currentTimeMillis() + timeoutMillis;
		int startId = 0;
		while (System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
				final Class<? extends Service> type =
					Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
			}
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	private Host() {
	}
}
