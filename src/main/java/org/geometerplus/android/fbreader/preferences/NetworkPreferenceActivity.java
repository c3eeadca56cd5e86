package org.geometerplus.android.fbreader.preferences;

import android.preference.PreferenceActivity;

/**
 * The network library settings screen; it has no settings of its own yet.
 */
public class NetworkPreferenceActivity extends PreferenceActivity {
}
