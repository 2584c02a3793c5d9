/*
 * Runs the about screen, which shows the app version with a fixed release date, a one-row list
 * that becomes an update entry once settings report a newer version, a privacy-policy link and a
 * log sender on the picture. Two picture clicks within 1500 ms, after storage permission is
 * granted and a yes in the confirm dialog, dump logcat on a worker thread into a timestamped text
 * file and zip it. The handler then passes the zip to a mail activity. confirmSendLog sets logDir,
 * logFileName and zipFileName before collectLogcat and sendLogByMail read them.
 */
package com.taltalia.eye.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.AboutFeatureAdapter;
import app.config.AppConfig;
import listener.ui.ProgressDialogListener;

import com.velvelix.mvpart.util.ActivityUtil;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.FileUtils;
import com.taltalia.eye.utils.SdCardHelper;
import com.taltalia.eye.utils.VersionUpdate;
import com.taltalia.eye.utils.ZipUtils;
import com.tvviewer.eye.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AboutActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ImageView ivBack, ivMenu;
	private TextView versionText, titleText;
	private Button webButton;
	private ListView featureList;
	private AboutFeatureAdapter adapter;
	private AlertDialog logDialog;
	/**
	 * Parallel arrays passed to the adapter, with one slot per list row.
	 */
	private String[] titles;
	private String[] versions;
	private int[] icons;
	private ImageView pictureView;
	/**
	 * Epoch milliseconds of the last picture click that was only recorded. Its value of 0 makes
	 * the first click always count as a first tap.
	 */
	private long lastClickTime = 0;

	/**
	 * Ends with a slash, so file names are appended to it directly.
	 */
	private String logDir;
	private String logFileName;//使用yyyymmddhh24miss作为文件名
	private String zipFileName;//同上

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 4 is the one sendLogByMail uses. When the send activity returns, whatever its
		// result, the whole log folder with both the text file and the zip is deleted.
		if (requestCode == 4) {
			try {
				FileUtils.deleteFile(logDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Message 0 comes from the collectLogcat thread once the zip exists, message 1 when collecting
	 * failed. They are handled here on the main thread, where the views may be touched.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					logDialog.dismiss();
					sendLogByMail();
					break;
				case 1:
					logDialog.dismiss();
					Toast.makeText(AboutActivity.this, R.string.operation_fail, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_picture:
				// The log files go to external storage, so the log flow starts only from the
				// granted callback.
				ActivityUtil.requestStorage(this, new ActivityUtil.Callback(this){
					@Override
					public void onGranted() {
						confirmSendLog();
					}
				});
				break;
			case R.id.iv_back:
				finish();
				break;
			case R.id.btnWeb:
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// Opens the policy address in whatever app handles ACTION_VIEW. If none does,
				// startActivity throws and the click only prints the trace.
				Uri uri = Uri.parse(getString(R.string.prevacy_policy_url));
				intent.setData(uri);
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each array has one entry, matching the single list row. initUpdateRow overwrites index 0 and
		// must run before initViews builds the adapter.
		icons = new int[]{0};
		titles = new String[]{getString(R.string.version_update)};
		versions = new String[]{getString(R.string.latest_version_now)};
		initUpdateRow();
		setContentView(R.layout.fragment_about);
		initViews();
		showVersion();
		setListeners();
		AppConfig.aboutOpened = true;
		// Asks the update server for its newest version; the update row shows it once known.
		VersionUpdate.getInstance().checkVersion(new ProgressDialogListener() {
			@Override
			public void onSuccess(Object result) {
				// Runs after the check finishes. initUpdateRow rewrites slot 0 of the arrays the
				// adapter was built from, and notifyDataSetChanged redraws the row.
				initUpdateRow();
				adapter.notifyDataSetChanged();
			}
		}, getApplicationContext());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows react only while a newer version is known. Position 0, the only row, opens the
		// version feature screen.
		if (!AppSettings.getInstance(this).hasNewVersion()) {
			return;
		}
		if (position == 0) {
			startActivity(new Intent(this, VersionFeatureActivity.class));
		}
	}

	private void collectLogcat(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// With -d, logcat dumps the current buffer and exits, so the read loop below
					// reaches end of stream and stops.
					List<String> commandLine = new ArrayList<>();
					commandLine.add("logcat");// 收集Log信息
					commandLine.add("-d");//dump
					commandLine.add("-v");
					commandLine.add("time");//日志格式：MM，DD，hh，mm，ss
					//命令打印出每条logCat日志
					Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
					//获取log日志的输入流
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line = null;
					//换行连接
					StringBuffer stringBuffer = new StringBuffer();
					while ((line = reader.readLine()) != null) {
						stringBuffer.append(line + "\n");
					}
					//写入文件
					File f = new File(logDir + logFileName);
					if (!f.exists()) {
						f.createNewFile();
					}
					// Opened in append mode, so a second run in the same second adds to the same
					// file instead of replacing it.
					FileOutputStream outStream = new FileOutputStream(f, true);
					outStream.write(stringBuffer.toString().getBytes());
					outStream.close();
					reader.close();
					//转换成.zip
					ZipUtils.zipFile(logDir + logFileName, logDir + zipFileName);
					// Reached only if writing and zipping threw nothing. Otherwise message 1
					// closes the non-cancelable logDialog and says so.
					handler.sendEmptyMessage(0);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				} catch (Exception e){
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	private void confirmSendLog(){
		// Works as a double-tap gate: a click more than 1500 ms after lastClickTime only records
		// its time and returns. For example, with lastClickTime 0 a click at 10000 records 10000,
		// and a click at 11000 differs by 1000 and goes on. lastClickTime is not updated on that
		// path, so further clicks before 11500 also go on.
		long currentTimeMillis = System.currentTimeMillis();
		if(currentTimeMillis - lastClickTime > 1500){
			lastClickTime = System.currentTimeMillis();
			return;
		}
		// The folder and both names are set before the dialog, so the later steps use this click's
		// values. The text and zip names share one yyyyMMddHHmmss stamp.
		logDir = SdCardHelper.getInstance().getSdCardPath() + "/" + getString(R.string.app_name) + "/log/";
		FileUtils.makeDirs(logDir);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date currentDate = new Date();
		String date = sdf.format(currentDate);
		logFileName = "logcat_" + date + ".txt";
		zipFileName = "logcat_" + date + ".zip";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you want to send log to mailbox?");
		builder.setNegativeButton("no", null);
		builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The wait dialog shows before the thread starts, and only message 0 or 1 from the
				// handler closes it.
				dialog.dismiss();
				logDialog.show();
				collectLogcat();
			}
		});
		builder.show();
	}

	private void initViews() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivMenu = (ImageView) findViewById(R.id.iv_menu);
		ivBack.setVisibility(View.VISIBLE);
		ivMenu.setVisibility(View.GONE);
		versionText = (TextView) findViewById(R.id.tv_version_about);
		titleText = (TextView) findViewById(R.id.tv_app_title_text);
		titleText.setText(getString(R.string.ABOUT));
		webButton = (Button) findViewById(R.id.btnWeb);
		featureList = (ListView) findViewById(R.id.lv_aboutFeature);
		// Built from the arrays as initUpdateRow left them in onCreate.
		adapter = new AboutFeatureAdapter(AboutActivity.this, titles, icons, versions);
		featureList.setAdapter(adapter);
		featureList.setOnItemClickListener(this);
		pictureView = (ImageView) findViewById(R.id.iv_picture);
		// Not cancelable, so it stays up until message 0 or 1 dismisses it.
		logDialog= new AlertDialog.Builder(this)
				.setMessage("Is running,please wait...")
				.setCancelable(false)
				.create();
	}

	private void sendLogByMail(){
		Intent intent = new Intent(Intent.ACTION_SEND);//发送邮件
		intent.setType("application/octet-stream");//指定邮件中“附件”的文件类型
		// Drops the last four characters, the .zip suffix, so the subject and body read as the app
		// name, a dash, logcat_ and the stamp.
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + "-" + zipFileName.substring(0, zipFileName.length() - 4));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "-" + zipFileName.substring(0, zipFileName.length() - 4));
		ActivityUtil.attachFile(this, logDir + "/" + zipFileName, intent);
		// onActivityResult checks for request code 4 to delete the log folder once the send
		// activity returns.
		startActivityForResult(intent, 4);
	}

	private void setListeners() {
		ivBack.setOnClickListener(this);
		webButton.setOnClickListener(this);
		// Only these three views use this class as click listener. The list row goes to
		// onItemClick, which initViews sets.
		pictureView.setOnClickListener(this);
	}

	private void showVersion() {
		PackageManager manager = AboutActivity.this.getPackageManager();
		PackageInfo info = null;
		try {
			// versionName comes from the installed package. The date part is formatted from a
			// fixed epoch-millisecond constant, so it changes only when that constant does. Any
			// exception leaves versionText unchanged.
			info = manager.getPackageInfo(AboutActivity.this.getPackageName(), 0);
			String version = info.versionName;

			long releaseTimeMillis = 1569749995218L;
			Date date= new Date(releaseTimeMillis);
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String dateStr=dateFormat.format(date);

			versionText.setText(version+" ("+dateStr+")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initUpdateRow() {
		// With no newer version, the defaults from onCreate stay: icon 0 and the latest-version
		// text. Otherwise slot 0 gets the arrow icon and the newer version name from settings.
		if (!AppSettings.getInstance(this).hasNewVersion()) {
			return;
		}
		icons[0] = R.drawable.icon_arrowlistright_new;
		versions[0] = AppSettings.getInstance(this).getVersionName();
	}
}
