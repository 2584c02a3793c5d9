/*
 * Loads bitmaps for image and video files in the background behind two caches: an in-memory LRU
 * keyed by path plus requested size, and a disk LRU keyed by the MD5 of that same key. loadBitmap
 * returns a memory hit at once. On a miss it records a LoadTask in a stack, which the worker pops
 * newest-first, and in a queue, which tracks what is still outstanding. One executor thread loops
 * while loading is true, running tasks that check disk, then decode, post the bitmap to the
 * requesting caller's Handler and store it in both caches. Finish messages remove tasks from the
 * queue on the Handler's thread, and an empty queue clears loading so the worker loop ends.
 */
package com.taltalia.eye.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import app.device.core.component.AppComponent;
import com.taltalia.eye.utils.AppInfo;
import com.taltalia.eye.utils.CommonUtils;
import com.jakewharton.disklrucache.DiskLruCache;
import com.taltalia.eye.utils.Logger;
import com.tvviewer.eye.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;


public class BitmapCache {
    private static BitmapCache instance;
    private Context context;
    /**
     * Replaced by every loadBitmap call, so finish messages go to whichever Handler is current,
     * while each LoadTask keeps the Handler of its own request for the result.
     */
    Handler handler;
    private final static Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private static LruCache<String, Bitmap> memoryCache;
    private DiskLruCache diskCache;
    /**
     * The stack sets load order, last requested first; the queue only holds unfinished tasks so
     * the loop knows when to stop; loading is true while a worker loop runs or is being started.
     */
    private Stack<LoadTask> taskStack;
    private Queue<LoadTask> taskQueue;
    private boolean loading;


    @SuppressLint("NewApi")
    private BitmapCache(Context context) {
        taskStack = new Stack<>();
        taskQueue = new LinkedList<>();
        loading = false;
        this.context = context;
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The budget is in bytes, matching sizeOf below: with a 256 MB heap limit the cache holds
        // up to 32 MB of bitmaps.
        int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Older releases fall back to row bytes times height, e.g. a 1000 x 500 ARGB_8888
                // bitmap counts as 4000 x 500 = 2,000,000 bytes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return value.getAllocationByteCount();
                }
                return value.getRowBytes() * value.getHeight();
            }
        };
        initDiskCache(context);
    }

    /**
     * Only the first caller's Context is kept; later calls return the same instance and ignore
     * their argument.
     */
    public static BitmapCache getInstance(Context context) {
        if (instance == null) {
            synchronized (BitmapCache.class) {
                if (instance == null) {
                    instance = new BitmapCache(context);
                }
            }
        }
        return instance;
    }


    private void cacheBitmap(String key, Bitmap bitmap) {
        // Null bitmaps come from failed decodes or unknown types and are not cached, so a later
        // request tries again.
        if (key == null || bitmap == null) {
            return;
        }
        putMemoryCache(key, bitmap);
        putDiskCache(key, bitmap);
    }

    public void initDiskCache(Context context) {
        File diskCacheDir = getDiskCacheDir(context, "fileManage");
        if (diskCacheDir != null) {
            if (!diskCacheDir.exists()) {
                diskCacheDir.mkdirs();
            }
            try {
                // Passing the app version code makes a new app version discard old disk entries;
                // one value per entry, 10 MB in total. If opening fails, diskCache stays null and
                // disk reads and writes do nothing.
                diskCache = DiskLruCache.open(diskCacheDir, AppInfo.getVersionCode(context), 1, 10 * 1024 * 1024);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void startTaskLoop() {
        AppComponent.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The loop ends only when the Handler finds the queue empty and clears loading;
                // with an empty stack the worker polls every 50 ms instead of blocking.
                while (loading) {
                    // A request right after the handler ended the loop can start a second worker
                    // while this one still runs, so the check and the pop are one step.
                    LoadTask task = null;
                    synchronized (taskStack) {
                        if (taskStack.size() > 0) task = taskStack.pop();
                    }
                    if (task != null) {
                        runTask(task);
                        // 1: task finished, remove it from the queue
                        Message msg = handler.obtainMessage(1, task);
                        handler.sendMessage(msg);
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public interface LoadCallback {
        void onBitmapLoaded(Bitmap bitmap, String path);
    }

    public void putMemoryCache(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    private Bitmap getMemoryCache(String key) {
        return memoryCache.get(key);
    }

    private void runTask(LoadTask task) {
        task.run();
    }

    /** The grid's thumbnails and the viewer's full-size picture of one file are cached apart. */
    private static String cacheKey(String path, Point size) {
        // E.g. /sdcard/a.jpg with size 200 x 150 gives /sdcard/a.jpg@200x150, while a null size
        // gives the bare path.
        return size == null ? path : path + "@" + size.x + "x" + size.y;
    }

    public Bitmap loadBitmap(int type, String path, Point size, final LoadCallback callback) {
        // The memory lookup runs on the caller's thread; a non-null result means no task is
        // created and the callback is never called.
        Bitmap bitmap = getMemoryCache(cacheKey(path, size));
        // new Handler() binds to the calling thread's Looper, so loadBitmap must run on a thread
        // with a Looper, and callbacks arrive on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        Logger.debug("MSG_REQUEST");
                        LoadTask task = (LoadTask) msg.obj;
                        taskQueue.remove(task);
                        // When the last outstanding task finishes, clearing loading stops the
                        // worker after its current pass, and removeMessages drops finish messages
                        // still pending on this Handler.
                        if (taskQueue.size() == 0) {
                            loading = false;
                            Logger.debug("MSG_REQUEST END");
                            handler.removeMessages(1);
                        }
                        break;
                    case 2:
                        Logger.debug("MSG_lOAD_COMPLETED");
                        Bitmap bitmap = (Bitmap) msg.obj;
                        // Called with null when nothing could be decoded; path is that of the
                        // request that created this Handler.
                        callback.onBitmapLoaded(bitmap, path);
                        break;
                }
            }
        };
        if (bitmap == null) {
            LoadTask task = new LoadTask(path, type, handler, size);
            taskStack.push(task);
            taskQueue.add(task);
            // A worker starts only when loading is false; while it is true, the running loop picks
            // the new task up from the stack.
            if (!loading) {
                loading = true;
                startTaskLoop();
            }
        }
        return bitmap;
    }

    public void putDiskCache(String key, Bitmap bitmap) {
        if (diskCache != null) {
            // Hashing gives a filename-safe entry name, since keys contain slashes and the @WxH
            // suffix.
            String filename = CommonUtils.getMd5(key);
            DiskLruCache.Snapshot snapshot;
            OutputStream out = null;
            try {
                snapshot = diskCache.get(filename);
                // Existing entries are left as they are and only their snapshot stream is closed;
                // new ones are written as JPEG at quality 98.
                if (snapshot == null) {
                    DiskLruCache.Editor editor = diskCache.edit(filename);
                    // Nothing is written when edit returns null, which happens while another edit
                    // of the same entry is open.
                    if (editor != null) {
                        out = editor.newOutputStream(0);
                        bitmap.compress(compressFormat, 98, out);
                        editor.commit();
                        out.flush();
                        out.close();
                        flushDiskCache();
                    }
                } else {
                    snapshot.getInputStream(0).close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // After a write failure the cache directory is created again if it is missing.
                File diskCacheDir = getDiskCacheDir(context, "fileManage");
                if (diskCacheDir != null) {
                    if (!diskCacheDir.exists()) {
                        diskCacheDir.mkdirs();
                    }
                }
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    Logger.error("addBitmapToCache - " + e);
                } catch (IllegalStateException e) {
                    Logger.error("addBitmapToCache - " + e);
                }
            }
        }
    }

    public void flushDiskCache() {
        if (diskCache != null) {
            try {
                diskCache.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Bitmap decodeSampledFile(String pathName, int reqWidth, int reqHeight) {
        // A zero in either dimension means no target size, so the file decodes at full resolution
        // with default options.
        if (reqWidth != 0 && reqHeight != 0) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight without allocating pixels; the
            // second decodes with the computed sample size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(pathName, options);
        } else {
            return BitmapFactory.decodeFile(pathName);
        }
    }

    /**
     * Same two-pass decode for a drawable, used when a video gives no thumbnail; it keeps the
     * default pixel config.
     */
    private Bitmap decodeSampledResource(int resId, int reqWidth, int reqHeight) {
        if (reqWidth != 0 && reqHeight != 0) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resId, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(context.getResources(), resId, options);
        } else {
            return BitmapFactory.decodeResource(context.getResources(), resId);
        }
    }

    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth != 0 && reqHeight != 0) {
            final int width = options.outWidth;
            final int height = options.outHeight;
            if (width > reqWidth || height > reqHeight) {
                final int widthRatio = Math.round((float) width / (float) reqWidth);
                final int heightRatio = Math.round((float) height / (float) reqHeight);
                // The smaller rounded ratio keeps the tighter side near the request: 4000 x 3000
                // for 200 x 200 gives ratios 20 and 15, so 15, about 266 x 200. An image within
                // the request on both sides keeps 1.
                inSampleSize = widthRatio < heightRatio ? widthRatio : heightRatio;
            }
        }
        return inSampleSize;
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Always inside the app's internal cache directory; the returned directory may not exist
        // yet, so callers create it.
        final String cachePath = context.getCacheDir().getPath();
        return new File(cachePath + File.separator + uniqueName);
    }

    public final Bitmap loadFromDiskCache(String path) {
        if (path == null) {
            return null;
        }
        // Callers pass the cache key rather than the raw path, and it is hashed the same way
        // putDiskCache hashes it.
        String filename = CommonUtils.getMd5(path);
        FileInputStream fileInputStream = null;
        Bitmap bitmap = null;
        if (diskCache != null) {
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(filename);
                if (snapshot != null) {
                    // The cast relies on snapshot streams being file streams; decoding reads
                    // through the entry's file descriptor.
                    fileInputStream = (FileInputStream) snapshot.getInputStream(0);
                    FileDescriptor fileDescriptor = fileInputStream.getFD();
                    if (fileDescriptor != null) {
                        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                // An out-of-memory error leaves the result null, so LoadTask falls back to
                // decoding from the source.
                System.gc();
                Logger.error("ocurr oom error");
            } finally {
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * run uses the enclosing cache's decode and store methods; type 0 decodes an image file, 1 a
     * video thumbnail, and any other type yields null.
     */
    public class LoadTask implements Runnable {
        String path;
        int type;
        Handler handler;
        Point size;

        public LoadTask(String path, int type, Handler handler, Point size) {
            this.path = path;
            this.type = type;
            this.handler = handler;
            this.size = size;
        }

        @Override
        public void run() {
            // The size-aware key means a thumbnail and a full-size decode of one file never read
            // each other's disk entry.
            Bitmap bitmap = loadFromDiskCache(cacheKey(path, size));
            if (bitmap == null) {
                if (type == 0) {
                    bitmap = decodeSampledFile(path, size == null ? 0 : size.x, size == null ? 0 : size.y);
                } else if (type == 1) {
                    // When no video thumbnail can be made, the drawable placeholder is decoded at
                    // the requested size instead.
                    bitmap = CommonUtils.createVideoThumbnail(path);
                    if (bitmap == null) {
                        int id = R.drawable.friends_sends_pictures_no;
                        bitmap = decodeSampledResource(id, size == null ? 0 : size.x, size == null ? 0 : size.y);
                    }
                }
            }
            // The result goes to this task's own Handler, not the shared field, so it reaches the
            // callback of the request that created the task.
            Message msg = handler.obtainMessage();
            msg.obj = bitmap;
            // 2: bitmap loaded, hand it to the callback
            msg.what = 2;
            handler.sendMessage(msg);
            // Storing happens after posting; a bitmap read from disk is put into memory, and
            // putDiskCache leaves its existing disk entry alone.
            cacheBitmap(cacheKey(path, size), bitmap);
        }

    }
}
