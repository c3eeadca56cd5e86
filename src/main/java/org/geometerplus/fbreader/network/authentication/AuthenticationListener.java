/*
 * Callback that is told when authentication changes for a network, and receives that network's
 * context.
 */
package org.geometerplus.fbreader.network.authentication;

import org.geometerplus.fbreader.network.NetworkContext;

public interface AuthenticationListener {
	void onChanged(NetworkContext context);
}
