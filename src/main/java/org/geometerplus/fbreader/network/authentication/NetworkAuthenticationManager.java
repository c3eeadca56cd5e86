/*
 * Base class for per-network authentication. Subclasses supply login, the session checks,
 * credentials, logout and book storage actions. This class holds the network context, the user
 * name option stored per site, and one optional listener. Optional features default to
 * unsupported: boolean queries return false, optional operations throw
 * ZLNetworkException("unsupportedOperation"), and getters return null or an empty map. loginSafely
 * wraps login so that a network failure falls back to the stored-session check.
 */
package org.geometerplus.fbreader.network.authentication;

import java.util.Collections;
import java.util.Map;

import org.geometerplus.fbreader.network.BookStorage;
import org.geometerplus.fbreader.network.NetworkBookItem;
import org.geometerplus.fbreader.network.NetworkContext;
import org.geometerplus.zlibrary.core.options.ZLStringOption;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;

public abstract class NetworkAuthenticationManager {
    public final NetworkContext network;
    public final String name;
    /**
     * Stored under the site name with key "userName" and an empty default, so each site keeps its
     * own user name.
     */
    public final ZLStringOption userNameOption;
    // the site's certificate for downloads; null: the platform's trust store alone
    public String sslCertificate;
    
    /**
     * Holds a single listener; setListener replaces any earlier one, and null turns notification
     * off.
     */
    private AuthenticationListener listener;
    
    protected NetworkAuthenticationManager(NetworkContext network, String name) {
        this.network = network;
        userNameOption = new ZLStringOption(this.network.getSiteName(), "userName", "");
        this.name = name;
    }
    
    public void setListener(AuthenticationListener listener) {
        this.listener = listener;
    }
    
    /**
     * Passes this manager's network context to the listener; does nothing if no listener is set.
     */
    protected void notifyListener() {
        if (listener != null) {
            listener.onChanged(network);
        }
    }
    
    public abstract boolean isAuthorised();
    /**
     * With useNetwork the session is checked with the server; without it only the stored one.
     */
    public abstract boolean isAuthorised(boolean useNetwork) throws ZLNetworkException;
    public abstract boolean isRegistered();
    public abstract void logout();
    public abstract BookStorage createAction(NetworkBookItem book);
    public abstract String getUserPageUrl();
    
    public Map<String,String> getParameters() {
        // The default is the shared immutable empty map, so callers must not add entries to it.
        return Collections.emptyMap();
    }
    
    public abstract void setCredentials(String userName, String password);
    public abstract boolean login(boolean cancelable) throws ZLNetworkException;
    /**
     * On ZLNetworkException the result is isAuthorised() without network access, so a stored
     * session still counts as logged in when the server cannot be reached. The method is final, so
     * subclasses cannot change this fallback.
     */
    public final boolean loginSafely(boolean cancelable) {
        boolean status;
        try {
            status = login(cancelable);
        } catch (ZLNetworkException e) {
            status = isAuthorised();
        }
        return status;
    }
    
    public boolean isRegistrationSupported() {
        return false;
    }
    
    public void reload() throws ZLNetworkException {
        throw new ZLNetworkException("unsupportedOperation");
    }
    
    public boolean isAllowed(NetworkBookItem item) {
        // By default every item is allowed.
        return true;
    }
    
    public Object getItemInfo(NetworkBookItem item) throws ZLNetworkException {
        throw new ZLNetworkException("unsupportedOperation");
    }
    
    public String getAccountInfoUrl() {
        return null;
    }
    
    public void updateAccount() throws ZLNetworkException {
        throw new ZLNetworkException("unsupportedOperation");
    }
    
    public boolean canAddBookmark(NetworkBookItem book) {
        return false;
    }
    
    public void addItem(NetworkBookItem book) throws ZLNetworkException {
        throw new ZLNetworkException("unsupportedOperation");
    }
    
    public boolean canRemoveItem(NetworkBookItem book) {
        return false;
    }
    
    public void removeItem(NetworkBookItem book)
            throws ZLNetworkException {
        throw new ZLNetworkException("unsupportedOperation");
    }

    public String getAccountName() {
        return null;
    }
}
