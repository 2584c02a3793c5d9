/*
 * Robolectric tests of the app's Files tab, the picture viewer and the clip player, run against
 * real files written into the Eye image and video folders of the shadowed external storage. The
 * @Before method sets up the folders. Each test then writes its files and, except the player test,
 * calls openFiles, which sets main and grid and registers the observer that counts loads. The
 * helpers that read the grid (shownPaths, cellOf, select, openViewer) depend on those fields, so
 * openFiles must run first. Tests detect a reload by saving loads before an action and waiting for
 * it to grow.
 */
package com.taltalia.eye;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltalia.eye.activity.ImagePagerActivity;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.activity.PlayVideoActivity;
import com.taltalia.eye.fragment.ImageDetailFragment;
import com.taltalia.eye.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tvviewer.eye.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import app.play.model.ImageItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Files tab lists what the app saved, under <storage>/Eye/image/<stamp>.jpeg and
 * <storage>/Eye/video/<stamp>.mp4, newest first by day, and views, shares and deletes it.
 */
public class MediaTest extends AppTestCase {

    /**
     * File names are built from these stamps. NEW_SNAPSHOT and NEW_CLIP fall on the same day, a
     * day after OLD_SNAPSHOT. Within that day the snapshot's stamp is the later one, so
     * newest-first order puts it ahead of the clip.
     */
    private static final String OLD_SNAPSHOT = "20240301093000125";
    private static final String NEW_SNAPSHOT = "20240302181501250";
    private static final String NEW_CLIP = "20240302120000000";

    private File imageDir;
    private File videoDir;
    private MainActivity main;
    private StickyGridHeadersGridView grid;
    /**
     * Counts onChanged calls from the observer that openFiles registers. It is never reset, so
     * tests compare it with a value saved just before the action rather than with a fixed number.
     */
    private int loads;

    @Before
    public void storage() {
        // Storage is marked mounted before any activity starts, so the tab lists the folders
        // instead of reporting missing storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = new File(Environment.getExternalStorageDirectory(), "Eye");
        imageDir = new File(root, "image");
        videoDir = new File(root, "video");
        // Both folders are created even when a test writes nothing. openFiles counts their entries
        // with list(), and list() returns null for a folder that does not exist.
        imageDir.mkdirs();
        videoDir.mkdirs();
    }

    @Test
    public void browseListsNewestFirstUnderDayHeadersWithThumbnails() throws Exception {
        File oldSnapshot = snapshot(OLD_SNAPSHOT);
        File newSnapshot = snapshot(NEW_SNAPSHOT);
        File clip = clip(NEW_CLIP);
        // Files are written before the tab opens, because the tab reads storage when it loads.
        openFiles();

        // Traced order: NEW_SNAPSHOT and NEW_CLIP share the later day, and the snapshot's stamp is
        // later in that day. OLD_SNAPSHOT comes last, alone under the earlier day's header.
        assertEquals(Arrays.asList(newSnapshot.getPath(), clip.getPath(), oldSnapshot.getPath()), shownPaths());
        assertEquals(Arrays.asList("2024-03-02", "2024-03-01"), shownHeaders());

        Bitmap thumbnail = await(() -> shownBitmap(grid.findViewWithTag(newSnapshot.getPath())));
        // snapshot() writes 1280-pixel-wide pictures, so a narrower bitmap shows the grid decoded
        // a reduced copy.
        assertTrue("a thumbnail, smaller than the picture", thumbnail.getWidth() < 1280);
        await(() -> shownBitmap(grid.findViewWithTag(clip.getPath())));
        // The tag sits on the image view. Its parent is the whole cell, which also holds the play
        // overlay shown for videos.
        View clipCell = (View) grid.findViewWithTag(clip.getPath()).getParent();
        assertEquals(View.VISIBLE, clipCell.findViewById(R.id.iv_video_bg).getVisibility());
    }

    @Test
    public void emptyFolderShowsAnEmptyGrid() throws Exception {
        openFiles();
        assertEquals(0, grid.getAdapter().getCount());
        // With both folders present but empty, the grid is empty for lack of files, not because of
        // storage, so no missing-storage toast is expected.
        assertNotEquals(main.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewShowsThePictureFullSizeSwipesZoomsAndOpensAClip() throws Exception {
        snapshot(OLD_SNAPSHOT);
        File newSnapshot = snapshot(NEW_SNAPSHOT);
        File clip = clip(NEW_CLIP);
        openFiles();
        await(() -> shownBitmap(grid.findViewWithTag(newSnapshot.getPath())));

        ImagePagerActivity viewer = openViewer(newSnapshot);
        TextView indicator = viewer.findViewById(R.id.indicator);
        // The indicator counts from one, and the newest snapshot is the first of the three files.
        assertEquals("1 / 3", indicator.getText().toString());
        ImageView image = pageOf(viewer, newSnapshot).findViewById(R.id.image);
        Bitmap full = await(() -> shownBitmap(image));
        assertEquals("the picture itself, not the grid's thumbnail", 1280, full.getWidth());

        // The fitted scale is read from the image matrix before the tap. The double-tap at the
        // centre must exactly double it, within 0.01.
        float fit = scaleOf(image);
        doubleTapAt(image, image.getWidth() / 2f, image.getHeight() / 2f);
        assertEquals(2 * fit, scaleOf(image), 0.01f);

        ViewPager pager = viewer.findViewById(R.id.pager);
        // Page index 1 is the clip, the second file in newest-first order.
        pager.setCurrentItem(1);
        idle(0);
        assertEquals("2 / 3", indicator.getText().toString());
        View clipPage = pageOf(viewer, clip);
        View play = clipPage.findViewById(R.id.iv_video_bg);
        // The play overlay may appear only after the page has loaded, so the test waits for it to
        // become visible before clicking.
        await(() -> play.getVisibility() == View.VISIBLE ? play : null);
        play.performClick();
        Intent player = nextStarted();
        assertEquals(PlayVideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(clip.getPath(), player.getStringExtra("path"));
    }

    @Test
    public void shareSendsTheSelectedFilesThroughTheFileProvider() throws Exception {
        File oldSnapshot = snapshot(OLD_SNAPSHOT);
        File clip = clip(NEW_CLIP);
        snapshot(NEW_SNAPSHOT);
        openFiles();
        // A share target is registered for ACTION_SEND_MULTIPLE with any type, so the share intent
        // resolves to an activity.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);

        select(oldSnapshot, clip);
        click(main, R.id.iv_file_share);

        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The expected URIs follow the order in which the cells were clicked. In the grid the clip
        // comes before OLD_SNAPSHOT. Each URI is the provider authority, then an image or video
        // segment, then the file name.
        assertEquals(Arrays.asList(
                Uri.parse("content://com.tvviewer.eye.fileprovider/image/" + oldSnapshot.getName()),
                Uri.parse("content://com.tvviewer.eye.fileprovider/video/" + clip.getName())), streams);
    }

    @Test
    public void deleteRemovesTheSelectedFilesOnlyOnceConfirmed() throws Exception {
        File oldSnapshot = snapshot(OLD_SNAPSHOT);
        File newSnapshot = snapshot(NEW_SNAPSHOT);
        File clip = clip(NEW_CLIP);
        // The clip is alone on its day's last row; the day before keeps a picture.
        File[] kept = {snapshot("20240302170000000"), snapshot("20240302160000000"), snapshot("20240301100000000")};
        openFiles();
        select(oldSnapshot, clip);

        click(main, R.id.iv_file_delete);
        // The negative button cancels. After the idle both selected files must still exist.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(oldSnapshot.exists() && clip.exists());

        int before = loads;
        click(main, R.id.iv_file_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The lambda gives null until the observer has counted a load after the confirmed delete.
        await(() -> loads > before ? true : null);
        assertFalse(oldSnapshot.exists());
        assertFalse(clip.exists());
        // NEW_SNAPSHOT and the two later kept files stay under the later day. The earlier day
        // keeps only its third kept file.
        assertEquals(Arrays.asList(newSnapshot.getPath(), kept[0].getPath(), kept[1].getPath(), kept[2].getPath()),
                shownPaths());
        // The edit mode stays, with nothing selected.
        TextView title = ((View) grid.getParent()).findViewById(R.id.tv_app_title_text);
        // The title shows the selection count in parentheses. It reads zero after the delete, and
        // the delete button is disabled with nothing selected.
        assertEquals(main.getString(R.string.filemanager_menu) + "(0)", title.getText().toString());
        assertFalse(main.findViewById(R.id.iv_file_delete).isEnabled());
        // Each header row is as tall as its header, though 03-01's now takes cells that were beside the clip.
        idle(0);
        // Only laid-out children are checked. Each child holding a header is compared with the
        // child after it, which shares its row.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.header) != null) {
                assertEquals(grid.getChildAt(i).getHeight(), grid.getChildAt(i + 1).getHeight());
            }
        }
    }

    @Test
    public void deleteFromTheViewerRemovesTheFileAndTheGridReloads() throws Exception {
        File oldSnapshot = snapshot(OLD_SNAPSHOT);
        File newSnapshot = snapshot(NEW_SNAPSHOT);
        openFiles();
        ImagePagerActivity viewer = openViewer(oldSnapshot);
        // openViewer only peeked at the started intent. Taking it here keeps it, so the viewer's
        // result can be delivered against it later.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;

        click(viewer, R.id.iv_file_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(oldSnapshot.exists());
        assertTrue(viewer.isFinishing());

        int before = loads;
        // Hands the viewer's result code and intent to main, as returning from the viewer would.
        // That delivery is what triggers main's reload.
        shadowOf(main).receiveResult(opened, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        await(() -> loads > before ? true : null);
        assertEquals(Arrays.asList(newSnapshot.getPath()), shownPaths());
    }

    @Test
    public void playerFollowsTheClipAfterAReleaseOnItsSecondAndComesBackWithOnePoller() throws Exception {
        // The player screen is started directly with the extras it reads: the clip's path, a
        // height and the title text.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class)
                .putExtra("path", clip(NEW_CLIP).getPath()).putExtra("height", 400).putExtra("titleString", "1 / 1");
        // Threads already running are noted first, so only poll threads started by this screen are
        // counted later.
        Set<Thread> earlier = pollers();
        ActivityController<PlayVideoActivity> controller = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
        SeekBar bar = controller.get().findViewById(R.id.play_controller);
        try {
            // A drag that ends on the second the bar shows seeks nowhere; the bar follows the clip again.
            int shown = await(() -> bar.getProgress() > 0 ? bar.getProgress() : null);
            SeekBar.OnSeekBarChangeListener listener = controller.get();
            // Simulates a drag three seconds ahead and back, released on the same second the bar
            // already showed.
            listener.onStartTrackingTouch(bar);
            listener.onProgressChanged(bar, shown + 3, true);
            listener.onProgressChanged(bar, shown, true);
            listener.onStopTrackingTouch(bar);
            int second = await(() -> bar.getProgress() > shown ? bar.getProgress() : null);

            controller.pause().stop().restart().resume(); // to the background and back
            // Progress passing the second seen before the restart shows playback resumed. Exactly
            // one new poller shows the restart left no second poll thread running.
            await(() -> bar.getProgress() > second ? true : null);
            Set<Thread> pollers = pollers();
            pollers.removeAll(earlier);
            assertEquals(1, pollers.size());
        } finally {
            // The finally block finishes and destroys the screen even when an assertion fails, so
            // its poll thread does not leak into later tests.
            controller.get().finish();
            controller.pause().stop().destroy();
        }
    }

    // ---- the app's side: files it saves, its Files tab and viewer ----

    private File snapshot(String stamp) throws Exception {
        File file = new File(imageDir, stamp + ".jpeg");
        // A 1280x720 picture of one colour, saved as JPEG at quality 90. Its width is the
        // full-size value the viewer test checks.
        Bitmap picture = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A recording as the PlayerCore stand-in writes it: a small properties file as the .mp4. */
    private File clip(String stamp) throws Exception {
        File file = new File(videoDir, stamp + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The .mp4 holds a few key=value text lines, not encoded video.
            out.write("name=CH1\ncolour=-16776961\nstart=0\nlength=60000\naudio=false\n".getBytes());
        }
        return file;
    }

    /** Opens the Files entry of the menu and waits until the tab has loaded what is on storage. */
    private void openFiles() throws Exception {
        main = start(MainActivity.class);
        ListView menu = main.findViewById(R.id.menu_list);
        String files = main.getString(R.string.filemanager_menu);
        // The menu item is matched with equals against the menu string. If no item matches,
        // nothing is clicked and grid stays null.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (files.equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, i);
            }
        }
        // Runs the fragment transaction now, so file_grid exists before it is looked up.
        main.getSupportFragmentManager().executePendingTransactions();
        grid = main.findViewById(R.id.file_grid);
        // The first measure sets the grid's columns, which the grid reports as a change too.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                loads++;
            }
        });
        // A change of columns counts as a load too: wait until the grid lists what is on storage.
        int stored = imageDir.list().length + videoDir.list().length;
        await(() -> loads > 0 && shownPaths().size() == stored ? true : null);
    }

    private List<String> shownPaths() {
        List<String> paths = new ArrayList<>();
        for (int cell = 0; cell < grid.getAdapter().getCount(); cell++) {
            Object item = grid.getAdapter().getItem(cell);
            // Positions with a null item hold no file and are skipped, so the list contains only
            // file paths, in grid order.
            if (item != null) {
                paths.add(((ImageItem) item).getPath());
            }
        }
        return paths;
    }

    /** The threads running a player screen's state poll. */
    private static Set<Thread> pollers() {
        // Matches running threads by the name of the player's nested poll task class.
        return threadsRunning(PlayVideoActivity.class.getName() + "$StatePollTask");
    }

    private List<String> shownHeaders() {
        List<String> headers = new ArrayList<>();
        // Reads only child views laid out at the moment, so headers scrolled out of view are not
        // listed.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView header = grid.getChildAt(i).findViewById(R.id.header);
            if (header != null) {
                headers.add(header.getText().toString());
            }
        }
        return headers;
    }

    /**
     * Returns the adapter position of the file's item, the same position numbering that
     * performItemClick takes. It throws if the file is not listed.
     */
    private int cellOf(File file) {
        for (int cell = 0; cell < grid.getAdapter().getCount(); cell++) {
            Object item = grid.getAdapter().getItem(cell);
            if (item != null && ((ImageItem) item).getPath().equals(file.getPath())) {
                return cell;
            }
        }
        throw new AssertionError("not shown: " + file);
    }

    private void select(File... chosen) {
        // Enters edit mode first, so the clicks on tagged images select files instead of opening
        // them.
        click(main, R.id.iv_file_edit);
        for (File file : chosen) {
            grid.findViewWithTag(file.getPath()).performClick();
        }
        idle(0);
    }

    private ImagePagerActivity openViewer(File file) throws Exception {
        int cell = cellOf(file);
        View view = (View) grid.findViewWithTag(file.getPath()).getParent();
        // The cell's position is passed as both position and id, as a tap on that cell would.
        grid.performItemClick(view, cell, cell);
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        return (ImagePagerActivity) follow(intent);
    }

    private View pageOf(ImagePagerActivity viewer, File file) throws Exception {
        // Pager pages are created as the viewer settles. The lambda returns null until a detail
        // page whose "item" argument has the file's path has a view.
        return await(() -> {
            for (Fragment page : viewer.getSupportFragmentManager().getFragments()) {
                ImageItem item = (ImageItem) page.getArguments().getSerializable("item");
                if (page instanceof ImageDetailFragment && item.getPath().equals(file.getPath())) {
                    return page.getView();
                }
            }
            return null;
        });
    }

    /** The bitmap a load has faded in (the grid's placeholder is shown without a fade). */
    private static Bitmap shownBitmap(View view) {
        Drawable drawable = view == null ? null : ((ImageView) view).getDrawable();
        // Only a TransitionDrawable counts as loaded. Layer 1 is the bitmap faded in. Anything
        // else gives null, so callers that wait keep trying.
        if (drawable instanceof TransitionDrawable) {
            return ((BitmapDrawable) ((TransitionDrawable) drawable).getDrawable(1)).getBitmap();
        }
        return null;
    }

    private static float scaleOf(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // The image matrix holds nine values, and MSCALE_X is the horizontal scale the viewer
        // applies to the picture.
        return values[Matrix.MSCALE_X];
    }

}
