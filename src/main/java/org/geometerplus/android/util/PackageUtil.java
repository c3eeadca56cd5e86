package org.geometerplus.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public abstract class PackageUtil {
	/**
	 * Whether some activity handles intent; with checkSignature, only activities signed like this
	 * application count.
	 */
	public static boolean canBeStarted(Context context, Intent intent, boolean checkSignature) {
		final PackageManager manager = context.getPackageManager();
		for (ResolveInfo info : manager.queryIntentActivities(intent, 0)) {
			if (!checkSignature || manager.checkSignatures(context.getPackageName(), info.activityInfo.packageName) == PackageManager.SIGNATURE_MATCH) {
				return true;
			}
		}
		return false;
	}
}
