package stubs.server;

/** Test code only: gives an account of the running stub store a balance (RUB). Nothing else adds money. */
public final class Balances {
	public static void setBalance(String login, int rubles) {
		synchronized (StoreServer.store) {
			StoreServer.store.userByLogin(login).balance = rubles;
		}
	}
}
