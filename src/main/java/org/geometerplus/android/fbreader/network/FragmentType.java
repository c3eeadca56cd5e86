/*
 * Page kinds returned by PageFragment.getType and used as keys for the activity's fragments.
 */
package org.geometerplus.android.fbreader.network;

public enum FragmentType {
	List, Authorize, Register, RestorePass, Help, AboutMe, PaymentList, ChangePass, AuthParams, Payment, Promo, LogOut
}
