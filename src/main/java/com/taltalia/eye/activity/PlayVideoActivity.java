/*
 * Plays a local MP4 file named by the intent extras "path", "titleString" and "height", with
 * pause, mute, snapshot and a seek bar measured in seconds. onCreate checks the extras, and
 * initView builds the player and starts it. onStart launches StatePollTask on the AppComponent
 * executor; every 500 ms it sends a message that messageHandler turns into time labels and seek
 * bar progress on the main thread. The player field is used by both threads and guarded by the
 * activity's lock, and onPause releases it under that lock when finishing. Orientation changes
 * switch between a portrait layout with a bottom seek bar and a fullscreen landscape layout, whose
 * controls hide on touch or after two seconds.
 */
package com.taltalia.eye.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.config.AppConfig;
import app.device.core.component.AppComponent;

import com.Player.Core.PlayerCore;
import com.Player.Source.TMp4FileInfo;
import com.taltalia.eye.app.BaseActivity;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.DensityUtil;
import com.taltalia.eye.utils.FileUtils;
import com.taltalia.eye.utils.Logger;
import com.taltalia.eye.utils.SdCardHelper;
import com.tvviewer.eye.R;

public class PlayVideoActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
    /**
     * Built without a Looper, so it runs on the thread that creates the activity, the main thread;
     * every view update from the poll task goes through here.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (player == null) {
                    return;
                }
                // Reads the position in milliseconds and shows it in whole seconds on both label
                // pairs; the bars also count seconds, since their max is totalSeconds.
                playTimeMs = player.GetCurrentPlayTime_Int();
                statusText.setText(formatTime(playTimeMs / 1000));
                titleStatusText.setText(formatTime(playTimeMs / 1000));
                // While the user drags a bar its progress is left alone, so a tick cannot snap the
                // thumb back before release; a reading of 0 also leaves the bars as they are.
                if (playTimeMs > 0 && !seeking) {
                    seekBar.setProgress(playTimeMs / 1000);
                    titleSeekBar.setProgress(playTimeMs / 1000);
                }
                // Playback ends when the whole-second position equals the length exactly. For
                // example, 125400 ms gives 125 and matches a 125-second file. Without a length
                // (no file info) it is not ended here.
                if (totalSeconds > 0 && playTimeMs / 1000 == totalSeconds) {
                    isPlaying = false;
                    PlayVideoActivity.this.finish();
                    polling = false;
                }
            }
        }
    };
    private Intent intent;
    private RelativeLayout rootLayout;//播放全屏
    private PlayerCore player;
    private ImageView playImage;
    private boolean polling;
    /**
     * Last polled position in milliseconds; onStopTrackingTouch compares the drag target with it
     * to choose the seek direction.
     */
    int playTimeMs;
    /**
     * File length in whole seconds, also the max of both seek bars; it stays 0 when no file info
     * was returned.
     */
    int totalSeconds;
    private TextView statusText, totalText, titleStatusText, titleTotalText;
    private TextView indicatorText;
    private SeekBar seekBar, titleSeekBar;
    private ImageView playButton, captureButton, pauseButton, voiceButton, backButton3, backgroundImage;//静音按钮
    boolean isLandscape = false;
    private RelativeLayout titleLayout;//标题
    private LinearLayout bottomLayout, seekBarLayout, titleSeekBarLayout;//底部
    private boolean controlsVisible = true;
    private String videoDir, imageDir, sdcardPath;
    private boolean isPlaying = false;//判断是否在播放
    private TMp4FileInfo fileInfo;
    private boolean audioOn = true;//标志静音
    private String filePath, titleText;
    private int videoHeight;
    /**
     * Set by a user drag in onProgressChanged and cleared once the seek is done; while it is set,
     * poll ticks do not move the bars.
     */
    private boolean seeking = false;
    /**
     * Target second of the last user drag, read when the finger is lifted.
     */
    private int seekProgress = 0;
    private void initView() {
        rootLayout = (RelativeLayout) findViewById(R.id.rl_in_rl);
        rootLayout.setOnTouchListener(this);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        seekBarLayout = (LinearLayout) findViewById(R.id.line_playlocalrecord_seekbar);
        titleSeekBarLayout = (LinearLayout) findViewById(R.id.line_playlocalrecord_seekbar_in_title);
        playImage = (ImageView) findViewById(R.id.iv_play);
        indicatorText = (TextView) findViewById(R.id.indicator);
        backButton3 = (ImageView) findViewById(R.id.iv_back);
        backButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayVideoActivity.this.finish();
            }
        });
        indicatorText.setText(titleText);
        captureButton = (ImageView) findViewById(R.id.menu_capture);
        pauseButton = (ImageView) findViewById(R.id.menu_pause);
        voiceButton = (ImageView) findViewById(R.id.menu_voice);
        captureButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        backgroundImage = (ImageView) findViewById(R.id.iv_video_bg);
        backgroundImage.setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.play_controller);
        seekBar.setOnSeekBarChangeListener(this);
        statusText = (TextView) findViewById(R.id.tv_status);
        totalText = (TextView) findViewById(R.id.tv_total);

        titleSeekBar = (SeekBar) findViewById(R.id.play_controller_in_title);
        titleSeekBar.setOnSeekBarChangeListener(this);
        titleStatusText = (TextView) findViewById(R.id.tv_status_in_title);
        titleTotalText = (TextView) findViewById(R.id.tv_total_in_title);


        player = new PlayerCore(this, 100);
        // Without an SD card only a toast is shown and the directory fields stay unset; with one,
        // image and video folders under the app name are created and stored in AppSettings.
        if (!SdCardHelper.getInstance().isSdCardAvailable()) {
            showToast(getString(R.string.no_sdcard));
        } else {//算出本地路径
            sdcardPath = SdCardHelper.getInstance().getSdCardPath();
            Logger.debug("sdcardPath=" + sdcardPath);
            videoDir = sdcardPath + "/" + getString(R.string.app_name) + "/video/";
            imageDir = sdcardPath + "/" + getString(R.string.app_name) + "/image/";
            FileUtils.makeDirs(imageDir);
            FileUtils.makeDirs(videoDir);
            AppSettings.getInstance(this).setVideoDir(videoDir);
            AppSettings.getInstance(this).setImageDir(imageDir);
        }
        player.SetAlbumPath(imageDir);
        player.SetVideoPath(videoDir);
        player.InitParam(filePath, 0, playImage);
        // Playback starts here, so isPlaying is already true at the first onStart and resumePlay
        // runs there.
        player.Play();
        isPlaying = true;
        fileInfo = player.GetMp4FileInfo(filePath);
        // totaltime is in milliseconds and is cut to whole seconds, e.g. 61999 gives 61; that
        // value sets both bar maxima and the end check in the handler.
        if (fileInfo != null) {
            totalSeconds = fileInfo.totaltime;
            totalSeconds = totalSeconds / 1000;
        }
        totalText.setText(formatTime(totalSeconds));
        seekBar.setMax(totalSeconds);

        titleTotalText.setText(formatTime(totalSeconds));
        titleSeekBar.setMax(totalSeconds);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag must be true before the task runs, or its loop exits at once. It is cleared
        // only when the activity is finishing, so a return from the background keeps the task
        // that is running.
        if (!polling) {
            polling = true;
            AppComponent.getInstance().getExecutor().execute(new StatePollTask());
        }
        // onPause pauses but keeps isPlaying true, so returning to the foreground resumes; after a
        // user pause it is false and the video stays paused.
        if (isPlaying) {
            resumePlay();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the layout for the current orientation each time the activity comes to the
        // front.
        applyOrientation(this.getResources().getConfiguration().orientation);
    }

    @Override
    protected void onPause() {
        Logger.info("play local video activity onPause isFinishing=" + isFinishing());
        super.onPause();
        // On finish, polling stops and the player is stopped, released and dropped, under the lock
        // the poll task reads it with, so neither the task nor a late tick reaches it. Pending
        // messages are dropped, including the delayed landscape auto-hide runnable.
        if (isFinishing()) {
            polling = false;
            synchronized (this) {
                if (player != null) {
                    //停止播放
                    player.Stop();
                    //卸载播放库
                    player.Realse();
                    player = null;
                }
            }
            messageHandler.removeCallbacksAndMessages(null);
        } else {
            if (isPlaying) {
                pausePlay();
                // pausePlay clears the flag, so it is set again to record that playback was
                // running when the activity went to the background.
                isPlaying = true;
            }
        }
    }

    /**
     * Runs on the AppComponent executor and sleeps 500 ms before each tick, so the first message
     * arrives half a second after start. It reads the player under the activity lock and skips the
     * tick while the player is null; the loop ends only when polling turns false.
     */
    class StatePollTask implements Runnable {
        @Override
        public void run() {
            while (polling) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = Message.obtain();
                msg.what = 0;
                synchronized (PlayVideoActivity.this) {
                    if (player == null) continue;
                    msg.arg1 = player.PlayCoreGetCameraPlayerState();
                    Bundle bundle = new Bundle();
                    int fps = player.GetPlayFrameRate();
                    bundle.putInt("fps", fps);
                    // The value stored as kbps is the frame bit rate divided by 8, e.g. 4000 gives
                    // 500.
                    int kbps = player.GetFrameBitRate() / 8;
                    bundle.putInt("kbps", kbps);
                    msg.setData(bundle);
                }
                messageHandler.sendMessage(msg);
            }
            Logger.info("stateThread stop");
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress calls from the handler arrive with fromUser false, so only a real drag
        // records a target.
        if (fromUser) {//如果是用户则滑动
            seekProgress = progress;
            seeking = true;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks only after a drag has changed the progress. The direction comes from comparing the
        // target with the whole-second position: at 42700 ms, a release on 30 seeks backward and a
        // release on 50 seeks forward.
        if (seeking) {
            if (seekProgress < playTimeMs / 1000) {
                seekBackward(seekProgress);
            } else if (seekProgress > playTimeMs / 1000) {
                seekForward(seekProgress);
            } else {
                // Released on the second that is playing: nothing to seek.
                seeking = false;
            }
        }
    }

    //seek向前
    public void seekForward(int seek) {
        // Clamps to the file length, e.g. 130 on a 125-second file seeks to 125, then clears the
        // drag state so polling moves the bars again.
        int seekPos = seek <= totalSeconds ? seek : totalSeconds;
        Logger.debug("seek=" + seek);
        player.SeekFilePos(seekPos, 1);
        seeking = false;
        seekProgress = 0;
    }

    //seek向后
    public void seekBackward(int seek) {
        // Clamps a negative target to 0 and clears the drag state, as seekForward does.
        int seekPos = seek < 0 ? 0 : seek;
        player.SeekFilePos(seekPos, 0);
        Logger.debug("seek=" + seek);
        seeking = false;
        seekProgress = 0;
    }

    //播放
    public void resumePlay() {
        // While playing, the pause button shows the stop drawable and the background image is
        // hidden. pausePlay does the opposite, and a tap on that image resumes.
        isPlaying = true;
        pauseButton.setImageResource(R.drawable.selector_playback_btn_stop);
        player.Resume();
        backgroundImage.setVisibility(View.GONE);
    }

    //暂停播放
    public void pausePlay() {
        isPlaying = false;
        player.Pause();
        pauseButton.setImageResource(R.drawable.selector_playback_btn_play);
        backgroundImage.setVisibility(View.VISIBLE);
    }

    //show or hide the playback controls
    public void toggleControls() {
        // Only onTouch and the delayed auto-hide call this, both in landscape, so the portrait
        // seek bar row is kept hidden and only the title seek bar follows the flag.
        controlsVisible = !controlsVisible;
        int visible = controlsVisible ? View.VISIBLE : View.GONE;
        titleLayout.setVisibility(visible);
        bottomLayout.setVisibility(visible);
        seekBarLayout.setVisibility(View.GONE);
        titleSeekBarLayout.setVisibility(visible);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_play_video);
        intent = getIntent();
        if (intent != null) {
            filePath = intent.getStringExtra("path");
            titleText = intent.getStringExtra("titleString");
            videoHeight = intent.getIntExtra("height", 0);
            // Closes at once without a path or with a height of 0, since the portrait layout needs
            // that height; initView then never runs and the player stays null.
            if (filePath == null || videoHeight == 0) {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }
        initView();
    }

    @Override
    public void onClick(View view) {
        if (view == captureButton) {
            // A snapshot is requested when playing or when the player reports state 6, and the
            // toast names the image folder.
            if (isPlaying || player.GetPlayerState() == 6) {
                player.SetSnapPicture(true);
                showToast(formatString(getString(R.string.pic_saved), new Object[]{imageDir}));
            }
        } else if (view == pauseButton) {
            if (isPlaying) {
                pausePlay();
            } else {
                resumePlay();
            }
        } else if (view == backgroundImage) {
            resumePlay();
        } else if (view == voiceButton) {
            toggleAudio();
        }
    }

    public void toggleAudio() {
        if (audioOn) {
            audioOn = false;
            player.CloseAudio();
            voiceButton.setImageResource(R.drawable.selector_playback_btn_sound_close);
        } else {
            audioOn = true;
            player.OpenAudio();
            voiceButton.setImageResource(R.drawable.selector_playback_btn_sound);
        }
    }

    public void applyOrientation(int orientation) {
        // lp sizes the video view; llp is a full-width row 20 dp tall for whichever seek bar row
        // is shown.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(getApplicationContext(), 20.0F));
        Logger.debug("setOrientation" + orientation);
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                Logger.debug("ORIENTATION_PORTRAIT");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                isLandscape = false;
                seekBarLayout.setVisibility(View.VISIBLE);
                titleSeekBarLayout.setVisibility(View.GONE);
                // Returning to portrait shows hidden controls again, since only landscape can hide
                // them.
                if (!controlsVisible) {
                    controlsVisible = true;
                    titleLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    seekBarLayout.setVisibility(View.VISIBLE);
                }
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                // In portrait the video keeps the height from the intent and is centred. Its width
                // is AppConfig.displayWidth.
                lp.height = videoHeight;
                lp.width = AppConfig.displayWidth;
                llp.bottomMargin = DensityUtil.dip2px(getApplicationContext(), 0.0F);
                llp.addRule(RelativeLayout.ABOVE, R.id.bottom_layout);
                playImage.setLayoutParams(lp);
                playImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                seekBarLayout.setLayoutParams(llp);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                Logger.debug("ORIENTATION_LANDSCAPE");
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                isLandscape = true;
                playImage.setLayoutParams(lp);
                playImage.setScaleType(ImageView.ScaleType.FIT_XY);
                seekBarLayout.setVisibility(View.GONE);
                titleSeekBarLayout.setVisibility(View.VISIBLE);
                llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lp.addRule(RelativeLayout.ABOVE, R.id.line_playlocalrecord_seekbar);
                // Two seconds after entering landscape this hides the controls if they are still
                // shown and the screen is still landscape. Finishing removes this pending runnable
                // along with the handler's messages.
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (controlsVisible) {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//全屏时自动隐藏控件
                                toggleControls();
                            }
                        }
                    }
                }, 2000);
                titleSeekBarLayout.setLayoutParams(llp);
                break;
        }
    }

    //in landscape, a touch on the screen shows or hides the playback controls
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int eventCode = motionEvent.getAction();
        // A press or a cancelled gesture toggles the controls, in landscape only; returning false
        // lets the event go on to other handlers.
        if (eventCode == MotionEvent.ACTION_DOWN || eventCode == MotionEvent.ACTION_CANCEL) {
            if (isLandscape) {//只有全屏的情况下才有效
                toggleControls();
            }
        }
        return false;
    }

    /**
     * Pads one digit to two and keeps two digits; anything longer gives an empty string, e.g. 7
     * gives 07 and an hour of 100 gives an empty field.
     */
    public String formatTwoDigits(int n) {
        String s = String.valueOf(n);
        if (s.length() == 1) {
            return "0" + s;
        } else if (s.length() == 2) {
            return s;
        } else {
            return "";
        }
    }

    //format seconds to hour min sec string
    public String formatTime(long t) {
        // Splits seconds into fields, e.g. 3725 gives second 5, minute 125 / 60 = 2 and hour 1,
        // shown as 01:02:05.
        int second = (int) (t % 60);
        int minute = (int) (t % 3600 / 60);
        int hour = (int) (t / 3600);
        return formatTwoDigits(hour) + ":"
                + formatTwoDigits(minute) + ":"
                + formatTwoDigits(second);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the layout for the new orientation, as onResume does for the current one.
        applyOrientation(newConfig.orientation);
    }
}
