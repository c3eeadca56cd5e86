/*
 * Base list activity for the catalog screens, which draws adapter rows of type 0 as text rows,
 * type 1 as a single cover cell and type 2 as a grid row of covers. It starts sign-in through a
 * shared AuthManager while AuthSessionManager is uninitialized, and listens to that manager
 * between onStart and onStop. It binds BookDownloaderService for the connection that the button
 * setup passes on. Cell sizes come from the display width on first use and stay cached until
 * resume or a configuration change. Row clicks and context menus go to the BaseTreeActions that
 * AuthSessionManager gives for an item.
 */
package org.geometerplus.android.fbreader.network;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.geometerplus.android.fbreader.covers.CoverManager;
import org.geometerplus.android.fbreader.tree.ResourceIconTree;
import org.geometerplus.fbreader.network.AuthInfo;
import org.geometerplus.fbreader.network.NetworkCatalogItem;
import org.geometerplus.fbreader.network.NetworkItem;
import org.geometerplus.fbreader.network.NetworkTreeItem;
import org.geometerplus.fbreader.network.tree.AuthenticatedCatalog;
import org.geometerplus.fbreader.network.parkreader.UserIssuesTree;
import org.geometerplus.fbreader.network.request.ParkLink;
import org.geometerplus.parkreader.R;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.ui.android.library.CrashHandler;

abstract class NetworkTreeActivity extends ListActivity implements AuthListener, NetworkUpdateListener {

    /**
     * Localized menu labels, button titles and the issue-count format are read from the
     * networkLibrary resource tree.
     */
    protected final ZLResource resource = ZLResource.resource("networkLibrary");
    /**
     * The task is static, so one sign-in task outlives a single activity instance: onResume
     * reattaches to it, and onDestroy detaches from it while sign-in is unfinished.
     */
    private static AuthManager authTask;
    
    /**
     * Created lazily at the current cover size; loadCover drops it and creates a new one when
     * reload is set.
     */
    private CoverManager coverManager;
    /**
     * Last orientation seen; it is set in onCreate and in onConfigurationChanged.
     */
    private Integer orientation;        
    /**
     * Fallback item for onContextItemSelected when a menu item carries no list position.
     */
    private NetworkTreeItem selectedItem;
        
    /**
     * A single runnable that invalidates the list's rows each time it runs.
     */
    private final Runnable refreshTask = new ActivityRefresher(this);
    
    /**
     * Bound in onCreate and passed to the action collectors in the button setup. It is unbound and
     * set to null in onDestroy.
     */
    public BookServiceConnection downloaderConnection; 

    /**
     * Cached sizes; -1 means "not yet computed". resetCachedSizes resets them all to -1.
     */
    private int cellWidth = -1;
    private int cellHeight = -1;
    private int columnCount = -1;
    private int gridCellWidth = -1;
    private int gridCellHeight = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_list_layout);
        
        // Sets the handler for uncaught exceptions on every thread that has no handler of its own,
        // not only on the UI thread.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        org.geometerplus.zlibrary.ui.android.util.ActivityInitializer.initialize(this);

        downloaderConnection = new BookServiceConnection();
        // BIND_AUTO_CREATE starts the service if it is not running. Android connects the binding
        // asynchronously, so rows drawn right after onCreate may see an unconnected connection.
        this.bindService(new Intent(getApplicationContext(), BookDownloaderService.class), downloaderConnection, Context.BIND_AUTO_CREATE);
        orientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onDestroy() {
        // Sign-in may still be running when this instance dies, so the shared task is given null
        // in place of this activity.
        if (!AuthSessionManager.getInstance().isInitialized() && (authTask != null)) {
            authTask.attach(null, null);
        }
        // Setting the field to null after unbinding means the service is unbound at most once.
        if (downloaderConnection != null) {
            this.unbindService(downloaderConnection);
            downloaderConnection = null;
        }
        super.onDestroy();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Pairing this with onStop means sign-in callbacks reach the activity only while it is
        // started.
        AuthSessionManager.getInstance().addListener(this);
    }

    @Override
    protected void onStop() {
        AuthSessionManager.getInstance().removeListener(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The display may have changed while paused, so the next drawn row recomputes every cached
        // size.
        this.resetCachedSizes();
        // Long presses on list rows go to this activity's onCreateContextMenu.
        this.getListView().setOnCreateContextMenuListener(this);
        // Before sign-in finishes, the first instance starts the shared AuthManager and later
        // instances reattach to it. Once sign-in has finished, every resume calls onLibraryLoaded
        // and onInitialized directly.
        if (!AuthSessionManager.getInstance().isInitialized()) {
            if (authTask == null) {
                authTask = new AuthManager(this, this);
                authTask.start();
            } else {
                authTask.attach(this, this);
            }
        } else {
            onLibraryLoaded();
            onInitialized();
        }
    }

    @Override
    public void onInitialized() {
    }
    
    /**
     * Returns false only when CoverManager cannot set a cover and a gray placeholder is drawn; an
     * icon tree always counts as having a cover. reload discards the manager, so a new one is
     * created with the given cover size.
     */
    private boolean loadCover(ImageView imageView, NetworkTreeItem tree, int coverWidth, int coverHeight, boolean reload) {
        boolean hasCover = true;
        if ( reload ) {
            coverManager = null;
        }
        if (coverManager == null) {
            coverManager = CoverManager.create(this, coverWidth, coverHeight);
        }
        if (tree instanceof ResourceIconTree) {
            imageView.setImageResource(((ResourceIconTree)tree).getIconResource());
        } else if (!coverManager.trySetCover(imageView, tree)) {
            imageView.setImageDrawable(createCoverDrawable(coverWidth, coverHeight));
            imageView.setVisibility(View.VISIBLE);
            hasCover = false;
        }
        return hasCover;
    }

    /**
     * Gray rounded frame drawn when no cover is available: corner radius 12 inside and out, a
     * 4-pixel inset on each side, and an intrinsic size equal to the cover's.
     */
    protected ShapeDrawable createCoverDrawable(int coverWidth, int coverHeight) {
        float[] outerR = new float[] {12, 12, 12, 12, 12, 12, 12, 12};
        RectF inset = new RectF(4, 4, 4, 4);
        ShapeDrawable res = new ShapeDrawable(new RoundRectShape(outerR, inset, outerR));
        res.getPaint().setColor(Color.GRAY);
        res.setIntrinsicWidth(coverWidth);
        res.setIntrinsicHeight(coverHeight);
        return res;
    }

    /**
     * Fills a cell's summary text and cover. A null or empty summary makes the text INVISIBLE, so
     * it still takes its layout space. The cover view is stretched to fill its parent and uses the
     * progress view as its placeholder. loadCover runs only when setCoverParams returns true.
     */
    private void setupCoverItem(View convertView, NetworkTreeItem item, int coverWidth, int coverHeight, boolean reload) {
        
        TextView childrenText = (TextView)convertView.findViewById(R.id.network_tree_item_childrenlist);
        String txt = item.getSummary();
        if ((txt != null) && (txt.length() > 0)) {
            childrenText.setText(txt);
            childrenText.setVisibility(View.VISIBLE);
        } else {
            childrenText.setVisibility(View.INVISIBLE);
        }
        
        ParkCoverView coverView = (ParkCoverView)convertView.findViewById(R.id.network_tree_item_icon);
        ViewGroup.LayoutParams coverParams = coverView.getLayoutParams();
        coverParams.width = ViewGroup.LayoutParams.FILL_PARENT;
        coverParams.height = ViewGroup.LayoutParams.FILL_PARENT;
        coverView.setPlaceholder(convertView.findViewById(R.id.network_tree_item_icon_progress));
        if (coverView.setCoverParams(coverWidth, coverHeight, item.getCover(coverWidth, coverHeight).getUrl())) {
            loadCover(coverView, item, coverWidth, coverHeight, reload);
        }
    }   
    
    private View createSingleItemView(View convertView, ViewGroup parent, NetworkTreeItem tree) {

        boolean reload = false;
        
        // A view tagged StatusView is never reused; a fresh single-item layout is inflated in its
        // place.
        if ((convertView == null) || "StatusView".equals(convertView.getTag())) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.network_tree_item_single, parent, false);
        }
        
        View cell = convertView.findViewById(R.id.network_tree_item_cell_1);
        // Hides both buttons first, so a reused view shows only the buttons that setupItemButtons
        // turns on for this item.
        hideButtons(cell);
        
        // Runs on the first row after a reset. The width is the display width times the cell's
        // weight over the row's weight sum, and the height is 13/10 of the width. For example, a
        // 480-pixel display with weight 1 of sum 2 gives 240 by 312. reload makes loadCover create
        // a new CoverManager at this size.
        if (cellWidth == -1) {
            float weightVal = ((LinearLayout.LayoutParams)cell.getLayoutParams()).weight;
            float weightSum = ((LinearLayout)cell.getParent()).getWeightSum();
            cellWidth = (int)(((float)getWindowManager().getDefaultDisplay().getWidth()) * weightVal / weightSum);
            cellHeight = cellWidth * 13 / 10;
            reload = true;
        }
        setupCoverItem(cell, tree, cellWidth, cellHeight, reload);
        
        setupItemButtons(cell, tree);
        cell.setOnClickListener(new TreeItemClickListener(this, tree));
        
        return convertView;
    }
    
    // 1 when the display is wider than high, else 0
    public int getOrientation(){
    	 Display display=getWindowManager().getDefaultDisplay();  
    	  int orientation;  
    	  if (display.getWidth() > display.getHeight())
    	  { orientation=1;}
    	  else
    	  { orientation=0;}
    	  return orientation;
    }
    /**
     * Portrait gives 2 columns. Landscape gives 2 * width / height, e.g. 800x480 gives 1600 / 480
     * = 3. The result is cached until resetCachedSizes resets it.
     */
    private int getColumnCount() {
        if (columnCount == -1) {
            Display display = getWindowManager().getDefaultDisplay();
            switch(getOrientation()) {
               	case 1:
                    columnCount = (display.getWidth() * 2) / (display.getHeight());
                    break;
                default:
                    columnCount = 2;
                    break;
            }
        }
        return columnCount;
    }

    /**
     * Lays out one row of covers, one cell per array slot. A null slot becomes an empty
     * FrameLayout, so the other covers keep their column widths.
     */
    private View createGridItemView(View gridView, ViewGroup parent, NetworkTreeItem[] trees) {
        
        LinearLayout grid = null;
        View itemView;

        // Reuses the row unless it is missing or tagged StatusView.
        if ((gridView != null) && !"StatusView".equals(gridView.getTag())) {
            itemView = gridView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            itemView = inflater.inflate(R.layout.network_tree_item_grid, parent, false);
        }
        System.err.println("setupItemViewGrid with convertView = " + gridView);

        // Only a LinearLayout row is filled; any other view makes the method return null.
        if (itemView instanceof LinearLayout) {
            grid = (LinearLayout)itemView;
            
            boolean reload = false;
            // Each cell gets weight 1/n and a share of the display width divided by n. The padding
            // is 8 pixels per cover in the row.
            int coverCount = trees.length;
            float cellWeight = 1.0F / coverCount;
            int totalWidth = (int)((float)getWindowManager().getDefaultDisplay().getWidth() * cellWeight);
            int padding = 2 * 4 * coverCount;
            
            // Runs on the first grid row after a reset: the cell width is the share minus three
            // paddings. For example, a 480-pixel display with 2 covers gives a 240 share and
            // padding 16, so the width is 240 - 48 = 192 and the height is 192 * 13 / 10 = 249.
            if (gridCellWidth == -1) {
                reload = true;
                gridCellWidth = totalWidth - 3 * padding;
                gridCellHeight = gridCellWidth * 13 / 10;
            }

            // A reused row with a different number of children is emptied, so every cell below it
            // is freshly inflated.
            if (coverCount != grid.getChildCount()) {
                grid.removeAllViews();
            }
            System.err.println("Setting up: " + gridCellWidth + "X" + gridCellHeight);
            for (int i = 0; i < coverCount; ++i) {

                NetworkTreeItem tree = trees[i];
                // getChildAt returns null past the last child, so a row that is too short gets
                // newly inflated cells.
                View childView = grid.getChildAt(i);
                View cellView;

                if (tree != null) {
                    // An empty FrameLayout left from a null slot cannot show a cover, so it is
                    // removed and an inflated cell takes its place.
                    if (childView instanceof FrameLayout) {
                        grid.removeView(childView);
                        childView = null;
                    }
                    if (childView != null) {
                        cellView = childView;
                    } else {
                        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                        cellView = inflater.inflate(R.layout.network_tree_item_cell, parent, false);
                    }
                    setupCoverItem(cellView, tree, gridCellWidth, gridCellHeight, reload);
                    // A reused cell may still show another item's buttons, as in a single row.
                    hideButtons(cellView);
                    setupItemButtons(cellView, tree);
                    cellView.setOnClickListener(new CellClickListener(this, tree));

                    cellView.setFocusable(true);
                    cellView.setLongClickable(false);
                    // Each cell builds its own menu through ContextMenuCreator. A grid row holds
                    // several items under one list position, so the list's row menu cannot tell
                    // them apart.
                    cellView.setOnCreateContextMenuListener(new ContextMenuCreator(this, tree));
                } else {
                    if ( childView != null ) {
                        grid.removeView(childView);
                    }
                    childView = null;
                    cellView = new FrameLayout(parent.getContext());
                }

                // Filled and empty cells get the same weight, so the columns stay equal.
                cellView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, cellWeight));
                cellView.setPadding(padding, padding, padding, padding);

                // Reused children are already in the row; a new cell takes the place of the one it
                // replaced.
                if (childView == null) {
                    grid.addView(cellView, i);
                }                
            }
        }
        return grid;
    }

	/**
	 * Picks the button set by the catalog's group key: ParkLink's held URL gets hold buttons, its
	 * mine URL gets issue buttons, and any other key gets none. The cast requires this activity to
	 * be a NetworkCatalogActivity.
	 */
	private void setupItemButtons(View cellView, NetworkTreeItem item) {
		NetworkCatalogActivity activity = (NetworkCatalogActivity)this;
		if (activity.getCatalogGroupKey().equals(ParkLink.getInstance().getHeldUrl())) {
			setupHoldButtons(cellView, item);
		} else if (activity.getCatalogGroupKey().equals(ParkLink.getInstance().getMineUrl())) {
			setupIssueButtons(cellView, item);
		}
	}

    /**
     * Only authenticated catalog items get hold buttons. The item's provider collects its actions,
     * and each action is placed by its code: 10 on the orange button, and 1, 3, 7 and 11 on the
     * green one. Each action shows its own title, or the localized text for its resource key when
     * the title is null.
     */
    private void setupHoldButtons(View cellView, NetworkTreeItem item) {
        if ((item instanceof AuthenticatedCatalog) && (this instanceof NetworkCatalogActivity)) {
            NetworkItem net = item.getItem();
            ItemActionProvider actionProvider = AuthSessionManager.getInstance().getActionProvider(net);
            LinkedList<ActionItem> buttons = new LinkedList<ActionItem>();
            // The order of the collected list matters: when two actions map to the same button,
            // the later one's text and listener replace the earlier one's.
            actionProvider.collectActions(net, downloaderConnection, buttons);
            Iterator< ActionItem > itr = buttons.iterator();
            while (itr.hasNext()) {
                ActionItem action = itr.next();
                String title = action.title;
                if (title == null) {
                    title = resource.getResource(action.resourceKey).getValue();
                }
                Button b = null;
                boolean busy = false;
                switch (action.code) 
                {
                case 10:
                    b = (Button)cellView.findViewById(R.id.network_tree_item_cell_btn_orange);
                    break;
                case 1:
                case 3:
                case 7:
                case 11:
                    b = (Button)cellView.findViewById(R.id.network_tree_item_cell_btn_green);
                    // For an AuthInfo item, the busy state comes from AuthSessionManager by the
                    // item's id.
                    if (net instanceof AuthInfo) {
                        AuthInfo auth = (AuthInfo)net;
                        busy = AuthSessionManager.getInstance().isBusy(auth.id);
                        b.setEnabled(!busy);
                    } 
                    break;
                }

                if (b != null) {
                    b.setText(title);
                    b.setVisibility(View.VISIBLE);
                    b.setOnClickListener(new HoldButtonListener(this, actionProvider, item, action.code));
                    // -1 marks an unavailable action; a busy issue's green button stays disabled
                    b.setEnabled((action.code != -1) && !busy);
                } else {
                	// A code with no button ends the loop, so actions after it get no button.
                	Log.w("park", "null button in setupHoldedButtons()");
                    break;
				}
            }
        }
    }

    /**
     * The catalog-item check runs first. A catalog item gets a single green button labeled with
     * its issue count (0 unless the item is a UserIssuesTree), and the button runs the default
     * issues action. Otherwise an authenticated catalog gets its archive actions on the green and
     * orange buttons, in that order.
     */
    private void setupIssueButtons(View cellView, NetworkTreeItem item) {
        int btnCount = 2;
        int[] btnIds = { R.id.network_tree_item_cell_btn_green, R.id.network_tree_item_cell_btn_orange };

        if ((item.getItem() instanceof NetworkCatalogItem) && (this instanceof NetworkCatalogActivity)) {
            int count = 0;
            NetworkCatalogActivity activity = (NetworkCatalogActivity) this;
            NetworkCatalogItem catalogItem = (NetworkCatalogItem) item.getItem();
            if (catalogItem instanceof UserIssuesTree) {
                count = ((UserIssuesTree)catalogItem).getIssueCount();
            }
            IssuesActionHandler issuesHandler = (IssuesActionHandler)AuthSessionManager.getInstance().getTreeActions(item);
            // issuesStackCount is a format string whose placeholder takes the count as text; for
            // example, count 3 is passed as "3".
            String title = String.format(resource.getResource("issuesStackCount").getValue(), "" + count);
            Button btn = (Button) cellView.findViewById(btnIds[0]);
            btn.setText(title);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new IssuesButtonListener(this, issuesHandler, item));
        } else if ((item instanceof AuthenticatedCatalog) && (this instanceof NetworkCatalogActivity)) {
			NetworkTreeActions bookHandler = (NetworkTreeActions) AuthSessionManager
					.getInstance().getTreeActions(item);
			NetworkItem net = item.getItem();
			List<ActionItem> buttons = bookHandler.getArchiveActions(net,
					downloaderConnection);
			LinearLayout layout = (LinearLayout) cellView
					.findViewById(R.id.network_tree_item_cell_btns);
			// Sets the button container to vertical, so the two archive buttons stack.
			layout.setOrientation(LinearLayout.VERTICAL);
			// Any number of actions other than two leaves both buttons hidden, as the caller's
			// hideButtons left them.
			if ((buttons.size() == btnCount)) {
				for (int i = 0; i < buttons.size(); i++) {
					ActionItem actionItem = buttons.get(i);
					Button b = (Button) cellView.findViewById(btnIds[i]);
					// Only AuthInfo items have their enabled state set; for other items it is left
					// as the view had it.
					if (net instanceof AuthInfo) {
						AuthInfo auth = (AuthInfo) net;
						b.setEnabled(!AuthSessionManager.getInstance().isBusy(auth.id));
					}
					b.setText(resource.getResource(actionItem.resourceKey).getValue());
					b.setVisibility(View.VISIBLE);
					b
							.setOnClickListener(new ActionButtonListener(
									this, bookHandler, item, actionItem));
				}
			}
		}
	}

    /**
     * GONE rather than INVISIBLE, so hidden buttons take no space in the cell.
     */
    private void hideButtons(View view) {
        view.findViewById(R.id.network_tree_item_cell_btn_green).setVisibility(View.GONE);
        view.findViewById(R.id.network_tree_item_cell_btn_orange).setVisibility(View.GONE);
    }
                
    /**
     * Text-only row showing the name and a summary line. In the mine catalog, a catalog item's
     * summary is replaced by its issue count, worked out as for the issue button.
     */
    private View createListItemView(View convertView, ViewGroup parent, NetworkTreeItem tree) {
        
        if ((convertView == null) || "StatusView".equals(convertView.getTag())) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.network_tree_item_list, parent, false);
        }

        TextView text = (TextView)convertView.findViewById(R.id.network_tree_item_name);
        TextView childrenText = (TextView)convertView.findViewById(R.id.network_tree_item_childrenlist);
        text.setText(tree.getName());

        String txt = tree.getSummary();
        if (((NetworkCatalogActivity)this).getCatalogGroupKey().equals(
				ParkLink.getInstance().getMineUrl())
				&& tree.getItem() instanceof NetworkCatalogItem) {
            int count = 0;
            NetworkCatalogItem catalogItem = (NetworkCatalogItem) tree.getItem();
            if (catalogItem instanceof UserIssuesTree) {
                count = ((UserIssuesTree)catalogItem).getIssueCount();
            }
            txt = String.format(resource.getResource("issuesStackCount").getValue(), "" + count);
        }
        	
        // A null or empty summary is set to GONE, so the row shrinks to the name alone.
        if ((txt != null) && (txt.length() > 0)) {
            childrenText.setText(txt);
            childrenText.setVisibility(View.VISIBLE);
        } else {
            childrenText.setVisibility(View.GONE);
        }
        
        return convertView;
    }
    
    /**
     * Span per row type: grid rows (type 2) span the current column count, and every other type
     * spans 1.
     */
    protected int getItemSpan(int type) {
        switch (type) {
            case 0:
                return 1;
            case 1:
                return 1;
            case 2:
                return getColumnCount();
            default:
                return 1;
        }
    }
    
    /**
     * Dispatches by row type. A grid row's adapter entry must be an array of tree items, which may
     * contain null slots; the other types take a single tree item. Unknown types return null.
     */
    protected View getItemView(View convertView, ViewGroup parent, BaseAdapter adapter, int position, int type) {
        switch (type) {
            case 0:
                return createListItemView(convertView, parent, (NetworkTreeItem)adapter.getItem(position));
            case 1:
                return createSingleItemView(convertView, parent, (NetworkTreeItem)adapter.getItem(position));
            case 2:
                return createGridItemView(convertView, parent, (NetworkTreeItem[])adapter.getItem(position));
            default:
                return null;
        }
    }

    /**
     * Called on resume and on configuration change, so the next drawn rows recompute their sizes
     * and pass reload to loadCover.
     */
    private void resetCachedSizes() {
        cellHeight = cellWidth = -1;
        columnCount = gridCellHeight = gridCellWidth = -1;
        
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rows drawn after a rotation then use the new display width and column count.
        this.resetCachedSizes();
        orientation = newConfig.orientation;
    }

    @Override
    public boolean onSearchRequested() {
	// Returning false means the search key opens no search on these screens.
	return false;
    }

    protected MenuItem addMenuItem(Menu menu, int accelerator, String text, int icon) {
        // The accelerator becomes the menu item's id, and the label comes from the menu resource
        // under text.
        return menu.add(0, accelerator, 0, resource.getResource("menu").getResource(text).getValue()).setIcon(icon);
    }
       
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // A list row's actions, as ContextMenuCreator builds them for a grid cell;
        // onContextItemSelected runs the chosen one by the row's position.
        final Object o = getListAdapter().getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
        if (o instanceof NetworkTreeItem) {
            final BaseTreeActions bookActions = AuthSessionManager.getInstance().getTreeActions((NetworkTreeItem)o);
            if (bookActions != null) {
                bookActions.buildContextMenu(this, menu, (NetworkTreeItem)o);
            }
        }
    }

    protected NetworkTreeItem getSelectedItem() {
        return selectedItem;
    }

    protected void setSelectedItem(final NetworkTreeItem item) {
        selectedItem = item;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        NetworkTreeItem tree = null;
        // Menu info carries the list position of a long-pressed row; without it, the item set by
        // setSelectedItem is used.
        if ((item != null) && (item.getMenuInfo() != null)) {
            int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            Object o = getListAdapter().getItem(position);
            // A grid row's entry is an array rather than a tree item, so it falls through to the
            // default handling.
            tree = (o instanceof NetworkTreeItem) ? (NetworkTreeItem) o : null;
        } else {
            tree = getSelectedItem();
        }
        if (tree != null) {
            BaseTreeActions bookActions = AuthSessionManager.getInstance().getTreeActions(tree);
            if (bookActions != null) {
                // Only a handled action returns here; an unhandled one goes on to the platform
                // default.
                if (bookActions.runAction(this, tree, item.getItemId())) {
                    return true;
                }
            }
        }
        return super.onContextItemSelected(item); 
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object o = this.getListAdapter().getItem(position);
        // Grid rows are arrays and are skipped here; their cells get CellClickListener instead.
        if (o instanceof NetworkTreeItem) {
            this.processItemClick((NetworkTreeItem)o, l, v, false);
        }
    }
    /**
     * Asks the item's actions for a default code. -2 opens the context menu on the clicked view,
     * and other negative codes do nothing. A non-negative code runs after a yes in a confirmation
     * dialog when the actions supply a question, and at once otherwise.
     */
    protected void processItemClick(final NetworkTreeItem tree, final ListView l, final View v, boolean childLoadRequested) { 
        final BaseTreeActions bookActions = AuthSessionManager.getInstance().getTreeActions(tree);
        if (bookActions != null) {
            int actionCode = bookActions.getDefaultActionCode(this, tree);
            final String question = bookActions.getConfirmQuestion(tree, actionCode);
            // -2 asks for the context menu
            if (actionCode == -2) {
                l.showContextMenuForChild(v);
            } else if (actionCode >= 0) {
                if (question != null) {
                    final ZLResource buttonResource = ZLResource.resource("dialog").getResource("button");
                    // The no button has no listener, so it only dismisses the dialog.
                    new AlertDialog.Builder(this)
                    .setTitle(tree.getName())
                    .setMessage(question)
                    .setIcon(0)
                    .setPositiveButton(buttonResource.getResource("yes").getValue(), new DialogOptionListener(this, bookActions, tree, actionCode))
                    .setNegativeButton(buttonResource.getResource("no").getValue(), null)
                    .create().show();
                } else {
                    NetworkCatalogActivity activity = (NetworkCatalogActivity)this;
                    
                    // In the mine catalog, the flag records whether the click came from a cell
                    // listener (true) or a plain list row (false) before the action runs.
                    if (activity.getCatalogGroupKey().equals(ParkLink.getInstance().getMineUrl())) {
                        activity.childLoadRequested = childLoadRequested;
                    }

                    bookActions.runAction(this, tree, actionCode);
                }
            }
        }
    }
    
}
