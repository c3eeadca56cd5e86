/*
 * Shows one level of a network catalog tree that AuthSessionManager keeps under a catalog group
 * key, and a detail pane for a single book or issue inside it. The intent supplies the group key,
 * level and key. onLibraryLoaded resolves the tree, installs an ItemsAdapter and updates the
 * title. onInitialized then picks one of three show routines by comparing the group key with the
 * ParkLink catalogue, held and mine URLs. openTree, goUpOneLevel and search change currentTree
 * through setCurrentTree, which records the list position per tree so restoreScrollPosition can
 * return to it. The flags leafLoaded, archiveMode, childLoadRequested and searchText decide where
 * Back leads and how the title reads.
 */
package org.geometerplus.android.fbreader.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.geometerplus.android.fbreader.preferences.NetworkPreferenceActivity;
import org.geometerplus.android.util.ConnectionChecker;
import org.geometerplus.android.util.UIUtil;
import org.geometerplus.android.util.AppLog;
import org.geometerplus.fbreader.network.NetworkBookItem;
import org.geometerplus.fbreader.network.NetworkItem;
import org.geometerplus.fbreader.network.NetworkLibrary;
import org.geometerplus.fbreader.network.NetworkTreeItem;
import org.geometerplus.fbreader.network.sources.periodicals.PeriodicalPublicationItem;
import org.geometerplus.fbreader.network.authentication.soap.CategoryCatalog;
import org.geometerplus.fbreader.network.parkreader.CategoryBooksCatalog;
import org.geometerplus.fbreader.network.parkreader.SearchResultsTree;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.fbreader.network.tree.AuthenticatedCatalog;
import org.geometerplus.fbreader.network.tree.CatalogTree;
import org.geometerplus.fbreader.network.tree.RootTree;
import org.geometerplus.fbreader.network.tree.TreeFactory;
import org.geometerplus.parkreader.R;
import org.geometerplus.zlibrary.core.image.LoadableImage;
import org.geometerplus.zlibrary.core.image.ZLImage;
import org.geometerplus.zlibrary.core.network.ZLNetworkException;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.ui.android.image.ImageData;
import org.geometerplus.zlibrary.ui.android.image.ImageManager;

/**
 * When hosted in a LauncherActivity, onResume passes this activity to the launcher so it can
 * update its title.
 */
public class NetworkCatalogActivity extends NetworkTreeActivity
  implements org.geometerplus.android.fbreader.network.NetworkItem
{
  /**
   * One less than the current tree's level after openTree or search moves it. goUpOneLevel
   * compares it with startTreeLevel.
   */
  private int catalogLevel;
  /**
   * Id of the current tree's unique key, used to look up a running NetworkTask in
   * AuthSessionManager.
   */
  private String catalogKey;
  /**
   * Non-null while search results are shown. It switches the tab title to the search title, makes
   * isRootLevel false, and makes Back clear the search.
   */
  private String searchText;
  /**
   * Set from the MakeInitialization extra. While true, onLibraryLoaded makes the keyed tree a root
   * and reloads it if it has no children. The flag is cleared once a tree is found.
   */
  private boolean interpretAsRoot;
  private String catalogGroupKey;
  /**
   * Recomputed by showLeafTree and showArchiveTreeCommon. When true, book buttons and info are
   * hidden and onSearchRequested refuses.
   */
  boolean isCurrentTreeCached;
  /**
   * Lowest catalogLevel that Back may reach. It is kept in the saved state so a recreated activity
   * keeps the same limit.
   */
  private int startTreeLevel;
  private boolean bookInfoShown;
  private boolean bookHeaderShown;
  /**
   * Ordered views filled by the item's action provider. The first goes into the header container
   * and the rest into the info container. Null means the pane is not built.
   */
  private HashMap bookInfoViews;
  /**
   * Maps a tree's unique key object to the first visible list position it had when the user left
   * it.
   */
  private HashMap treeScrollPositions = new HashMap();
  private boolean restoreScrollPending = false;
  /**
   * Milliseconds since the epoch of the last markScrolled call. A catalog task started before it
   * is stopped when Back is handled.
   */
  private long lastScrollTime = 0L;
  boolean scrolledFlag = false;
  boolean pendingRefresh = false;
  /**
   * True after the view opened the first AuthenticatedCatalog child by itself. Back then skips
   * that child's catalog as well.
   */
  boolean leafLoaded = false;
  boolean archiveMode = false;
  NetworkTreeItem currentTree;
  /**
   * Only when true does showCatalogTree open the first AuthenticatedCatalog child. goUpOneLevel
   * clears it.
   */
  public boolean childLoadRequested = false;

  /**
   * Records the outgoing tree's list position before switching. A restore is flagged only when the
   * tree actually changes, so reopening the same tree keeps the current scroll.
   */
  private void setCurrentTree(NetworkTreeItem tree)
  {
    if (this.currentTree != null)
      this.treeScrollPositions.put(this.currentTree.getUniqueKey(), getListView().getFirstVisiblePosition());
    if (this.currentTree != tree)
      this.restoreScrollPending = true;
    this.currentTree = tree;
  }

  /**
   * Applies a saved position at most once. The flag is cleared even when no position was saved, so
   * a later call without a tree change does not jump.
   */
  private void restoreScrollPosition()
  {
    if (this.restoreScrollPending)
    {
      Integer localInteger = (Integer)this.treeScrollPositions.get(this.currentTree.getUniqueKey());
      if (localInteger != null)
        getListView().setSelection(localInteger);
    }
    this.restoreScrollPending = false;
  }

  public String getCatalogGroupKey()
  {
    return this.catalogGroupKey;
  }

  @Override
  public boolean isLoading()
  {
    return false;
  }

  /**
   * Builds a breadcrumb from the current tree up to, but not including, the root, innermost last.
   * For example, trees titled A, B, C under the root give "A / B / C". In archive mode the archive
   * label, plus the summary for an AuthenticatedCatalog, is written first, so the breadcrumbs end
   * up in front of it: "A / B / C / archive / summary".
   */
  @Override
  public CharSequence getTabTitle()
  {
    if (this.currentTree == null)
      return null;
    if (this.searchText != null)
      return this.resource.getResource("searchTitle").getValue().replace("%s", this.searchText);
    if ((this.currentTree instanceof RootTree))
      return getTreeTitle(this.currentTree);
    String previousTitle = "";
    NetworkTreeItem tree = this.currentTree;
    StringBuilder localStringBuilder = new StringBuilder();
    if (this.archiveMode)
    {
      localStringBuilder.append(this.resource.getResource("archive").getValue());
      if ((this.currentTree instanceof AuthenticatedCatalog))
        localStringBuilder.append(" / ").append(this.currentTree.getSummary());
    }
    // The do-while always includes the current tree and stops at a RootTree or a null parent.
    do
    {
      String treeTitle = getTreeTitle(tree);
      // Consecutive trees with equal titles are shown once. For example, A, News, News gives "A /
      // News".
      if (previousTitle.equals(treeTitle))
      {
        tree = tree.parent;
      }
      else
      {
        if (localStringBuilder.length() > 0)
          localStringBuilder.insert(0, " / ");
        localStringBuilder.insert(0, treeTitle);
        tree = tree.parent;
        previousTitle = treeTitle;
      }
    }
    while ((tree != null) && (!(tree instanceof RootTree)));
    return localStringBuilder;
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // An intent rejected while AuthSessionManager is uninitialized closes the activity before
    // anything is registered.
    if (!processIntent(getIntent()))
    {
      finish();
      return;
    }
    // Registers this activity for its group key. onDestroy removes the registration.
    AuthSessionManager.getInstance().setActivity(this.catalogGroupKey, this);
    // A fresh start uses the intent's level as the Back limit. A recreation restores the saved
    // limit, falling back to the current level.
    if (paramBundle == null)
      this.startTreeLevel = this.catalogLevel;
    else
      this.startTreeLevel = paramBundle.getInt("org.geometerplus.android.fbreader.network.StartTreeLevel", this.catalogLevel);
    getListView().setOnScrollListener(new ListScrollListener(this));
  }

  @Override
  protected void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    paramBundle.putInt("org.geometerplus.android.fbreader.network.StartTreeLevel", this.startTreeLevel);
  }

  /**
   * A new intent re-reads key, level and group, but startTreeLevel keeps its earlier value.
   */
  @Override
  protected void onNewIntent(Intent paramIntent)
  {
    super.onNewIntent(paramIntent);
    if (!processIntent(paramIntent))
      finish();
  }

  /**
   * Returns false only when not initializing and AuthSessionManager is uninitialized; the callers then
   * finish. A missing group key, level or key throws.
   */
  private boolean processIntent(Intent paramIntent)
  {
    this.interpretAsRoot = paramIntent.getBooleanExtra("org.geometerplus.android.fbreader.network.MakeInitialization", false);
    Logger localLogger = AppLog.getLogger();
    localLogger.entering(NetworkCatalogActivity.class.getName(), "processIntent", paramIntent);
    StringBuilder localStringBuilder1 = new StringBuilder();
    localStringBuilder1.append(paramIntent.toString()).append("\n");
    Iterator localIterator = paramIntent.getExtras().keySet().iterator();
    while (localIterator.hasNext())
    {
      String key = (String)localIterator.next();
      localStringBuilder1.append("\t").append(key).append(" -> ").append(paramIntent.getExtras().get(key).toString()).append("\n");
    }
    localLogger.info(localStringBuilder1.toString());
    AuthSessionManager networkView = AuthSessionManager.getInstance();
    // This check runs before the keys are read, so a rejected intent leaves the fields from any
    // earlier intent in place.
    if ((!this.interpretAsRoot) && (!networkView.isInitialized()))
      return false;
    this.catalogGroupKey = paramIntent.getStringExtra("org.geometerplus.android.fbreader.network.CatalogGroupKey");
    if (this.catalogGroupKey == null)
      throw new RuntimeException("Catalog's Group Key was not specified!!!");
    // -1 is the "missing" value for the level extra.
    this.catalogLevel = paramIntent.getIntExtra("org.geometerplus.android.fbreader.network.CatalogLevel", -1);
    if (this.catalogLevel == -1)
      throw new RuntimeException("Catalog's Level was not specified!!!");
    this.catalogKey = paramIntent.getStringExtra("org.geometerplus.android.fbreader.network.CatalogKey");
    if (this.catalogKey == null)
      throw new RuntimeException("Catalog's Key was not specified!!!");
    localLogger.exiting(NetworkCatalogActivity.class.getName(), "processIntent");
    return true;
  }

  /**
   * Switches to another tree and re-renders. catalogLevel becomes tree.level - 1, the same offset
   * search uses. The book pane is torn down so the next showBookInfo rebuilds it for the new tree.
   */
  void openTree(NetworkTreeItem tree)
  {
    setCurrentTree(tree);
    this.catalogLevel = (-1 + tree.level);
    this.catalogKey = tree.getUniqueKey().id;
    resetBookInfo();
    onInitialized();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    Activity localActivity = getParent();
    if ((localActivity instanceof LauncherActivity))
      ((LauncherActivity)localActivity).updateTitle(this);
  }

  @Override
  public void onDestroy()
  {
    // The registration is removed only if a tree was shown and the manager is still initialized.
    if ((this.currentTree != null) && (this.catalogGroupKey != null) && (AuthSessionManager.getInstance().isInitialized()))
      AuthSessionManager.getInstance().setActivity(this.catalogGroupKey, null);
    super.onDestroy();
  }

  @Override
  public void onLibraryLoaded()
  {
    AuthSessionManager networkView = AuthSessionManager.getInstance();
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("\t").append("myCatalogKey -> ").append(this.catalogKey).append("\n");
    localStringBuilder.append("\t").append("myInterpretAsRoot -> ").append(this.interpretAsRoot);
    AppLog.getLogger().info(localStringBuilder.toString());
    // makeRoot must run before getTree so the lookup at catalogLevel finds the new root.
    if (this.interpretAsRoot)
      networkView.makeRoot(this.catalogGroupKey, this.catalogKey);
    NetworkTreeItem tree = networkView.getTree(this.catalogGroupKey, this.catalogLevel);
    // With no tree, nothing is installed and interpretAsRoot stays set for a later call.
    if (tree == null)
    {
      StringBuilder localStringBuilder2 = new StringBuilder();
      localStringBuilder2.append("\t").append("######## changeTree(null) ########");
      AppLog.getLogger().info(localStringBuilder2.toString());
      return;
    }
    setCurrentTree(tree);
    // Forces a scroll restore even when setCurrentTree saw the same tree.
    this.restoreScrollPending = true;
    if (this.interpretAsRoot)
      this.catalogKey = this.currentTree.getUniqueKey().id;
    // The adapter is created once and reused by later calls.
    if (getListAdapter() == null)
      setListAdapter(new ItemsAdapter(this));
    updateTitle();
    // The account task for a catalog whose link has a ready account runs on its own thread.
    if (((this.currentTree instanceof CatalogTree)) && (AccountHelper.isAccountReady(this, ((CatalogTree)this.currentTree).item.link)))
      runTask(new AccountTask((CatalogTree)this.currentTree));
    // A root with no children is fetched at once.
    if ((this.interpretAsRoot) && (this.currentTree.getChildren().isEmpty()))
      reloadCatalogItems();
    this.interpretAsRoot = false;
  }

  /**
   * Drops the cached items and children of a catalog, then asks its IssuesActionHandler to fetch
   * it again with action code 2. needsReload is cleared first, so the show routines do not start a
   * second reload.
   */
  private void reloadCatalogItems()
  {
    if ((this.currentTree instanceof CatalogTree))
    {
      CatalogTree catalogTree = (CatalogTree)this.currentTree;
      catalogTree.needsReload = false;
      catalogTree.items.clear();
      catalogTree.invalidateChildren();
      ((IssuesActionHandler)AuthSessionManager.getInstance().getTreeActions(this.currentTree)).runAction(this, this.currentTree, 2);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent paramIntent)
  {
    // Only request 12345 is handled. Any other request code returns at once.
    switch (requestCode)
    {
    default:
      return;
    case 12345:
    }
    // An OK result with data is handed to AccountHelper with the current catalog's link URL. A
    // ZLNetworkException from it is ignored.
    if (((this.currentTree instanceof CatalogTree)) && (resultCode == RESULT_OK) && (paramIntent != null))
    {
      try
      {
        AccountHelper.processResult(((CatalogTree)this.currentTree).item.link.getUrl(), paramIntent);
        return;
      }
      catch (ZLNetworkException localZLNetworkException)
      {
      }
    }
  }

  /**
   * Falls back to the tree's own name when AuthSessionManager is uninitialized or has no actions for the
   * tree.
   */
  private static String getTreeTitle(NetworkTreeItem tree)
  {
    AuthSessionManager networkView = AuthSessionManager.getInstance();
    if (networkView.isInitialized())
    {
      BaseTreeActions actions = networkView.getTreeActions(tree);
      if (actions != null)
        return actions.getTreeTitle(tree);
    }
    return tree.getName();
  }

  private final void updateTitle()
  {
    setTitle(getTabTitle());
  }

  /**
   * Returns null until onLibraryLoaded installs an ItemsAdapter.
   */
  public ItemsAdapter getCatalogAdapter()
  {
    ListAdapter localListAdapter = getListAdapter();
    if ((localListAdapter instanceof ItemsAdapter))
      return (ItemsAdapter)localListAdapter;
    return null;
  }

  /**
   * Requires a current tree. At the root without a search, the catalog style menu item is
   * disabled.
   */
  final boolean isRootLevel()
  {
    return (this.currentTree.isRoot()) && (this.searchText == null);
  }

  private static String getTreeKey(NetworkTreeItem tree)
  {
    if (tree != null)
      return tree.getUniqueKey().id;
    return null;
  }

  /**
   * A group key matching none of the three ParkLink URLs shows nothing. Only the scroll restore
   * and focus handling run.
   */
  @Override
  public void onInitialized()
  {
    super.onInitialized();
    if (getCatalogGroupKey().equals(ParkLink.getInstance().getCatalogueUrl()))
      showLeafTree();
    else if (getCatalogGroupKey().equals(ParkLink.getInstance().getHeldUrl()))
      showArchiveTree();
    else if (getCatalogGroupKey().equals(ParkLink.getInstance().getMineUrl()))
      showCatalogTree();
    // This runs after the show routines because they may move currentTree to a child through
    // setCurrentTree.
    restoreScrollPosition();
    // A list left empty while loading gives its focus away; the tab's window takes it back, so
    // that keys (Back) reach this activity and not the launcher.
    if (!getWindow().getDecorView().hasFocus())
      getWindow().getDecorView().requestFocus();
  }

  private void showLeafTree()
  {
    AuthSessionManager networkView = AuthSessionManager.getInstance();
    if (!networkView.isInitialized())
      return;
    String key = getTreeKey(this.currentTree);
    // Cached state is computed from the tree shown on entry, before any move into a child below.
    this.isCurrentTreeCached = ((key != null) && (networkView.isInitialized()) && (networkView.isTreeCached(key)));
    ItemsAdapter adapter = (ItemsAdapter)getListAdapter();
    // The adapter is null until onLibraryLoaded has run.
    if (adapter != null)
      adapter.refreshItems();
    updateTitle();
    if ((this.currentTree instanceof AuthenticatedCatalog))
    {
      findViewById(R.id.empty_leaf).setVisibility(View.VISIBLE);
      showBookInfo(false);
    }
    else
      findViewById(R.id.empty_leaf).setVisibility(View.GONE);
    // In archive mode there is no reload and no move into a child.
    if (this.archiveMode)
      return;
    // A reload starts only when no task is already running for this key and the catalog is flagged
    // as needing one.
    if ((this.catalogKey != null) && (networkView.getTask(this.catalogKey) == null) && ((this.currentTree instanceof CatalogTree)) && (((CatalogTree)this.currentTree).needsReload))
      reloadCatalogItems();
    // After the move below, currentTree is the child, action 0 runs on it, and its parent
    // catalog's items are loaded through IssuesActionHandler. leafLoaded stops the move from
    // repeating on the next call.
    if ((this.currentTree != null) && (this.currentTree.hasChildren()))
    {
      NetworkTreeItem child = this.currentTree.getChildren().get(0);
      // A catalog whose first child is a book opens that book directly
      if (((child instanceof AuthenticatedCatalog)) && (!this.leafLoaded))
      {
        this.leafLoaded = true;
        setCurrentTree(child);
        ((NetworkTreeActions)AuthSessionManager.getInstance().getTreeActions(this.currentTree)).runAction(this, this.currentTree, 0);
        CatalogTree parentTree = (CatalogTree)this.currentTree.parent;
        ((IssuesActionHandler)AuthSessionManager.getInstance().getTreeActions(parentTree)).loadItems(this, parentTree);
      }
    }
    findViewById(R.id.empty_leaf).setVisibility(!this.leafLoaded ? View.GONE : View.VISIBLE);
    // The argument true also fills the pane with the parent catalog's archive issues.
    if (this.leafLoaded)
      showBookInfo(true);
  }

  private void showArchiveTree()
  {
    showArchiveTreeCommon();
  }

  /**
   * Unlike showLeafTree, the move into the first child happens only on request. It loads no parent
   * items and does not show the book pane.
   */
  private void showCatalogTree()
  {
    showArchiveTreeCommon();
    if ((this.childLoadRequested) && (this.currentTree != null) && (this.currentTree.hasChildren()))
    {
      NetworkTreeItem child = this.currentTree.getChildren().get(0);
      if (((child instanceof AuthenticatedCatalog)) && (!this.leafLoaded))
      {
        this.leafLoaded = true;
        setCurrentTree(child);
        ((NetworkTreeActions)AuthSessionManager.getInstance().getTreeActions(this.currentTree)).runAction(this, this.currentTree, 0);
      }
    }
  }

  /**
   * Precondition: the list adapter is a ItemsAdapter, as installed by onLibraryLoaded.
   */
  private void showArchiveTreeCommon()
  {
    // Requires initialization, as showLeafTree does. Before it, the routine returns without
    // touching the views.
    AuthSessionManager networkView = AuthSessionManager.getInstance();
    if (!networkView.isInitialized())
      return;
    String key = getTreeKey(this.currentTree);
    this.isCurrentTreeCached = ((key != null) && (networkView.isInitialized()) && (networkView.isTreeCached(key)));
    // Existing rows are redrawn before the adapter rebuilds its items.
    getListView().invalidateViews();
    ((ItemsAdapter)getListAdapter()).refreshItems();
    // Because of ||, takeChanged is consulted only when needsReload is false and no task is
    // running for the key.
    updateTitle();
    // A catalog the user changed (an issue held, unheld or bought) is loaded again when shown.
    if ((this.catalogKey != null) && (networkView.getTask(this.catalogKey) == null) && ((this.currentTree instanceof CatalogTree)) && (((CatalogTree)this.currentTree).needsReload || NetworkLibrary.getInstance().takeChanged(key)))
      reloadCatalogItems();
    // The empty_leaf view and the book pane appear only for an AuthenticatedCatalog.
    findViewById(R.id.empty_leaf).setVisibility((this.currentTree instanceof AuthenticatedCatalog) ? View.VISIBLE : View.GONE);
    if ((this.currentTree instanceof AuthenticatedCatalog))
      showBookInfo(false);
  }

  /**
   * Only the first, non-repeated press of KEYCODE_BACK navigates up.
   */
  @Override
  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
    // When goUpOneLevel returns false at the top level, Back goes to the default handling.
    return (paramInt == KeyEvent.KEYCODE_BACK) && (paramKeyEvent.getRepeatCount() == 0) && (goUpOneLevel()) ? true : super.onKeyDown(paramInt, paramKeyEvent);
  }

  /**
   * Returns true when Back was consumed. First a catalog task older than the last scroll is
   * stopped. At the start level, or when the parent is not a NetworkTreeItem, Back only ends an
   * active search. It reloads unless the tree is cached, but still returns true while searchText
   * is set.
   */
  boolean goUpOneLevel()
  {
    checkCatalogExpiry();
    if ((this.catalogLevel <= this.startTreeLevel) || (!(this.currentTree.parent instanceof NetworkTreeItem)))
    {
      if (this.searchText != null)
      {
        if (!this.isCurrentTreeCached)
        {
          this.searchText = null;
          reloadCatalogItems();
        }
        return true;
      }
      return false;
    }
    NetworkTreeItem parentTree;
    // An automatically opened child goes up to its catalog's parent. leafLoaded is cleared, so
    // stopping at the catalog itself would open the child again.
    if (this.leafLoaded)
    {
      this.leafLoaded = false;
      parentTree = this.currentTree.parent.parent;
    }
    else if (this.archiveMode)
    {
      if ((this.currentTree instanceof AuthenticatedCatalog))
      {
        this.archiveMode = true;
        parentTree = this.currentTree.parent;
      }
      else
      {
        this.archiveMode = false;
        parentTree = this.currentTree;
      }
    }
    else
      parentTree = this.currentTree.parent;
    this.childLoadRequested = false;
    this.searchText = null;
    openTree(parentTree);
    return true;
  }

  /**
   * Stops the current key's task if it started before the last scroll. Before any scroll,
   * lastScrollTime is 0.
   */
  private void checkCatalogExpiry()
  {
    if ((this.catalogKey != null) && (AuthSessionManager.getInstance().isInitialized()))
    {
      NetworkTask loader = AuthSessionManager.getInstance().getTask(this.catalogKey);
      if ((loader != null) && (loader.startTime < this.lastScrollTime))
        loader.stop();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    super.onCreateOptionsMenu(paramMenu);
    // No menu is offered while a single book is shown.
    if ((this.currentTree instanceof AuthenticatedCatalog))
      return false;
    // Id 65537 opens the style dialog and 65540 starts a search. Id 65539 is handled in
    // onOptionsItemSelected but not added here.
    addMenuItem(paramMenu, 65537, "catalogStyle", R.drawable.ic_menu_view);
    addMenuItem(paramMenu, 65540, "networkSearch", R.drawable.ic_menu_search);
    AuthSessionManager.getInstance().createOptionsMenu(paramMenu, this.currentTree);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    super.onPrepareOptionsMenu(paramMenu);
    // AuthSessionManager decides whether the menu is shown at all. Only then are the two items set
    // up.
    if (AuthSessionManager.getInstance().prepareOptionsMenu(this, paramMenu, this.currentTree))
    {
      MenuItem localMenuItem = paramMenu.findItem(65537);
      boolean bool = false;
      if (!isRootLevel())
        bool = true;
      localMenuItem.setEnabled(bool);
      paramMenu.findItem(65540).setVisible(true);
      return true;
    }
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    // Case 65540 breaks out of the switch and reaches onSearchRequested after it.
    switch (paramMenuItem.getItemId())
    {
    default:
      if (AuthSessionManager.getInstance().runOptionsMenu(this, paramMenuItem, this.currentTree))
        return true;
      return super.onOptionsItemSelected(paramMenuItem);
    case 65537:
      showCatalogStyleDialog();
      return true;
    case 65539:
      startActivity(new Intent(getApplicationContext(), NetworkPreferenceActivity.class));
      return true;
    case 65540:
    }
    return onSearchRequested();
  }

  /**
   * Labels are ordered normal, grid, single, and the matching view mode values are 0, 2, 1. The
   * current mode is searched for in that array. For example, mode 2 checks index 1, "grid". A mode
   * not in the array gives -1, so no item is checked. ChoiceDialogListener gets the array to map
   * the chosen index back to a mode.
   */
  private void showCatalogStyleDialog()
  {
    ZLResource dialogResource = ZLResource.resource("dialog");
    ZLResource styleResource = dialogResource.getResource("catalogStyleDialog");
    ZLResource buttonResource = dialogResource.getResource("button");
    String[] arrayOfString = { styleResource.getResource("catalogNormal").getValue(), styleResource.getResource("catalogGrid").getValue(), styleResource.getResource("catalogSingle").getValue() };
    int[] arrayOfInt = { 0, 2, 1 };
    // Both arrays must stay index-aligned with three entries, the bound of the search loop below.
    if ((arrayOfString.length != 3) || (arrayOfInt.length != 3))
      throw new RuntimeException("ERROR: Number of styles differs from STYLE_NUMBER value.");
    int i = AuthSessionManager.getInstance().viewModeOption.getValue();
    int j = 0;
    while (true)
    {
      if (j >= 3)
      {
        j = -1;
        break;
      }
      if (i == arrayOfInt[j])
        break;
      ++j;
    }
    // The only button, labelled cancel, just closes the dialog.
    new AlertDialog.Builder(this).setTitle(styleResource.getResource("title").getValue()).setSingleChoiceItems(arrayOfString, j, new ChoiceDialogListener(this, arrayOfInt)).setPositiveButton(buttonResource.getResource("cancel").getValue(), null).create().show();
  }

  /**
   * Tears down a visible pane, then clears both flags and the view map so the next showBookInfo
   * rebuilds cover, header and info.
   */
  private void resetBookInfo()
  {
    if (this.bookInfoShown)
    {
      hideBookButtons();
      clearBookInfoViews();
      this.bookInfoShown = false;
    }
    this.bookInfoShown = false;
    this.bookHeaderShown = false;
    this.bookInfoViews = null;
  }

  /**
   * The cover and header are built once per tree. Buttons and info values refresh on every call,
   * but only while the tree is not cached. A cached tree hides buttons and info. With the argument
   * true, currentTree.parent must be a CatalogTree, whose issues are shown below.
   */
  void showBookInfo(boolean paramBoolean)
  {
    NetworkItem item = this.currentTree.getItem();
    if (!this.bookHeaderShown)
    {
      // Hides the archive title, container and header container first. showBookHeader makes the
      // header container visible again.
      setArchiveVisible(false);
      setArchiveCoversVisible(false);
      showBookCover(item);
      this.bookHeaderShown = true;
    }
    if (!this.isCurrentTreeCached)
    {
      showBookButtons(item, paramBoolean);
      if (!this.bookInfoShown)
      {
        showBookHeader(item);
        this.bookInfoShown = true;
      }
      updateBookInfo(item);
      if (paramBoolean)
      {
        showArchiveIssues((CatalogTree)this.currentTree.parent);
        getListView().invalidateViews();
        return;
      }
    }
    else if (this.bookInfoShown)
    {
      hideBookButtons();
      clearBookInfoViews();
      this.bookInfoShown = false;
    }
    getListView().invalidateViews();
  }

  /**
   * The cover is requested at two thirds of the screen. For example, a 1080×1920 display asks for
   * 720 wide and 1280 high. A LoadableImage gets a listener holding the view and yields no bitmap
   * now, so the view is hidden. Other images are decoded at once.
   */
  private final void showBookCover(NetworkItem item)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.network_book_cover);
    DisplayMetrics localDisplayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
    int i = 2 * localDisplayMetrics.heightPixels / 3;
    int j = 2 * localDisplayMetrics.widthPixels / 3;
    ZLImage localZLImage = NetworkTreeItem.createCover(item, j, i);
    Bitmap bitmap = null;
    if (localZLImage != null)
    {
      ImageManager imageManager = ImageManager.instance();
      ImageData imageData;
      if ((localZLImage instanceof LoadableImage))
      {
        LoadableImage loadableImage = (LoadableImage)localZLImage;
        loadableImage.setLoadListener(new CoverBitmapRunnable(this, loadableImage, imageManager, j, i, localImageView));
        imageData = null;
      }
      else
        imageData = imageManager.getImageData(localZLImage);
      if (imageData != null)
        bitmap = imageData.getBitmap(j, i);
    }
    if (bitmap != null)
    {
      localImageView.setImageBitmap(bitmap);
      localImageView.setVisibility(View.VISIBLE);
      return;
    }
    localImageView.setVisibility(View.GONE);
  }

  /**
   * Runs only while no views are built. It expects the provider to put at least one view in the
   * map, since the first next() call takes the header view. Both containers are hidden while they
   * are refilled.
   */
  private void showBookHeader(NetworkItem item)
  {
    if (this.bookInfoViews == null)
    {
      LinearLayout localLinearLayout1 = (LinearLayout)findViewById(R.id.network_book_header_container);
      localLinearLayout1.setVisibility(View.GONE);
      this.bookInfoViews = new LinkedHashMap();
      LinearLayout localLinearLayout2 = (LinearLayout)findViewById(R.id.network_book_info_container);
      localLinearLayout2.setVisibility(View.GONE);
      AuthSessionManager.getInstance().getActionProvider(item).fillLeafView(item, this, localLinearLayout2, this.bookInfoViews);
      Iterator localIterator = this.bookInfoViews.values().iterator();
      // Old header content is removed here, because clearBookInfoViews empties only the info
      // container.
      localLinearLayout1.removeAllViews();
      localLinearLayout1.addView((View)localIterator.next());
      localLinearLayout1.setVisibility(View.VISIBLE);
      while (localIterator.hasNext())
        localLinearLayout2.addView((View)localIterator.next());
      localLinearLayout2.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Does nothing until showBookHeader has built the views. The provider refreshes their values
   * using the downloader connection.
   */
  private void updateBookInfo(NetworkItem item)
  {
    if (this.bookInfoViews != null)
    {
      AuthSessionManager.getInstance().getActionProvider(item).updateInfoViews(item, this, this.downloaderConnection, this.bookInfoViews);
      ((LinearLayout)findViewById(R.id.network_book_info_container)).setVisibility(View.VISIBLE);
    }
  }

  private void clearBookInfoViews()
  {
    if (this.bookInfoViews != null)
    {
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.network_book_info_container);
      localLinearLayout.setVisibility(View.GONE);
      Iterator localIterator = this.bookInfoViews.values().iterator();
      while (localIterator.hasNext())
        localLinearLayout.removeView((View)localIterator.next());
      this.bookInfoViews = null;
    }
  }

  /**
   * With no action provider, the buttons keep their previous state. The cover is clickable when a
   * default action exists and, for a NetworkBookItem, the book is not busy. Up to four actions
   * fill the button slots, and any beyond four are dropped. Buttons whose action code is -1 stay
   * visible but disabled.
   */
  private final void showBookButtons(NetworkItem item, boolean paramBoolean)
  {
    ZLResource libraryResource = ZLResource.resource("networkLibrary");
    ItemActionProvider actions = AuthSessionManager.getInstance().getActionProvider(item);
    if (actions != null)
    {
      ImageView localImageView = (ImageView)findViewById(R.id.network_book_cover);
      ActionItem defaultAction = actions.getBookAction(item, this.downloaderConnection);
      boolean bool;
      if (defaultAction != null)
        bool = true;
      else
        bool = false;
      if ((item instanceof NetworkBookItem))
      {
        NetworkBookItem bookItem = (NetworkBookItem)item;
        bool &= (!AuthSessionManager.getInstance().isBusy(bookItem.id));
      }
      localImageView.setClickable(bool);
      localImageView.setFocusable(bool);
      // The && stops before reading code when defaultAction is null.
      localImageView.setOnClickListener(bool && defaultAction.code != -1 ? new ActionClickListener(this, actions, defaultAction, paramBoolean) : null);
      int[] arrayOfInt = new int[] { R.id.network_book_button0, R.id.network_book_button1, R.id.network_book_button2, R.id.network_book_button3 };
      LinkedList localLinkedList = new LinkedList();
      actions.collectActions(item, this.downloaderConnection, localLinkedList);
      // An odd number of actions leaves the second slot empty to center the buttons
      int i;
      // For example, three actions fill slots 0, 2 and 3, and one action fills slot 0. Both show
      // the spacers. Two or four actions fill slots from 0 with no gap.
      if ((localLinkedList.size() < arrayOfInt.length) && (localLinkedList.size() % 2 == 1))
        i = 1;
      else
        i = 0;
      int j = 0;
      Iterator localIterator = localLinkedList.iterator();
      while (localIterator.hasNext())
      {
        ActionItem action = (ActionItem)localIterator.next();
        if ((i != 0) && (j == 1))
          j++;
        if (j >= arrayOfInt.length)
          break;
        // The resource text's %s is replaced by the action argument when one is given.
        String str = action.argument == null ? libraryResource.getResource(action.resourceKey).getValue() : libraryResource.getResource(action.resourceKey).getValue().replace("%s", action.argument);
        int k = action.code;
        int m = j + 1;
        TextView localTextView2 = (TextView)findViewById(arrayOfInt[j]);
        localTextView2.setText(str);
        localTextView2.setVisibility(View.VISIBLE);
        localTextView2.setOnClickListener(new IndexClickListener(this, actions, k, paramBoolean));
        localTextView2.setEnabled(action.code != -1);
        j = m;
      }
      findViewById(R.id.network_book_left_spacer).setVisibility(i != 0 ? View.VISIBLE : View.GONE);
      findViewById(R.id.network_book_right_spacer).setVisibility(i != 0 ? View.VISIBLE : View.GONE);
      if (i != 0)
      {
        View localView1 = findViewById(arrayOfInt[1]);
        localView1.setVisibility(View.GONE);
        localView1.setOnClickListener(null);
      }
      // Slots after the last one filled are hidden and lose their listeners.
      for (; j < arrayOfInt.length; j++)
      {
        View localView3 = findViewById(arrayOfInt[j]);
        localView3.setVisibility(View.GONE);
        localView3.setOnClickListener(null);
      }
    }
  }

  private void hideBookButtons()
  {
    int[] arrayOfInt = { R.id.network_book_button0, R.id.network_book_button1, R.id.network_book_button2, R.id.network_book_button3 };
    int i = arrayOfInt.length;
    for (int j = 0; j < i; j++)
    {
      TextView localTextView = (TextView)findViewById(arrayOfInt[j]);
      localTextView.setVisibility(View.GONE);
      localTextView.setOnClickListener(null);
    }
    findViewById(R.id.network_book_left_spacer).setVisibility(View.GONE);
    findViewById(R.id.network_book_right_spacer).setVisibility(View.GONE);
  }

  /**
   * Each cover is a third of the screen width and 1.3 times as tall. For example, a width of 720
   * gives 240×312. When there is more than one child, the first is skipped. At most three covers
   * are filled: with five children, indices 1 to 3 are shown, and with one child, index 0 is
   * shown.
   */
  private void showArchiveIssues(CatalogTree catalogTree)
  {
    ((TextView)findViewById(R.id.network_book_archive_title)).setText(this.resource.getResource("archiveIssues").getValue());
    List localList = catalogTree.getChildren();
    int i = getWindowManager().getDefaultDisplay().getWidth() / 3;
    int j = i * 13 / 10;
    ImageView[] arrayOfImageView = { (ImageView)findViewById(R.id.network_archive_cover0), (ImageView)findViewById(R.id.network_archive_cover1), (ImageView)findViewById(R.id.network_archive_cover2) };
    int k = 0;
    Iterator localIterator = localList.subList(localList.size() > 1 ? 1 : 0, Math.min(localList.size(), 4)).iterator();
    while (localIterator.hasNext())
    {
      NetworkTreeItem tree = (NetworkTreeItem)localIterator.next();
      showArchiveCover(arrayOfImageView[k], tree.getItem(), i, j);
      ++k;
    }
    setArchiveVisible(true);
    setArchiveClickListener();
  }

  /**
   * Without a bitmap yet, a generated drawable a third of the requested size is shown. A
   * LoadableImage's listener receives the view it should fill.
   */
  private void showArchiveCover(ImageView paramImageView, NetworkItem item, int width, int height)
  {
    ZLImage localZLImage = NetworkTreeItem.createCover(item, width, height);
    Bitmap bitmap = null;
    if (localZLImage != null)
    {
      ImageManager imageManager = ImageManager.instance();
      ImageData imageData;
      if ((localZLImage instanceof LoadableImage))
      {
        LoadableImage loadableImage = (LoadableImage)localZLImage;
        loadableImage.setLoadListener(new CoverBitmapTask(this, loadableImage, imageManager, width, height, paramImageView));
        imageData = null;
      }
      else
        imageData = imageManager.getImageData(localZLImage);
      if (imageData != null)
        bitmap = imageData.getBitmap(width, height);
    }
    if (bitmap != null)
      paramImageView.setImageBitmap(bitmap);
    else
      paramImageView.setImageDrawable(createCoverDrawable(width / 3, height / 3));
  }

  private void setArchiveVisible(boolean paramBoolean)
  {
    findViewById(R.id.network_book_archive_title).setVisibility(paramBoolean ? View.VISIBLE : View.GONE);
    findViewById(R.id.network_book_archive_container).setVisibility(paramBoolean ? View.VISIBLE : View.GONE);
    findViewById(R.id.network_book_header_container).setVisibility(!paramBoolean ? View.GONE : View.VISIBLE);
  }

  /**
   * Hidden covers are View.INVISIBLE, so they still keep their layout space.
   */
  private void setArchiveCoversVisible(boolean paramBoolean)
  {
    findViewById(R.id.network_archive_cover0).setVisibility(paramBoolean ? View.VISIBLE : View.INVISIBLE);
    findViewById(R.id.network_archive_cover1).setVisibility(paramBoolean ? View.VISIBLE : View.INVISIBLE);
    findViewById(R.id.network_archive_cover2).setVisibility(!paramBoolean ? View.INVISIBLE : View.VISIBLE);
  }

  private void setArchiveClickListener()
  {
    findViewById(R.id.network_book_archive_container).setOnClickListener(new EmptyLeafClickListener(this));
  }

  @Override
  public boolean onSearchRequested()
  {
    // Search is refused for a cached tree or before any tree is shown.
    if ((this.isCurrentTreeCached) || (this.currentTree == null))
      return false;
    startSearch(null, false, null, false);
    return true;
  }

  @Override
  public void search(String paramString)
  {
    // Only the catalogue group needs a live connection to search.
    if ((this.catalogGroupKey.equals(ParkLink.getInstance().getCatalogueUrl())) && (!ConnectionChecker.getInstance().isConnected(true)))
    {
      UIUtil.showMessage(this, ZLResource.resource("dialog").getResource("networkError").getResource("searchNoConnection").getValue());
      return;
    }
    if ((paramString == null) || (paramString.length() == 0))
      return;
    // A category catalog gets a new search results tree under it. An existing search result is
    // replaced by a fresh one under its parent. Any other tree is climbed up to the start level
    // first.
    if (((this.currentTree.getItem() instanceof CategoryCatalog)) || ((this.currentTree.getItem() instanceof CategoryBooksCatalog)))
    {
      // currentTree is assigned directly here, so the previous tree's scroll position is not
      // recorded and catalogLevel is unchanged.
      this.currentTree = TreeFactory.createTree((CatalogTree)this.currentTree, new SearchResultsTree(this.currentTree.getItem().link, paramString));
    }
    else if ((this.currentTree.getItem() instanceof SearchResultsTree))
    {
      setCurrentTree(this.currentTree.parent);
      this.currentTree = TreeFactory.createTree((CatalogTree)this.currentTree, new SearchResultsTree(this.currentTree.getItem().link, paramString));
      this.catalogLevel = (-1 + this.currentTree.level);
    }
    else
    {
      while ((this.catalogLevel > this.startTreeLevel) && ((this.currentTree.parent instanceof NetworkTreeItem)))
      {
        setCurrentTree(this.currentTree.parent);
        this.catalogLevel = (-1 + this.currentTree.level);
      }
    }
    this.leafLoaded = false;
    this.archiveMode = false;
    if ((this.currentTree instanceof CatalogTree))
    {
      CatalogTree catalogTree = (CatalogTree)this.currentTree;
      catalogTree.needsReload = false;
      catalogTree.items.clear();
      catalogTree.invalidateChildren();
      this.searchText = paramString;
      // The manager is prepared before the tree is searched with the escaped text. searchText
      // keeps the raw text for the title.
      AuthSessionManager.getInstance().prepareSearch(this, getCatalogGroupKey(), this.currentTree);
      // Escape XML special characters in the query
      if (paramString.matches(".*[\\<\\>&?'\"]+.*"))
      {
        Map localHashMap = new HashMap(5);
        localHashMap.put('&', "&amp;");
        localHashMap.put('<', "&lt;");
        localHashMap.put('>', "&gt;");
        localHashMap.put('\'', "&apos;");
        localHashMap.put('"', "&quot;");
        StringBuilder localStringBuilder = new StringBuilder(paramString.length());
        char[] arrayOfChar = paramString.toCharArray();
        int i = arrayOfChar.length;
        for (int j = 0; j < i; j++)
        {
          Character localCharacter = arrayOfChar[j];
          if (localHashMap.containsKey(localCharacter))
            localStringBuilder.append((String)localHashMap.get(localCharacter));
          else
            localStringBuilder.append(localCharacter);
        }
        paramString = localStringBuilder.toString();
      }
      IssuesActionHandler.doSearch(this, catalogTree, paramString);
    }
  }

  /**
   * Action code 7 asks the catalog's handler for more items. Trees that are not catalogs report
   * true.
   */
  protected boolean loadNextPage()
  {
    if ((this.currentTree instanceof CatalogTree))
    {
      return ((IssuesActionHandler)AuthSessionManager.getInstance().getTreeActions(this.currentTree)).runAction(this, this.currentTree, 7);
    }
    return true;
  }

  public void markScrolled()
  {
    this.lastScrollTime = System.currentTimeMillis();
    this.scrolledFlag = true;
  }

  public void markPendingRefresh()
  {
    this.pendingRefresh = true;
  }

  /**
   * Each task gets its own new thread.
   */
  void runTask(Runnable task)
  {
    new Thread(task).start();
  }

  /**
   * Shows the rows in the view mode just chosen.
   */
  void applyViewMode()
  {
    ((ItemsAdapter)getListAdapter()).refreshItems();
  }

  /**
   * Repeats Back until goUpOneLevel reports that it did nothing.
   */
  final void goUpAllLevels()
  {
    while (goUpOneLevel());
  }

  /**
   * True if any tree from the current one up to the top level carries a
   * PeriodicalPublicationItem. The walk also stops where the parent is not a NetworkTreeItem.
   */
  public boolean isInArchiveTree()
  {
    for (NetworkTreeItem tree = this.currentTree; !(tree instanceof RootTree); tree = tree.parent)
    {
      if ((tree.getItem() instanceof PeriodicalPublicationItem))
        return true;
      if (!(tree.parent instanceof NetworkTreeItem))
        break;
    }
    return false;
  }
}
