/*
 * Image viewer that pages through a list of ImageItem passed in the launching intent, starting at
 * a given index, and can share or delete the file on the current page. onCreate wires the pager,
 * page indicator, tap detector and buttons. The page listener keeps position in step with the
 * visible page, and the share and delete handlers both read imageUrls at that index. A confirmed
 * single tap, or a delayed check after turning to landscape, switches between a white screen with
 * title and edit bars and a black screen without them. The current page is saved to instance state
 * and restored before the pager is positioned.
 */
package com.taltalia.eye.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.play.model.ImageItem;

import com.velvelix.mvpart.util.ActivityUtil;
import com.taltalia.eye.app.AndroidApplication;
import com.taltalia.eye.app.BaseActivity;
import com.taltalia.eye.fragment.ImageDetailFragment;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.widget.HackyViewPager;
import com.tvviewer.eye.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePagerActivity extends BaseActivity implements View.OnClickListener {
    private HackyViewPager pager;
    /**
     * Index into imageUrls of the page on screen: set from the intent, replaced by saved state,
     * then updated by onPageSelected.
     */
    private int position;
    private GestureDetector gestureDetector;
    private RelativeLayout background;
    private RelativeLayout titleBar;
    private TextView indicatorText;
    /**
     * Stays null until onCreate sets white; while null, toggleTheme changes nothing.
     */
    private BackgroundMode theme;
    private LinearLayout editLayout;
    private ImageView backButton2;
    private ImageView shareButton;
    private ImageView deleteButton;
    private List<ImageItem> imageUrls = new ArrayList<>();
    /**
     * Only a confirmed single tap (not part of a double tap) switches the theme; returning true
     * consumes the event.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggleTheme();
            return true;
        }
    }
    public enum BackgroundMode {
        white,
        black
    }
    /**
     * White turns into black with both bars hidden, black turns into white with both shown.
     */
    public void toggleTheme() {
        if (theme == BackgroundMode.white) {
            theme = BackgroundMode.black;
            background.setBackgroundColor(Color.BLACK);
            editLayout.setVisibility(View.GONE);
            titleBar.setVisibility(View.GONE);
        } else if (theme == BackgroundMode.black) {
            theme = BackgroundMode.white;
            background.setBackgroundColor(Color.WHITE);
            editLayout.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Returns an empty string when the indicator was never looked up, for example when onCreate
     * finished early for lack of extras.
     */
    public String getIndicatorText() {
        if (indicatorText == null) {
            return "";
        }
        return getTextOf(indicatorText);
    }
    @Override
    public void onClick(View view) {
        if (view == backButton2) {
            finish();
        } else if (view == shareButton) {
            Intent share = new Intent(Intent.ACTION_SEND);
            File f = new File(imageUrls.get(position).getPath());
            // The MIME type is derived from the file's absolute path.
            share.setType(CommonUtils.getMimeType(f.getAbsolutePath()));
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(AndroidApplication.getInstance(), "com.tvviewer.eye.fileprovider", f);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(f);
            }
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Starting only when some activity can handle the intent avoids
            // ActivityNotFoundException.
            if (CommonUtils.isIntentAvailable(getApplicationContext(), share)) {
                startActivity(share);
            }
        } else if (view == deleteButton) {
            // The confirmation dialog appears only after storage permission is granted.
            ActivityUtil.requestStorage(this, new ActivityUtil.Callback(this) {
                @Override
                public void onGranted() {
                    new AlertDialog.Builder(ImagePagerActivity.this)
                            .setTitle(ImagePagerActivity.this.getString(R.string.resure_delete))
                            .setPositiveButton(ImagePagerActivity.this.getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Deletes the file on the current page, then sets
                                            // result code 200 with an extra and closes, so the
                                            // launching screen receives the result.
                                            new File(imageUrls.get(position).getPath()).delete();
                                            Intent intent = new Intent();
                                            intent.putExtra("key", "value");
                                            ImagePagerActivity.this.setResult(200, intent);
                                            ImagePagerActivity.this.finish();
                                        }
                                    })
                            .setNegativeButton(ImagePagerActivity.this.getString(R.string.cancel), null).create().show();
                }
            });
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the fullscreen handling on rotation; this callback only runs when the activity
        // handles orientation changes itself.
        applyOrientation(newConfig.orientation);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // Unchecked cast: the "image_urls" extra must hold a List of ImageItem.
                imageUrls = (List<ImageItem>) bundle.get("image_urls");
                position = getIntent().getIntExtra("image_index", 0);
                pager = (HackyViewPager) findViewById(R.id.pager);
                ImagePagerAdapter adapter = new ImagePagerAdapter(
                        getSupportFragmentManager(), imageUrls);
                pager.setAdapter(adapter);
                indicatorText = (TextView) findViewById(R.id.indicator);
                // The text starts at page 1; the listener below is registered before
                // setCurrentItem, so a different start page rewrites it with the right number.
                String text = getString(R.string.viewpager_indicator, 1, pager
                        .getAdapter().getCount());
                indicatorText.setText(text);
                gestureDetector = new GestureDetector(this, new TapGestureListener());
                pager.setGestureDetector(gestureDetector);
                pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }
                    @Override
                    public void onPageScrolled(int position, float arg1, int arg2) {
                    }
                    @Override
                    public void onPageSelected(int position) {
                        String text = getString(R.string.viewpager_indicator,
                                position + 1, pager.getAdapter().getCount());
                        indicatorText.setText(text);
                        ImagePagerActivity.this.position = position;
                    }
                });
                if (savedInstanceState != null) {
                    // After recreation the saved page takes precedence over the index from the
                    // intent.
                    position = savedInstanceState.getInt("STATE_POSITION");
                }
                pager.setCurrentItem(position);
                theme = BackgroundMode.white;
                editLayout = (LinearLayout) findViewById(R.id.ll_edit);
                shareButton = (ImageView) findViewById(R.id.iv_file_share);
                deleteButton = (ImageView) findViewById(R.id.iv_file_delete);
                shareButton.setOnClickListener(this);
                deleteButton.setOnClickListener(this);
                background = (RelativeLayout) findViewById(R.id.rl);
                backButton2 = (ImageView) findViewById(R.id.iv_back);
                backButton2.setOnClickListener(this);
                titleBar = (RelativeLayout) findViewById(R.id.rl_title);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        Configuration configuration = getResources().getConfiguration();
        applyOrientation(configuration.orientation);
    }
    @SuppressLint("MissingSuperCall")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the pager's current page, which onCreate reads back as STATE_POSITION.
        outState.putInt("STATE_POSITION", pager.getCurrentItem());
    }
    /**
     * Landscape turns on fullscreen and, two seconds later, switches to black if the theme is
     * still white; portrait clears fullscreen but leaves the theme; other values do nothing.
     */
    public void applyOrientation(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // The check runs when the delay expires, so a user who tapped to black in the
                // meantime is not toggled back; onResume also calls this, so each landscape resume
                // schedules another check.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (theme == BackgroundMode.white) {
                            toggleTheme();
                        }
                    }
                }, 2000);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
        }
    }
    /**
     * Creates an ImageDetailFragment per position and reports zero pages when the list is null.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public List<ImageItem> images;
        public ImagePagerAdapter(FragmentManager fm, List<ImageItem> images) {
            super(fm);
            this.images = images;
        }
        @Override
        public int getCount() {
            return images == null ? 0 : images.size();
        }
        @Override
        public Fragment getItem(int position) {
            return ImageDetailFragment.newInstance(images.get(position));
        }
    }
}
