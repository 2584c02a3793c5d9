/*
 * Shows a five-page swipeable introduction, or goes straight to LoginActivity when the guide has
 * been seen before and this launch did not come from settings. onCreate inflates one page layout
 * five times and fills each page's image from a drawable set picked by language. It then hands the
 * page list to an inner PagerAdapter that reads the same list. Swiping drives the separate
 * indicator view. The start button either just closes (when opened from settings) or records the
 * guide as shown and moves on to login.
 */
package com.taltalia.eye.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import app.config.AppConfig;

import com.taltalia.eye.app.BaseActivity;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.LanguageUtils;
import com.taltalia.eye.widget.ButtonStart;
import com.taltalia.eye.widget.ViewPagerIndicatorView;
import com.tvviewer.eye.R;

import java.util.ArrayList;

public class HelloActivity extends BaseActivity {
    private View guideView1;
    private View guideView2;
    private View guideView3;
    private View guideView4;
    private View guideView5;
    private ImageView guideImage1;
    private ImageView guideImage2;
    private ImageView guideImage3;
    private ImageView guideImage4;
    private ImageView guideImage5;
    LayoutInflater inflater;
    ArrayList<View> list = new ArrayList<>();
    private ViewPager vp;
    private ViewPagerIndicatorView vpi;
    private ButtonStart btn_start;
    /**
     * Base drawable set, used for every language code except "pt".
     */
    private void setDefaultGuideImages() {
        setGuideImages(
                R.drawable.guide1,
                R.drawable.guide2,
                R.drawable.guide3,
                R.drawable.guide4,
                R.drawable.guide5);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hello);
        // The guide is skipped only when both hold; opening it from settings shows it again even
        // after it was marked as shown.
        if (AppSettings.getInstance(HelloActivity.this).isGuideShown()
                && !AppConfig.guideFromSettings) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            inflater = getInflater();
            // Each page is its own inflation of the same layout, so every page gets its own
            // imageView1; the null parent leaves attaching to the pager in instantiateItem.
            guideView1 = inflater.inflate(R.layout.fragment_guide, null);
            guideView2 = inflater.inflate(R.layout.fragment_guide, null);
            guideView3 = inflater.inflate(R.layout.fragment_guide, null);
            guideView4 = inflater.inflate(R.layout.fragment_guide, null);
            guideView5 = inflater.inflate(R.layout.fragment_guide, null);

            guideImage1 = (ImageView) guideView1
                    .findViewById(R.id.imageView1);
            guideImage2 = (ImageView) guideView2
                    .findViewById(R.id.imageView1);
            guideImage3 = (ImageView) guideView3
                    .findViewById(R.id.imageView1);
            guideImage4 = (ImageView) guideView4
                    .findViewById(R.id.imageView1);
            guideImage5 = (ImageView) guideView5
                    .findViewById(R.id.imageView1);

            // Only "pt" has its own drawables; any other code, including unexpected ones, falls to
            // the default set.
            switch (LanguageUtils.getLanguage()) {
                case "pt":
                    setGuideImages(
                            R.drawable.guide1_pt,
                            R.drawable.guide2_pt,
                            R.drawable.guide3_pt,
                            R.drawable.guide4_pt,
                            R.drawable.guide5_pt);
                    break;

                default:
                    setDefaultGuideImages();
                    break;
            }

            // Insertion order is page order: the adapter indexes this list by position, so
            // position 0 shows guideView1.
            list.add(guideView1);
            list.add(guideView2);
            list.add(guideView3);
            list.add(guideView4);
            list.add(guideView5);
            GuidePagerAdapter adapter = new GuidePagerAdapter();
            vp = (ViewPager) findViewById(R.id.view_pager);
            vpi = (ViewPagerIndicatorView) findViewById(R.id.viewPagerIndicatorView1);
            vp.setAdapter(adapter);
            btn_start = (ButtonStart) findViewById(R.id.ButtonStart);
            btn_start.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // When opened from settings, close and return to the caller without touching
                    // the guide flag or opening login.
                    if (AppConfig.guideFromSettings) {
                        finish();
                    } else {
                        Intent i = new Intent(HelloActivity.this,
                                LoginActivity.class);
                        startActivity(i);
                        // Once this flag is set, the next onCreate forwards directly to login
                        // unless the guide is opened from settings.
                        AppSettings.getInstance(HelloActivity.this).setGuideShown(
                                true);
                        finish();
                    }
                }
            });
            vp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // The indicator is not bound to the pager, so it is told the index and redrawn
                    // here on each selection.
                    vpi.setCurrentIndex(position);
                    vpi.invalidate();
                }
            });

        }

    }

    /**
     * Assigns one drawable per page in order; the guideImage fields are only set in onCreate, so
     * calling this before those lookups would hit null fields.
     */
    private void setGuideImages(@DrawableRes int guideImg1, @DrawableRes int guideImg2, @DrawableRes int guideImg3,
                                @DrawableRes int guideImg4, @DrawableRes int guideImg5) {
        guideImage1.setImageResource(guideImg1);
        guideImage2.setImageResource(guideImg2);
        guideImage3.setImageResource(guideImg3);
        guideImage4.setImageResource(guideImg4);
        guideImage5.setImageResource(guideImg5);
    }

    /**
     * Serves the prebuilt views from list rather than creating pages, so pages are only attached
     * and detached and keep their images.
     */
    class GuidePagerAdapter extends PagerAdapter {

        /**
         * Detaches the page's view when the pager drops it from its kept range; the view stays in
         * list for reuse.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(list.get(position));

        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(list.get(position), 0);
            return list.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
