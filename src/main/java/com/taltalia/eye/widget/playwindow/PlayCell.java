/*
 * One cell of the play-window grid. It owns a container that holds a preview image, an optional
 * record icon and, when no player is attached, a centred add-device button. The calls depend on
 * order. setWindow must come before bindPreview, because layoutPreview reads the window count.
 * bindPreview sizes the preview and stores its smaller side in AppConfig.pictureSize, which
 * setPlayerCore(null) then uses to size the button. setPosition should run before setPlayerCore,
 * because the button is tagged with the window index it sets. A click on the button asks the
 * layout listener to switch to that window, but only when the listener is a BaseWindowFragment.
 */
package com.taltalia.eye.widget.playwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.config.AppConfig;
import app.play.listener.SettingListener;
import app.play.model.LayoutHelper;
import app.play.model.PagePosition;

import com.Player.Core.PlayerCore;
import com.taltalia.eye.fragment.BaseWindowFragment;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.DensityUtil;
import com.taltalia.eye.image.MyImageView;
import com.tvviewer.eye.R;

public class PlayCell extends RelativeLayout {

	private LayoutHelper window ;// 单个窗口
	private MyImageView previewImage;// 图片或者预览窗口 
	private ImageView addDeviceButton;
	private int windowIndex ;
	/**
	 * Pixels taken off each preview width and height.
	 */
	private int gap = 4 ;
	private PagePosition position ;
	private SettingListener layoutListener;
	private RelativeLayout playContainer ;// 播放控制容器
	private PlayerCore player ;
	/**
	 * In dp; layoutPreview converts it to pixels and takes it off the preview height only.
	 */
	private int margin = 20 ;
	
	public PlayCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeLayout getPlayContainer() {
		return playContainer;
	}

	public PlayerCore getPlayerCore() {
		return player ;
	}

	public PagePosition getPosition() {
        return position ;
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public void setOnLayoutListener(SettingListener playWindowLayout) {
		this.layoutListener = playWindowLayout;
	}

	/**
	 * Relies on bindPreview having run, for playContainer and the button size in pictureSize.
	 */
	public void setPlayerCore(PlayerCore playerCore) {
		this.player = playerCore ;
		if(playerCore == null) {
			showAddDeviceButton(AppConfig.pictureSize);
		}
	}

	public void setPosition(PagePosition position) {
		this.position = position;
        // The window index is taken from the position; showAddDeviceButton later uses it as the
        // button's tag.
        this.windowIndex = position.index ;
		// Only the cell matching AppConfig.selectedPosition is drawn as selected.
		if(AppConfig.selectedPosition.equals(position)) {
			this.setBackgroundColor(getContext().getResources().getColor(R.color.window_selected));
		}else {
			this.setBackgroundColor(getContext().getResources().getColor(R.color.window_unselected));	
		}
	}

	public void setWindow(LayoutHelper window) {
		this.window = window ;
	}

	private void showAddDeviceButton(int smallerSide) {
		addDeviceButton = new ImageView(getContext());
		styleAddDeviceButton(addDeviceButton, smallerSide);
		addDeviceButton.setTag(windowIndex);
		addDeviceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layoutListener != null && layoutListener instanceof BaseWindowFragment) {
					// The index comes from the tag, so it is the window index as it was when the
					// button was created.
					int position = (Integer)v.getTag();
					((BaseWindowFragment) layoutListener).switchWindow(position);
				}
			}
		});
		// Requires bindPreview to have set playContainer first.
		playContainer.addView(addDeviceButton);
	}
	
	public void bindPreview(RelativeLayout window, RelativeLayout playContainer) {
		this.playContainer = playContainer ;
        ImageView recordIcon = null;
		if(window != null) {
			// The preview and record icon are looked up before removeAllViews. Detaching them from
			// the old window is what lets them be added to the new container, because a view that
			// still has a parent cannot be added elsewhere.
			previewImage = (MyImageView)window.findViewById(R.id.preview_image_id);
			recordIcon = (ImageView)window.findViewById(R.id.record_icon);
			window.removeAllViews();
		}
		// A new preview is built only when none was found; if window is null, a preview kept from
		// an earlier call is reused.
		if(previewImage == null) {
			previewImage = new MyImageView(getContext()) ;
			previewImage.setScaleType(ImageView.ScaleType.FIT_XY);
			previewImage.setBackgroundColor(getContext().getResources().getColor(R.color.black));
			previewImage.setId(R.id.preview_image_id);
		}
		AppConfig.pictureSize = layoutPreview(this.playContainer, previewImage);
		this.playContainer.addView(previewImage);
		if(recordIcon != null) {
			this.playContainer.addView(recordIcon) ;
		}
	}

	public int layoutPreview(RelativeLayout playContainer, ImageView preview) {
		RelativeLayout.LayoutParams ivparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Assumes a square grid: 4 windows give 2 per row, 9 give 3, and 6 also gives 2 because
		// the root is truncated.
		int windowsPerRow = (int)Math.sqrt(window.getWindowCount()); 
		// The title bar is looked up in the container's parent, not in the container, and its
		// width is set to match the preview.
		ViewGroup titlebar = (ViewGroup)((RelativeLayout)playContainer.getParent()).findViewById(R.id.titlebars);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)titlebar.getLayoutParams();
		
		int marginSize = DensityUtil.dip2px(getContext(), this.margin);
		// E.g. displayWidth 1080 with 4 windows gives 1080/2 - 4 = 536.
		params.width = AppConfig.displayWidth/windowsPerRow - gap ;
		titlebar.setLayoutParams(params);

		RelativeLayout.LayoutParams rlparams = (RelativeLayout.LayoutParams) playContainer.getLayoutParams();
		ivparams.width = AppConfig.displayWidth/windowsPerRow - gap ;

		if(CommonUtils.isPortrait(getContext())) {
		    // For example, with 4 windows, width 1080 and a 20 dp margin at density 2 (40 px): 540
		    // - 4 - 40 = 496. The smaller side is then min(536, 496) = 496.
		    ivparams.height = AppConfig.displayWidth/windowsPerRow - gap - marginSize;
        }
		else {
            ivparams.height = (AppConfig.displayHeight/windowsPerRow - gap - marginSize);
        }
		// Only the container's height is set to match the preview; its width is left as it is.
		rlparams.height = ivparams.height  ;

		playContainer.setLayoutParams(rlparams);
		int smallerSide = Math.min(ivparams.width ,ivparams.height);
		preview.setScaleType(ImageView.ScaleType.FIT_XY);
		preview.setBackgroundColor(getContext().getResources().getColor(R.color.black));
		preview.setId(R.id.preview_image_id);
		preview.setLayoutParams(ivparams);
		return smallerSide ;
	}

	public void styleAddDeviceButton(ImageView btn, int smallerSide) {
		RelativeLayout.LayoutParams ivparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// A third of the smaller side, halved again for a single window. For example, 496 gives
		// 165; a single window of 1080 - 4 - 40 = 1036 gives 345, then 172.
		ivparams.height =ivparams.width = smallerSide/3 ;
		if(this.window.getWindowCount() == 1) {
			ivparams.width /=2 ;
			ivparams.height /= 2 ;
		}
		ivparams.addRule(RelativeLayout.CENTER_IN_PARENT);
		btn.setImageResource(R.drawable.selector_btn_addcam2);
		btn.setId(R.id.adddeviceid);
		btn.setLayoutParams(ivparams);
	}

}
