/*
 * Plays one video chosen from a list handed in by the caller. If the file is not already in the
 * local cache, it is first downloaded there, over HTTP when the product type is 1 and over FTP
 * when it is 2. onCreate reads the list and position through init. It then either starts DownLoad
 * or builds the player at once. After a finished download, updateUI captures a first-frame
 * thumbnail and builds the player the same way. Player events reach handler as message codes that
 * toggle controls, schedule the progress, record and buffer runnables, or stop playback.
 * Receivers, surface callbacks and lifecycle methods share the flags isStopped, stopFlag,
 * isDirectSeek and isOnPause. Copy, delete and download set actionStatus, so going back returns
 * the updated list with result code 101.
 */
package com.melraren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.example.h264dec.display.AndroidVideoWindowImpl;
import com.melraren.ion.utils.FTP;
import com.melraren.snapcam.task.ActionSdcardCallback;
import com.melraren.snapcam.utils.CreateFileUtil;
import com.melraren.snapcam.utils.HttpMultipartRequest;
import com.melraren.snapcam.widget.stickygridheaders.GridItem;
import com.melraren.utils.Keys;
import com.ion.ioncamera.R;
import com.raltania.meidaplayer.BaseMiedaStatus;
import com.raltania.meidaplayer.CaptureFirstFrame;
import com.raltania.meidaplayer.NetWorkChangeDialog;
import com.raltania.meidaplayer.SkyLightPlayerView;
import com.raltania.meidaplayer.Utils;
import com.raltania.meidaplayer.ViewController;
import com.raltania.meidaplayer.ViewController.OnErrorOccur;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

public class StorageVideoPlayActivity extends Activity implements OnTouchListener,
		OnClickListener, OnSeekBarChangeListener, OnErrorOccur {

	/**
	 * Step codes for DownLoad.onProgressUpdate. PROGRESS_MAX is also the what-code sent to
	 * updateUI. These values share numbers with some of handler's codes, but they go to different
	 * handlers.
	 */
	private static final int PROGRESS_MAX = 1;
	private static final int UPDATE = 2;
	private static final int CANCEL = 3;
	private static final int FINISH = 4;

	/**
	 * Null until a player is built, either in onCreate when the file is already cached or in
	 * updateUI after a download. onConfigurationChanged checks this to skip rebuilding while
	 * nothing plays.
	 */
	private ViewController mViewController;

	private GLSurfaceView glSurfaceView;
	private SurfaceView surfaceView;
	private AndroidVideoWindowImpl mAndroidVideoWindowImpl;
	private SkyLightPlayerView mSkyLightPlayerView;

	private ImageView btn_play_pause;
	private ImageView btn_full_screen;
	private SeekBar btn_playing_progress;
	private TextView tv_postion, tv_duration;

	/**
	 * Display size in pixels, refreshed by initComponent and initControls and handed to every
	 * initMediaPlayer call.
	 */
	private int screenWidth;
	private int screenHeight;

	/**
	 * 设置接听电话的广播
	 */
	private PhoneStateReceiver mPhoneStateReceiver;
	private ActivityStateReceiver mActivityStateReceiver;

	private String netWorkType;
	private boolean foreground;
	/**
	 * 网络监听
	 */
	private NetWorkChangedReceiver receiver;

	/**
	 * Index of the shown item in list, read from the "position" extra.
	 */
	private int currentPosition;
	private int videoWidth;
	private int videoHeight;
	/**
	 * Length reported by the player on message 7, also overwritten by the first-frame capture. A
	 * value of zero or less makes showControls hide the seek bar and makes message 7 set
	 * isDirectSeek.
	 */
	private long duration;

	/**
	 * Static, so the counter carries on across activity instances. It numbers each year-month
	 * group that the delete renumbering meets for the first time.
	 */
	private static int section = 1;

	private RelativeLayout parent_layout;

	private BaseMiedaStatus mediaStatus;
	private String url;
	private AudioManager audioManager;
	int productType = 0;
	int playPos = 0;
	/**
	 * Updated only in onConfigurationChanged. toggleOrientation reads it to pick the opposite
	 * orientation.
	 */
	private boolean isPortrait = true;
	private int decoderFlag = 0;
	private boolean isVisible = true;
	/**
	 * Set by stopPlay. While true, the play button rebuilds the player through initMediaPlayer
	 * instead of pausing it.
	 */
	private boolean isStopped = false;
	private boolean isDialogShown = false;
	/**
	 * stopFlag[0] is 1 after an error or message 4 stopped playback, which keeps onBackground from
	 * stopping again. The play button and an idle call state reset it. stopFlag[1] is 1 when
	 * playback was stopped or paused from the background, which lets onForeground restart it in
	 * direct-seek mode.
	 */
	private int[] stopFlag = { 0, 0 };
	private boolean isSeekBarChanging = false;
	/**
	 * Set by initState and cleared in onPause. While true, the surface callbacks skip resetSurface
	 * and lockSurface.
	 */
	private boolean isFirstPlay = false;
	private boolean isOnPause;

	/**
	 * True when message 7 reports no positive duration. Backgrounding then stops playback fully,
	 * and foregrounding rebuilds the player, instead of pausing and resuming it.
	 */
	private boolean isDirectSeek = false;

	/**
	 * Maps the year-month string from GridItem.getTime to its section number. This map belongs to
	 * the instance, while the counter section is static.
	 */
	private Map<String, Integer> sectionMap = new HashMap<>();

	public ArrayList<GridItem> list;

	/**
	 * Holds only the current item when it is passed to utils.deleteFile.
	 */
	HashMap<String, GridItem> actionFileHashMap = new HashMap<String, GridItem>();
	GridItem data;

	TextView hms_tv;
	TextView ymd_tv;
	TextView size_tv;

	Dialog saveDialog;
	/**
	 * Set after a copy, delete or finished download. Back navigation then returns list as the
	 * result.
	 */
	boolean actionStatus = false;
	ImageView delete, download;
	Context context;

	Intent intent;
	Bundle bundle;
	File file;
	private LinearLayout video_layout;

	ImageView title_bar_back;

	HttpMultipartRequest utils;

	/**
	 * setContentView must come before init, because init looks up the text views and buttons. url
	 * must come after init, because it is built from data, which init sets.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portrait_storage_video_item);
		registerPhoneStateReceiver();
		context = this;
		utils = HttpMultipartRequest.getInstance();

		init();

		// Cache path of the video. localFileName keeps only the last path segment of the item
		// name.
		url = Keys.FileSourceCACHE + "/" + localFileName(data.getName());
		video_layout = (LinearLayout) findViewById(R.id.video_layout);
		file = new File(url);

		// This local bundle hides the field of the same name. Product type 2 hides the time-of-day
		// text.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			productType = bundle.getInt("type");
			if (productType == 2) {
				hms_tv.setVisibility(View.INVISIBLE);
			}
		}
		// A missing cache file starts the download; the player is then built later by updateUI.
		// Otherwise the player is built here. Order matters: the surfaces must exist before
		// initComponent, and mediaStatus and mSkyLightPlayerView must exist before setData.
		if (!file.exists()) {
			new DownLoad().execute();

		} else {
			video_layout.setVisibility(View.VISIBLE);
			mViewController = new ViewController();
			glSurfaceView = (GLSurfaceView) this.findViewById(R.id.glSurfaceView);
			surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);
			// Keeps surfaceView stacked above glSurfaceView.
			surfaceView.setZOrderOnTop(true);
			surfaceView.setZOrderMediaOverlay(true);
			mediaStatus = new BaseMiedaStatus(handler);
			initComponent();
			setData();
		}
	}

	/**
	 * Needs the extras "position" and "list". onConfigurationChanged calls it again after swapping
	 * layouts, so the view lookups and listeners bind to the new views.
	 */
	public void init() {
		intent = getIntent();
		bundle = intent.getExtras();
		currentPosition = bundle.getInt("position");

		list = (ArrayList<GridItem>) bundle.getSerializable("list");
		data = list.get(currentPosition);

		ymd_tv = (TextView) findViewById(R.id.ymd_tv);
		hms_tv = (TextView) findViewById(R.id.hms_tv);
		size_tv = (TextView) findViewById(R.id.size_tv);

		// createTime must match this pattern. The %tF format then writes the date part as
		// year-month-day with dashes.
		String createTime = data.getCreateTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(createTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (DateUtils.isToday(date.getTime())) {
			ymd_tv.setText(getResources().getString(R.string.today));
		} else {
			ymd_tv.setText(String.format("%tF", date));
		}

		// Time of day with a fixed English locale, so the digits do not follow the device locale.
		DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
		hms_tv.setText(timeFormat.format(date));
		size_tv.setText(data.getSize());

		title_bar_back = (ImageView) findViewById(R.id.title_bar_back);
		// Back arrow: does the same as onBackPressed, returning list with result 101 when
		// something changed.
		title_bar_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (actionStatus) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putSerializable("list", list);
						intent.putExtras(bundle); // 已选中list最为返回值
						setResult(101, intent);
					}

					finish();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		});
		download = (ImageView) findViewById(R.id.download);
		download.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copying runs off the UI thread. The toasts and the media-scan broadcast are
				// posted back through download.post.
				new Thread(new Runnable() {
					                
					@Override
					public void run() {
					
						if (file.exists()) {
							final String path = Environment.getExternalStorageDirectory()
									.toString();
							final String fileName = localFileName(data.getName());

							// Public copy goes to the downSnap folder on external storage, under
							// the same last-segment name as the cache file.
							String copyPath = path + "/downSnap/" + fileName;
							File copy = new File(copyPath);
							// An existing copy is not copied again. Only the rescan and the
							// copy_finished toast happen.
							if(copy.exists()){
								download.post(new Runnable() {
									@Override
									public void run() {
										context.sendBroadcast(new Intent(
												Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
												.parse("file://" + path + "/downSnap/"
														+ fileName)));

										Toast.makeText(context,
												getResources().getString(R.string.copy_finished), Toast.LENGTH_SHORT)
												.show();
									}
								});
								
							}else{

								// Copies the video first, then the cached thumbnail. The thumbnail
								// is stored in the cache under the hashCode of data.getPath(). Its
								// copy in downSnap/compare is named by the hashCode of the copy's
								// full path string.
								CreateFileUtil.copyFile(file.getPath(), copyPath);
								
								File fileDirectory = new File(path + "/downSnap/compare");
								if (!fileDirectory.exists()) {
									fileDirectory.mkdirs();
								}
								
								
								CreateFileUtil.copyFile(
										Keys.FileSourceCACHE + "/" + data.getPath().hashCode(),
										path + "/downSnap/compare/" + (path + "/downSnap/" + fileName).hashCode());
	
								// Marks the item as downloaded. actionStatus makes back navigation
								// return the changed list.
								data.setDownStatus(1);
								data.setStatus(0);
								actionStatus = true;
								download.post(new Runnable() {

									@Override
									public void run() {
										// Asks the media scanner to index the new file so gallery
										// apps can see it.
										context.sendBroadcast(new Intent(
												Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
												.parse("file://" + path + "/downSnap/"
														+ fileName)));

										Toast.makeText(context,
												getResources().getString(R.string.copy_succ), Toast.LENGTH_SHORT)
												.show();
									}
								});
							}
							
						}
					}
				}).start();
			}
		});

		delete = (ImageView) findViewById(R.id.delete);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete request runs on a worker thread with the single-item map and
				// productType. Local cleanup happens in the no-argument updateData callback.
				new Thread(new Runnable() {
					@Override
					public void run() {

						actionFileHashMap.clear();
						actionFileHashMap.put(data.getName(), data);
						utils.deleteFile(actionFileHashMap, new ActionSdcardCallback() {
							
							@Override
							public void updateData(long downSize, int fileSize) {
								
							}
							
							@Override
							public void updateData(int position) {
								
							}
							
							@Override
							public void updateData() {
								// Removes the cached video, then each item's hash-named thumbnail,
								// and drops the item from list.
								File file = new File(Keys.FileSourceCACHE + "/"
										+ localFileName(data.getName()));
								if (file.exists()) {
									file.delete();
								}
								Iterator<String> iterator = actionFileHashMap.keySet()
										.iterator();
								while (iterator.hasNext()) {
									String name = iterator.next();
									GridItem gridItem = actionFileHashMap.get(name);
									File thumbnail = new File(Keys.FileSourceCACHE + "/"
											+ gridItem.getPath().hashCode());
									thumbnail.delete();

									list.remove(gridItem);
								}

								// Renumbers positions from 0 and assigns sections by year-month.
								// With an empty sectionMap and section at 1, items with times A,
								// A, B get sections 1, 1, 2, and section ends at 3. Keys already
								// in sectionMap keep their earlier number.
								int count = 0;
								ListIterator<GridItem> it = list.listIterator();
								GridItem mGridItem;
								while (it.hasNext()) {
									mGridItem = it.next();
									String ym = mGridItem.getTime();
									mGridItem.setPosition(count++);

									if (!sectionMap.containsKey(ym)) {

										mGridItem.setSection(section);
										sectionMap.put(ym, section);
										mGridItem.setStatus(0);
										section++;

									} else {
										mGridItem.setSection(sectionMap.get(ym));
									}
								}
								actionStatus = true;
								// Back on the UI thread, the toast is shown and then
								// onBackPressed, which returns the trimmed list because
								// actionStatus is now true.
								delete.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context,
												getResources().getString(R.string.delete_succ), Toast.LENGTH_SHORT).show();
										onBackPressed();
									}
								});
							}

							@Override
							public void cancel(int position) {
								
							}

						}, productType);

					}
				}).start();
			}
		});
	}

	/**
	 * Decodes a raw resource as ARGB_8888 and scales it to the screen width through getBitmap.
	 */
	public static Bitmap ReadBitmapById(Context context, int drawableId,
			int screenWidth, int screenHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inInputShareable = true;
		options.inPurgeable = true;
		Bitmap bitmap = BitmapFactory.decodeStream(
				context.getResources().openRawResource(drawableId), null, options);
		return getBitmap(bitmap, screenWidth, screenHeight);
	}

	/**
	 * Scales both axes by screenWidth / w, so the aspect ratio is kept and the width matches the
	 * screen. For example, a 500×400 bitmap on a 1080-pixel-wide screen scales by 2.16 to
	 * 1080×864. scaleheight is not applied.
	 */
	public static Bitmap getBitmap(Bitmap bitmap, int screenWidth, int screenHeight) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Log.e("jj", "" + w + ",screenWidth=" + screenWidth);
		Matrix matrix = new Matrix();
		float scalewidth = (float) screenWidth / w;
		float scaleheight = (float) screenHeight / h;

		matrix.postScale(scalewidth, scalewidth);
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}

	/**
	 * Same decode-and-scale as the resource version, but reads a file. It returns null when the
	 * file cannot be opened.
	 */
	public static Bitmap ReadBitmapById(Context context, File file,
			int screenWidth, int screenHeight) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inInputShareable = true;
		options.inPurgeable = true;
		try {
			Bitmap decoded = BitmapFactory.decodeStream(
					new FileInputStream(file), null, options);
			bitmap = getBitmap(decoded, screenWidth, screenHeight);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Only stores the new intent for later getIntent calls. The shown item and the player are not
	 * reloaded.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			this.setIntent(intent);
		}
	}

	/**
	 * Keeps the cache path inside FileSourceCACHE by taking only the last path segment, so
	 * "a/b/c.mp4" becomes "c.mp4". When that segment is empty, "." or "..", as for "../..", it
	 * uses the decimal hashCode of the whole name instead.
	 */
	private static String localFileName(String name) {
		String base = new File(name).getName();
		if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
			return String.valueOf(name.hashCode());
		}
		return base;
	}

	/**
	 * The SkyLightPlayerView is created only on the first call and reused afterwards. A new
	 * AndroidVideoWindowImpl is made and attached on every call.
	 */
	private void initComponent() {
		if (mSkyLightPlayerView == null) {
			mSkyLightPlayerView = new SkyLightPlayerView(surfaceView, glSurfaceView) {
				@Override
				public void onForeground() {
					Log.d("marller", "onForeground");
					// Skipped during the first play. Otherwise the surface is reset. In
					// direct-seek mode, playback stopped from the background (stopFlag[1] == 1) is
					// rebuilt with a fresh BaseMiedaStatus and shown controls.
					if (!isFirstPlay) {
						mViewController.resetSurface(mSkyLightPlayerView);
						if (isDirectSeek) {
							if (isStopped && stopFlag[1] == 1
									&& mViewController != null
									&& !TextUtils.isEmpty(url)) {
								mediaStatus = null;
								mediaStatus = new BaseMiedaStatus(handler);
								mViewController.initMediaPlayer(
										StorageVideoPlayActivity.this, screenWidth,
										screenHeight, mediaStatus, mSkyLightPlayerView,
										url, decoderFlag);
								showControls();
								isStopped = false;
							}
						}
					}
				}

				@Override
				public void onBackground() {
					Log.d("marller", "onBackground");
					Log.d("marller", "foreground = " + foreground
							+ ",stopFlag[0] = " + stopFlag[0] + ",isPlaying = "
							+ mViewController.isPlaying());
					// Direct-seek mode stops fully unless an error or message 4 already stopped
					// it. Otherwise it pauses, but only while playing and after onPause has run.
					// Both paths set stopFlag[1], so the return to the foreground knows to resume.
					if (isDirectSeek) {
						if (!foreground && stopFlag[0] != 1) {
							stopPlay();
							stopFlag[1] = 1;
						}
					} else {
						if (!foreground && stopFlag[0] != 1
								&& mViewController.isPlaying() && isOnPause) {
							mViewController.onPause();
							stopFlag[1] = 1;
						}
					}
					if (!isFirstPlay) {
						mViewController.lockSurface();
					}
				}
			};
		}
		// The new DisplayMetrics is replaced at once by the resources' metrics, which supply the
		// pixel size.
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		parent_layout = (RelativeLayout) findViewById(R.id.parent_layout);
		parent_layout.setOnTouchListener(this);

		btn_play_pause = (ImageView) findViewById(R.id.btn_play_pause);
		btn_play_pause.setOnClickListener(this);

		btn_full_screen = (ImageView) findViewById(R.id.btn_full_screen);
		btn_full_screen.setOnClickListener(this);

		btn_playing_progress = (SeekBar) findViewById(R.id.btn_playing_progress);
		// Stays disabled until message 7, initState or showControls enables it.
		btn_playing_progress.setEnabled(false);
		btn_playing_progress.setOnSeekBarChangeListener(this);

		tv_duration = (TextView) findViewById(R.id.tv_duration);
		tv_postion = (TextView) findViewById(R.id.tv_postion);

		mAndroidVideoWindowImpl = new AndroidVideoWindowImpl(glSurfaceView);
		mAndroidVideoWindowImpl.init();
		mSkyLightPlayerView.setAndroidVideoWindowImpl(mAndroidVideoWindowImpl);
	}

	/**
	 * Same binding as initComponent but without creating a player view. After rotation, the
	 * existing mSkyLightPlayerView is attached to the new layout's views.
	 */
	private void initControls() {

		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		parent_layout = (RelativeLayout) findViewById(R.id.parent_layout);
		parent_layout.setOnTouchListener(this);

		btn_play_pause = (ImageView) findViewById(R.id.btn_play_pause);
		btn_play_pause.setOnClickListener(this);

		btn_full_screen = (ImageView) findViewById(R.id.btn_full_screen);
		btn_full_screen.setOnClickListener(this);

		btn_playing_progress = (SeekBar) findViewById(R.id.btn_playing_progress);
		btn_playing_progress.setEnabled(false);
		btn_playing_progress.setOnSeekBarChangeListener(this);

		tv_duration = (TextView) findViewById(R.id.tv_duration);
		tv_postion = (TextView) findViewById(R.id.tv_postion);

		mAndroidVideoWindowImpl = new AndroidVideoWindowImpl(glSurfaceView);
		mAndroidVideoWindowImpl.init();
		mSkyLightPlayerView.setAndroidVideoWindowImpl(mAndroidVideoWindowImpl);
	}

	/**
	 * Resets the play flags before a replay. The play button passes a null adapterView, so url
	 * stays unchanged.
	 */
	private void initState(AdapterView<?> adapterView, int position) {
		isFirstPlay = true;
		isStopped = false;
		stopFlag[0] = 0;
		stopFlag[1] = 0;
		btn_full_screen.setImageResource(R.drawable.videoplayer_enlarge01);
		btn_play_pause.setImageResource(R.drawable.pause);
		btn_playing_progress.setEnabled(true);
		if (adapterView != null) {
			url = (String) adapterView.getItemAtPosition(position);
		}
		surfaceView.dispatchWindowVisibilityChanged(View.VISIBLE);
	}

	/**
	 * Playback starts directly for a non-stream url, and for a stream on Wi-Fi. Matched non-Wi-Fi
	 * types post 241 for a confirmation dialog. An empty network type posts 242 and marks the
	 * dialog as shown.
	 */
	private void setData() {
		mViewController.setOnErrorOccur(this);
		isOnPause = false;
		if (Utils.isNetWorkStream(url)) {
			netWorkType = Utils.getNetworkType(this);
			if (!TextUtils.isEmpty(netWorkType)) {
				if (netWorkType.equals("WIFI")) {
					if (mViewController == null || !mViewController.isRecording()) {
						// Hides the overlay surface before the player starts. initState, updateUI
						// and onResume make it visible again.
						surfaceView.dispatchWindowVisibilityChanged(View.GONE);
						mViewController.initMediaPlayer(this, screenWidth,
								screenHeight, mediaStatus, mSkyLightPlayerView,
								url, decoderFlag);
					}
				} else if (netWorkType.equals("") || netWorkType.equals("")
						|| netWorkType.equals("")) {
					isDialogShown = false;
					Message msg = handler.obtainMessage();
					msg.what = 241;
					handler.sendMessage(msg);
				}
			} else {
				Message msg = handler.obtainMessage();
				msg.what = 242;
				handler.sendMessage(msg);
				isDialogShown = true;
			}
		} else {
			if (mViewController == null || !mViewController.isRecording()) {
				surfaceView.dispatchWindowVisibilityChanged(View.GONE);
				mViewController.initMediaPlayer(this, screenWidth, screenHeight,
						mediaStatus, mSkyLightPlayerView, url, decoderFlag);
			}
		}
		showControls();
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Runs on the UI thread after DownLoad reports FINISH. Only items whose type is 1 get a
	 * thumbnail and a player here.
	 */
	Handler updateUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PROGRESS_MAX:

				if (data.getType() == 1) {
					if (saveDialog != null) {
						saveDialog.dismiss();
					}
					
					
					String path = data.getPath();
					final File file = new File(Keys.FileSourceCACHE + "/"
							+ path.hashCode());

					// Parses the capture result text, which must contain "pic=" and "duration=" in
					// that order after a four-character prefix. For "url=/v.mp4 pic=/t.png
					// duration=5000", tempPath is "/v.mp4", picturePath is "/t.png" and duration
					// is 5000.
					CaptureFirstFrame mCaptureFirstFrame = new CaptureFirstFrame() {
						@Override
						public void getUrlCallBack(int statusCode, String description) {
							if (statusCode == 0) {
								int durationIndex = description.indexOf("duration=");
								duration = Integer.parseInt(description.substring(durationIndex + 9)
										.trim());
								int picIndex = description.indexOf("pic=");
								String tempPath = description.substring(4, picIndex).trim();
								String picturePath = description.substring(picIndex + 4, durationIndex)
										.trim();
								// Converts the captured PNG into the hash-named thumbnail path
								// used by copy and delete. It then stamps the item's createTime
								// into the EXIF date.
								CreateFileUtil.png2jpg(picturePath, file.getPath());
								
								
								try {
									ExifInterface exifInterface = new ExifInterface(file.getPath());
									exifInterface.setAttribute(ExifInterface.TAG_DATETIME,  data.getCreateTime());
									exifInterface.saveAttributes();
								} catch (IOException e) {
									e.printStackTrace();
								}
								
								
								
							}
							Log.d("getUrlCallBack", "statusCode-->" + statusCode
									+ ",description" + description);
						}
					};
					mCaptureFirstFrame.getPicFromUrl(Keys.FileSourceCACHE + "/"
							+ localFileName(data.getName()), file.getPath() + ".png", 0, 10 * 1000);

					// Same player setup order as in onCreate, now that the file is cached.
					video_layout.setVisibility(View.VISIBLE);

					mViewController = new ViewController();
					glSurfaceView = (GLSurfaceView) findViewById(R.id.glSurfaceView);
					surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
					surfaceView.setZOrderOnTop(true);
					surfaceView.setZOrderMediaOverlay(true);
					mediaStatus = new BaseMiedaStatus(handler);
					initComponent();
					setData();
					surfaceView
							.dispatchWindowVisibilityChanged(android.view.View.VISIBLE);
					
				}
				break;
			case CANCEL:
				finish();
				break;
			default:
				break;

			}

		}
	};

	/**
	 * Full screen only flips the requested orientation. Play/pause rebuilds the whole player when
	 * stopped, and otherwise calls pause.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_full_screen:
			if (!mViewController.isPlaying()) {
				isStopped = false;
			}
			toggleOrientation();
			break;
		case R.id.btn_play_pause:
			if (isStopped) {
				stopFlag[0] = 0;
				initState(null, 0);
				mViewController.initMediaPlayer(this, screenWidth, screenHeight,
						mediaStatus, mSkyLightPlayerView, url, decoderFlag);
				if (!btn_playing_progress.isEnabled()) {
					btn_playing_progress.setEnabled(true);
				}
				isStopped = false;
			} else {
				mViewController.pause(this);
			}
			break;
		default:
			break;
		}
	}

	private void toggleOrientation() {
		if (isPortrait) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Touches below y = 1000 pixels are consumed without toggling the controls. Each ACTION_DOWN
	 * above that flips their visibility.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getY() > 1000) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isVisible) {
				hideControls();
				isVisible = false;
			} else {
				showControls();
				isVisible = true;
			}
		}
		return onTouchEvent(event);
	}

	/**
	 * While the user drags, only the position label changes. The actual seek happens in
	 * onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			if (mViewController != null && duration > 0) {
				if (duration > 0l) {
					tv_postion.setText(Utils.formatDuration(progress));
				}
			}
		}
	}

	/**
	 * Stops playRunnable so that it does not move the thumb back while the user drags.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isSeekBarChanging = true;
		handler.removeCallbacks(playRunnable);
		if (mViewController != null) {
			if (mViewController.isRecording()) {
				System.out.println(getResources().getString(R.string.error_option));
			}
		}
	}

	/**
	 * Seeks to the chosen progress, then restarts position updates after one second.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (isSeekBarChanging) {
			isSeekBarChanging = false;
			mViewController.seekTo(seekBar.getProgress());
			handler.postDelayed(playRunnable, 1000);
		}
	}

	/**
	 * The network receiver registered here is unregistered in onPause. The activity-state receiver
	 * registered in onPause is unregistered here. surfaceView is null while the file is still
	 * downloading.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("marller", "onResume");
		foreground = false;
		/**
		 * 注册网络监听状态
		 */
		registerNetWorkChangeReceiver();
		unregisterActivityStateReceiver();

		if (surfaceView != null) {
			surfaceView.dispatchWindowVisibilityChanged(View.VISIBLE);
			mViewController.play();
		}
		isDialogShown = false;
	}

	/**
	 * Playback that is still running is stopped through stopPlay. Then the pause flags are set and
	 * other screens' state broadcasts are listened for until onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("marller", "onPause");
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		if (mViewController != null)
			if (mViewController.isPlaying()) {
				stopPlay();
			}
		isOnPause = true;
		isFirstPlay = false;
		registerActivityStateReceiver();

		if (surfaceView != null) {
			surfaceView.dispatchWindowVisibilityChanged(View.GONE);
			mViewController.pause(this);
		}
	}

	/**
	 * Hides every playback control. onTouch toggles between this and showControls.
	 */
	public void hideControls() {
		btn_play_pause.setVisibility(View.INVISIBLE);
		btn_full_screen.setVisibility(View.INVISIBLE);
		tv_postion.setVisibility(View.INVISIBLE);
		btn_playing_progress.setVisibility(View.INVISIBLE);
		tv_duration.setVisibility(View.INVISIBLE);
	}

	/**
	 * While playing with no positive duration, the play button and seek bar stay hidden. With a
	 * duration they are shown and the total length label is set.
	 */
	public void showControls() {
		btn_play_pause.setVisibility(View.VISIBLE);
		btn_full_screen.setVisibility(View.VISIBLE);
		tv_postion.setVisibility(View.VISIBLE);
		btn_playing_progress.setVisibility(View.VISIBLE);
		tv_duration.setVisibility(View.VISIBLE);
		if (mViewController != null)
			if (mViewController.isPlaying()) {
				if (duration <= 0l) {
					btn_play_pause.setVisibility(View.GONE);
					btn_playing_progress.setVisibility(View.INVISIBLE);
					btn_playing_progress.setEnabled(false);
				} else {
					btn_play_pause.setVisibility(View.VISIBLE);
					btn_playing_progress.setVisibility(View.VISIBLE);
					btn_playing_progress.setEnabled(true);
					tv_duration.setText(Utils.formatDuration(duration));
				}
			}
	}

	/**
	 * Here data is the result Intent, which hides the GridItem field. It supplies the decoder flag
	 * and the stopped state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			decoderFlag = data.getIntExtra("decodeflag", 0);
			isStopped = data.getBooleanExtra("isStoped", false);
		}
	}

	/**
	 * Maps option and seek error codes to strings and prints them. -1104 is treated like a seek
	 * error. Unmatched codes print nothing.
	 */
	@Override
	public void onErrorCodeChanged(int index) {
		String info = "";
		switch (index) {
		case BaseMiedaStatus.PLAYSDK_ERR_OPTINON:
			info = getResources().getString(R.string.error_option);
			break;
		case BaseMiedaStatus.PLAYSDK_ERR_INVALIDPAR:
			info = getResources().getString(R.string.error_illegal_arg);
			break;
		case BaseMiedaStatus.PLAYSDK_ERR_NOPREPARE:
			info = getResources().getString(R.string.error_no_prepared);
			break;
		case BaseMiedaStatus.PLAYSDK_ERR_SEEK:
			info = getResources().getString(R.string.error_seek);
			break;
		case -1104:
			info = getResources().getString(R.string.error_seek);
			break;
		}
		if (!info.equals("")) {
			System.out.println(info);
		}
	}

	/**
	 * Open-file, read-timeout and unknown errors stop playback and set stopFlag to {1, 0}. Every
	 * other code only prints its text. Unmatched codes print an empty line.
	 */
	private void handleErrorMessage(int index) {
		String info = "";
		switch (index) {
		case BaseMiedaStatus.PLAYSDK_ERR_NORESOURCE:
			info = getResources().getString(R.string.error_no_source);
			break;
		case BaseMiedaStatus.PLAYSDK_ERR_OPENFILE:
			info = getResources().getString(R.string.error_open_file);
			stopPlay();
			stopFlag[0] = 1;
			stopFlag[1] = 0;
			break;
		case BaseMiedaStatus.PLAYSDK_ERR_NODECODER:
			info = "error_no_decoder";
			break;
		case BaseMiedaStatus.PLAYSDK_ERR_READTIMEOUT:
			info = getResources().getString(R.string.error_read_timeout);
			stopPlay();
			stopFlag[0] = 1;
			stopFlag[1] = 0;
			break;
		case BaseMiedaStatus.PLAYSDK_ERR_WRITEFILE:
			info = getResources().getString(R.string.error_write_file);
			break;
		case BaseMiedaStatus.PLAYSDK_ERR_FILEERROR:
			info = getResources().getString(R.string.error_file_error);
			break;
		case BaseMiedaStatus.PLAYSDK_ERR_UNKNOW:
			info = getResources().getString(R.string.error_unknown);
			stopPlay();
			stopFlag[0] = 1;
			stopFlag[1] = 0;
			break;
		case BaseMiedaStatus.PLAYSDK_ERR_GETDURATION:
			info = getResources().getString(R.string.error_get_duration);
			break;
		}
		System.out.println(info);
	}

	/**
	 * Zeroing duration and removing all three runnables keeps nothing updating the controls. The
	 * UI is then reset to position zero with the play icon.
	 */
	private void stopPlay() {
		btn_playing_progress.setEnabled(false);
		isStopped = true;
		duration = 0l;
		handler.removeCallbacks(playRunnable);
		handler.removeCallbacks(recordRunnable);
		handler.removeCallbacks(bufferRunnable);
		mViewController.stop();
		showControls();
		tv_postion.setText(getResources().getString(R.string.duration_default));
		btn_playing_progress.setProgress(0);
		btn_play_pause.setImageResource(R.drawable.play_button);
		btn_play_pause.setVisibility(View.VISIBLE);
		btn_playing_progress.setVisibility(View.VISIBLE);
		surfaceView.dispatchWindowVisibilityChanged(View.GONE);
	}

	/**
	 * A new receiver replaces the field on each onResume. The previous one was already
	 * unregistered in onPause.
	 */
	private void registerNetWorkChangeReceiver() {
		receiver = new NetWorkChangedReceiver();
		IntentFilter filter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		filter.setPriority(Integer.MAX_VALUE);
		this.registerReceiver(receiver, filter);
	}

	/**
	 * Registered once in onCreate and unregistered in onDestroy.
	 */
	private void registerPhoneStateReceiver() {
		mPhoneStateReceiver = new PhoneStateReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PHONE_STATE");
		intentFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(mPhoneStateReceiver, intentFilter);
	}

	/**
	 * Reads the call state from TelephonyManager, not from the intent. Only the idle state clears
	 * stopFlag[0].
	 */
	public void doReceivePhone(Context context, Intent intent) {
		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int state = telephony.getCallState(); // 获得通话状态
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			stopFlag[0] = 0;
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
		default:
			break;
		}
	}

	/**
	 * Listens for broadcasts from other screens. A "state" extra of 2 pauses or stops playback in
	 * ActivityStateReceiver.
	 */
	private void registerActivityStateReceiver() {
		mActivityStateReceiver = new ActivityStateReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.raltania.core.GridActivity");
		intentFilter.addAction("com.raltania.core.ImageListActivity");
		intentFilter.addAction("com.raltania.core.MediaSettingActivity");
		intentFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(mActivityStateReceiver, intentFilter);
	}

	private void unregisterActivityStateReceiver() {
		if (mActivityStateReceiver != null) {
			unregisterReceiver(mActivityStateReceiver);
		}
	}

	/**
	 * Unregisters both remaining receivers and stops the player. The decoder flag goes back to its
	 * default of 0.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPhoneStateReceiver != null) {
			unregisterReceiver(mPhoneStateReceiver);
		}
		unregisterActivityStateReceiver();
		if (mViewController != null) {
			mViewController.stop();
		}
		decoderFlag = 0;
	}

	/**
	 * Saves the position into playPos, swaps to the layout for the new orientation, and rebinds
	 * everything. setData then rebuilds the player. handler case 32 seeks back to playPos once the
	 * new video size is reported.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mViewController == null) {
			return; // no player while the file downloads, nor when it did not come
		}
		playPos = (int) mViewController.getCurrentPosition();
		isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if (isPortrait) {
			setContentView(R.layout.portrait_storage_video_item);

			video_layout = (LinearLayout) findViewById(R.id.video_layout);
			video_layout.setVisibility(View.VISIBLE);
		} else {
			setContentView(R.layout.land_storage_video_item);
		}
		init();

		glSurfaceView = (GLSurfaceView) findViewById(R.id.glSurfaceView);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceView.setZOrderOnTop(true);
		surfaceView.setZOrderMediaOverlay(true);
		initControls();
		setData();
	}

	/**
	 * Receives player events through mediaStatus. Each case adjusts controls, runnables or flags.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj is {width, height}. Both surfaces are sized to it and centred. After the
			// seek to playPos, the value resets to 0, so a later size change seeks to the start.
			case 32:
				// video size changed
				int[] size = (int[]) msg.obj;
				videoWidth = size[0];
				videoHeight = size[1];
				Log.d("marller", "VIDEOSIZECHANGE GLSurfaceView's size:width-->"
						+ videoWidth + ",height-->" + videoHeight);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
				param.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				glSurfaceView.setLayoutParams(param);
				surfaceView.setLayoutParams(param);
				mViewController.seekTo(playPos);
				playPos = 0;
				break;
			case 112:
				// player error, the code follows the "=" in msg.obj
				String error = msg.obj.toString();
				// The code is the integer after the first "=": "err=7" gives 7.
				int errorCode = Integer.parseInt(error.split("=")[1]);
				handleErrorMessage(errorCode);
				break;
			// For example, a duration of 0 sets isDirectSeek, and showControls then hides the seek
			// bar. Position updates start only if playback was not stopped.
			case 7:
				duration = mViewController.getDuration();
				btn_playing_progress.setMax((int) duration);
				btn_play_pause.setImageResource(R.drawable.pause);
				if (!isStopped) {
					if (duration <= 0l) {
						isDirectSeek = true;
					} else {
						isDirectSeek = false;
					}
					showControls();
					post(playRunnable);
				}
				break;
			// 9 locks the seek bar and starts recordRunnable, which re-locks it every 500 ms. 16
			// unlocks it and stops that loop.
			case 9:
				btn_playing_progress.setClickable(false);
				btn_playing_progress.setEnabled(false);
				btn_playing_progress.setFocusable(false);
				post(recordRunnable);
				break;
			case 16:
				btn_playing_progress.setClickable(true);
				btn_playing_progress.setEnabled(true);
				btn_playing_progress.setFocusable(true);
				removeCallbacks(recordRunnable);
				break;
			case 2:
			case 64:
			case 128:
				break;
			// 5 only swaps in the play icon. 4 stops playback and sets stopFlag to {1, 0}, so
			// onBackground will not stop it again.
			case 5:
				btn_play_pause.setImageResource(R.drawable.play_button);
				break;
			case 4:
				stopPlay();
				stopFlag[0] = 1;
				stopFlag[1] = 0;
				break;
			// 129 starts polling the buffering position. 130 stops it.
			case 129:
				post(bufferRunnable);
				break;
			case 130:
				if (!isStopped) {
				}
				removeCallbacks(bufferRunnable);
				break;
			// setData and the network receiver send this with no obj, so adapterView is null here.
			// On confirm, the player starts if it is neither stopped nor already playing. A
			// running player just closes the dialog.
			case 241:
				// mobile network: ask before playing
				Log.d("marller", "");
				final AdapterView<?> adapterView = (AdapterView<?>) msg.obj;
				final int itemPosition = msg.arg1;
				NetWorkChangeDialog mNetWorkChangeDialog = new NetWorkChangeDialog(
						StorageVideoPlayActivity.this) {
					@Override
					public void doConfirmed() {
						if (!isStopped) {
							if (!mViewController.isPlaying()) {
								if (mViewController == null
										|| !mViewController.isRecording()) {
									mViewController.initMediaPlayer(
											StorageVideoPlayActivity.this, screenWidth,
											screenHeight, mediaStatus,
											mSkyLightPlayerView, url, decoderFlag);
								}
							} else {
								dismissDialog();
							}
						}
					}

					@Override
					public void doCanceled() {
						stopPlay();
					}
				};
				break;
			// Confirm opens the system Wi-Fi settings. Cancel only closes the dialog.
			case 242:
				// no network: offer the Wi-Fi settings
				NetWorkChangeDialog mWifiNetWorkChangeDialog = new NetWorkChangeDialog(
						StorageVideoPlayActivity.this) {
					@Override
					public void doConfirmed() {
						Intent intent = new Intent(
								Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					}

					@Override
					public void doCanceled() {
						dismissDialog();
					}
				};
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Forwards only PHONE_STATE broadcasts to doReceivePhone.
	 */
	private class PhoneStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
				doReceivePhone(context, intent);
			}
		}
	}

	/**
	 * Returns the possibly changed list with result code 101 only after a copy, delete or
	 * download.
	 */
	@Override
	public void onBackPressed() {
		if (actionStatus) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("list", list);
			intent.putExtras(bundle); // 已选中list最为返回值
			setResult(101, intent);
		}
		finish();
	}

	/**
	 * utils.downStatus is the shared stop signal. It is set true when the transfer starts, and the
	 * cancel button, a failed request or an exception sets it false. This class's saveDialog hides
	 * the activity field of the same name.
	 */
	class DownLoad extends AsyncTask<String, Integer, String> {
		boolean hadCard = true;
		TextView message;
		Dialog saveDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			View layout = getLayoutInflater().inflate(
					R.layout.save_progressbar_dialog, null);
			message = (TextView) layout.findViewById(R.id.message);
			TextView cancel = (TextView) layout.findViewById(R.id.cancel);
			TextView title = (TextView) layout.findViewById(com.facebook.R.id.title);
			title.setText(R.string.down_file);

			message.setText("0%");
			builder.setView(layout);
			saveDialog = builder.create();
			// The dialog cannot be dismissed by back or outside taps, only by its cancel button or
			// onPostExecute.
			saveDialog.setCancelable(false);
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					utils.downStatus = false;
					saveDialog.dismiss();
				}
			});

			saveDialog.show();

		}

		@Override
		protected String doInBackground(String... params) {
			utils.downStatus = true;
			String name = data.getName();
			String localName = localFileName(name);
			File file = new File(Keys.FileSourceCACHE + "/" + localName);
			FileOutputStream fos = null;
			ByteArrayOutputStream bos = null;
			try {
				// The empty cache file is created first. A CANCEL step later deletes it.
				file.createNewFile();
				long downSize = 0L;
				fos = new FileOutputStream(file);

				try {
					// The HTTP path reads 1 KB chunks, appends each to the file and reports
					// progress. It sleeps 10 ms per chunk, so a 1,048,576-byte file takes 1024
					// chunks and over ten seconds of sleeping. Clearing downStatus ends the loop
					// between chunks.
					if (productType == 1) {
						URL mUrl = new URL(data.getPath());
						HttpURLConnection connection = (HttpURLConnection) mUrl
								.openConnection();
						connection.setDoInput(true);
						connection.setRequestMethod("GET");
						connection.setRequestProperty("Authorization", "");
						connection.setRequestProperty("Credentials", "admin:admin");
						connection.setRequestProperty("Connection", "Keep-Alive");

						int code = connection.getResponseCode();
						if (code == HttpURLConnection.HTTP_OK) {

							InputStream is = connection.getInputStream();
							// getContentLength returns -1 when the server sends no length, which
							// makes the percentage below negative.
							int fileSize = connection.getContentLength();
							int len = -1;
							byte[] buffer = new byte[1024 * 1];
							while (utils.downStatus) {
								len = is.read(buffer);
								if (len == -1)
									break;
								byte[] temp = new byte[len];
								System.arraycopy(buffer, 0, temp, 0, temp.length);
								downSize += len;
								fos.write(temp, 0, len);
								fos.flush();
								publishProgress(UPDATE, (int) downSize, (int) fileSize);
								Thread.sleep(10);
							}
						} else {
							utils.downStatus = false; // nothing came: the cancel below drops the empty file
						}
					} else if (productType == 2) {
						// The FTP path fetches the file from the DCIM folder on the device host.
						// Once downStatus turns false, the listener tells the FTP object to stop.
						FTP ftp = new FTP(com.melraren.ion.utils.Const.ionHost(), "root", "root");
						try {
							ftp.downloadSingleFile("/tmp/ftp/SDdisk/DCIM/"
									+ data.getFolderName() + "/" + name,
									Keys.FileSourceCACHE + "/", localName,
									new DownLoadProgressListener() {
										@Override
										public void onDownLoadProgress(long downSize,
												long fileSize, File file) {
											publishProgress(UPDATE, (int) downSize,
													(int) fileSize);
											if (!utils.downStatus) {
												ftp.setDownStatus(false);
											}

										}
									});
						} catch (Exception e) {
							e.printStackTrace();
							utils.downStatus = false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					utils.downStatus = false; // the cancel below, and no FINISH after it
				} finally {
	               if(bos != null){
					  try{
						  bos.close();
					  }catch (Exception e) {
						e.printStackTrace();
					}
                  }
	            }

				// A downStatus that is still true means the transfer finished, so FINISH is sent.
				// Any cancel, non-200 reply or exception leads to CANCEL instead.
				if (!utils.downStatus) {
					publishProgress(CANCEL, data.getPosition());
					return null;
				} else {
					publishProgress(FINISH);
				}

			} catch (IOException e) {
				e.printStackTrace();
				publishProgress(CANCEL, data.getPosition());
				return null;
			}
			return null;
		}

		/**
		 * Runs on the UI thread. UPDATE shows values[1] × 100 / values[2] with no decimals, so 512
		 * of 2048 gives " 25%". FINISH hands off to updateUI and clears the stop signal. CANCEL
		 * deletes the partial cache file.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			switch (values[0]) {
			case UPDATE:
				float percent = (float) (values[1] * 100.0 / values[2]);
				String value = String.format(" %.0f", percent);
				message.setText(value + "%");
				break;
			case FINISH:
				data.setStatus(0);
				updateUI.sendEmptyMessage(PROGRESS_MAX);
				actionStatus = true;
				utils.downStatus = false;
				break;
			case CANCEL:
				utils.downStatus = false;
				File cached = new File(Keys.FileSourceCACHE + "/" + localFileName(data.getName()));
				if (cached.exists()) {
					cached.delete();
				}

				break;
			}
		}

		/**
		 * Closes this task's dialog whether the download finished or was cancelled.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			download.setClickable(true);
			saveDialog.dismiss();
		}
	}

	/**
	 * Re-disables the seek bar every 500 ms while recording. Message 16 removes it.
	 */
	private Runnable recordRunnable = new Runnable() {
		@Override
		public void run() {
			if (mViewController != null) {
				btn_playing_progress.setClickable(false);
				btn_playing_progress.setEnabled(false);
				btn_playing_progress.setFocusable(false);
				handler.postDelayed(this, 500);
			}
		}
	};

	/**
	 * Asks the player for its buffering position every 500 ms, from message 129 until message 130
	 * or stopPlay.
	 */
	private Runnable bufferRunnable = new Runnable() {
		@Override
		public void run() {
			mViewController.getBufferingPosition();
			handler.postDelayed(this, 500);
		}
	};

	/**
	 * Every 500 ms moves the seek bar, only when the duration is positive, and updates the
	 * position label. onStartTrackingTouch and stopPlay remove it, and onStopTrackingTouch and
	 * message 7 post it again.
	 */
	private Runnable playRunnable = new Runnable() {
		public void run() {
			if (mViewController != null) {
				if (duration > 0) {
					btn_playing_progress.setProgress((int) mViewController
							.getCurrentPosition());
				}
				tv_postion.setText(Utils.formatDuration(mViewController
						.getCurrentPosition()));
				handler.postDelayed(this, 500);
			}
		}
	};

	/**
	 * Progress callback handed to FTP.downloadSingleFile. It gets the amount done, the total and
	 * the target file.
	 */
	public interface DownLoadProgressListener {

		void onDownLoadProgress(long downSize, long fileSize, File f);
	}

	/**
	 * A "state" extra of 2 from one of the three listed actions stops playback when there is no
	 * duration, or pauses it otherwise. Either way stopFlag[1] is set so the surface callbacks can
	 * resume.
	 */
	private class ActivityStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = 0;
			String action = intent.getAction();
			if (action.equals("com.raltania.core.GridActivity")
					|| action.equals("com.raltania.core.ImageListActivity")
					|| action.equals("com.raltania.core.MediaSettingActivity")) {
				state = intent.getIntExtra("state", 0);
			}
			if (state == 2) {
				if (duration <= 0l) {
					stopPlay();
				} else {
					mViewController.onPause();
				}
				stopFlag[1] = 1;
			}
		}
	}

	/**
	 * Acts only for network streams that are playing. Wi-Fi clears isDialogShown. Mobile data
	 * posts 241 and no connection posts 242, each only once until isDialogShown is cleared again
	 * here or in onResume.
	 */
	public class NetWorkChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				ConnectivityManager connectMgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();
				if (Utils.isNetWorkStream(url)) {
					if (mViewController.isPlaying()) {
						if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
							if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
								isDialogShown = false;
							} else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
								if (!isDialogShown) {
									Message msg = handler.obtainMessage();
									msg.what = 241;
									handler.sendMessage(msg);
									isDialogShown = true;
								}
							}
						} else {
							if (!isDialogShown) {
								Message msg = handler.obtainMessage();
								msg.what = 242;
								handler.sendMessage(msg);
								isDialogShown = true;
							}
						}
					}
				}
			}
		}
	}
}
