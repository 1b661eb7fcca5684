/*
 * Shows a live camera preview received over UDP and lets the user take photos, start and stop
 * recordings, and change resolution and duration settings. These actions are numbered commands
 * sent over Bluetooth through SendUtils with the activity's gatt. A ViewController plays the
 * stream into two surface views and reports status through BaseMiedaStatus to a Handler, which
 * resizes the surfaces, polls buffering and stops playback on errors. The inner pager adapter
 * serves a PHOTO page and a RECORD page, and its handler drives a count-up clock for open-ended
 * recordings and a countdown for fixed-length ones. Shared fields such as timeUsedInsec, isPaused
 * and stopFlag tie the player callbacks, broadcast receivers and adapter together, so the views
 * from onCreateView must exist before any of them run.
 */
package com.melraren.snapcam.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.h264dec.display.AndroidVideoWindowImpl;
import com.melraren.SettingPortraitActivity;
import com.melraren.snapcam.SnapStorageActivity;
import com.melraren.snapcam.task.ProductStatusTask;
import com.melraren.utils.CacheDataUtils;
import com.melraren.widget.NineView;
import com.melraren.widget.PagerAdapter;
import com.melraren.widget.RotateTextView;
import com.melraren.widget.VerticalPagerTitleStrip;
import com.melraren.widget.VerticalViewPager;
import com.ion.ioncamera.R;
import com.raltania.bluetooth.SendUtils;
import com.raltania.meidaplayer.BaseMiedaStatus;
import com.raltania.meidaplayer.SkyLightPlayerView;
import com.raltania.meidaplayer.Utils;
import com.raltania.meidaplayer.ViewController;
import com.raltania.meidaplayer.ViewController.OnErrorOccur;
import com.raltania.wifi.WiFiConst;
import com.raltania.wifi.WifiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The fragment must be attached to a SettingPortraitActivity, because onAttach casts to it. That
 * activity supplies the gatt connection, timeplase_layout, the recordStart and bleActionStatus
 * flags, and the orientation toggle.
 */
@SuppressLint("NewApi")
public class CameraBLEActionFragment extends Fragment implements
		OnClickListener, OnErrorOccur {

	private SurfaceView surfaceView;
	private GLSurfaceView glSurfaceView;
	ImageView land_back, gallery_iv, new_status;
	NineView nine_view;
	RelativeLayout parent_layout;
	/**
	 * While true, the count-up clock message keeps rescheduling itself but does not advance. It is
	 * cleared when an open-ended recording starts and set again when a recording stops.
	 */
	private boolean isPaused = false;
	SettingPortraitActivity mActivity = null;
	/**
	 * Holds the size of parent_layout, captured once after its first layout in setData. It stays 0
	 * until that layout pass has happened.
	 */
	private int playerWidth;
	private int playerHeight;
	/**
	 * Seconds elapsed in an open-ended recording. The adapter's clock advances it, and every stop
	 * path resets it to 0.
	 */
	private int timeUsedInsec;
	View record_layout_setting, snap_layout_setting;
	LinearLayout setting_layout, scroll_layout;
	RelativeLayout setting_relativelayout;
	private VerticalPagerTitleStrip pageTab;
	private VerticalViewPager viewPager;
	private List<View> views;
	CustomViewPageAdapter pageAdapter;
	LayoutInflater inflater = null;
	/**
	 * Filled from message 32, but the surfaces are sized from playerWidth and playerHeight rather
	 * than from these values.
	 */
	private int videoWidth, videoHeight;
	/**
	 * Read from the display metrics in initComponent and passed to each initMediaPlayer call.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Created and scheduled in onCreateView and cancelled in onDestroy.
	 */
	Timer timer;
	/**
	 * Passed to every initMediaPlayer call; the land_back click resets it to 0.
	 */
	private int decoderFlag = 0;
	/**
	 * Set by stopPlay. onForeground restarts the player only while this is true, and clears it
	 * after restarting.
	 */
	private boolean isStopped = false;
	/**
	 * Index 0 equal to 1 marks an explicit stop, which keeps onBackground from pausing. Index 1
	 * equal to 1 records a background pause, which lets onForeground restart the player.
	 */
	private int[] stopFlag = { 0, 0 };
	/**
	 * onBackground pauses the player only while this is false.
	 */
	private boolean foreground;
	/**
	 * Set false in setData; onBackground pauses the player only while it is true.
	 */
	private boolean isOnPause;
	private BaseMiedaStatus mediaStatus;
	/**
	 * While false, onForeground resets the player surface and onBackground locks it.
	 */
	private boolean isFirstPlay = false;
	private SkyLightPlayerView mSkyLightPlayerView;

	private AndroidVideoWindowImpl mAndroidVideoWindowImpl;
	private ViewController mViewController;
	private int port = 8765;

	TextView storage, battery, snap_add_one;
	/**
	 * The battery drawables get bounds in onCreate, and the Wi-Fi drawable in onCreateView.
	 * setCompoundDrawables draws a drawable only within bounds it already has.
	 */
	Drawable wifiDrawable, btDrawable, batteryHighDrawable,
			batteryMiddleDrawable, batteryLowDrawable;
	TextView connect_status;
	LinearLayout.LayoutParams rootParams;
	/**
	 * Refreshes the battery and storage labels from CacheDataUtils whatever message arrives.
	 * Battery levels 0 to 2 show the low drawable and also toast a warning, 3 and 4 show middle,
	 * and 5 shows high. Any other level leaves the label unchanged. A storage value of -1 shows
	 * the error text in red; otherwise it shows the percentage in white.
	 */
	Handler uiHandler = new Handler() {
		@SuppressLint("ResourceAsColor")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (CacheDataUtils.battery) {
			case 0:
			case 1:
			case 2:
				battery.setCompoundDrawables(batteryLowDrawable, null, null,
						null);
				battery.setText(R.string.battery_l);
				Toast.makeText(mActivity,
						getResources().getString(R.string.battery_prompt),
						Toast.LENGTH_LONG).show();
				break;
			case 3:
			case 4:
				battery.setCompoundDrawables(batteryMiddleDrawable, null, null,
						null);
				battery.setText(R.string.battery_m);
				break;
			case 5:
				battery.setCompoundDrawables(batteryHighDrawable, null, null,
						null);
				battery.setText(R.string.battery_h);
				break;
			}
			if (CacheDataUtils.storage == -1) {
				storage.setText(getResources().getString(R.string.error));
				storage.setTextColor(getResources().getColor(R.color.red));
			} else {
				storage.setText(CacheDataUtils.storage + "%");
				storage.setTextColor(getResources().getColor(R.color.white));
			}
		};
	};

	RelativeLayout rootView;
	ProductStatusTask task = null;
	/**
	 * Polls the controller's buffering position every 500 ms by reposting itself on handler. It
	 * runs from message 129 until message 130 or stopPlay removes it.
	 */
	private Runnable bufferRunnable = new Runnable() {

		@Override
		public void run() {
			mViewController.getBufferingPosition();
			handler.postDelayed(this, 500);
		}
	};
	private List<String> titles;


	/**
	 * Receives player status messages posted through BaseMiedaStatus. Messages 129 and 130 start
	 * and end buffer polling, 4 and the error message 112 can stop playback, and 32 resizes both
	 * surfaces. The timer's message 0 falls to the default branch.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
			case 5:
				break;
			case 4:
				stopPlay();
				// stopFlag[0] = 1 marks an explicit stop, which keeps onBackground from pausing.
				// stopFlag[1] is cleared so onForeground will not restart the player.
				stopFlag[0] = 1;
				stopFlag[1] = 0;
				break;
			case 112:
				// The error payload is text of the form name=code, and the part after the first
				// '=' is parsed. For example, x=-1003 yields -1003, which stops playback. Text
				// without '=' makes index 1 out of range and throws.
				String errorMsg = msg.obj.toString();
				int errorCode = Integer.parseInt(errorMsg.split("=")[1]);
				handleErrorMessage(errorCode);
				break;
			case 129:
				post(bufferRunnable);
				break;
			case 130:
				if (!isStopped) {

				}
				removeCallbacks(bufferRunnable);
				break;
			case 64:
			case 128:
			case 242:
				break;
			case 32:
				int[] videoSize = (int[]) msg.obj;
				videoWidth = videoSize[0];
				videoHeight = videoSize[1];
				Log.e("marller", "VIDEOSIZECHANGE GLSurfaceView's size:width-->"
						+ videoWidth + ",height-->" + videoHeight);
				// fitSurfaceSize receives the container size for both of its size pairs. One
				// LayoutParams object, centred in the parent, is then shared by the GL surface and
				// the overlay surface.
				int[] surfaceSize = Utils.fitSurfaceSize(playerWidth, playerHeight,
						playerWidth, playerHeight);
				RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
						surfaceSize[0], surfaceSize[1]);
				mLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				glSurfaceView.setLayoutParams(mLayoutParams);
				surfaceView.setLayoutParams(mLayoutParams);
				// The settings overlay becomes visible once a video size message arrives.
				scroll_layout.setVisibility(View.VISIBLE);
				setting_relativelayout.setVisibility(View.VISIBLE);
				break;
			case 7:
				if (!isStopped) {

				}
				break;
			case 0xF1:
				Log.d("marller", "0xF1");
				break;
			default:
				super.handleMessage(msg);
			}
		};
	};
	/**
	 * On a wifiChange broadcast, if WiFiConst reports no connection (0), clicking land_back stops
	 * playback and toggles the activity's orientation.
	 */
	private BroadcastReceiver updateWifiStatus = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (WiFiConst.isConnectionWifi == 0) {
				land_back.performClick();
			}
		}
	};
	/**
	 * Restores the idle recording UI when a stopRecordVideo broadcast arrives: tabs and paging
	 * come back, the clocks hide, the start button shows, and pending count-up and countdown
	 * messages are removed. It uses record_start_layout and the watch views, which are set in
	 * instantiateItem, so the RECORD page must have been instantiated first.
	 */
	private BroadcastReceiver stopRecordVideo = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			bleAction_status.setVisibility(View.VISIBLE);
			pageTab.setVisibility(View.VISIBLE);
			viewPager.setScrollable(true);
			timeplase_layout.setVisibility(View.GONE);
			stop_watch.setVisibility(View.GONE);
			watch.setVisibility(View.GONE);
			setting_layout.setVisibility(View.VISIBLE);
			record_start_layout.setVisibility(View.VISIBLE);
			record_video_end_layout.setVisibility(View.GONE);
			mActivity.recordStart = false;
			isPaused = true;
			timeUsedInsec = 0;
			pageAdapter.uiHandle.removeMessages(1);
			pageAdapter.uiHandle.removeMessages(2);
		}
	};
	/**
	 * The watch layouts are looked up from the activity's timeplase_layout on the first
	 * instantiateItem call and reused after that.
	 */
	LinearLayout stop_watch, timeplase_watch, watch, timeplase_layout,
			bleAction_status;
	RelativeLayout record_start_layout, record_video_end_layout;
	/**
	 * The opening page: 0 is PHOTO and 1 is RECORD.
	 */
	int actionPosition;
	/**
	 * When true, initComponent shows the new_status marker at start.
	 */
	boolean bleActionStatus;

	/**
	 * Leaves actionPosition at 0 and bleActionStatus false, so the PHOTO page opens with the
	 * marker hidden.
	 */
	public CameraBLEActionFragment() {
		super();
	}

	/**
	 * Sets the opening page and whether the new_status marker starts visible.
	 */
	@SuppressLint("ValidFragment")
	public CameraBLEActionFragment(int position, boolean bleActionStatus) {
		super();
		actionPosition = position;
		this.bleActionStatus = bleActionStatus;
	}

	/**
	 * url is built in onCreateView from port. mac is set by the String constructor.
	 */
	String url, mac;

	/**
	 * Keeps the given mac; actionPosition stays 0, so the PHOTO page opens.
	 */
	@SuppressLint("ValidFragment")
	public CameraBLEActionFragment(String mac) {
		super();
		this.mac = mac;
	}

	/**
	 * Has the same effect as pressing land_back: it stops playback, resets decoderFlag and toggles
	 * orientation.
	 */
	public void changeView() {
		land_back.performClick();
	}

	/**
	 * Stores the activity and builds the WifiUtil used by the storage flow. An activity of any
	 * other type fails the cast with ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		this.mActivity = (SettingPortraitActivity) activity;
		wifiUtil = new WifiUtil(mActivity);
		super.onAttach(activity);
	}

	/**
	 * Loads and sizes the drawables, registers both broadcast receivers on the activity, and
	 * closes the activity's Bluetooth select dialog if it is showing. Any exception from that
	 * dialog step, such as a null dialog, is logged and ignored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		wifiDrawable = getResources().getDrawable(R.drawable.wifi);
		btDrawable = getResources().getDrawable(R.drawable.bluetooth);
		batteryHighDrawable = getResources().getDrawable(R.drawable.battery_h);
		batteryMiddleDrawable = getResources().getDrawable(R.drawable.battery_m);
		batteryLowDrawable = getResources().getDrawable(R.drawable.battery_l);
		batteryLowDrawable.setBounds(0, 0,
				batteryLowDrawable.getMinimumWidth(),
				batteryLowDrawable.getMinimumHeight());
		batteryMiddleDrawable.setBounds(0, 0,
				batteryMiddleDrawable.getMinimumWidth(),
				batteryMiddleDrawable.getMinimumHeight());
		batteryHighDrawable.setBounds(0, 0,
				batteryHighDrawable.getMinimumWidth(),
				batteryHighDrawable.getMinimumHeight());
		// Both receivers are unregistered in onDestroy, where the fields are also nulled.
		mActivity.registerReceiver(updateWifiStatus, new IntentFilter(
				"wifiChange"));
		mActivity.registerReceiver(stopRecordVideo, new IntentFilter(
				"stopRecordVideo"));
		try {
			if (mActivity.bleSelectDialog.isShowing()) {
				mActivity.bleSelectDialog.dismiss();
			}
		} catch (Exception e) {
			Log.d("Camerableactionfg ", "dialog error: " + e.toString());
			e.printStackTrace();
		}

	}

	WifiUtil wifiUtil;

	/**
	 * Inflates the layout, creates the player, wires the storage button, fills the battery,
	 * connection and storage labels, builds the two pages and starts the periodic timer.
	 * initComponent must run before setData, because setData reads parent_layout and
	 * mSkyLightPlayerView, which initComponent assigns.
	 */
	@SuppressLint("ResourceAsColor")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = (RelativeLayout) inflater.inflate(
				R.layout.camera_ble_action, null);
		// The controller and mediaStatus are created first because initComponent and setData hand
		// them to the player.
		mViewController = new ViewController();
		glSurfaceView = (GLSurfaceView) rootView
				.findViewById(R.id.glSurfaceView);
		surfaceView = (SurfaceView) rootView.findViewById(R.id.surfaceView);
		// Places the plain SurfaceView above the window's other surfaces, including the GL
		// surface.
		surfaceView.setZOrderOnTop(true);
		surfaceView.setZOrderMediaOverlay(true);
		mediaStatus = new BaseMiedaStatus(handler);
		url = "udp://@:" + port;
		initComponent();
		setData();
		
		setting_layout = (LinearLayout) rootView
				.findViewById(R.id.setting_layout);
		scroll_layout = (LinearLayout) rootView
				.findViewById(R.id.scroll_layout);
		setting_relativelayout = (RelativeLayout) rootView
				.findViewById(R.id.setting_relativelayout);
		rootView.setLayoutParams(rootParams);
		viewPager = (VerticalViewPager) rootView.findViewById(R.id.viewpager);
		pageTab = (VerticalPagerTitleStrip) rootView
				.findViewById(R.id.pagertitle);
		storage = (TextView) rootView.findViewById(R.id.storage);
		battery = (TextView) rootView.findViewById(R.id.battery);
		snap_add_one = (TextView) rootView.findViewById(R.id.snap_add_one);
		bleAction_status = (LinearLayout) rootView
				.findViewById(R.id.action_status);
		// Tapping the status area opens the storage screen after making sure the storage figures
		// are cached and the camera's Wi-Fi can be reached.
		bleAction_status.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A productVersionInt of 0 skips the version check. Versions below
				// storageCompareVersion get the update dialog, which leads to the camera settings page
				// instead of storage.
				if (CacheDataUtils.productVersionInt != 0
						&& CacheDataUtils.productVersionInt < CacheDataUtils.storageCompareVersion) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mActivity);
					View view = mActivity.getLayoutInflater().inflate(
							R.layout.dialog_2, null);
					TextView message = (TextView) view
							.findViewById(R.id.message);
					message.setText(R.string.storage_update);
					final TextView ok_tv = (TextView) view.findViewById(R.id.btn);
					ok_tv.setText(R.string.ok);
					builder.setView(view);
					final Dialog saveDialog = builder.create();
					saveDialog.setCancelable(false);
					ok_tv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							saveDialog.dismiss();
							mActivity.gotoCameraSettingPage();
						}
					});
					saveDialog.show();
				} else {
					// The steps below send blocking Bluetooth commands with 5000 ms timeouts and
					// may sleep, so they run on a new thread while a progress dialog shows.
					final ProgressDialog mProgressDialog = new ProgressDialog(
							mActivity,
							R.style.CustomProgressDialog);
					mProgressDialog.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// A useStorage of -1 means the figures have not been fetched yet.
							// Command 24 replies with total and free as hexadecimal strings.
							if (CacheDataUtils.useStorage == -1) {
								try {
									String msg = SendUtils.sendMessage(24, null,
											5000, true,
											(((SettingPortraitActivity) getActivity())).gatt);
									JSONObject json = new JSONObject(msg);
									int total = Integer.parseInt(json.getString("total"), 16);
									int freeTotal = Integer.parseInt(json.getString("free"), 16);
									// For total 64 (hex) and free 19 (hex), the values are 100 and
									// 25, so useStorage is (100-25)/2 = 37 and storage is
									// 25*100/100 = 25. A total of 0 throws ArithmeticException,
									// which the catch handles like any other failure.
									CacheDataUtils.useStorage = (total - freeTotal) / 2;
									CacheDataUtils.storage = (freeTotal * 100) / total;
								} catch (Exception e) {
									e.printStackTrace();
									// a toast needs the main thread's looper
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getActivity(),
													getResources().getString(R.string.load_storage_fail), Toast.LENGTH_LONG).show();
										}
									});
									// The return skips the Wi-Fi step and the storage screen
									// entirely.
									mProgressDialog.dismiss();
									return;
								}
							}
							// status stays true unless a command throws or reports a ret other
							// than 1.
							boolean status = true;
							Intent intent = new Intent(mActivity,SnapStorageActivity.class);
							Bundle bundle = new Bundle();
							// With no cached SSID, command 18 fetches the SSID and password first.
							// An exception in either branch clears status.
							if (WiFiConst.ssid.equals("")) {
								// Command 18 returns the SSID and password as JSON, and both are
								// cached in WiFiConst for later taps.
								String wifi = SendUtils.sendMessage(18, null, 5000, true, (((SettingPortraitActivity) getActivity())).gatt);
								try {
									JSONObject json = new JSONObject(wifi);
									WiFiConst.ssid = json.getString("ssid");
									WiFiConst.pwd = json.getString("pwd");
									// When checkWifiIsOpen returns false for the SSID, command 22
									// is sent. A ret of 1 is followed by a 5000 ms sleep on this
									// worker thread, and any other ret clears status.
									if (!wifiUtil.checkWifiIsOpen(WiFiConst.ssid)) {
										String data = SendUtils.sendMessage(22, null, 5000, false, (((SettingPortraitActivity) getActivity())).gatt);
										JSONObject json2 = new JSONObject(data);
										if (json2.getInt("ret") == 1) {
											Thread.sleep(5000);
										} else {
											status = false;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									status = false;
								}
							} else {
								// With a cached SSID, only the Wi-Fi check and command 22 run.
								try {
									if (!wifiUtil.checkWifiIsOpen(WiFiConst.ssid)) {
										String data = SendUtils.sendMessage(22, null, 5000, false, (((SettingPortraitActivity) getActivity())).gatt);
										JSONObject json2 = new JSONObject(data);
										if (json2.getInt("ret") == 1) {
											Thread.sleep(5000);
										} else {
											status = false;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									status = false;
								}
							}
							// On success the marker is hidden and the dialog closed on the UI
							// thread, the activity's bleActionStatus is cleared, and
							// SnapStorageActivity starts. On failure only the dialog is closed.
							if (status) {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new_status.setVisibility(View.GONE);
										mProgressDialog.dismiss();
									}
								});
								mActivity.bleActionStatus = false;
								startActivity(intent);
							} else {
								mProgressDialog.dismiss();
								System.out.println("????ap??=====");
							}
						}
					}).start();
				}
			}
		});
		// Uses the same mapping as uiHandler: levels 0 to 2 are low with a toast, 3 and 4 are
		// middle, and 5 is high. Other values keep the layout's default label.
		switch (CacheDataUtils.battery) {
		case 0:
		case 1:
		case 2:
			battery.setCompoundDrawables(batteryLowDrawable, null, null, null);
			battery.setText(R.string.battery_l);
			Toast.makeText(mActivity,
					getResources().getString(R.string.battery_prompt),
					Toast.LENGTH_LONG).show();
			break;
		case 3:
		case 4:
			battery.setCompoundDrawables(batteryMiddleDrawable, null, null,
					null);
			battery.setText(R.string.battery_m);
			break;
		case 5:
			battery.setCompoundDrawables(batteryHighDrawable, null, null, null);
			battery.setText(R.string.battery_h);
			break;
		}
		connect_status = (TextView) rootView.findViewById(R.id.connect_status);
		// The Wi-Fi drawable needs bounds before setCompoundDrawables can draw it.
		wifiDrawable.setBounds(0, 0, wifiDrawable.getMinimumWidth(),
				wifiDrawable.getMinimumHeight());
		connect_status.setCompoundDrawables(wifiDrawable, null, null, null);
		connect_status.setText(R.string.wifi);
		if (CacheDataUtils.storage == -1) {
			storage.setText(getResources().getString(R.string.error));
			storage.setTextColor(getResources().getColor(R.color.red));
		} else {
			storage.setText(CacheDataUtils.storage + "%");
			storage.setTextColor(getResources().getColor(R.color.white));
		}
		pageTab.setTextColor(Color.WHITE);
		record_layout_setting = rootView
				.findViewById(R.id.record_layout_setting);
		snap_layout_setting = rootView.findViewById(R.id.snap_layout_setting);
		// The list order fixes the page positions: 0 is the photo page and 1 the record page.
		// updateUI, instantiateItem and the title taps in startUpdate all rely on these positions.
		views = new ArrayList<View>();
		final View photoView = inflater.inflate(R.layout.snap_action, null);
		final View recordView = inflater.inflate(R.layout.record_action, null);
		views.add(photoView);
		views.add(recordView);
		titles = new ArrayList<String>();
		titles.add("PHOTO");
		titles.add("RECORD");
		pageAdapter = new CustomViewPageAdapter(views, titles);
		viewPager.setAdapter(pageAdapter);
		// updateUI runs once here for the opening page; after that, onPageSelected calls it
		// whenever the page changes.
		viewPager.setCurrentItem(actionPosition);
		updateUI(actionPosition);
		viewPager
				.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						updateUI(position);
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});
		// Posts message 0 after a 2 minute delay and then every 5 minutes. Message 0 reaches
		// handler's default branch.
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		}, 1000 * 60 * 2, 1000 * 60 * 5);
		// instantiateItem finds the stop_watch, watch and timeplase_watch views inside this
		// layout.
		timeplase_layout = mActivity.timeplase_layout;
		return rootView;

	}

	/**
	 * Registers the fragment for controller errors, records the container size once after its
	 * first layout, tells the overlay SurfaceView its window is gone, and starts the player on url
	 * with the screen size.
	 */
	private void setData() {
		mViewController.setOnErrorOccur(this);
		isOnPause = false;
		final ViewTreeObserver viewObserver = parent_layout
				.getViewTreeObserver();
		viewObserver
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					// The listener removes itself, so the size is read only on the first layout
					// pass. Later size changes do not update playerWidth or playerHeight.
					public void onGlobalLayout() {
						parent_layout.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						playerWidth = parent_layout.getWidth();
						playerHeight = parent_layout.getHeight();
					}

				});
		surfaceView.dispatchWindowVisibilityChanged(View.GONE);
		mViewController.initMediaPlayer(mActivity, screenWidth, screenHeight,
				mediaStatus, mSkyLightPlayerView, url, decoderFlag);

	}

	/**
	 * Maps controller error codes -1100 to -1104 to text and prints it. Other codes print nothing
	 * because info stays empty.
	 */
	@Override
	public void onErrorCodeChanged(int errorIndex) {
		String info = "";
		switch (errorIndex) {

		case -1104:
		case -1103:

			info = getResources().getString(R.string.error_seek);
			break;
		case -1102:
			info = getResources().getString(R.string.error_illegal_arg);
			break;
		case -1101:
			info = getResources().getString(R.string.error_no_prepared);
			break;
		case -1100:
			info = getResources().getString(R.string.error_option);
			break;
		default:
			break;
		}
		if (!info.equals("")) {
			System.out.println(info);
		}
	}

	/**
	 * Only codes -1001, -1003 and -1020 stop playback and mark an explicit stop. The other known
	 * codes just print their text, and an unknown code prints an empty line.
	 */
	private void handleErrorMessage(int errorCode) {
		String info = "";
		switch (errorCode) {
		case -1000:
			info = getResources().getString(R.string.error_no_source);
			break;

		case -1001:
			info = getResources().getString(R.string.error_open_file);
			stopPlay();
			stopFlag[0] = 1;
			stopFlag[1] = 0;
			break;

		case -1002:
			info = "error_no_decoder";
			break;
		case -1003:
			info = getResources().getString(R.string.error_read_timeout);
			stopPlay();
			stopFlag[0] = 1;
			stopFlag[1] = 0;
			break;
		case -1004:
			info = getResources().getString(R.string.error_write_file);
			break;
		case -1005:
			info = getResources().getString(R.string.error_file_error);
			break;
		case -1050:
			info = getResources().getString(R.string.error_get_duration);
			break;
		case -1020:
			info = getResources().getString(R.string.error_unknown);
			stopPlay();
			stopFlag[0] = 1;
			stopFlag[1] = 0;
			break;
		default:
			break;
		}
		System.out.println(info);
	}

	/**
	 * Marks the player stopped, ends buffer polling, stops the controller and tells the overlay
	 * surface its window is gone. The isStopped flag set here is what later lets onForeground
	 * restart playback.
	 */
	private void stopPlay() {
		isStopped = true;
		handler.removeCallbacks(bufferRunnable);
		mViewController.stop();
		surfaceView.dispatchWindowVisibilityChanged(View.GONE);
	}

	private void initComponent() {
		// The player view's callbacks restart or pause the stream as the surfaces come and go. A
		// restart needs an earlier stop and a recorded background pause (stopFlag[1] of 1), and
		// each restart gets a new BaseMiedaStatus bound to handler.
		mSkyLightPlayerView = new SkyLightPlayerView(surfaceView, glSurfaceView) {
			@Override
			public void onForeground() {
				Log.d("marller", "onForeground");
				if (!isFirstPlay) {
					mViewController.resetSurface(mSkyLightPlayerView);
					if (isStopped && stopFlag[1] == 1
							&& mViewController != null && !TextUtils.isEmpty(url)) {
						mediaStatus = null;
						mediaStatus = new BaseMiedaStatus(handler);
						mViewController.initMediaPlayer(mActivity, screenWidth,
								screenHeight, mediaStatus, mSkyLightPlayerView,
								url, decoderFlag);
						isStopped = false;
					}
				}
			}

			@Override
			public void onBackground() {
				Log.d("marller", "onBackground");
				Log.d("marller", "foreground = " + foreground
						+ ",stopFlag[0] = " + stopFlag[0] + ",isPlaying = "
						+ mViewController.isPlaying());
				// Pausing requires all of these: not in the foreground, no explicit stop, still
				// playing, and isOnPause set. A successful pause records stopFlag[1] = 1 for the
				// next onForeground.
				if (!foreground && stopFlag[0] != 1
						&& mViewController.isPlaying() && isOnPause) {
					mViewController.onPause();
					stopFlag[1] = 1;
				}
				if (!isFirstPlay) {
					mViewController.lockSurface();
				}
			}
		};

		// The screen size in pixels is passed to initMediaPlayer here and again on every restart.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// The GL video window is initialised before it is handed to the player view.
		mAndroidVideoWindowImpl = new AndroidVideoWindowImpl(glSurfaceView);
		mAndroidVideoWindowImpl.init();
		mSkyLightPlayerView.setAndroidVideoWindowImpl(mAndroidVideoWindowImpl);
		parent_layout = (RelativeLayout) rootView
				.findViewById(R.id.parent_layout);
		land_back = (ImageView) rootView.findViewById(R.id.land_back);
		nine_view = (NineView) rootView.findViewById(R.id.nine_view);
		new_status = (ImageView) rootView.findViewById(R.id.new_status);
		if (bleActionStatus) {
			new_status.setVisibility(View.VISIBLE);
		}
		gallery_iv = (ImageView) rootView.findViewById(R.id.gallery_iv);
		gallery_iv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the nine_view overlay and switches the gallery icon between its selected
				// and plain images.
				if (nine_view.getVisibility() == View.GONE) {
					nine_view.setVisibility(View.VISIBLE);
					gallery_iv.setImageResource(R.drawable.gallery_selected);
				} else {
					nine_view.setVisibility(View.GONE);
					gallery_iv.setImageResource(R.drawable.gallery);
				}
			}
		});
		// Playback is stopped and decoderFlag reset before the activity toggles orientation.
		land_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				stopPlay();
				decoderFlag = 0;
				mActivity.toggleOrientation();
			}
		});
	}
	
	/**
	 * Rebuilds the settings panel for the given page: it shows the matching panel, fills current
	 * values from CacheDataUtils, collapses the option lists and wires the option clicks. Each
	 * call assigns new listeners, replacing earlier ones. A position other than 0 or 1 changes
	 * nothing.
	 */
	private void updateUI(int position) {
		if (position == 1) {
			record_layout_setting.setVisibility(View.VISIBLE);
			snap_layout_setting.setVisibility(View.GONE);
			final TextView video_resolution_value1 = (TextView) rootView.findViewById(R.id.video_resolution_value1);
			final TextView video_resolution_value2 = (TextView) rootView.findViewById(R.id.video_resolution_value2);
			final TextView video_duration = (TextView) rootView.findViewById(R.id.video_duration);
			final TextView video_resolution = (TextView) rootView.findViewById(R.id.video_resolution);
			final TextView video_duration_infin = (TextView) rootView.findViewById(R.id.video_duration_infin);
			final ImageView video_resolution_value1_iv = (ImageView) rootView.findViewById(R.id.video_resolution_value1_iv);
			final ImageView video_resolution_value2_iv = (ImageView) rootView.findViewById(R.id.video_resolution_value2_iv);
			final ImageView video_duration_value1_iv = (ImageView) rootView.findViewById(R.id.video_duration_value1_iv);
			final ImageView video_duration_value2_iv = (ImageView) rootView.findViewById(R.id.video_duration_value2_iv);
			final ImageView video_duration_value3_iv = (ImageView) rootView.findViewById(R.id.video_duration_value3_iv);
			final ImageView video_duration_iv = (ImageView) rootView.findViewById(R.id.video_duration_iv);
			final ImageView video_resolution_iv = (ImageView) rootView.findViewById(R.id.video_resolution_iv);
			video_resolution.setText(CacheDataUtils.getProductInfo(mActivity,"video_resolution"));
			String durationData = CacheDataUtils.getProductInfo(mActivity,"video_duration");
			// A stored duration of -1 means no limit, so the number view is hidden and
			// video_duration_infin is shown in its place.
			if (durationData.equals("-1")) {
				video_duration.setVisibility(View.GONE);
				video_duration.setText("\u00e2\u0088\u009e");
				video_duration_infin.setVisibility(View.VISIBLE);
			} else {
				video_duration.setVisibility(View.VISIBLE);
				video_duration.setText(durationData);
				video_duration_infin.setVisibility(View.GONE);
			}
			final LinearLayout video_resolution_option_value = (LinearLayout) rootView.findViewById(R.id.video_resolution_option_value);
			final LinearLayout video_duration_option_value = (LinearLayout) rootView.findViewById(R.id.video_duration_option_value);
			final LinearLayout video_resolution_layout = (LinearLayout) rootView.findViewById(R.id.video_resolution_layout);
			final LinearLayout video_duration_layout = (LinearLayout) rootView.findViewById(R.id.video_duration_layout);
			final LinearLayout video_duration_value_layout = (LinearLayout) rootView.findViewById(R.id.video_duration_value_layout);
			final LinearLayout video_resolution_value_layout = (LinearLayout) rootView.findViewById(R.id.video_resolution_value_layout);
			final LinearLayout video_resolution_value1_layout = (LinearLayout) rootView.findViewById(R.id.video_resolution_value1_layout);
			final LinearLayout video_resolution_value2_layout = (LinearLayout) rootView.findViewById(R.id.video_resolution_value2_layout);
			final LinearLayout video_duration_value1_layout = (LinearLayout) rootView.findViewById(R.id.video_duration_value1_layout);
			final LinearLayout video_duration_value2_layout = (LinearLayout) rootView.findViewById(R.id.video_duration_value2_layout);
			final LinearLayout video_duration_value3_layout = (LinearLayout) rootView.findViewById(R.id.video_duration_value3_layout);
			video_resolution_option_value.setVisibility(View.GONE);
			video_duration_option_value.setVisibility(View.GONE);
			video_resolution_layout.setVisibility(View.VISIBLE);
			video_duration_layout.setVisibility(View.VISIBLE);
			video_duration_value_layout.setVisibility(View.VISIBLE);
			video_resolution_value_layout.setVisibility(View.VISIBLE);
			// Opening one option list hides the other setting row, so only one list is open at a
			// time. The check mark goes on the first value when the current resolution is 720P,
			// and on the second otherwise.
			video_resolution_iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (video_resolution_option_value.getVisibility() == View.VISIBLE) {
						video_resolution_option_value.setVisibility(View.GONE);
						video_resolution_value_layout.setVisibility(View.VISIBLE);
						video_duration_layout.setVisibility(View.VISIBLE);
					} else {
						video_duration_layout.setVisibility(View.GONE);
						video_resolution_value_layout.setVisibility(View.GONE);
						video_resolution_option_value.setVisibility(View.VISIBLE);
						if (video_resolution.getText().toString().equals("720P")) {
							video_resolution_value1_iv.setVisibility(View.VISIBLE);
							video_resolution_value2_iv.setVisibility(View.INVISIBLE);
						} else {
							video_resolution_value1_iv.setVisibility(View.INVISIBLE);
							video_resolution_value2_iv.setVisibility(View.VISIBLE);
						}
					}
				}
			});
			// A current duration of 7 marks the first item and 15 marks the second. Anything else,
			// including the no-limit text, marks the third.
			video_duration_iv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (video_duration_option_value.getVisibility() == View.VISIBLE) {
								video_duration_option_value.setVisibility(View.GONE);
								video_duration_value_layout.setVisibility(View.VISIBLE);
								video_resolution_layout.setVisibility(View.VISIBLE);
							} else {
								video_resolution_layout.setVisibility(View.GONE);
								video_duration_value_layout.setVisibility(View.GONE);
								video_duration_option_value.setVisibility(View.VISIBLE);
								String duration = video_duration.getText().toString();
								if (duration.equals("7")) {
									video_duration_value1_iv.setVisibility(View.VISIBLE);
									video_duration_value2_iv.setVisibility(View.INVISIBLE);
									video_duration_value3_iv.setVisibility(View.INVISIBLE);
								} else if (duration.equals("15")) {
									video_duration_value1_iv.setVisibility(View.INVISIBLE);
									video_duration_value3_iv.setVisibility(View.INVISIBLE);
									video_duration_value2_iv.setVisibility(View.VISIBLE);
								} else {
									video_duration_value1_iv.setVisibility(View.INVISIBLE);
									video_duration_value2_iv.setVisibility(View.INVISIBLE);
									video_duration_value3_iv.setVisibility(View.VISIBLE);
								}
							}
						}
					});
			// Command 4 sends the chosen VideoMode only when it differs from the current one. The
			// label and cache change only on a ret of "1"; a failed or unparsable reply leaves
			// both unchanged.
			video_resolution_value1_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					video_resolution_option_value.setVisibility(View.GONE);
					video_resolution_value_layout.setVisibility(View.VISIBLE);
					video_duration_layout.setVisibility(View.VISIBLE);
					String value = video_resolution_value1.getText().toString();
					if (!value.equals(video_resolution.getText().toString())) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("VideoMode", value);
						String data = SendUtils.sendMessage(4, map, 5000, false, (((SettingPortraitActivity) getActivity())).gatt);
						try {
							JSONObject json = new JSONObject(data);
							String ret = json.getString("ret");
							if ("1".equals(ret)) {
								video_resolution.setText(value);
								CacheDataUtils.changeProductInfo(mActivity,"video_resolution", value);
							}
						} catch (Exception e) {
						}
					}
				}
			});
			// Duration choices change only the label and the local cache, and no command is sent.
			// record_video reads the value when a recording starts.
			video_duration_value1_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					video_duration_option_value.setVisibility(View.GONE);
					video_duration_value_layout.setVisibility(View.VISIBLE);
					video_resolution_layout.setVisibility(View.VISIBLE);
					video_duration_infin.setVisibility(View.GONE);
					video_duration.setVisibility(View.VISIBLE);
					video_duration.setText("7");
					CacheDataUtils.changeProductInfo(mActivity,"video_duration", "7");

				}
			});
			video_resolution_value2_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					video_resolution_option_value.setVisibility(View.GONE);
					video_resolution_value_layout.setVisibility(View.VISIBLE);
					video_duration_layout.setVisibility(View.VISIBLE);
					String value = video_resolution_value2.getText().toString();
					if (!value.equals(video_resolution.getText().toString())) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("VideoMode", value);
						String data = SendUtils.sendMessage(4, map, 5000, false, (((SettingPortraitActivity) getActivity())).gatt);
						try {
							JSONObject json = new JSONObject(data);
							String ret = json.getString("ret");
							if ("1".equals(ret)) {
								video_resolution.setText(value);
								CacheDataUtils.changeProductInfo(mActivity,"video_resolution", value);
							}
						} catch (Exception e) {
						}
					}
				}
			});
			video_duration_value2_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					video_duration_option_value.setVisibility(View.GONE);
					video_duration_value_layout.setVisibility(View.VISIBLE);
					video_resolution_layout.setVisibility(View.VISIBLE);
					video_duration_infin.setVisibility(View.GONE);
					video_duration.setVisibility(View.VISIBLE);
					video_duration.setText("15");
					CacheDataUtils.changeProductInfo(mActivity,"video_duration", "15");

				}
			});
			// The no-limit choice stores -1, which record_video treats as an open-ended recording
			// using command 6.
			video_duration_value3_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					video_duration_option_value.setVisibility(View.GONE);
					video_duration_value_layout.setVisibility(View.VISIBLE);
					video_resolution_layout.setVisibility(View.VISIBLE);
					video_duration_infin.setVisibility(View.VISIBLE);
					video_duration.setVisibility(View.GONE);
					video_duration.setText("\u00e2\u0088\u009e");
					CacheDataUtils.changeProductInfo(mActivity,"video_duration", "-1");

				}
			});
		} else if (position == 0) {
			// The photo page has a single resolution setting with a two-value option list.
			record_layout_setting.setVisibility(View.GONE);
			snap_layout_setting.setVisibility(View.VISIBLE);
			final TextView snap_photo_resolution_value1 = (TextView) rootView.findViewById(R.id.snap_photo_resolution_value1);

			final TextView snap_photo_resolution_value2 = (TextView) rootView.findViewById(R.id.snap_photo_resolution_value2);
			final ImageView snap_photo_resolution_iv = (ImageView) rootView.findViewById(R.id.snap_photo_resolution_iv);
			final TextView snap_photo_resolution = (TextView) rootView.findViewById(R.id.snap_photo_resolution);
			final ImageView snap_photo_resolution_value1_iv = (ImageView) rootView.findViewById(R.id.snap_photo_resolution_value1_iv);
			final ImageView snap_photo_resolution_value2_iv = (ImageView) rootView.findViewById(R.id.snap_photo_resolution_value2_iv);
			snap_photo_resolution.setText(CacheDataUtils.getProductInfo(mActivity,"photo_resolution"));
			final LinearLayout snap_option_value = (LinearLayout) rootView.findViewById(R.id.snap_option_value);
			snap_option_value.setVisibility(View.GONE);
			snap_photo_resolution.setVisibility(View.VISIBLE);
			// Command 5 sends the tapped text as PhotoMode even when it equals the current value.
			// The label and cache update only on a ret of "1".
			snap_photo_resolution_value1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					snap_option_value.setVisibility(View.GONE);
					snap_photo_resolution.setVisibility(View.VISIBLE);
					String value = ((TextView) v).getText().toString();
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("PhotoMode", value);
					String data = SendUtils.sendMessage(5, map, 5000, false, (((SettingPortraitActivity) getActivity())).gatt);
					try {
						JSONObject json = new JSONObject(data);
						String ret = json.getString("ret");
						if ("1".equals(ret)) {
							snap_photo_resolution.setText(value);
							CacheDataUtils.changeProductInfo(mActivity,"photo_resolution", value);
						}
					} catch (Exception e) {
					}
				}
			});
			snap_photo_resolution_value2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					snap_option_value.setVisibility(View.GONE);
					snap_photo_resolution.setVisibility(View.VISIBLE);
					String value = ((TextView) v).getText().toString();
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("PhotoMode", value);
					String data = SendUtils.sendMessage(5, map, 5000, false, (((SettingPortraitActivity) getActivity())).gatt);
					try {
						JSONObject json = new JSONObject(data);
						String ret = json.getString("ret");
						if ("1".equals(ret)) {
							snap_photo_resolution.setText(value);
							CacheDataUtils.changeProductInfo(mActivity,"photo_resolution", value);
						}
					} catch (Exception e) {
					}
				}
			});
			// The check mark goes on the first value when the current resolution is 2MP, and on
			// the second otherwise.
			snap_photo_resolution_iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (snap_option_value.getVisibility() == View.VISIBLE) {
						snap_option_value.setVisibility(View.GONE);
						snap_photo_resolution.setVisibility(View.VISIBLE);
					} else {
						snap_option_value.setVisibility(View.VISIBLE);
						snap_photo_resolution.setVisibility(View.GONE);
						if (snap_photo_resolution.getText().toString().equals("2MP")) {
							snap_photo_resolution_value2_iv.setVisibility(View.INVISIBLE);
							snap_photo_resolution_value1_iv.setVisibility(View.VISIBLE);
						} else {
							snap_photo_resolution_value2_iv
							.setVisibility(View.VISIBLE);
							snap_photo_resolution_value1_iv
							.setVisibility(View.INVISIBLE);
						}
					}
				}
			});
		}
	}
	/**
	 * Empty; every click in this fragment is handled by the anonymous listeners.
	 */
	@Override
	public void onClick(View v) {
	}
	/**
	 * Fades the root view from opaque to transparent over 1000 ms, with no repeat.
	 */
	private void setFlickerAnimation() {
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(1000);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(0);
		rootView.setAnimation(animation);
	}
	/**
	 * Releases what onCreate and onCreateView started: the timer, the player, the adapter's clock
	 * messages and both receivers. The receiver fields are nulled so a second unregister is
	 * skipped, and any unregister exception is only printed.
	 */
	@Override
	public void onDestroy() {
		mActivity.clickLand = false;
		timer.cancel();
		// The player, its buffer polling and the record clocks end with the fragment.
		stopPlay();
		pageAdapter.uiHandle.removeCallbacksAndMessages(null);
		try {
			if (updateWifiStatus != null) {
				mActivity.unregisterReceiver(updateWifiStatus);
				updateWifiStatus = null;
			}
			if (stopRecordVideo != null) {
				mActivity.unregisterReceiver(stopRecordVideo);
				stopRecordVideo = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	/**
	 * Asks the pager to populate its pages each time the fragment starts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		viewPager.populate();
	}
	/**
	 * Serves the two prebuilt page views and, in instantiateItem, wires the photo and record
	 * buttons. Its uiHandle runs three self-rescheduling clock messages: 1 counts up, 2 counts
	 * down and 3 counts timelapse time.
	 */
	public class CustomViewPageAdapter extends PagerAdapter {
		private List<View> views;
		private List<String> titles;
		private TextView hourText, minText, secText, stopMinText, stopSecText;
		private String timeUsed;
		private String stopTimeUsed;
		/**
		 * Seconds left in a fixed-length recording, loaded from video_duration when a recording
		 * starts.
		 */
		private int stopTimeUsedInsec;
		private String timelapseUsed;
		private TextView timelapse_hourText, timelapse_minText,
				timelapse_secText, timelapse_count;
		private int timelapseUsedInsec;
		/**
		 * Stops the timelapse clock from advancing while its message keeps rescheduling.
		 */
		private boolean isTimelapsePaused = false;
		/**
		 * Becomes true when the countdown reaches 00 or a recording is stopped. The next message 2
		 * then sends the stop command instead of counting.
		 */
		private boolean isStopPaused = false;

		CustomViewPageAdapter(List<View> views, List<String> titles) {
			this.views = views;
			this.titles = titles;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so an identity check is enough.
			return view == object;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		/**
		 * The first tick arrives after 1000 ms, and each tick then posts the next one.
		 */
		private void startTime() {
			uiHandle.sendEmptyMessageDelayed(1, 1000);
		}

		private void startTimelapse() {
			uiHandle.sendEmptyMessageDelayed(3, 1000);
		}

		private void stopTime() {
			uiHandle.sendEmptyMessageDelayed(2, 1000);
		}

		private void updateClockUI() {
			hourText.setText(getHour(timeUsedInsec) + ":");
			minText.setText(getMin(timeUsedInsec) + ":");
			secText.setText(getSec(timeUsedInsec));
		}

		private void updateTimelapseClockUI() {
			timelapse_hourText.setText(getHour(timelapseUsedInsec) + ":");
			timelapse_minText.setText(getMin(timelapseUsedInsec) + ":");
			timelapse_secText.setText(getSec(timelapseUsedInsec));
			// The timelapse count is elapsed seconds divided by photo_duration; for example, 125 s
			// at 5 gives 25. A stored 0 throws ArithmeticException, and text that is not a number
			// throws NumberFormatException.
			timelapse_count.setText(""+timelapseUsedInsec/Integer.parseInt(CacheDataUtils.getProductInfo(mActivity,"photo_duration")));
		}

		/**
		 * When the seconds reach 00, this sets isStopPaused and clears pending countdown messages.
		 * The caller then posts one more message 2, which sends the stop. For example, starting
		 * from 3 the display reads 02, 01, 00, and command 7 goes out one second after 00.
		 */
		private void updateStopClockUI() {
			stopMinText.setText("- 00:");
			CharSequence sec = getSec(stopTimeUsedInsec);
			stopSecText.setText(sec);
			if (sec.equals("00")) {
				isStopPaused = true;
				stopTimeUsedInsec = 0;
				uiHandle.removeMessages(2);
			}
		}

		/**
		 * Bound to the thread that builds the adapter, which is the UI thread in onCreateView, so
		 * the clocks update views directly.
		 */
		private Handler uiHandle = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Reschedules even while paused, so this loop runs until removeMessages(1) clears
				// it.
				case 1:
					if (!isPaused) {
						addTimeUsed();
						updateClockUI();
					}
					uiHandle.sendEmptyMessageDelayed(1, 1000);
					break;
				// Counting continues while isStopPaused is false. Once the countdown has finished,
				// command 7 ends the recording and ret 1 restores the idle UI, and no further
				// message 2 is posted.
				case 2:
					if (!isStopPaused) {
						stopTimeUsed();
						updateStopClockUI();
						uiHandle.sendEmptyMessageDelayed(2, 1000);
					} else {
						String msganswer = SendUtils.sendMessage(
								7, null,
								5000, false, (((SettingPortraitActivity) getActivity())).gatt);
						try {
							JSONObject json = new JSONObject(msganswer);
							int ret = json.getInt("ret");
							if (ret == 1) {
								if (new_status.getVisibility() == View.GONE) {
									new_status.setVisibility(View.VISIBLE);
									mActivity.bleActionStatus = true;
								}
								bleAction_status.setVisibility(View.VISIBLE);
								pageTab.setVisibility(View.VISIBLE);
								viewPager.setScrollable(true);
								timeplase_layout.setVisibility(View.GONE);
								setting_layout.setVisibility(View.VISIBLE);
								record_start_layout.setVisibility(View.VISIBLE);
								record_video_end_layout
										.setVisibility(View.GONE);
								mActivity.recordStart = false;
								stop_watch.setVisibility(View.GONE);
								watch.setVisibility(View.GONE);
								stopTimeUsedInsec = 0;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 3:
					if (!isTimelapsePaused) {
						addTimelapseUsed();
						updateTimelapseClockUI();
					}
					uiHandle.sendEmptyMessageDelayed(3, 1000);
					break;
				}
			};
		};

		/**
		 * Advances the count-up clock by one second and rebuilds its hh:mm:ss text.
		 */
		public void addTimeUsed() {
			timeUsedInsec++;
			timeUsed = "" + getHour(timeUsedInsec) + ":"
					+ getMin(timeUsedInsec) + ":" + getSec(timeUsedInsec);
		}

		public void addTimelapseUsed() {
			timelapseUsedInsec++;
			timelapseUsed = "" + getHour(timelapseUsedInsec) + ":"
					+ getMin(timelapseUsedInsec) + ":"
					+ getSec(timelapseUsedInsec);

		}

		/**
		 * Counts down one second; for example, 15 becomes 14 and stopTimeUsed reads 00:14.
		 */
		public void stopTimeUsed() {
			stopTimeUsedInsec--;
			stopTimeUsed = "00:" + getSec(stopTimeUsedInsec);

		}

		/**
		 * getMin returns the minutes within the hour, so 3725 s is shown as 01:02:05 by getHour,
		 * getMin and getSec together.
		 */
		public CharSequence getMin(int timeUsedInsec) {
			int min = timeUsedInsec / 60 % 60;
			// Pads to two digits below 10.
			return min < 10 ? "0" + min : String.valueOf(min);
		}

		/**
		 * Whole hours with no wrap, so 36000 s gives 10 and 360000 s gives 100. Only values below
		 * 10 are padded.
		 */
		public CharSequence getHour(int timeUsedInsec) {
			int hour = timeUsedInsec / 3600;
			return hour < 10 ? "0" + hour : String.valueOf(hour);
		}

		/**
		 * The seconds within the minute, padded to two digits: 3725 s gives 05.
		 */
		public CharSequence getSec(int timeUsedInsec) {
			int sec = timeUsedInsec % 60;
			return sec < 10 ? "0" + sec : String.valueOf(sec);
		}

		/**
		 * Both pages share this method. The photo page's single_snap sends command 14, and only
		 * position 1 wires the record start and end buttons and the clock text views. The watch
		 * layouts are looked up once from timeplase_layout.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View v = views.get(position);
			final ImageView single_snap = (ImageView) v
					.findViewById(R.id.single_snap);
			if (timeplase_watch == null) {
				timeplase_watch = (LinearLayout) timeplase_layout
						.findViewById(R.id.timeplase_watch);
			}
			if (stop_watch == null) {
				stop_watch = (LinearLayout) timeplase_layout
						.findViewById(R.id.stop_watch);
			}
			if (watch == null) {
				watch = (LinearLayout) timeplase_layout
						.findViewById(R.id.watch);
			}
			// On a ret of 1, a tap shows the new_status marker if it is hidden, sets the
			// activity's bleActionStatus and passes snap_add_one to AnimationEffects.fadeOut.
			if (single_snap != null) {
				single_snap.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String msganswer = SendUtils.sendMessage(
								14, null,
								5000, false, (((SettingPortraitActivity) getActivity())).gatt);
						try {
							JSONObject json = new JSONObject(msganswer);
							int ret = json.getInt("ret");
							if (ret == 1) {
								if (new_status.getVisibility() == View.GONE) {
									new_status.setVisibility(View.VISIBLE);
									mActivity.bleActionStatus = true;
								}
								AnimationEffects.fadeOut(snap_add_one);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			// record_start_layout and record_video_end_layout exist only after this runs, and
			// every stop path uses them.
			if (position == 1) {
				record_start_layout = (RelativeLayout) v
						.findViewById(R.id.record_start_layout);
				record_video_end_layout = (RelativeLayout) v
						.findViewById(R.id.record_video_end_layout);
				final ImageView record_video_end = (ImageView) v
						.findViewById(R.id.record_video_end);
				timeplase_watch.setVisibility(View.GONE);
				// Command 7 stops the recording. On ret 1 both clocks are halted and reset, the
				// idle UI returns, and the new marker is raised if it is hidden.
				record_video_end.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String msganswer = SendUtils.sendMessage(
								7, null,
								5000, false, (((SettingPortraitActivity) getActivity())).gatt);
						try {
							JSONObject json = new JSONObject(msganswer);
							int ret = json.getInt("ret");
							if (ret == 1) {
								if (new_status.getVisibility() == View.GONE) {
									new_status.setVisibility(View.VISIBLE);
									mActivity.bleActionStatus = true;
								}
								bleAction_status.setVisibility(View.VISIBLE);
								pageTab.setVisibility(View.VISIBLE);
								viewPager.setScrollable(true);
								timeplase_layout.setVisibility(View.GONE);
								stop_watch.setVisibility(View.GONE);
								watch.setVisibility(View.GONE);
								setting_layout.setVisibility(View.VISIBLE);
								record_start_layout.setVisibility(View.VISIBLE);
								record_video_end_layout
										.setVisibility(View.GONE);
								mActivity.recordStart = false;
								isPaused = true;
								timeUsedInsec = 0;
								uiHandle.removeMessages(1);
								isStopPaused = true;
								stopTimeUsedInsec = 0;
								uiHandle.removeMessages(2);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				stopMinText = (TextView) stop_watch.findViewById(R.id.stop_min);
				stopSecText = (TextView) stop_watch.findViewById(R.id.stop_sec);
				hourText = (TextView) watch.findViewById(R.id.hour);
				minText = (TextView) watch.findViewById(R.id.min);
				secText = (TextView) watch.findViewById(R.id.sec);
				final ImageView record_video = (ImageView) v
						.findViewById(R.id.record_video);
				if (record_video != null) {
					record_video.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The stop button is disabled for 5000 ms after each start tap, and a
							// Handler on this thread enables it again.
							record_video_end.setClickable(false);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									record_video_end.setClickable(true);
								}
							}, 5000);
							// A video_duration of -1 starts an open-ended recording with command 6
							// and the count-up clock. Any other value starts a fixed-length
							// recording with command 9 and the countdown; for example, 15 shows -
							// 00:15 and stops after reaching 00. A value that is not a number
							// throws NumberFormatException here, and no command is sent.
							stopTimeUsedInsec = Integer.parseInt(CacheDataUtils.getProductInfo(mActivity,"video_duration"));
							if (stopTimeUsedInsec != -1) {
								String msganswer = SendUtils.sendMessage(
										9, null,
										5000, false, (((SettingPortraitActivity) getActivity())).gatt);
								try {
									JSONObject json = new JSONObject(msganswer);
									int ret = json.getInt("ret");
									if (ret == 1) {
										bleAction_status
												.setVisibility(View.GONE);
										pageTab.setVisibility(View.INVISIBLE);
										viewPager.setScrollable(false);
										timeplase_layout
												.setVisibility(View.VISIBLE);
										record_start_layout
												.setVisibility(View.GONE);
										record_video_end_layout
												.setVisibility(View.VISIBLE);
										mActivity.recordStart = true;
										stop_watch.setVisibility(View.VISIBLE);
										watch.setVisibility(View.GONE);
										setting_layout
												.setVisibility(View.INVISIBLE);
										isStopPaused = false;
										stopMinText.setText("- 00:");
										stopSecText
												.setText(getSec(stopTimeUsedInsec));
										stopTime();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								String msganswer = SendUtils.sendMessage(
										6, null,
										5000, false, (((SettingPortraitActivity) getActivity())).gatt);
								try {
									JSONObject json = new JSONObject(msganswer);
									int ret = json.getInt("ret");
									if (ret == 1) {
										bleAction_status
												.setVisibility(View.GONE);
										pageTab.setVisibility(View.INVISIBLE);
										viewPager.setScrollable(false);
										timeplase_layout
												.setVisibility(View.VISIBLE);
										stop_watch.setVisibility(View.GONE);
										watch.setVisibility(View.VISIBLE);
										setting_layout
												.setVisibility(View.INVISIBLE);
										record_start_layout
												.setVisibility(View.GONE);
										record_video_end_layout
												.setVisibility(View.VISIBLE);
										mActivity.recordStart = true;
										hourText.setText("00:");
										minText.setText("00:");
										secText.setText("00");
										startTime();
										// The first tick posted by startTime arrives 1000 ms
										// later, after isPaused has been cleared, so that tick
										// already counts.
										isPaused = false;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}
			((VerticalViewPager) container).addView(v);
			// Returns the view itself as the page key, matching isViewFromObject.
			return views.get(position);
		}
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * Detaches the page view but keeps it in views. The next instantiateItem for that position
		 * re-adds it and sets fresh listeners.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((VerticalViewPager) container).removeView(views.get(position));
		}

		/**
		 * Before each pager update, sets the title strip's text spacing to 140 and makes the
		 * neighbouring titles clickable. Tapping RECORD jumps to page 1 and tapping PHOTO jumps to
		 * page 0. The strip is looked up inside the container the pager passes in.
		 */
		@Override
		public void startUpdate(ViewGroup container) {
			VerticalPagerTitleStrip mPagerTitleStrip = (VerticalPagerTitleStrip) container
					.findViewById(R.id.pagertitle);
			mPagerTitleStrip.setTextSpacing(140);
			try {
				RotateTextView mPrevText = mPagerTitleStrip.getPrevText();
				if (mPrevText != null) {
					if ("RECORD".equals(mPrevText.getText())) {
						mPrevText.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								viewPager.setCurrentItem(1);
							}
						});
					} else if ("PHOTO".equals(mPrevText.getText())) {
						mPrevText.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								viewPager.setCurrentItem(0);
							}
						});
					}
				}
				RotateTextView mNextText = mPagerTitleStrip.getNextText();
				if (mNextText != null) {
					if ("RECORD".equals(mNextText.getText())) {
						mNextText.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								viewPager.setCurrentItem(1);
							}
						});
					} else if ("PHOTO".equals(mNextText.getText())) {
						mNextText.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								viewPager.setCurrentItem(0);
							}
						});
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			super.startUpdate(container);
		}
	}
}
