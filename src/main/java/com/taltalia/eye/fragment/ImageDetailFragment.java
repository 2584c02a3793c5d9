/*
 * Shows one media item full screen inside the image pager, with pinch zoom for pictures and a play
 * overlay for videos. newInstance stores the item in the arguments and onCreate reads it back.
 * onCreateView then builds the views, and onActivityCreated fetches the bitmap from BitmapCache
 * and passes it to showBitmap.
 */
package com.taltalia.eye.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.play.model.ImageItem;

import com.taltalia.eye.activity.ImagePagerActivity;
import com.taltalia.eye.activity.PlayVideoActivity;
import com.taltalia.eye.image.BitmapCache;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.widget.photoview.PhotoViewAttacher;
import com.tvviewer.eye.R;

public class ImageDetailFragment extends Fragment implements View.OnClickListener {

    private PhotoViewAttacher attacher;
    private ImageItem item;
    private int itemType;
    private ImageView imageView;
    private ImageView videoBgView;
    View rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadBitmap may return a cached bitmap at once or deliver it later through the callback.
        // The callback draws only while the fragment's view still exists.
        Bitmap bitmap = BitmapCache.getInstance(getActivity().getApplicationContext()).loadBitmap(item.getType(), item.getPath(), null, new BitmapCache.LoadCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, String path) {
                if (bitmap != null && getView() != null) {
                    showBitmap(bitmap, imageView);
                }
            }
        });
        if (bitmap != null) {
            showBitmap(bitmap, imageView);
        }
    }

    @Override
    public void onClick(View v){
        // Opens the video player with the item's path, the image view's height and the pager's
        // indicator text. The cast requires the host activity to be an ImagePagerActivity.
        if (v == videoBgView){
            Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
            intent.putExtra("path", item.getPath());
            intent.putExtra("height", imageView.getHeight());
            intent.putExtra("titleString", ((ImagePagerActivity)getActivity()).getIndicatorText());
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // item.getType() is read right away, so this fragment must be created with an "item"
        // argument, as newInstance does.
        item = getArguments() != null ? (ImageItem) getArguments().getSerializable("item") : null;
        itemType = item.getType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.image_detail_fragment, container, false);
        videoBgView = (ImageView) rootView.findViewById(R.id.iv_video_bg);
        imageView = (ImageView) rootView.findViewById(R.id.image);
        videoBgView.setOnClickListener(this);
        attacher = new PhotoViewAttacher(imageView);
        attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return rootView;
    }

    public static ImageDetailFragment newInstance(ImageItem item) {
        final ImageDetailFragment fragment = new ImageDetailFragment();

        final Bundle args = new Bundle();
        args.putSerializable("item", item);
        fragment.setArguments(args);

        return fragment;
    }

    public void showBitmap(Bitmap bitmap, ImageView imageView){
        CommonUtils.setBitmapWithFade(imageView, bitmap, false);
        // Type 1 shows the play overlay and disables zoom, type 0 hides the overlay, and other
        // values leave it untouched. A new attacher is built after the bitmap is set, so it works
        // on the new drawable.
        if (itemType == 1){
            videoBgView.setVisibility(View.VISIBLE);
            videoBgView.setOnClickListener(this);
        } else if (itemType == 0) {
            videoBgView.setVisibility(View.GONE);
        }
        attacher = new PhotoViewAttacher(this.imageView);
        attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (itemType == 1) {
            attacher.disableZoom();
        }
    }
}
