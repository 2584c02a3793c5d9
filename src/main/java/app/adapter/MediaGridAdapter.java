/*
 * Supplies a sticky-header grid of media thumbnails grouped into sections, and in edit mode tracks
 * a selection of items by path. getView binds only a placeholder image and tags each thumbnail
 * with its path. Real bitmaps are loaded by loadVisibleThumbnails, which runs from onScroll while
 * firstEnter is set and from onScrollStateChanged when scrolling stops. Bitmaps come from
 * BitmapCache either at once or through a callback, and both routes end in setThumbnail, which
 * finds the target view by its path tag. Selection changes are reported to the
 * IndexedValueListener as a count together with the selected path list.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.play.listener.IndexedValueListener;
import app.play.model.EditMode;
import app.play.model.ImageItem;

import com.taltalia.eye.image.BitmapCache;
import com.taltalia.eye.image.MyImageView;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.Logger;
import com.taltalia.eye.widget.stickygridheaders.GridHeaderCallback;
import com.taltalia.eye.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.taltalia.eye.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tvviewer.eye.R;

import java.util.ArrayList;
import java.util.List;

public class MediaGridAdapter extends BaseAdapter implements GridHeaderCallback, OnScrollListener {
	private Context context;
	private LayoutInflater inflater;
	private List<ImageItem> items;

	/**
	 * These fields hold the last window reported by onScroll; onScrollStateChanged reuses them
	 * because its callback carries no positions.
	 */
	private int firstVisible;
	private int visibleCount;

	/**
	 * This holds the size last reported by any thumbnail's onMeasured and is passed to BitmapCache
	 * as the target size. It stays (0, 0) until a thumbnail has been measured.
	 */
	private Point measuredSize = new Point(0, 0);

	private StickyGridHeadersGridView gridView;
	private EditMode mode;
	private IndexedValueListener itemSelectListener;
	/**
	 * Selection is keyed by path rather than position, so it stays with an item when views are
	 * recycled. Duplicates are kept out by the contains checks before each add.
	 */
	private List<String> selectedPaths = new ArrayList<String>();
    /**
     * When this is true, the next onScroll that sees visible items loads their thumbnails once and
     * clears the flag. Layout changes, selectAll, selectItem and setMode set it again.
     */
    public boolean firstEnter = true;
    
	public MediaGridAdapter(Context context, List<ImageItem> items, StickyGridHeadersGridView gridView, EditMode mode) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.gridView = gridView;
		this.mode = mode;
		// Scroll callbacks drive all thumbnail loading, so the adapter must be built with the grid
		// that will display it.
		gridView.setOnScrollListener(this);
		gridView.addOnLayoutChangeListener(layoutChangeListener);
	}

	private OnLayoutChangeListener layoutChangeListener = new OnLayoutChangeListener(){

		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// A change of bounds, such as a resize, moves recycled views to other positions, so
			// the next onScroll must reload the visible thumbnails.
			if(oldBottom != bottom || left != oldLeft || right != oldRight || top != oldTop){
				Logger.debug("onLayoutChange");
				firstEnter = true;
			}
		}
		
	};
	
	/**
	 * Unless this is called, the listener stays registered on the grid after the adapter is
	 * dropped.
	 */
	public void unregisterLayoutListener(){
		gridView.removeOnLayoutChangeListener(layoutChangeListener);
	}
	
	public void setOnItemSelectorListener(IndexedValueListener listener) {
		this.itemSelectListener = listener;
	}

	public void setItems(List<ImageItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public ImageItem getItem(int position) {
		
		return items.get(position);
	}

	/**
	 * The selection is cleared without a redraw or listener report; icons and filters are updated
	 * on the next getView.
	 */
	public void clearSelection(){
		selectedPaths.clear();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			holder = new ItemHolder();
			convertView = inflater.inflate(R.layout.file_grid_item, parent, false);
			holder.thumbnail = (MyImageView) convertView.findViewById(R.id.grid_item);
			holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_item_select);
			holder.videoBg = (ImageView) convertView.findViewById(R.id.iv_video_bg);
			convertView.setTag(holder);
			// The listener is attached only to newly inflated views, and recycled views keep it.
			holder.thumbnail.setOnMeasureListener(new MyImageView.OnMeasureListener() {
				@Override
				public void onMeasured(int width, int height) {
					measuredSize.set(width, height);
				}
			});
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		// Each bind installs a new click listener that captures this position's path and holder,
		// replacing the listener of the item the recycled view showed before.
		if (mode == EditMode.Edit) {
			final String path = items.get(position).getPath();
			holder.selectIcon.setVisibility(View.VISIBLE);
            
			final ItemHolder clickHolder = holder;
			
			holder.thumbnail.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// A tap toggles the item. On an unselected item it adds the path, shows the
					// selected icon and dims the image; a second tap removes the path and clears
					// the filter. The listener receives the adapter's own list object.
					if (selectedPaths.contains(path)) {
						selectedPaths.remove(path);
						clickHolder.selectIcon.setImageResource(R.drawable.picture_unselected);
						clickHolder.thumbnail.clearColorFilter();
					} else {
						selectedPaths.add(path);
						clickHolder.selectIcon.setImageResource(R.drawable.pictures_selected);
						dimImage(clickHolder.thumbnail);
					}
					if (itemSelectListener != null){
						itemSelectListener.onIndexedValue(selectedPaths.size(), selectedPaths);
					}
				}
			});
			
			// The selection state is reapplied because a recycled view may still carry another
			// item's icon and filter.
			if (selectedPaths.contains(path)) {
				holder.selectIcon.setImageResource(R.drawable.pictures_selected);
				dimImage(holder.thumbnail);
			} else {
				holder.selectIcon.setImageResource(R.drawable.picture_unselected);
				holder.thumbnail.clearColorFilter();
			}
		} else {
			holder.selectIcon.setVisibility(View.GONE);
			holder.thumbnail.clearColorFilter();
			// This turns off the clickability that an earlier edit-mode binding enabled by setting
			// a click listener.
			holder.thumbnail.setClickable(false);
		}
		// The path tag lets setThumbnail find this view with findViewWithTag. Every bind resets
		// the view to the placeholder and hides the video badge until a bitmap arrives.
		String path = getItem(position).getPath();
		holder.thumbnail.setTag(path);
		holder.thumbnail.setImageResource(R.drawable.friends_sends_pictures_no);
		holder.videoBg.setVisibility(View.GONE);
		Logger.debug("getview");
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Items with equal section values are placed under one header.
		return items.get(position).getSection();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderHolder holder;
		if (convertView == null) {
			holder = new HeaderHolder();
			convertView = inflater.inflate(R.layout.file_grid_header, parent, false);
			holder.title = (TextView) convertView.findViewById(R.id.header);
			convertView.setTag(holder);
		} else {
			holder = (HeaderHolder) convertView.getTag();
		}
		// The header text is the time of the item at the given position.
		holder.title.setText(items.get(position).getTime());
		return convertView;
	}

	// Marks a selected image with a colour filter.
	public void dimImage(ImageView image) {  
        // The filter is built from CommonUtils's scale matrix with -0.5; clearColorFilter removes
        // it again.
        ColorMatrix cm = CommonUtils.createScaleColorMatrix(-0.5f);
        image.setColorFilter(new ColorMatrixColorFilter(cm));  
    }
	
	public void selectAll(boolean cancel) {
        // Setting firstEnter is needed because the redraw below resets every thumbnail to the
        // placeholder, and the next onScroll must load them again.
        firstEnter = true;
		// With cancel false, missing paths are added; with cancel true, the current items' paths
		// are removed. Example: 3 items with 1 already selected gives a count of 3 after
		// selectAll(false) and 0 after selectAll(true). Selected paths of items not in the current
		// list are left unchanged.
		for (ImageItem item : items) {
			String path = item.getPath();
			if (!cancel) {
				if (!selectedPaths.contains(path))
					selectedPaths.add(path);
			} else {
				if (selectedPaths.contains(path))
					selectedPaths.remove(path);
			}
		}
		notifyDataSetChanged();
		if (itemSelectListener != null) {
			itemSelectListener.onIndexedValue(selectedPaths.size(), selectedPaths);
		}
	}

	/**
	 * This only adds and never toggles. Calling it twice for one position leaves the count
	 * unchanged, but it still redraws and reports.
	 */
	public void selectItem(int position) {
        firstEnter = true;

        String path = getItem(position).getPath();
		if (!selectedPaths.contains(path))
			selectedPaths.add(path);
		notifyDataSetChanged();
		if (itemSelectListener != null) {
			itemSelectListener.onIndexedValue(selectedPaths.size(), selectedPaths);
		}
	}
	
	/**
	 * firstEnter is set so that the thumbnails reset by the redraw are reloaded on the next
	 * onScroll.
	 */
	public void setMode(EditMode mode) {
		this.mode = mode;
        firstEnter = true;
		notifyDataSetChanged();
	}

	public static class ItemHolder {
		public MyImageView thumbnail;
		public ImageView selectIcon;
		public ImageView videoBg;
	}

	public static class HeaderHolder {
		public TextView title;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisible = firstVisibleItem;
		this.visibleCount = visibleItemCount;
	    Logger.debug("onScroll isFirstEnter=" + firstEnter);
		// onScroll fires on every scroll step. The flag limits loading to one pass after a reset,
		// and any further loading waits for the idle state.
		if(firstEnter && visibleItemCount>0){
			loadVisibleThumbnails(view, firstVisibleItem, visibleItemCount);
			firstEnter = false;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Logger.debug("onScrollStateChanged isFirstEnter=" + firstEnter);
		
		// On idle, the window last reported by onScroll is loaded. In other states nothing is
		// loaded.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			loadVisibleThumbnails(view, firstVisible, visibleCount);
		}else{
			onScrollBusy();
		}
	}

	private void onScrollBusy() {
	}

	public void loadVisibleThumbnails(AbsListView view, int firstVisiblePosition, int visibleItemCount) {
		// The cast requires that the scrolling view be a StickyGridHeadersGridView.
		StickyGridHeadersGridView grid = (StickyGridHeadersGridView) view;
		StickyGridHeadersBaseAdapterWrapper sticky = grid.getAdapterWrapper();
		for (int i = 0; i < visibleItemCount; i++) {
			// Each visible position is looked up in the wrapper's itemPositions. Negative values
			// are skipped, a value equal to items.size() ends the loop, and other values index items.
			Integer index = sticky.itemPositions.get(firstVisiblePosition + i);
			if(index < 0){
				continue;
			}
			final int itemPosition = index;
			if(itemPosition == items.size())
			{
				break;
			}
			final String path = getItem(itemPosition).getPath();
			final int type = getItem(itemPosition).getType();

			// getChildAt counts from the first visible child, so child i shows position
			// firstVisiblePosition + i. Missing children, and children without a video badge view,
			// are skipped.
			View childView = grid.getChildAt(i);
			if (childView == null)
				continue;
			final ImageView videoBg = (ImageView) childView.findViewById(R.id.iv_video_bg);
			if (videoBg == null)
				continue;
			// The cache may return the bitmap now, or return null and deliver it later through the
			// callback. Both results go through setThumbnail, so a view that was recycled for
			// another path in the meantime is not updated.
			Bitmap bitmap = BitmapCache.getInstance(context.getApplicationContext()).loadBitmap(type, path, measuredSize, new BitmapCache.LoadCallback() {

				@Override
				public void onBitmapLoaded(Bitmap bitmap, String loadedPath) {
					setThumbnail(bitmap, loadedPath, videoBg);
				}
			});
			setThumbnail(bitmap, path, videoBg);
		}
	}

	public void setThumbnail(Bitmap bitmap, String path, ImageView... videoBgView) {
		// If no thumbnail currently has this path as its tag, or the bitmap is null, nothing
		// changes. The video badge is updated only when a badge view was passed in.
		ImageView imageView = (ImageView) gridView.findViewWithTag(path);
		if (bitmap != null && imageView != null) {
			CommonUtils.setBitmapWithFade(imageView, bitmap, false);
			if (videoBgView == null || videoBgView.length == 0)
				return;
			if (CommonUtils.isVideoUrl(path))
				videoBgView[0].setVisibility(View.VISIBLE);
			else
				videoBgView[0].setVisibility(View.GONE);
		}
	}
}
