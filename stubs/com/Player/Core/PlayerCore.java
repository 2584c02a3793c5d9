// Stand-in for the camera SDK's player (com.Player.Core.PlayerCore). It decodes nothing: a
// connection to a device of the simulated list (see PlayerClient) shows generated frames, a solid
// colour with the channel name, the clock and the PTZ position, drawn into the ImageView given to
// InitParam five times a second. State codes (PlayCoreGetCameraPlayerState): 0 idle, 1 connecting
// (for one poll after Play), 2 playing, 3 connect failed (unknown device or channel), -101 wrong
// user or password, 4 stopped, 6 paused. GetPlayerState: 1 playing, 6 paused, 4 stopped.
// Snapshots are JPEG files <album path>/<yyyyMMddHHmmssSSS>.jpeg; recordings are small text files
// <video path>/<yyyyMMddHHmmssSSS>.mp4 (not real MP4) holding what was recorded and its length,
// which the local-file mode (new PlayerCore(context, 100)) plays back.
package com.Player.Core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.Player.Source.OnP2PDataListener;
import com.Player.Source.TDevNodeInfor;
import com.Player.Source.TMp4FileInfo;
import com.Player.Source.TVideoFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class PlayerCore {
    private static final int LOCAL_FILE = 100;
    private static final int FRAMES_PER_SECOND = 5;
    private static final int[][] STREAM_SIZES = {{640, 360}, {320, 180}, {160, 90}};
    private static final String[] STREAM_NAMES = {"main stream", "sub stream", "third stream"};
    private static final AtomicLong handles = new AtomicLong();
    private static volatile OnP2PDataListener p2pListener;

    /** Connection string (or local file path) of the last InitParam. */
    public volatile String DeviceNo;
    public volatile boolean isStop;
    public volatile boolean IsPausing;
    /** Audio off; a local file (mode 100) plays with sound from the start. */
    public volatile boolean voicePause;
    /** Handle of the current connection, as passed to OnP2PDataListener.callBackDataEx. */
    public volatile long PCamera;
    public volatile boolean isHaveVideodata;

    private final int mode;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean framePending = new AtomicBoolean();
    private volatile Bitmap lastFrame;
    private ImageView view;
    private int stream;
    private String albumPath;
    private String videoPath;
    private boolean openLog;
    private int state;
    private int playerState;
    private int connectPolls;
    private TVideoFile file;
    private PlayerClient.Device device;
    private int channel;
    private Properties localRecording;
    private long length;
    private long position;
    private long positionSince;
    private Thread renderer;
    private int alarmType;
    private long rateSecond;
    private int frames, frameRate;
    private long frameBytes, bitRate;
    private boolean pptMode, talking, audioStream;
    private boolean recording, recordNext;
    private File recordFile;
    private long recordClock, recorded, recordSince, recordLimit;

    public PlayerCore(Context context) {
        this(context, 0);
    }

    /** mode 100 plays local recordings (InitParam with a file path). */
    public PlayerCore(Context context, int mode) {
        this.mode = mode;
        voicePause = mode != LOCAL_FILE;
    }

    public static void setP2pPortDataCallback(OnP2PDataListener listener) {
        p2pListener = listener;
    }

    public synchronized void SetAlbumPath(String dir) {
        albumPath = dir;
    }

    public synchronized void SetVideoPath(String dir) {
        videoPath = dir;
    }

    /** The stand-in has one play model. */
    public void SetPlayModel(int model) {
    }

    /** Logs this core's state changes while set. */
    public synchronized void SetOpenLog(boolean open) {
        openLog = open;
    }

    public synchronized void InitParam(String connecParams, int streamType, ImageView target) {
        DeviceNo = connecParams;
        stream = streamType;
        view = target;
    }

    /** Connects (live, or the local file in mode 100); the state is 1 until the next poll decides it. */
    public void Play() {
        start(null);
    }

    /** Connects and plays a recorded file of the device from its start. */
    public void Play(TVideoFile videoFile) {
        start(videoFile);
    }

    /** Ends the session and its recording; returns once the frames have stopped. */
    public void Stop() {
        Thread running;
        synchronized (this) {
            finishRecording();
            running = renderer;
            renderer = null;
            setState(4);
            playerState = 4;
            isStop = true;
            IsPausing = false;
            talking = false;
        }
        if (running != null && running != Thread.currentThread()) {
            running.interrupt();
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void Realse() {
        Stop();
        synchronized (this) {
            view = null;
        }
    }

    public synchronized void Pause() {
        if (state == 2) {
            position();
            recorded();
            setState(6);
            playerState = 6;
            IsPausing = true;
        }
    }

    public synchronized void Resume() {
        if (state == 6) {
            position();
            recorded();
            setState(2);
            playerState = 1;
            IsPausing = false;
        }
    }

    public synchronized int PlayCoreGetCameraPlayerState() {
        advance();
        return state;
    }

    public synchronized int GetPlayerState() {
        advance();
        return playerState;
    }

    /** Frames drawn during the last whole second. */
    public synchronized int GetPlayFrameRate() {
        return frameRate;
    }

    /** Kilobits of picture data drawn during the last whole second. */
    public synchronized int GetFrameBitRate() {
        return (int) bitRate;
    }

    /** Play position in ms from the file start (for live view, since the connection). */
    public synchronized int GetCurrentPlayTime_Int() {
        return (int) position();
    }

    /** Length of the playing file in ms (0 for live view). */
    public synchronized int GetFileAllTime_Int() {
        return (int) length;
    }

    /** Moves the play position to a second of the file (either direction). */
    public synchronized int SeekFilePos(int seconds, int direction) {
        position();
        position = Math.max(0, Math.min(seconds * 1000L, length));
        return 0;
    }

    public TMp4FileInfo GetMp4FileInfo(String path) {
        Properties recorded = readRecording(path);
        if (recorded == null) {
            return null;
        }
        TMp4FileInfo info = new TMp4FileInfo();
        info.totaltime = Integer.parseInt(recorded.getProperty("length"));
        return info;
    }

    public void OpenAudio() {
        voicePause = false;
    }

    public void CloseAudio() {
        voicePause = true;
    }

    public boolean GetIsVoicePause() {
        return voicePause;
    }

    /** Turns the audio stream into recordings on (1) or off. */
    public synchronized int PlayCtrlMediaStream(int on, int kind) {
        audioStream = on == 1;
        return 0;
    }

    public synchronized void SetPPtMode(boolean ppt) {
        pptMode = ppt;
    }

    /** Talks to the device (push-to-talk mode, while playing). */
    public synchronized void StartPPTAudio() {
        talking = pptMode && state == 2;
    }

    public synchronized void StopPPTAudio() {
        talking = false;
    }

    public synchronized boolean GetIsPPT() {
        return talking;
    }

    /** Writes the current frame as <album path>/<yyyyMMddHHmmssSSS>.jpeg. */
    public void SetSnapPicture(boolean snap) {
        Bitmap frame;
        String dir;
        synchronized (this) {
            if (!snap || albumPath == null || state != 2 && state != 6) {
                return;
            }
            frame = currentFrame();
            dir = albumPath;
        }
        try (OutputStream out = new FileOutputStream(new File(dir, stamp() + ".jpeg"))) {
            out.write(jpeg(frame));
        } catch (IOException e) {
            Log.w("PlayerCore", "snapshot: " + e.getMessage());
        }
    }

    /** Starts (true) or ends recording into <video path>/<yyyyMMddHHmmssSSS>.mp4. */
    public synchronized void SetSnapVideo(boolean on) {
        if (on && !recording && videoPath != null && (state == 2 || state == 6)) {
            recording = true;
            recordFile = new File(videoPath, stamp() + ".mp4");
            recordClock = clock();
            recorded = 0;
            recordSince = System.currentTimeMillis();
            writeRecording();
        } else if (!on) {
            finishRecording();
        }
    }

    public synchronized boolean GetIsSnapVideo() {
        return recording;
    }

    /** Ends a recording after the given seconds; with next set, a new one starts at once. */
    public synchronized void SetVideorecordtime(int seconds, boolean next) {
        recordLimit = seconds * 1000L;
        recordNext = next;
    }

    /** Moves the camera for a PTZ command at a speed; command 0 stops it (see PlayerClient.Channel). */
    public synchronized void SetPtz(int command, int speed) {
        if (live() && state == 2) {
            device.channel[channel].move(command, speed);
        }
    }

    /** Presets: 8 stores the position as preset n, 9 deletes it, 39 goes to it. */
    public synchronized void SetPtzEx(int command, int n) {
        if (live() && state == 2) {
            device.channel[channel].preset(command, n);
        }
    }

    /** The connection's channel and stream (0 main, 1 sub, 2 third); null when not connected. */
    public synchronized TDevNodeInfor CameraQueryChInfo() {
        if (!live() || state != 2 && state != 6) {
            return null;
        }
        TDevNodeInfor info = TDevNodeInfor.changeToTDevNodeInfor(DeviceNo, -1);
        info.iChNo = channel;
        info.streamtype = stream;
        return info;
    }

    /** Switches the open connection to a channel and stream: 0 done, -151 no such channel or stream, -1 not connected. */
    public synchronized int CameraSwitchChannel(int channelNo, int streamType) {
        if (!live() || state != 2 && state != 6) {
            return -1;
        }
        if (channelNo < 0 || channelNo >= device.channels || streamType < 0 || streamType >= STREAM_SIZES.length) {
            return -151;
        }
        channel = channelNo;
        stream = streamType;
        return 0;
    }

    /** A device function for the connection's channel (see PlayerClient.Device.customFunc); null when not connected. */
    public byte[] CallCustomFunc(int opType, byte[] data) {
        PlayerClient.Device connected;
        int ch;
        synchronized (this) {
            if (!live() || state != 2 && state != 6) {
                return null;
            }
            connected = device;
            ch = channel;
        }
        return connected.customFunc(ch, opType, data);
    }

    private void start(TVideoFile videoFile) {
        Stop();
        synchronized (this) {
            file = videoFile;
            device = null;
            localRecording = null;
            connectPolls = 0;
            position = 0;
            length = 0;
            isStop = false;
            isHaveVideodata = false;
            setState(1);
            playerState = 0;
        }
    }

    /** A connection started by Play is decided on the second poll of its state. */
    private void advance() {
        if (state == 1 && ++connectPolls > 1) {
            connect();
        }
    }

    private void connect() {
        if (mode == LOCAL_FILE) {
            localRecording = readRecording(DeviceNo);
            if (localRecording == null) {
                setState(3);
                return;
            }
            length = Long.parseLong(localRecording.getProperty("length"));
        } else {
            TDevNodeInfor info = TDevNodeInfor.changeToTDevNodeInfor(DeviceNo, -1);
            PlayerClient.Device found = PlayerClient.find(info);
            if (found == null || info.iChNo < 0 || info.iChNo >= found.channels) {
                setState(3);
                return;
            }
            if (!found.login(info.pDevUser, info.pDevPwd)) {
                setState(PlayerClient.ERROR_USER_PWD);
                return;
            }
            device = found;
            channel = info.iChNo;
            length = file == null ? 0 : PlayerClient.time(file, false) - PlayerClient.time(file, true);
        }
        setState(2);
        playerState = 1;
        isHaveVideodata = true;
        PCamera = handles.incrementAndGet();
        positionSince = System.currentTimeMillis();
        alarmType = 0;
        renderer = new Thread(this::render, "PlayerCore " + DeviceNo);
        renderer.setDaemon(true);
        renderer.start();
    }

    private void render() {
        while (true) {
            Bitmap frame = null;
            byte[] alarm = null;
            long camera;
            synchronized (this) {
                if (renderer != Thread.currentThread()) {
                    return;
                }
                long second = System.currentTimeMillis() / 1000;
                if (second != rateSecond) {
                    frameRate = frames;
                    bitRate = frameBytes * 8 / 1000;
                    frames = 0;
                    frameBytes = 0;
                    rateSecond = second;
                }
                if (state == 2) {
                    frame = currentFrame();
                    frames++;
                    frameBytes += frame.getByteCount();
                }
                if (live() && file == null) {
                    int type = device.alarmAt(channel, System.currentTimeMillis());
                    if (type != alarmType) {
                        alarmType = type;
                        alarm = new byte[]{(byte) type, 0, (byte) channel, 0};
                    }
                }
                if (recording && recordLimit > 0 && recorded() >= recordLimit) {
                    finishRecording();
                    if (recordNext) {
                        SetSnapVideo(true);
                    }
                }
                camera = PCamera;
            }
            if (frame != null) {
                show(frame);
            }
            OnP2PDataListener listener = p2pListener;
            if (alarm != null && listener != null) {
                listener.callBackDataEx(camera, 2305, alarm, alarm.length);
            }
            try {
                Thread.sleep(1000 / FRAMES_PER_SECOND);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Hands the newest frame to the view on the main thread, one post at a time. */
    private void show(Bitmap frame) {
        lastFrame = frame;
        if (framePending.compareAndSet(false, true)) {
            mainHandler.post(() -> {
                framePending.set(false);
                ImageView target;
                synchronized (PlayerCore.this) {
                    target = view;
                }
                if (target != null && lastFrame != null) {
                    target.setImageBitmap(lastFrame);
                }
            });
        }
    }

    private boolean live() {
        return mode != LOCAL_FILE && device != null;
    }

    private Bitmap currentFrame() {
        int[] size = STREAM_SIZES[Math.max(0, Math.min(STREAM_SIZES.length - 1, stream))];
        if (mode == LOCAL_FILE) {
            return frame(Integer.parseInt(localRecording.getProperty("colour")), localRecording.getProperty("name"),
                    clock(), null, "recording", size[0], size[1]);
        }
        return frame(device.colour(channel), device.channelName(channel), clock(),
                file == null ? device.channel[channel].position() : null,
                file == null ? STREAM_NAMES[Math.max(0, Math.min(2, stream))] : "playback", size[0], size[1]);
    }

    /** The time the picture shows: now for live view, else the file's start plus the play position. */
    private long clock() {
        if (mode == LOCAL_FILE) {
            return Long.parseLong(localRecording.getProperty("start")) + position();
        }
        return file == null ? System.currentTimeMillis() : PlayerClient.time(file, true) + position();
    }

    private long position() {
        long now = System.currentTimeMillis();
        if (state == 2) {
            position += now - positionSince;
            if (mode == LOCAL_FILE || file != null) {
                position = Math.min(position, length);
            }
        }
        positionSince = now;
        return position;
    }

    /** Milliseconds recorded so far (frames are recorded while playing, not while paused). */
    private long recorded() {
        long now = System.currentTimeMillis();
        if (state == 2) {
            recorded += now - recordSince;
        }
        recordSince = now;
        return recorded;
    }

    private void finishRecording() {
        if (recording) {
            recorded();
            writeRecording();
            recording = false;
        }
    }

    private void writeRecording() {
        Properties p = new Properties();
        if (mode == LOCAL_FILE) {
            p.setProperty("name", localRecording.getProperty("name"));
            p.setProperty("colour", localRecording.getProperty("colour"));
        } else {
            p.setProperty("name", device.channelName(channel));
            p.setProperty("colour", String.valueOf(device.colour(channel)));
        }
        p.setProperty("start", String.valueOf(recordClock));
        p.setProperty("length", String.valueOf(recorded));
        p.setProperty("audio", String.valueOf(!voicePause || audioStream));
        try (OutputStream out = new FileOutputStream(recordFile)) {
            p.store(out, "camera SDK stand-in recording");
        } catch (IOException e) {
            Log.w("PlayerCore", "recording: " + e.getMessage());
        }
    }

    private static Properties readRecording(String path) {
        if (path == null) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
            Long.parseLong(p.getProperty("length"));
            Long.parseLong(p.getProperty("start"));
            Integer.parseInt(p.getProperty("colour"));
            return p;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private void setState(int newState) {
        if (openLog && newState != state) {
            Log.d("PlayerCore", DeviceNo + ": state " + state + " -> " + newState);
        }
        state = newState;
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /** A generated picture: a solid colour with the title, the clock, the PTZ position and a label. */
    static Bitmap frame(int colour, String title, long clock, double[] ptz, String label, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(colour);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(height / 10f);
        float x = height / 20f;
        canvas.drawText(title, x, height * 0.15f, paint);
        canvas.drawText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(clock)), x, height * 0.3f, paint);
        if (ptz != null) {
            canvas.drawText(String.format(Locale.US, "pan %.0f tilt %.0f zoom %.1fx focus %.0f iris %.0f",
                    ptz[0], ptz[1], ptz[2], ptz[3], ptz[4]), x, height * 0.45f, paint);
        }
        canvas.drawText(label, x, height * 0.9f, paint);
        return bitmap;
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
