/*
 * Finds saved pictures and videos under the app's folder on the SD card and hands them to a
 * listener as a list grouped by day. loadMedia creates a Handler on the calling thread and runs
 * the scan on the shared executor from AppComponent. The worker scans both folders with
 * scanDirectory, sorts the items, numbers them by date and sends the list back through
 * MessageUtils. The handler then delivers the list to the listener on the original thread, and
 * when no SD card is available it first shows a toast and delivers an empty list.
 */
package com.taltalia.eye.image;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.play.model.ImageItem;
import app.device.core.component.AppComponent;

import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.Logger;
import com.taltalia.eye.utils.MessageUtils;
import com.taltalia.eye.utils.SdCardHelper;
import com.taltalia.eye.utils.TimeDescComparator;
import com.tvviewer.eye.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class MediaLoader {

    private Context context;

    public MediaLoader(Context context) {
        this.context = context;
    }

    /**
     * The no-argument Handler binds to the current thread's Looper, so this must be called from a
     * thread that has one, usually the main thread; the listener runs on that same thread.
     */
    public void loadMedia(final OnMediaLoadedListener listener) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                switch (msg.what) {
                    // Code 0 means no SD card was available; the list sent with it is always
                    // empty.
                    case 0:
                        Toast.makeText(context, context.getString(R.string.no_sdcard), Toast.LENGTH_SHORT).show();
                        listener.onMediaLoaded((List<ImageItem>) bundle.get("result"));
                        break;
                    case 1:
                        listener.onMediaLoaded((List<ImageItem>) bundle.get("result"));
                        break;
                }
            }
        };
        Executor executor = AppComponent.getInstance().getExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String sdcardPath = SdCardHelper.getInstance().getSdCardPath();
                // For example, an SD card path P and app name N give P/N/video/ and P/N/image/.
                String videoPath = sdcardPath + "/" + context.getString(R.string.app_name) + "/video/";
                String imagePath = sdcardPath + "/" + context.getString(R.string.app_name) + "/image/";
                List<ImageItem> list = new ArrayList<>();
                if (SdCardHelper.getInstance().isSdCardAvailable()) {
                    scanDirectory(videoPath, list);
                    scanDirectory(imagePath, list);
                    // The scan order of the two folders does not matter, because the comparator
                    // reorders the combined list.
                    Collections.sort(list, new TimeDescComparator());
                    // Items sharing the same date are grouped under one section number
                    Map<String, Integer> headerMap = new HashMap<>();
                    ListIterator<ImageItem> iterator = list.listIterator();
                    // Numbers start at 1 and grow in order of first appearance after the sort.
                    // Times A, A, B, A get sections 1, 1, 2, 1, because the map lookup does not
                    // require equal times to be adjacent.
                    int headerCounter = 1;
                    while (iterator.hasNext()) {
                        ImageItem imageItem = iterator.next();
                        String time = imageItem.getTime();
                        if (!headerMap.containsKey(time)) {
                            imageItem.setSection(headerCounter);
                            headerMap.put(time, headerCounter++);
                        } else {
                            imageItem.setSection(headerMap.get(time));
                        }
                    }
                    MessageUtils.send(handler, 1, list);
                } else {
                    MessageUtils.send(handler, 0, list);
                }
            }
        });
    }

    /**
     * Adds to the caller's list rather than returning one. A missing or unreadable directory makes
     * listFiles return null, and the method then adds nothing.
     */
    private void scanDirectory(String dir, List<ImageItem> list) {
        File folder = new File(dir);
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        // Walks the array from its last entry to its first; the later sort decides the final order
        // anyway.
        for (int i = files.length - 1; i >= 0; i--) {
            if (files[i].isFile()) {
                // Matches on the name suffix only, without a dot, so any name ending in "jpeg" or
                // "mp4" passes this filter.
                if (files[i].getName().endsWith("jpeg") || files[i].getName().endsWith("mp4")) {
                    String filePath = files[i].getAbsolutePath();
                    ImageItem imageItem = new ImageItem(null, null);
                    imageItem.setPath(filePath);
                    // The file name must parse with this pattern, and a file whose date cannot be
                    // parsed is left out of the list.
                    Date date = CommonUtils.parseDateWithPattern(files[i].getName(), "yyyyMMddHHmmssSSS");
                    if (date != null) {
                        try {
                            // Only the day is kept, so all items from one calendar day share a
                            // time string and a section.
                            imageItem.setTime(CommonUtils.formatDateWithPattern(date, "yyyy-MM-dd"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                        // Type 0 marks an image and type 1 a video; a file that CommonUtils
                        // classifies as neither is logged and skipped.
                        if (CommonUtils.isImageUrl(filePath)) {
                            imageItem.setType(0);
                            list.add(imageItem);
                        } else if (CommonUtils.isVideoUrl(filePath)) {
                            imageItem.setType(1);
                            list.add(imageItem);
                        } else {
                            Logger.error("error");
                        }
                    }
                }
            }
        }
    }

    public interface OnMediaLoadedListener {
        void onMediaLoaded(List<ImageItem> mediaList);
    }

}
