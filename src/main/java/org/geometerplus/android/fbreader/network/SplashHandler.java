/*
 * Handler for the launcher's splash screen. On a message with what 0 whose obj is a List, it runs
 * each Runnable in the list on the handler's thread. It then waits until two seconds have passed
 * since the activity's last resume, hides the splash view, shows the content view and registers
 * the activity as gesture listener. Any other message is ignored.
 */
package org.geometerplus.android.fbreader.network;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.geometerplus.parkreader.R;

class SplashHandler extends Handler {
	final LauncherActivity activity;
    SplashHandler(LauncherActivity launcherActivity)
    {
    	super();
    	this.activity = launcherActivity;
    }
    public void handleMessage(Message message)
    {
        if(message.what == 0 && (message.obj instanceof List))
        {
            List list = (List)message.obj;
            // Iterates over a copy, so tasks that change the original list do not disturb the
            // loop; every element must be a Runnable or the cast throws.
            for(Iterator iterator = new ArrayList(list).iterator(); iterator.hasNext();)
            {
                Runnable runnable = (Runnable)iterator.next();
                runnable.run();
            }

            // keep the splash screen visible for at least two seconds
            long remaining = 2000L - (System.currentTimeMillis() - activity.lastResumeTime);
            if(remaining > 0L)
                try
                {
                    // The sleep blocks the handler's thread for the rest of the time: resumed 500
                    // ms ago gives a 1500 ms sleep, and 2 s or more gives none.
                    Thread.sleep(remaining);
                }
                catch(InterruptedException ignored) { }
            View splash = activity.findViewById(R.id.splash);
            View content = activity.findViewById(R.id.content);
            splash.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            activity.gestureOverlay.addOnGesturePerformedListener(activity);
            
        }
    }
}
