/*
 * Names the nesting levels a server-config XML reader can be inside.
 */
package org.geometerplus.fbreader.network.request;

enum ParseState {
	ReadNoting,
	ReadConfig,
	ReadSoapSettings,
	ReadUrl
}
