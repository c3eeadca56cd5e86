// Stand-in for the reader activity of the e-book reader, which is not part of this store front.
// It renders nothing: it shows which file it was asked to open and where (the extras it got).
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class FBReader extends Activity {
	private static final String PREFIX = "org.geometerplus.zlibrary.ui.android.library.";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final StringBuilder text = new StringBuilder("Reader stand-in\nFile: ")
			.append(getIntent().getData() != null ? getIntent().getData().getPath() : "none");
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				text.append('\n').append(key.startsWith(PREFIX) ? key.substring(PREFIX.length()) : key)
					.append(": ").append(extras.get(key));
			}
		}
		final TextView view = new TextView(this);
		view.setText(text);
		setContentView(view);
	}
}
