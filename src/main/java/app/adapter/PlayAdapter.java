/*
 * Supplies play cells to a paged drag-and-drop grid of playback windows. The constructor fixes the
 * page count, from the highest device key or from lastPageSize, and reports the cells per page to
 * the SettingListener. getCell binds each cell to the window layout, a stored preview layout and
 * the player core for its window index. It also records the cell layouts per page so that
 * onCellMoved can swap them. startPlay and refresh pass the autoPlay flag to the listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import app.play.listener.SettingListener;
import app.play.model.DeviceInfo;
import app.play.model.ItemList;
import app.play.model.LayoutHelper;
import app.play.model.PagePosition;
import app.play.model.PlayerCache;
import app.play.model.PreviewLayoutHolder;

import com.taltalia.eye.fragment.PlaybackFragment;
import com.taltalia.eye.utils.Logger;
import com.taltalia.eye.widget.playwindow.PagedDragDropGrid;
import com.taltalia.eye.widget.playwindow.PlayCell;
import com.taltalia.eye.widget.playwindow.PlayCellAdapter;
import com.tvviewer.eye.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PlayAdapter implements PlayCellAdapter {

	private List<ItemList> pages = new ArrayList<ItemList>();

	private int lastPageIndex = -1;
	private int pageSize;
	/**
	 * This is the truncated square root of cells per page (4 gives 2, 9 gives 3). It is returned
	 * as both the window count and the page capacity.
	 */
	private int gridSize = -1;
	private ItemList currentPage = null;
	private LayoutHelper window;
	private LayoutInflater inflater;
	private PlayerCache playerCache;
	private SettingListener listener;
	private boolean autoPlay = false;
	/**
	 * This single PagePosition is updated in place and handed to every cell's setPosition, so it
	 * holds the values of the latest getCell call.
	 */
	private PagePosition cellInfo = null;

	public PlayAdapter(Context context, LayoutHelper window, PagedDragDropGrid grid, ConcurrentHashMap<Integer, DeviceInfo> devicelist, PlayerCache playerCache, SettingListener listener, boolean autoPlay, int lastPageSize) {
		super();
		this.window = window;
		this.gridSize = (int) Math.sqrt(window.getCellsPerPage());
		this.playerCache = playerCache;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
		this.autoPlay = autoPlay;
		// Pages are counted from the highest key plus one, not from the map size. Keys {0, 5} with
		// 4 cells per page give num 6 and 6/4+1 = 2 pages. Keys 0 to 7 give num 8, and 8%4 == 0
		// gives 2 pages. An empty map gives num 1 and therefore 1 page.
		int num = 0;
		for (int key : devicelist.keySet()) {
			if (key > num)
				num = key;
		}
		num++;
		int number_per_page = window.getCellsPerPage();
		// A positive lastPageSize overrides the computed count.
		if (lastPageSize > 0)
			pageSize = lastPageSize;
		else
			pageSize = ((num != 0 && num % number_per_page == 0) ? (num / number_per_page) : (num / number_per_page + 1));

		Logger.debug("PlayAdapter pageSize = " + pageSize + ";lastPageSize=" + lastPageSize + "devicelist.size(): " + devicelist.size());
		reportPageCount();
	}

	private ItemList getPage(int index) {
		return pages.get(index);
	}

	@Override
	public PlayCell getCell(int page, int position, int windowIndex, PlayCell convertView) {
		CellHolder holder = null;
		if (convertView == null) {
			convertView = (PlayCell) inflater.inflate(R.layout.item_play, null);
			holder = new CellHolder();
			holder.cellView = (RelativeLayout) convertView.findViewById(R.id.rl);
			convertView.setTag(holder);
		} else {
			holder = (CellHolder) convertView.getTag();
		}
		if (cellInfo == null) {
			cellInfo = new PagePosition(page, position, windowIndex);
		} else {
			cellInfo.update(page, position, windowIndex);
		}
		convertView.setOnLayoutListener(listener);
		convertView.setWindow(window);
		convertView.setPosition(cellInfo);
		// The preview layout is the one stored for this window index by an earlier getCell call
		// (see the put at the end of this method).
		convertView.bindPreview(playerCache.getIconLayouts().get(windowIndex), holder.cellView);
		// In picture mode, a core is attached only once playableMap has entries, and then only for
		// window indices below 4 whose entry is false. Outside picture mode every cell gets the
		// core for its window index.
		if (PlaybackFragment.isPicMode) {
			if (PlaybackFragment.playableMap.size() != 0) {
				if (windowIndex < 4) {
					if (!PlaybackFragment.playableMap.get(windowIndex))
						convertView.setPlayerCore(playerCache.getCores().get(windowIndex));
				}
			}
		} else {
			convertView.setPlayerCore(playerCache.getCores().get(windowIndex));
		}
		// A binding pass (the grid's setAdapter, also on a rebuild) starts at page 0's first cell, so
		// the pages of an earlier pass are dropped. A new page is started whenever the page index
		// differs from the previous call, so cells must arrive grouped by page.
		if (page == 0 && position == 0) {
			pages.clear();
			lastPageIndex = -1;
		}
		if (lastPageIndex != page) {
			currentPage = new ItemList();
			lastPageIndex = page;
			pages.add(currentPage);
		}
		// Items are appended in arrival order, so their order within a page follows call order,
		// not the position argument.
		currentPage.addItem(new PreviewLayoutHolder(holder.cellView, null));
		// The layout is stored under its window index so the next binding of that index can pass
		// it to bindPreview.
		playerCache.getIconLayouts().put(windowIndex, holder.cellView);
		return convertView;
	}

	@Override
	public int getPageCount() {
		return pageSize;
	}

	@Override
	public int getWindowCount() {
		return gridSize;
	}

	@Override
	public int getPageCapacity() {
		return gridSize;
	}

	@Override
	public int getCellCount() {
		return 1;
	}

	@Override
	public boolean hasPendingChange() {
		return true;
	}

	@Override
	public void onCellMoved(int pageIndex, int oldCellPosition, int newCellPosition) {
		// The page index refers to pages in the order getCell created them in the last binding pass.
		getPage(pageIndex).swapItems(oldCellPosition, newCellPosition);
	}

	class CellHolder {
		RelativeLayout cellView;
	}

	public void startPlay() {
		if (listener != null)
			listener.onEnabledChanged(autoPlay);
		else
			Logger.warn("Listener is null");
	}

	@Override
	public int getPageSize(int page) {
		// Every page reports the same size, whatever its index.
		return window.getCellsPerPage();
	}

	/**
	 * This is public so the cells-per-page value can be reported again after construction.
	 */
	public void reportPageCount() {
		if (listener != null)
			listener.onModeChanged(window.getCellsPerPage());
		else
			Logger.warn("Listener is null");
	}

	@Override
	public void refresh() {
		startPlay();
	}
}
