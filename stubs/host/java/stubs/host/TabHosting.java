// Stand-in for the part of the Android host that Robolectric leaves out for tabs: on a device a
// TabActivity's getTabHost() is the host found in its layout, and the TabHost starts each tab's
// intent as a child activity through the LocalActivityManager, showing its window in the tab
// content. Robolectric's own shadows record tab specs only, so a run or test that needs the tabs
// lists these four shadows in its @Config(shadows = ...), and they do no more than that.
package stubs.host;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

public final class TabHosting {
	/** The tab activity's host is the one in its layout, as on a device. */
	@Implements(TabActivity.class)
	public static class HostTabActivity extends ShadowActivityGroup {
		@RealObject TabActivity realActivity;

		@Implementation
		protected TabHost getTabHost() {
			return (TabHost)realActivity.findViewById(android.R.id.tabhost);
		}
	}

	/** The platform's own TabHost code runs. */
	@Implements(TabHost.class)
	public static class HostTabHost extends ShadowViewGroup {
	}

	/** The platform's own TabSpec code runs. */
	@Implements(TabHost.TabSpec.class)
	public static class HostTabSpec {
	}

	/** Starts a tab's intent as a child activity of the tab activity, once per tab. */
	@Implements(LocalActivityManager.class)
	public static class HostLocalActivityManager {
		@RealObject LocalActivityManager realManager;
		private final Map<String,Activity> myActivities = new HashMap<String,Activity>();

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			final Activity parent = ReflectionHelpers.getField(realManager, "mParent");
			Activity child = myActivities.get(id);
			if (child == null) {
				try {
					final Class<? extends Activity> type =
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
					final org.robolectric.android.controller.ActivityController<? extends Activity> controller =
						Robolectric.buildActivity(type, intent);
					Shadows.shadowOf(controller.get()).setParent(parent);
					child = controller.create().start().postCreate(null).resume().postResume().get();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				myActivities.put(id, child);
			}
			((ShadowActivityGroup)Shadow.extract(parent)).setCurrentActivity(child);
			final View decor = child.getWindow().getDecorView();
			if (decor.getParent() instanceof ViewGroup) {
				((ViewGroup)decor.getParent()).removeView(decor);
			}
			return child.getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return myActivities.get(id);
		}
	}

	private TabHosting() {
	}
}
