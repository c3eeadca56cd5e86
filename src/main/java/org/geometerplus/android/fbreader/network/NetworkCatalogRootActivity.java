package org.geometerplus.android.fbreader.network;

/**
 * Adds nothing to NetworkCatalogActivity. It gives the root catalog a class of its own.
 */
public class NetworkCatalogRootActivity extends NetworkCatalogActivity
{
}
