/*
 * Connects the app's screens to the device SDK for several jobs: loading and searching devices,
 * adding, editing and removing them, searching recordings, downloading playback preview frames,
 * and keeping a saved order of devices for each user. Most asynchronous operations wrap the
 * caller's RequestCallback in a CallbackHandler and send what 0 when they start, then 1 with a
 * result or -1 on failure. Frame downloads read and obey per-slot state held in PlaybackFragment's
 * static maps (playbackStopped, pausedMap, endReachedMap, picIndexes), and use the JPEG files
 * under AppConfig.playbackPictureDir as a cache. The device order is a list of device ids stored
 * in AppSettings under getUserKey(). sortDevices creates or applies that list, and
 * modifyDeviceOrder edits it by position.
 */
package com.taltalia.eye.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.Player.Core.PlayerClient;
import com.Player.Core.PlayerDownFileCore;
import com.Player.Source.TDateTime;
import com.Player.Source.TDevNodeInfor;
import com.Player.Source.TDownFrame;
import com.Player.Source.TFileListNode;
import com.Player.Source.TSearchDev;
import com.Player.Source.TVideoFile;
import com.Player.web.websocket.ClientCore;
import com.taltalia.eye.app.AndroidApplication;
import com.taltalia.eye.app.DeviceSdk;
import com.taltalia.eye.fragment.BaseWindowFragment;
import com.taltalia.eye.fragment.PlaybackFragment;
import app.config.AppConfig;
import app.device.core.component.AppComponent;
import app.play.core.exception.DeviceException;
import app.play.listener.RequestCallback;
import app.play.model.DeviceInfo;
import app.play.model.FileRecord;
import app.play.model.LoginRequest;
import app.play.model.PlayTask;
import app.play.model.RecordSearch;
import db.DeviceDao;
import dispatch.CallbackHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton reached through getInstance. Besides the instance, its only state is
 * searchType.
 */
public class DeviceManager {
    private static DeviceManager instance;
    /**
     * Search type passed to PlayerClient.StartSearchDev by searchDevices. It is set only here, and
     * nothing in this class changes it.
     */
    private int searchType = 10;

    private DeviceManager() {
    }

    /**
     * Creates the instance lazily on first call. The second null check inside the class lock stops
     * two threads that both saw null from each building their own instance.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            synchronized (DeviceManager.class) {
                if (instance == null) {
                    instance = new DeviceManager();
                }
            }

        }
        return instance;
    }


    /**
     * Asks DeviceCache to load the device list, reloading when reload is true. It sends 1 with the
     * list only when DeviceCache answers with what 7 and a non-empty list. Every other answer,
     * including what 0, becomes -1.
     */
    public void loadDevices(RequestCallback callback, Context context, boolean reload) {
        Handler handler = new CallbackHandler(callback);
        MessageUtils.send(handler, 0);
        DeviceCache.load(context, reload, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        MessageUtils.send(handler, -1);
                        break;
                    case 7:
                        List<DeviceInfo> records = (List<DeviceInfo>) msg.obj;
                        if (records != null && records.size() > 0) {
                            MessageUtils.send(handler, 1, records);
                        } else {
                            MessageUtils.send(handler, -1);
                        }
                        break;
                    default:
                        MessageUtils.send(handler, -1);
                        break;
                }
            }
        });
    }


    /**
     * Returns the channel list for parent. If parent has no children, the list holds just parent.
     * A null parent returns null. When filter has a non-empty name, the result is built from
     * DeviceCache.getDevices() instead: every cached device whose name contains that text. The
     * request and loginCallback arguments are not read.
     */
    public ArrayList<DeviceInfo> getChildDevices(DeviceInfo parent, LoginRequest request, DeviceInfo filter, RequestCallback loginCallback) throws DeviceException {
        List<DeviceInfo> records = DeviceCache.getDevices();
        ArrayList<DeviceInfo> devices = null;
        if (parent != null) {
            // removeDevice depends on this fallback so that a device without channels still yields
            // a one-element list to delete from the database.
            devices = parent.getChild();
            if (devices == null) {
                devices = new ArrayList<>();
                devices.add(parent);
            } else {
                for (int i = 0; i < devices.size(); i++) {
                    DeviceInfo d = devices.get(i);
                    // Each child's previewStream is overwritten with the parent's, so channels
                    // always open with the stream the parent is set to.
                    d.previewStream = parent.getPreviewStream();
                }
            }
            if (devices != null) {
                if (filter != null && !TextUtils.isEmpty(filter.getDevicename())) {
                    ArrayList<DeviceInfo> filtered_list = new ArrayList<>();
                    for (DeviceInfo device : records) {
                        if (device.getDevicename().contains(filter.getDevicename())) {
                            filtered_list.add(device);
                        }
                    }
                    return filtered_list;
                }
            }
        }
        return devices;
    }

    /**
     * Downloads one recorded file through PlayerDownFileCore, decodes its last data chunk as an
     * image and saves it as a JPEG named after the file. It reports through handler: what 0 on
     * start, then 1 with the file name under "result", or -1. It runs on an executor thread and
     * blocks that thread with sleeps until it finishes, times out or is stopped.
     */
    private void downloadFrame(final String sDownloadPath, final TVideoFile file, final Handler handler, final PlaybackFragment playback, int index, int count, boolean bWaitFinished) {
        // Runs only for a slot that is being played or is paused, and whose endReachedMap flag is
        // false. Otherwise it returns without sending any message, not even what 0.
        if (playback != null && ((PlaybackFragment.playbackStopped.get(index) == false || PlaybackFragment.pausedMap.get(index) == true) && PlaybackFragment.endReachedMap.get(index) == false)) {
            handler.sendEmptyMessage(0);

            // This path must match the one saveBitmap builds, playbackPictureDir + FileName + ".jpeg".
            // If they differ, a saved frame is never found and is downloaded again.
            File bmp_file = new File(AppConfig.playbackPictureDir + file.FileName + ".jpeg");
            // A JPEG already on disk counts as success, so repeated requests for the same file
            // cost no network traffic.
            if (bmp_file.exists()) {
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putSerializable("result", file.FileName);
                message.setData(bundle);
                message.what = 1;
                handler.sendMessage(message);
                return;
            }

            PlayerDownFileCore core = new PlayerDownFileCore(sDownloadPath);

            int nRet = -1;
            long startTime = System.currentTimeMillis();
            boolean bTimeout = false;

            // In wait mode, start retries and data reads share one 5000 ms budget measured from
            // startTime. Without wait mode there is no time limit. Retries stop only on the stop
            // flag, or once picIndexes for the slot reaches count. A count of 0 means no
            // limit.
            if (bWaitFinished) {
                do {
                    // Return codes 0 and -111 are both treated as "not started yet": the attempt
                    // is stopped and retried after 200 ms. Any other code leaves the loop and
                    // continues to the data reads.
                    nRet = core.StartDownFile(file.FileName, file.nFileSize, 0, new TDateTime(), new TDateTime());
                    if (nRet == 0 || nRet == -111) {
                        core.StopDownFile();
                        SystemClock.sleep(200);
                        bTimeout = (System.currentTimeMillis() - startTime) > 5000;
                    } else {
                        break;
                    }
                } while (bTimeout == false && PlaybackFragment.endReachedMap.get(index) == false);
            } else {
                do {
                    nRet = core.StartDownFile(file.FileName, file.nFileSize, 0, new TDateTime(), new TDateTime());
                    if (nRet == 0 || nRet == -111) {
                        core.StopDownFile();
                        SystemClock.sleep(200);
                    } else {
                        break;
                    }
                } while (PlaybackFragment.endReachedMap.get(index) == false && (count == 0 || count > PlaybackFragment.picIndexes.get(index)));
            }

            // If the last attempt still returned 0 or -111, whether through timeout, the stop flag
            // or the count limit, the download is given up and -1 is sent.
            if (nRet == 0 || nRet == -111) {
                core.StopDownFile();
                Message message = Message.obtain();
                message.what = -1;
                handler.sendMessage(message);
                return;
            }

            TDownFrame frame = null;
            if (bWaitFinished) {
                // Polls GetDownFileData every 100 ms. frame keeps only the chunk from the latest
                // call, and it is the chunk decoded below. The loop exits as soon as
                // CurrentDownSize equals AllFileSize.
                while (core.CurrentDownSize < core.AllFileSize && bTimeout == false && PlaybackFragment.endReachedMap.get(index) == false) {
                    frame = core.GetDownFileData();
                    if (core.CurrentDownSize == core.AllFileSize) {
                        break;
                    }
                    bTimeout = (System.currentTimeMillis() - startTime) > 5000;
                    SystemClock.sleep(100);
                }
            } else {
                while (core.CurrentDownSize < core.AllFileSize && PlaybackFragment.endReachedMap.get(index) == false && (count == 0 || count > PlaybackFragment.picIndexes.get(index))) {
                    frame = core.GetDownFileData();
                    if (core.CurrentDownSize == core.AllFileSize) {
                        break;
                    }
                    SystemClock.sleep(100);
                }
            }
            core.StopDownFile();

            // Fails on no chunk, an elapsed 5000 ms budget, or an empty chunk. In the no-wait path
            // bTimeout stays false, so a read stopped by the flag or count still goes on to decode
            // whatever chunk it last got.
            if (frame == null || bTimeout || frame != null && frame.iLen <= 0) {
                Message message = Message.obtain();
                message.what = -1;
                handler.sendMessage(message);
                return;
            }

            byte[] bData = frame.iData;
            // First pass reads only the image bounds, so calculateInSampleSize can choose a
            // downscale factor before the full decode allocates the bitmap.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bData, 0, bData.length, options);
            // Devices at API level 16 or lower get a 480x800 target; newer ones get 720x1280. This
            // keeps memory use low on older phones.
            if (Build.VERSION.SDK_INT <= 16) {
                options.inSampleSize = PlaybackFragment.calculateInSampleSize(options, 480, 800);
            } else {
                options.inSampleSize = PlaybackFragment.calculateInSampleSize(options, 720, 1280);
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bData, 0, bData.length, options);

            // saveBitmap swallows its own errors, so what 1 is sent even if writing fails. A
            // failed write leaves no file, which the cache check above relies on.
            saveBitmap(bitmap, file.FileName, AppConfig.playbackPictureDir);


            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putSerializable("result", file.FileName);
            message.setData(bundle);
            message.what = 1;
            handler.sendMessage(message);
        }
    }


    /**
     * Queries recordings on the IO executor for the task's channel, time range and file type, and
     * sends 1 with the resulting list, whatever its size.
     */
    public void searchPlaybackFiles(final DeviceInfo device, final PlayTask task, final Context context, final RequestCallback callback) {
        final Handler handler = new CallbackHandler(callback);

        AppComponent.getInstance().getExecutors().getIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
                if (device.getPlaybackStream() != 0) {
                    // If the device's connection parameters report custom flag 1952, a non-zero
                    // playback stream is reset to 0 on the device object before querying. The
                    // change persists on that object for later calls.
                    boolean bSupport = BaseWindowFragment.checkCustomFlag(device.getPlaynode().connecParams, 1952, new byte[1], 2);
                    if (bSupport) {
                        device.setPlaybackStream(0);
                    }
                }
                List<TVideoFile> records = DeviceSdk.queryPlaybackFiles(device.getPlaynode().connecParams, task.getBeginTime(), task.getEndTime(), task.getChannelNo(), task.getFileType(), context, device.getPlaybackStream());
                // Unlike searchRecordFiles, an empty list is still reported as success, so the
                // callback must handle empty results.
                MessageUtils.send(handler, 1, records);
            }
        });
    }


    /**
     * Queries recordings by device id on the IO executor. A non-empty list is sent as what 1,
     * stored as a Serializable under "result" in the message bundle. An empty list sends -1.
     */
    public void searchRecordFiles(final String deviceId, final RecordSearch request, final Context context, final RequestCallback callback) {
        final Handler handler = new CallbackHandler(callback);

        AppComponent.getInstance().getExecutors().getIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
                List<TVideoFile> records = DeviceSdk.queryRecords(deviceId, request.getStartTime(), request.getEndTime(), context);
                if (records.size() > 0) {
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("result", (Serializable) records);
                    message.setData(bundle);
                    message.what = 1;
                    handler.sendMessage(message);
                } else {
                    Message message = Message.obtain();
                    message.what = -1;
                    handler.sendMessage(message);
                }
            }
        });
    }

    public void scheduleDownload(final String dir, final TVideoFile file, final int count, final boolean bWaitFinished, final PlaybackFragment playback, final RequestCallback callback, final int index) {
        // This guard is the exact negation of the one in downloadFrame. A download is scheduled
        // only for a slot that is not stepped by hand (playbackStopped) or is paused, and whose
        // picture loop is not halted (endReachedMap). Keep both guards in step.
        if (playback == null || ((PlaybackFragment.playbackStopped.get(index) != false && PlaybackFragment.pausedMap.get(index) != true) || PlaybackFragment.endReachedMap.get(index) != false)) {
            return;
        }

        final Handler handler = new CallbackHandler(callback);

        // Wait mode runs downloadFrame directly on the shared download executor with the 5000 ms
        // budget, and skips tryDownload's count check.
        if (bWaitFinished) {
            AppComponent.getInstance().getExecutors().getDownloadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    downloadFrame(dir, file, handler, playback, index, count, true);
                }
            });
        } else {
            // Without wait mode each slot 0 to 3 has its own executor, so a stalled download in
            // one slot does not queue behind another slot. Any other index schedules nothing and
            // sends no message.
            switch (index) {
                case 0:
                    AppComponent.getInstance().getExecutors().getPrimaryExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            tryDownload(dir, file, handler, playback, index, count, false);
                        }
                    });
                    break;
                case 1:
                    AppComponent.getInstance().getExecutors().getSecondaryExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            tryDownload(dir, file, handler, playback, index, count, false);
                        }
                    });
                    break;
                case 2:
                    AppComponent.getInstance().getExecutors().getTertiaryExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            tryDownload(dir, file, handler, playback, index, count, false);
                        }
                    });
                    break;
                case 3:
                    AppComponent.getInstance().getExecutors().getQuaternaryExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            tryDownload(dir, file, handler, playback, index, count, false);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Starts the download only while the slot's picture counter is below count, or when count is 0
     * (no limit). For example, with count 5 and picIndexes at 5, the request is dropped silently.
     */
    private void tryDownload(String dir, TVideoFile file, Handler handler, PlaybackFragment playback, int index, int count, boolean bWaitFinished) {
        int download = PlaybackFragment.picIndexes.get(index);
        if (count == 0 || count > download) {
            downloadFrame(dir, file, handler, playback, index, count, bWaitFinished);
        }
    }

    /**
     * Writes bitmap as dir + bitName + ".jpeg". It never overwrites an existing file, so the first
     * saved frame for a file name is kept.
     */
    private void saveBitmap(Bitmap bitmap, String bitName, String dir) {
        File file = new File(dir + bitName + ".jpeg");
        // Same path test as downloadFrame's cache check. A file that already exists here means
        // another thread or an earlier call saved it first.
        if (file.exists()) {
            return;
        }

        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(dir + bitName + ".jpeg");
            // JPEG quality 80 out of 100. A null bitmap throws here and falls into the catch,
            // which deletes the empty file created just above.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            fileOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // A frame that could not be written (a null bitmap when its bytes did not decode)
            // leaves no file behind, so it is not later taken as already saved.
            file.delete();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Registers a device with the SDK through ClientCore and sends what 0, then 1 with the same
     * device object, or -1.
     */
    public void addDevice(final DeviceInfo device, final RequestCallback callback, final Context context, final int linkType) {
        final Handler handler = new CallbackHandler(callback);
        MessageUtils.send(handler, 0);
        CommonUtils.getPlayerClient();
        // Link type 0 (serial) adds with type 2 and any other link type adds with type 0.
        int nAddType = (linkType == 0 ? 2 : 0);
        DeviceSdk.addDevice(context, ClientCore.getInstance(), device.devicename, 0, 1, nAddType, 1009, device.serial, device.address, device.port, device.username, device.pwd, device.channels, 0, device.streamAll, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only SDK reply 10 means success. Reply -10 and any unlisted code both become -1.
                switch (msg.what) {
                    case -10:
                        MessageUtils.send(handler, -1);
                        break;
                    case 10:
                        MessageUtils.send(handler, 1, device);
                        break;
                    default:
                        MessageUtils.send(handler, -1);
                        break;
                }
            }
        });
    }


    /**
     * Writes the device's edited settings back to its SDK node. If the device has no playnode or
     * node, it sends what 0 and then calls callback.onCancel directly, so no 1 or -1 follows. The
     * linkType argument is not read.
     */
    public void addDeviceChannels(final DeviceInfo device, final RequestCallback callback, int linkType, final Context context) {
        final Handler handler = new CallbackHandler(callback);
        MessageUtils.send(handler, 0);
        TFileListNode node = null;
        if (device != null && device.getPlaynode() != null) {
            node = device.getPlaynode().node;
        }
        if (node == null) {
            Logger.error("node==null");
            callback.onCancel();
            return;
        }
        Logger.debug("node is ok");
        // With a local list, the parent and each child are modified with empty Handlers, so their
        // SDK replies are not observed.
        if (ClientCore.getInstance().isLocalList()) {
            DeviceSdk.modifyNode(context, ClientCore.getInstance(), String.valueOf(node.dwNodeId), device.devicename, node.iNodeType, node.usVendorId, device.serial, device.address, device.port, device.username, device.pwd, 0, device.streamAll, new Handler());
            ArrayList<DeviceInfo> childs = device.getChild();
            if (childs != null) {
                for (int i2 = 0; i2 < childs.size(); i2++) {
                    DeviceInfo dn = childs.get(i2);
                    if (dn != null && dn.getPlaynode() != null) {
                        TFileListNode file_list_node = dn.getPlaynode().node;
                        // Children are renamed from the parent name plus a one-based number, with
                        // channel index i2. For example, "Cam" with three children gives "Cam 1",
                        // "Cam 2" and "Cam 3" on channels 0, 1 and 2.
                        String device_name = device.devicename + " " + (i2 + 1);
                        DeviceSdk.modifyNode(context, ClientCore.getInstance(), String.valueOf(file_list_node.dwNodeId), device_name, file_list_node.iNodeType, file_list_node.usVendorId, device.serial, device.address, device.port, device.username, device.pwd, i2, device.streamAll, new Handler());
                    }
                }
            }
            // Success is reported straight to the callback, on the calling thread, right after the
            // calls are issued rather than after the SDK answers.
            callback.onSuccess(null);
        } else {
            // Otherwise only the parent node is modified. Reply 12 sends 1, and any other reply
            // sends -1.
            DeviceSdk.modifyNode(context, ClientCore.getInstance(), String.valueOf(node.dwNodeId), device.devicename, node.iNodeType, node.usVendorId, device.serial, device.address, device.port, device.username, device.pwd, 0, device.streamAll, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 12:
                            MessageUtils.send(handler, 1);
                            break;
                        default:
                            MessageUtils.send(handler, -1);
                            break;
                    }
                }
            });
        }
    }


    /**
     * Returns devices in the order saved for the current user. The first time a non-empty list
     * arrives, its current order is saved and it is returned unchanged. A null or empty list
     * deletes the saved order and returns null.
     */
    public List<DeviceInfo> sortDevices(List<DeviceInfo> devices) {
        AppSettings settings = AppSettings.getInstance();
        List<String> orderedIds = null;
        String user_key = getUserKey();
        if (devices != null && devices.size() > 0) {
            List<String> last_ids = getDeviceIds(devices);

            orderedIds = settings.getDeviceOrder(user_key);
            if (orderedIds == null || orderedIds.size() <= 0) {
                settings.saveDeviceOrder(user_key, last_ids);
                return devices;
            } else {
                return reorderDevices(orderedIds, last_ids, devices, user_key);
            }
        } else {
            // Clearing the order when no devices remain means the next non-empty list starts a
            // fresh order, and stale ids are not carried over.
            settings.deleteDeviceOrder(user_key);
        }
        return null;
    }

    /**
     * Deletes the device's SDK node. On reply 11 it also deletes the device and its channels from
     * DeviceDao and takes the first cache entry with the same name out of DeviceCache.devices. Any
     * other reply sends -1.
     */
    @SuppressLint("HandlerLeak")
    public void removeDevice(final DeviceInfo device, final Context context, RequestCallback callback) {
        final Handler handler = new CallbackHandler(callback);
        MessageUtils.send(handler, 0);

        if (device == null || device.getPlaynode() == null) {
            MessageUtils.send(handler, -1);
            return;
        }
        DeviceSdk.deleteNode(String.valueOf(device.getPlaynode().node.dwNodeId), device.getPlaynode().node.ucNodeKind, device.getPlaynode().node.id_type, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 11:
                        try {
                            // Passing null for the filter makes getChildDevices return the
                            // channels, or the device alone, so that one list covers both cases
                            // for the database delete.
                            ArrayList<DeviceInfo> childs = getChildDevices(device, null, null, null);
                            DeviceDao.getInstance(context).deleteDevices(childs);
                            // Entries are matched by device name, and only the first match is
                            // removed. The break right after remove ends the for-each before it
                            // can step over the changed list.
                            for (DeviceInfo d : DeviceCache.devices) {
                                if (d.getDevicename().equals(device.getDevicename())) {
                                    DeviceCache.devices.remove(d);
                                    break;
                                }
                            }
                        } catch (DeviceException e) {
                            e.printStackTrace();
                        } finally {
                            MessageUtils.send(handler, 1);
                        }
                        break;
                    default:
                        MessageUtils.send(handler, -1);
                        break;
                }
            }
        });

    }


    /**
     * Same flow as loadDevices: only what 7 with a non-empty list gives 1 with the list. The
     * AppSettings loaded flag is only logged.
     */
    public void loadDeviceList(final Context context, final boolean reload, RequestCallback callback) {
        final Handler handler = new CallbackHandler(callback);
        MessageUtils.send(handler, 0);
        AppSettings sp = AppSettings.getInstance(context);
        Logger.debug("sp.hasLoadDevice()=" + sp.isDeviceListLoaded());
        DeviceCache.load(context, reload, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 7:
                        List<DeviceInfo> records = (List<DeviceInfo>) msg.obj;
                        if (records != null && records.size() > 0) {
                            MessageUtils.send(handler, 1, records);
                        } else {
                            MessageUtils.send(handler, -1);
                        }
                        break;
                    default:
                        MessageUtils.send(handler, -1);
                        break;
                }
            }
        });
    }


    /**
     * Runs a device search on the IO executor. It converts each found TSearchDev into a FileRecord
     * and sends 1 with all of them in search order. If the SDK reports zero or fewer devices, it
     * sends -1.
     */
    public void searchDevices(final Context context, RequestCallback callback) {
        final Handler handler = new CallbackHandler(callback);
        MessageUtils.send(handler, 0);
        final PlayerClient client = AndroidApplication.getInstance().getPlayerClient();
        AppComponent.getInstance().getExecutors().getIoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<FileRecord> records = new ArrayList<>();
                // StartSearchDev returns the number of devices found, and each one is then read by
                // its position with SearchDevByIndex.
                int count = client.StartSearchDev(searchType);
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        TSearchDev dev = client.SearchDevByIndex(i);
                        FileRecord r = new FileRecord(dev.dwVendorId,
                                dev.sDevName, dev.sDevId, dev.sDevUserName,
                                dev.bIfSetPwd, dev.bIfEnableDhcp, dev.sAdapterName_1,
                                dev.sAdapterMac_1, dev.sIpaddr_1, dev.sNetmask_1, dev.sGateway_1,
                                dev.usChNum, dev.iDevPort, dev.sDevModel, dev.sCustomFlag);
                        records.add(r);
                    }
                    MessageUtils.send(handler, 1, records);
                } else {
                    MessageUtils.send(handler, -1);
                }
            }
        });
    }


    /**
     * Refreshes the device's address, credentials, serial, port, vendor, channel and stream
     * setting from its node's connection parameters. It then derives the preview and playback
     * streams from streamAll. It changes the given object in place and returns it, and returns a
     * null device unchanged.
     */
    public DeviceInfo refreshDeviceInfo(DeviceInfo device) {
        if (device != null && device.getPlaynode() != null) {
            Logger.debug("device.getPlaynode().node==null is " + (device.getPlaynode().node == null));
            TDevNodeInfor info_output = device.getPlaynode().node == null ? null : TDevNodeInfor.changeToTDevNodeInfor(device.getPlaynode().connecParams, device.getPlaynode().node.iConnMode);
            if (info_output != null) {
                device.address = info_output.pAddress;
                device.username = info_output.pDevUser;
                device.pwd = info_output.pDevPwd;
                device.streamAll = info_output.streamtype;
                device.serial = info_output.pDevId;
                device.port = info_output.devport;
                device.vendor = info_output.dwVendorId;
                device.iChNo = info_output.iChNo;
                // Connection mode 0 gives linktype 1 and mode 2 gives linktype 0. Any other mode
                // leaves linktype as it was.
                switch (device.getPlaynode().node.iConnMode) {
                    case 0:
                        device.linktype = 1;
                        break;
                    case 2:
                        device.linktype = 0;
                        break;
                }
            }
            // Runs even when no node info was read, using the existing streamAll. For 0 to 5,
            // preview is streamAll / 2 and playback is streamAll % 2; for example, 5 gives preview
            // 2 and playback 1. Other values leave both streams unchanged.
            switch (device.streamAll) {
                case 0:
                    device.setPreviewStream(0);
                    device.setPlaybackStream(0);
                    break;
                case 1:
                    device.setPreviewStream(0);
                    device.setPlaybackStream(1);
                    break;
                case 2:
                    device.setPreviewStream(1);
                    device.setPlaybackStream(0);
                    break;
                case 3:
                    device.setPreviewStream(1);
                    device.setPlaybackStream(1);
                    break;
                case 4:
                    device.setPreviewStream(2);
                    device.setPlaybackStream(0);
                    break;
                case 5:
                    device.setPreviewStream(2);
                    device.setPlaybackStream(1);
                    break;
            }
        }
        return device;
    }

    /**
     * Key for the saved device order. In no-login mode every session shares one fixed local key;
     * otherwise the logged-in username is used, so each account keeps its own order.
     */
    public String getUserKey() {
        AppSettings settings = AppSettings.getInstance();
        String user_key;
        if (settings.isNoLoginMode()) {
            user_key = "&,&_local_user";
        } else {
            user_key = settings.getUsername();
        }
        return user_key;
    }

    /**
     * Collects device ids in list order and skips null entries. A null or empty list gives an
     * empty, non-null list.
     */
    public List<String> getDeviceIds(List<DeviceInfo> devices) {
        List<String> ids = new ArrayList<>();
        if (devices != null && devices.size() > 0) {
            for (DeviceInfo d : devices) {
                if (d != null) {
                    ids.add(d.getDeviceId());
                }
            }
        }
        return ids;
    }

    /**
     * Builds the new order in two passes. First come saved ids still present, in saved order. Then
     * come current ids not yet placed, in current order. Saved ids of devices that are gone are
     * dropped. For example, saved [B, X, A] with current [A, B, C] gives [B, A, C].
     */
    private List<DeviceInfo> reorderDevices(List<String> orderedIds, List<String> last_ids, List<DeviceInfo> devices, String user_key) {
        List<String> output_ids = new ArrayList<>();
        List<DeviceInfo> output_devices = new ArrayList<>();
        for (String oid : orderedIds) {
            if (oid != null && last_ids.contains(oid)) {
                int idx = last_ids.indexOf(oid);
                output_ids.add(oid);
                output_devices.add(devices.get(idx));
            }
        }

        // Size check: the second pass is needed only when fewer ids were placed than exist now,
        // meaning some devices are not in the saved order yet.
        if (output_ids.size() < last_ids.size()) {
            //some devices are new added
            for (String lid : last_ids) {
                if (lid != null && !output_ids.contains(lid)) {
                    int lidx = last_ids.indexOf(lid);
                    output_ids.add(lid);
                    output_devices.add(devices.get(lidx));
                }
            }
        }

        // The merged order replaces the saved one, so removed devices disappear from storage and
        // new ones keep the place they were given.
        AppSettings.getInstance().saveDeviceOrder(user_key, output_ids);
        return output_devices;
    }

    /**
     * Op 1 moves the id at args[0] to position args[1], and op 2 removes the id at args[0]. Any
     * other op does nothing.
     */
    public void modifyDeviceOrder(int op, int... args) {
        switch (op) {
            case 1:
                moveDevice(args[0], args[1]);
                break;
            case 2:
                removeDeviceAt(args[0]);
                break;
        }
    }

    /**
     * Removes the id at from and inserts it at to. For example, [A, B, C] moving 0 to 2 gives [B,
     * C] and then [B, C, A]. Out-of-range positions leave the order unchanged, but it is still
     * saved again.
     */
    private void moveDevice(int from, int to) {
        AppSettings settings = AppSettings.getInstance();
        String user_key = getUserKey();
        List<String> ids = settings.getDeviceOrder(user_key);
        int max = ids.size();
        if (from < max && to < max) {
            String id = ids.get(from);
            ids.remove(from);
            ids.add(to, id);
        }
        settings.saveDeviceOrder(user_key, ids);
    }

    /**
     * Drops the id at pos only when 0 <= pos < size. The list is saved again either way.
     */
    private void removeDeviceAt(int pos) {
        AppSettings settings = AppSettings.getInstance();
        String user_key = getUserKey();
        List<String> ids = settings.getDeviceOrder(user_key);
        int max = ids.size();
        if (pos >= 0 && pos < max) {
            ids.remove(pos);
        }
        settings.saveDeviceOrder(user_key, ids);
    }


}
