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
import org.robolectric.android.controller.ActivityController;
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

	/**
	 * Starts a tab's intent as a child activity of the tab activity, once per tab; switching
	 * tabs pauses the shown child and resumes the other, as the platform's manager does.
	 */
	@Implements(LocalActivityManager.class)
	public static class HostLocalActivityManager {
		@RealObject LocalActivityManager realManager;
		private final Map<String,ActivityController<? extends Activity>> myChildren =
			new HashMap<String,ActivityController<? extends Activity>>();
		private ActivityController<? extends Activity> myCurrent;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			final Activity parent = ReflectionHelpers.getField(realManager, "mParent");
			ActivityController<? extends Activity> child = myChildren.get(id);
			if (child != myCurrent && myCurrent != null) {
				myCurrent.pause();
			}
			if (child == null) {
				try {
					child = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent
					);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				Shadows.shadowOf(child.get()).setParent(parent);
				ReflectionHelpers.setField(child.get(), "mParent", parent);
				myChildren.put(id, child);
				child.create().start().postCreate(null).resume().postResume();
			} else if (child != myCurrent) {
				child.resume();
			}
			myCurrent = child;
			((ShadowActivityGroup)Shadow.extract(parent)).setCurrentActivity(child.get());
			final View decor = child.get().getWindow().getDecorView();
			if (decor.getParent() instanceof ViewGroup) {
				((ViewGroup)decor.getParent()).removeView(decor);
			}
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			final ActivityController<? extends Activity> child = myChildren.get(id);
			return child != null ? child.get() : null;
		}
	}

	private TabHosting() {
	}
}
