/*
 * Runs the app's main portrait screen. On start it reconnects to the last used camera. It shows
 * the camera name and connection state in a title bar and swaps the fragment in fl_main_container
 * between an add-camera page, live action or stream views, a gallery and settings. Bluetooth
 * cameras (type 1) connect through the BleGatt singleton on a worker thread; the GATT_CONNECTED
 * broadcast then starts InitAsyncTask, which queries and configures the camera through SendUtils
 * before onPostExecute caches it and shows the action fragment. WiFi cameras (types 2 and 3) join
 * the camera's network and read its firmware version in InitIONAsyncTask. The fields type,
 * bleSelectDialog, timer and fragment are shared and replaced by the receivers, updateUIHandler,
 * onActivityResult and both tasks, while rotation rebuilds the views in onConfigurationChanged.
 */
package com.melraren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.action.wifi.WiFiJNI;
import com.melraren.ion.IONSettingActivity;
import com.melraren.ion.WiFiConnectActivity;
import com.melraren.ion.task.Dashboard;
import com.melraren.ion.task.IONStatusTask;
import com.melraren.ion.task.WiFiOldOrNew;
import com.melraren.ion.utils.ConnectState;
import com.melraren.ion.utils.Const;
import com.melraren.ion.utils.ION;
import com.melraren.ion.utils.IonUtil;
import com.melraren.ion.widget.IONMainLandFragment;
import com.melraren.ion.widget.IONMainPortraitFragment;
import com.melraren.snapcam.SnapSettingActivity;
import com.melraren.snapcam.task.ProductStatusTask;
import com.melraren.snapcam.utils.HttpMultipartRequest;
import com.melraren.snapcam.widget.BleDevicePicker;
import com.melraren.snapcam.widget.CameraBLEActionFragment;
import com.melraren.snapcam.widget.CameraBLEActionPortraitFragment;
import com.melraren.snapcam.widget.GalleryFragment;
import com.melraren.snapcam.widget.stickygridheaders.GalleryTypeAdapter;
import com.melraren.utils.CacheDataUtils;
import com.melraren.utils.DeviceAdapter;
import com.melraren.utils.IONType;
import com.melraren.widget.AddNewCameraFragment;
import com.melraren.widget.LetterSpacingTextView;
import com.melraren.widget.SettingsFragment;
import com.ion.ioncamera.R;
import com.raltania.bluetooth.BleGatt;
import com.raltania.bluetooth.BlemeshLeScan;
import com.raltania.bluetooth.SendUtils;
import com.raltania.stream.ApplicationConst;
import com.raltania.stream.ManageDataThread;
import com.raltania.stream.MediaPlayThread;
import com.raltania.stream.VWW01RTSPClient;
import com.raltania.wifi.WiFiConst;
import com.raltania.wifi.WifiUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingPortraitActivity extends Activity {
	/**
	 * RTSP client for a Bluetooth camera's stream; onPause shuts it down when the current camera
	 * is type 1.
	 */
	public VWW01RTSPClient client;
	public LinearLayout	 title_layout;
	public LinearLayout	 timeplase_layout;
	/**
	 * Passed unchanged to every action and stream fragment built in this class.
	 */
	public boolean bleActionStatus;
	ImageView setting;
	public TextView select;
	public TextView selectAll;
	LetterSpacingTextView title;
	/**
	 * Latest version number fetched from the server in InitAsyncTask; handed to
	 * SnapSettingActivity and compared with the camera's own version to pick the firmware
	 * messages.
	 */
	public int lastVersion = 0;
	Drawable settingDrawable;
	/**
	 * Single slot for the progress or error dialog on screen; each new dialog overwrites the
	 * reference, and later code dismisses whatever the slot holds at that moment.
	 */
	public Dialog bleSelectDialog;
	ImageView menuButton;

	/**
	 * Current camera. Type 1 is reached over Bluetooth by its BLE MAC. For types 2 and 3 the name
	 * field holds the WiFi SSID and the bleMac field holds the WiFi password, as initFragmentView
	 * copies them into WiFiConst.
	 */
	public IONType type;

	public BleGatt gatt;
	/**
	 * Read by onPause to choose between the landscape fragment's changeView and the portrait
	 * fragment's stopView; InitAsyncTask resets it to false on each new Bluetooth connection.
	 */
	public boolean clickLand = false;

	Drawable upDrawable;
	Drawable dropDrawable;

	BluetoothAdapter mBluetoothAdapter;
	FragmentManager fm;
	ProductStatusTask task;
	IONStatusTask ionTask;
	/**
	 * One Timer shared by ProductStatusTask (Bluetooth) and IONStatusTask (WiFi); it is cancelled
	 * on disconnect, when another camera is picked from the list, and in onDestroy.
	 */
	Timer timer;
	ListView mDeviceList;
	DeviceAdapter mDeviceAdapter;

	
	public TextView status;
	public DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	public RelativeLayout left_menu_layout;
	public MediaPlayThread mediaPlay;

	public ManageDataThread thread = null;

	/**
	 * Updated only in onConfigurationChanged; toggleOrientation reads it to request the opposite
	 * orientation.
	 */
	private boolean isPortrait = true;

	Context context;
	/**
	 * Bluetooth LE scanner reused by every add-camera flow; each flow re-initialises it with a
	 * mode (1 or 4) before a 5000 ms scan.
	 */
	BlemeshLeScan mScan = new BlemeshLeScan();
	BleDevicePicker mDevicePicker;
	Activity mActivity = null;
	/**
	 * Fragment currently placed in fl_main_container. Several checks compare its exact class, so a
	 * subclass of AddNewCameraFragment would not match them.
	 */
	Fragment fragment = null;

	private int workStatus = 0;// 0: capture, 1: gallery, 2: settings
	/**
	 * Read when leaving the capture page and on disconnect: while either flag is true the gallery
	 * and settings menu items do nothing, and a disconnect broadcasts the matching stop intent.
	 */
	public boolean recordStart = false;
	public boolean timelapseStart = false;
	BluetoothManager bluetoothManager;
	String ionTypeConnectName;
	/**
	 * Gallery filter label currently chosen, such as ALL, PHOTO or VIDEO; the filter popup marks
	 * it and skips broadcasting when the same entry is tapped again.
	 */
	private String selectType;

	/**
	 * Runs on the main thread. Message 0 carries a camera picked from the device list (its type,
	 * name and "mac"). Message 1, sent after Bluetooth has been turned on for request code 2,
	 * reconnects the Bluetooth camera held in type.
	 */
	Handler updateUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("##process updateUIHandl", msg.what + "");
			switch (msg.what) {
			case 0:
				Log.d("updateUIHandler", "run");
				Bundle bundle = msg.getData();
				// For a WiFi camera the "mac" key carries the text of the list row's device_pwd
				// view, so below it becomes WiFiConst.pwd rather than a MAC address.
				final int ionType = bundle.getInt("type");
				final String name = bundle.getString("name");
				final String mac = bundle.getString("mac");
				Log.e("connect name", name);
				bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
				// Only types 1 and 2 are acted on; any other type value in the message leaves the
				// screen unchanged.
				if (ionType == 1) {
					if (!mBluetoothAdapter.isEnabled()) {
						type = new IONType(ionType, name, mac); // the camera that case 1 connects once Bluetooth is on
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						// Request code 2 returns through onActivityResult, which sends message 1
						// to connect the camera remembered in type just above.
						startActivityForResult(enableBtIntent, 2);
					}else{
						Builder builder = new Builder(context);
						View mView = getLayoutInflater().inflate(R.layout.product_select_dialog, null);
						TextView message = (TextView)mView.findViewById(R.id.message);
						if(name==null){
							message.setText(getResources().getString(R.string.connect_process_title, "snap"));
						}else{
							message.setText(getResources().getString(R.string.connect_process_title, name));
						}
						builder.setView(mView);
						bleSelectDialog =builder.create();
						bleSelectDialog.setCancelable(false);
						bleSelectDialog.show();
						// The GATT connect runs off the main thread; success is not returned here
						// but arrives later as the GATT_CONNECTED broadcast handled by
						// gattReceiver.
						new Thread(new Runnable(){

							@Override
							public void run() {
							
								BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
								gatt = BleGatt.getInstance();
								gatt.setWork(false);
								gatt.init(mActivity);
								gatt.connect(device);
							}
							
						}).start();
					}
				} else if (ionType == 2) {
					Builder builder = new Builder(context);
					View mView = getLayoutInflater().inflate(R.layout.product_select_dialog, null);
					TextView message = (TextView)mView.findViewById(R.id.message);
					if(name==null){
						message.setText(getResources().getString(R.string.connect_process_title, name));
					}else{
						message.setText(getResources().getString(R.string.connect_process_title, name));
					}
					builder.setView(mView);
					bleSelectDialog =builder.create();
					bleSelectDialog.setCancelable(false);
					bleSelectDialog.show();
					// The SSID and password are staged in the static WiFiConst fields because
					// InitIONAsyncTask reads its target network from there, not from its
					// arguments.
					WiFiConst.ssid = name;
					WiFiConst.pwd = mac;
					// Argument 0 means a failed connection does not reopen WiFiConnectActivity;
					// only argument 1, used after that activity returns, does.
					new InitIONAsyncTask(0).execute();
				}
				break;
			case 1:
				Builder builder = new Builder(context);
				View mView = getLayoutInflater().inflate(R.layout.product_select_dialog, null);
				TextView message = (TextView) mView.findViewById(R.id.message);
				// Message 1 depends on type having been set by message 0 or by initFragmentView
				// before Bluetooth was turned on.
				if(type.getName()==null){
					message.setText(getResources().getString(R.string.connect_process_title, "snap"));
				}else{
					message.setText(getResources().getString(R.string.connect_process_title, type.getName()));
				}
				builder.setView(mView);
				bleSelectDialog = builder.create();
				bleSelectDialog.setCancelable(false);
				bleSelectDialog.show();
				new Thread(new Runnable() {
					@SuppressLint("NewApi")
					@Override
					public void run() {
						// The adapter may still be null if this message arrives before any code
						// path has fetched it, so it is looked up again on the worker thread.
						if (mBluetoothAdapter == null) {
							bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
							mBluetoothAdapter = bluetoothManager.getAdapter();
						}
						BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(type.getBleMac());
						gatt = BleGatt.getInstance();
						gatt.setWork(false);
						gatt.init(mActivity);
						gatt.connect(device);
					}

				}).start();
				break;
			}
		}

	};
	/**
	 * Another screen renames the current camera: the current camera is taken back from the cached
	 * last connection and the title shows the new name from the "name" extra.
	 */
	private final BroadcastReceiver updateNameReceiver = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {

			type = CacheDataUtils.lastConnect;
			title.setText(intent.getStringExtra("name"));

		}

	};
	/**
	 * Pairing failed: any progress dialog is closed, the header shows the camera icon with a
	 * Disconnected status, and the add-camera page for the current type replaces the main
	 * fragment.
	 */
	private final BroadcastReceiver pairFailedReceiver = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {

			if(bleSelectDialog!=null){
				bleSelectDialog.dismiss();
			}
			status.setVisibility(View.VISIBLE);
			setting.setVisibility(View.VISIBLE);
			settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(), settingDrawable.getMinimumHeight());
			title.setCompoundDrawables(settingDrawable, null, null, null);
			status.setText(getResources().getString(R.string.disconnected));
			FragmentTransaction ft = fm.beginTransaction();
			// Relies on type being set; the flag true and the type make the add-camera page offer
			// reconnection to this kind of camera.
			fragment = new AddNewCameraFragment(true,type.getType());
			ft.replace(R.id.fl_main_container, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commitAllowingStateLoss();
		}

	};
	/**
	 * Removes the current camera from the saved list and then rebuilds the screen for whichever
	 * camera the cache now reports as last connected, or the add-camera page if none.
	 */
	private final BroadcastReceiver deleteConnectBLE = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {

			if (type.getType() == 1) {
				// A Bluetooth camera is disconnected first; the cache entry is then found by MAC.
				// WiFi cameras are found by name, which is their SSID.
				gatt.disconnect();

				// The position is looked up before removeConnectedCache runs, so the index refers
				// to the list as it was before deletion.
				CacheDataUtils.getInstance().removeConnectedCache( CacheDataUtils.getInstance().checkDataPositionByMac(type.getBleMac()),mActivity);

			} else if (type.getType() == 2) {
				CacheDataUtils.getInstance().removeConnectedCache( CacheDataUtils.getInstance().checkDataPositionByName(type.getName()),mActivity);
				CacheDataUtils.removeAP1ConnectInfo(mActivity, type.getName());

			} else if (type.getType() == 3) {
				CacheDataUtils.getInstance().removeConnectedCache( CacheDataUtils.getInstance().checkDataPositionByName(type.getName()),mActivity);
				CacheDataUtils.removeAP3ConnectInfo(mActivity, type.getName());

			}
			// After the removal lastConnect may be null; initFragmentView then tries to reload it
			// from storage before falling back to the add-camera page.
			type = CacheDataUtils.lastConnect;

			fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			initFragmentView(ft);
		}

	};
	/**
	 * A request to connect again rebuilds the main view for the current type, which starts the
	 * Bluetooth or WiFi connection flow from the beginning.
	 */
	private final BroadcastReceiver connectBLE = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {

			fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			initFragmentView(ft);
		}

	};
	/**
	 * Listens for the GATT connection state broadcasts that BleGatt sends after gatt.connect is
	 * called on one of the worker threads above.
	 */
	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("com.heilo.app.blemesh.action.GATT_CONNECTED")) {
				if (type == null) {
					type = new IONType();
				}
				Log.d("mreceiver", "entered");
				String deviceMac = gatt.getmGatt().getDevice().getAddress();
				String deviceName = gatt.getmGatt().getDevice().getName();
				// type must be filled before InitAsyncTask is constructed, because that task's
				// field initialisers read the name and MAC from type at construction time.
				type.setBleMac(deviceMac);
				type.setName(deviceName);
				type.setType(1);
				new InitAsyncTask().execute();
			} else if (action.equals("com.heilo.app.blemesh.action.GATT_DISCONNECTED")) {
				if (bleSelectDialog != null) {
					bleSelectDialog.dismiss();
				}
				// The periodic status task talks to the camera, so it is stopped as soon as the
				// link drops.
				if (timer != null) {
					timer.cancel();
				}

				status.setText(getResources().getString(R.string.disconnected));
				try {
					// Any recording or timelapse still marked as running is told to stop through
					// broadcasts so its UI state matches the lost link.
					if (recordStart) {
						sendBroadcast(new Intent("stopRecordVideo"));
					}
					if (timelapseStart) {
						sendBroadcast(new Intent("stopTimelapse"));
					}

					// The add-camera page replaces the view only when it is not already shown. Any
					// exception, including one from a null fragment, is printed and the receiver
					// returns.
					if (!fragment.getClass().equals(AddNewCameraFragment.class)) {
						fragment = new AddNewCameraFragment(true, type.getType());
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(R.id.fl_main_container,fragment);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commitAllowingStateLoss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (action.equals("com.heilo.app.blemesh.action.GATT_SEND_STATUS")) {
				intent.getIntExtra("com.heilo.app.blemesh.extra.STATUS", 0);
			}
		}
	};

	/**
	 * Sets up the full-screen portrait layout and connects to the last camera. The order matters:
	 * receivers are registered before initFragmentView starts a connection so its GATT_CONNECTED
	 * broadcast is not missed, the header views exist before initFragmentView writes to them, and
	 * initLeftLayout sets drawerLayout before initEvent attaches the toggle to it.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.portrait_setting);
		context = this;
		mActivity = this;
		Log.d("settingportraitactivity", "entered");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.heilo.app.blemesh.action.GATT_CONNECTED");
		filter.addAction("com.heilo.app.blemesh.action.GATT_DISCONNECTED");
		filter.addAction("com.heilo.app.blemesh.action.GATT_SEND_STATUS");
		registerAppReceiver(gattReceiver, filter);
		registerAppReceiver(updateNameReceiver, new IntentFilter("updateBleName"));
		registerAppReceiver(deleteConnectBLE, new IntentFilter("deleteConnectBLE"));
		registerAppReceiver(connectBLE, new IntentFilter("bleConnectRequest"));
		registerAppReceiver(pairFailedReceiver, new IntentFilter("pairBleFailed"));
		
		initPortraitView();
		fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		initFragmentView(ft);
		initLeftLayout();
		initEvent();
	}

	/**
	 * From API level 33 on, the receiver is registered with RECEIVER_NOT_EXPORTED so it is not
	 * opened to other apps; earlier versions use the two-argument form, which has no such flag.
	 */
	@SuppressLint("NewApi")
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			mActivity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mActivity.registerReceiver(receiver, filter);
		}
	}

 

	/**
	 * Chooses the first screen for the current camera and starts its connection. When both type
	 * and the cached last connection are null, it first loads the last connection from storage.
	 * Only then does it copy that result into type, so a lastConnect that was already set does not
	 * reach type through this path.
	 */
	@SuppressLint("NewApi")
	public void initFragmentView(FragmentTransaction ft) {
		if (type == null) {
			System.out.println("");
			if (CacheDataUtils.lastConnect == null) {
				System.out.println("");
				try {
					
					CacheDataUtils.getInstance().getLastConnectedCacheData(context);
					type=CacheDataUtils.lastConnect;
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println("");
			}
		}
		// With no camera known, the page becomes the add-camera screen with no status or settings
		// icon; letter spacing 9 is used here, while every other path uses 10.
		if (type == null) {
			System.out.println("");
			title.setLetterSpacing(9);
			title.setText(R.string.add_camera_tag, null);
			title.setCompoundDrawables(null, null, null, null);
			status.setVisibility(View.GONE);
			setting.setVisibility(View.GONE);
			fragment = new AddNewCameraFragment(false);
			ft.replace(R.id.fl_main_container, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commitAllowingStateLoss();
		} else {
			title.setLetterSpacing(10);
			// The status shows Connecting and the settings icon stays hidden until InitAsyncTask
			// or InitIONAsyncTask reports success and reveals it.
			status.setText(getResources().getString(R.string.cam_connecting));
			setting.setVisibility(View.GONE);
			if (type.getType() == 1) {
				Log.d("settingport", "BluetoothAdaptertype.gettype");
				title.setText(type.getName(), null);
				bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
				if (mBluetoothAdapter == null) {
					Toast.makeText(this, getResources().getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT).show();
				} else if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, 2);
				} else {
					Builder builder = new Builder(context);
					View mView = getLayoutInflater().inflate(R.layout.product_select_dialog, null);
					TextView message = (TextView) mView.findViewById(R.id.message);
					if (type.getName() == null) {
						message.setText(getResources().getString(R.string.connect_process_title, "snap"));
					} else {
						message.setText(getResources().getString(R.string.connect_process_title, type.getName()));
					}

					builder.setView(mView);
					bleSelectDialog = builder.create();
					bleSelectDialog.setCancelable(false);
					bleSelectDialog.show();
					new Thread(new Runnable() {
						@Override
						public void run() {

							BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(type.getBleMac());
							gatt = BleGatt.getInstance();
							gatt.setWork(false);
							gatt.init(mActivity);
							gatt.connect(device);
						}
					}).start();
				}
			} else if (type.getType() == 2) {
				WiFiConst.ssid = type.getName();
				WiFiConst.pwd = type.getBleMac();
				Builder builder = new Builder(context);
				View mView = getLayoutInflater().inflate(R.layout.product_select_dialog, null);
				TextView message = (TextView) mView.findViewById(R.id.message);
				
				
				// The title shows the user-facing name stored against this SSID in the AP1 table,
				// while the dialog shows the raw SSID.
				String cameraName = CacheDataUtils.selectAP1ConnectName(mActivity, WiFiConst.ssid);
				
				message.setText(getResources().getString(R.string.connect_process_title, WiFiConst.ssid));
				title.setText(cameraName, null);
				builder.setView(mView);
				bleSelectDialog = builder.create();
				bleSelectDialog.setCancelable(false);
				bleSelectDialog.show();
				new InitIONAsyncTask(0).execute();
			} else if (type.getType() == 3) {
				WiFiConst.ssid = type.getName();
				WiFiConst.pwd = type.getBleMac();
				Builder builder = new Builder(context);
				View mView = getLayoutInflater().inflate(R.layout.product_select_dialog, null);
				TextView message = (TextView) mView.findViewById(R.id.message);
				
				// Type 3 cameras take their display name from the separate AP3 table.
				String cameraName = CacheDataUtils.selectAP3ConnectName(mActivity, WiFiConst.ssid);
				
				message.setText(getResources().getString(R.string.connect_process_title, WiFiConst.ssid));
				title.setText(cameraName, null);
				builder.setView(mView);
				bleSelectDialog = builder.create();
				bleSelectDialog.setCancelable(false);
				bleSelectDialog.show();
				new InitIONAsyncTask(0).execute();
			}
		
		}

	}

	/**
	 * Rebuilds the portrait view after rotating back from landscape without reconnecting a camera
	 * that is still linked. onConfigurationChanged calls it only when type is non-null, and the
	 * view fields have just been re-bound by initPortraitView.
	 */
	public void backFragmentView(FragmentTransaction ft) {
		if (type.getType() == 1) {
			// No live GATT link: this shows the connecting state and runs the same Bluetooth
			// checks and connection as initFragmentView.
			if (gatt == null || gatt.getmGatt() == null) {
				title.setLetterSpacing(10);
				title.setText(type.getName(), null);
				status.setText(getResources().getString(R.string.cam_connecting));
				setting.setVisibility(View.GONE);
				fragment = new AddNewCameraFragment(true);
				ft.replace(R.id.fl_main_container, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commitAllowingStateLoss();
				bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
				if (mBluetoothAdapter == null) {
					Toast.makeText(this, getResources().getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT).show();
				} else if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, 2);
				} else {
					Builder builder = new Builder(context);
					View mView = getLayoutInflater().inflate(R.layout.product_select_dialog, null);
					TextView message = (TextView) mView.findViewById(R.id.message);
					if (type.getName() == null) {
						message.setText(getResources().getString(R.string.connect_process_title, "snap"));
					} else {
						message.setText(getResources().getString(R.string.connect_process_title, type.getName()));
					}

					builder.setView(mView);
					bleSelectDialog = builder.create();
					bleSelectDialog.setCancelable(false);
					bleSelectDialog.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(type.getBleMac());
							gatt = BleGatt.getInstance();
							gatt.setWork(false);
							gatt.init(mActivity);
							gatt.connect(device);
						}

					}).start();
				}
			} else {
				
				
				status.setVisibility(View.VISIBLE);
				status.setText(getResources().getString(R.string.connected));
				setting.setVisibility(View.VISIBLE);
				settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(), settingDrawable.getMinimumHeight());
				title.setCompoundDrawables(settingDrawable, null, null, null);

				// Each rotation flips selectModel between 0 and 1: for example, 1 becomes 0 on
				// entering landscape, and this line turns the 0 back into 1, so a round trip
				// restores the starting mode.
				int actionPosition = CacheDataUtils.selectModel == 1 ? 0 : 1;
				CacheDataUtils.selectModel = actionPosition;
				fragment = new CameraBLEActionPortraitFragment(actionPosition, bleActionStatus);
				ft.replace(R.id.fl_main_container, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commitAllowingStateLoss();

				title.setText(type.getName());
			}
		} else if (type.getType() == 2) {
			
			status.setVisibility(View.VISIBLE);
			status.setText(getResources().getString(R.string.connected));
			setting.setVisibility(View.VISIBLE);
			settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(), settingDrawable.getMinimumHeight());
			title.setCompoundDrawables(settingDrawable, null, null, null);
			int actionPosition = CacheDataUtils.selectModel == 1 ? 0 : 1;
			CacheDataUtils.selectModel = actionPosition;
			// The callback is how the stream fragment reports WiFi changes: when
			// WiFiConst.isConnectionWifi is 0 it resets the header to Disconnected, stops the
			// status timer and swaps in the add-camera page.
			fragment = new IONMainPortraitFragment(actionPosition, bleActionStatus, new UICallback() {

				@Override
				public void update() {
					if (WiFiConst.isConnectionWifi == 0) {
						status.setText(getResources().getString(R.string.disconnected));
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
						// Resetting the version to 0 marks the WiFi camera as gone;
						// changeFragmentView treats only ION.version > 0 as connected.
						ION.version = 0;
						try {
							if (recordStart) {
								sendBroadcast(new Intent("stopRecordVideo"));
							}

							fragment = new AddNewCameraFragment(true, 2);
							FragmentTransaction ft = fm.beginTransaction();
							ft.replace(R.id.fl_main_container, fragment);
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							ft.commitAllowingStateLoss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						status.setText(getResources().getString(R.string.connected));
					}

				}

			});
			ft.replace(R.id.fl_main_container, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			((IONMainPortraitFragment) fragment).intoStream();
			ft.commitAllowingStateLoss();
			title.setText(CacheDataUtils.selectAP1ConnectName(mActivity, WiFiConst.ssid));
			
		} else if (type.getType() == 3) {
			status.setVisibility(View.VISIBLE);
			status.setText(getResources().getString(R.string.connected));
			setting.setVisibility(View.VISIBLE);
			settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(), settingDrawable.getMinimumHeight());
			title.setCompoundDrawables(settingDrawable, null, null, null);
			// Type 3 always opens the stream fragment at position 1 and, unlike type 2, leaves
			// selectModel untouched.
			fragment = new IONMainPortraitFragment(1, bleActionStatus, new UICallback() {

				@Override
				public void update() {
					if (WiFiConst.isConnectionWifi == 0) {
						status.setText(getResources().getString(R.string.disconnected));
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
						ION.version = 0;
						try {
							if (recordStart) {
								sendBroadcast(new Intent("stopRecordVideo"));
							}

							fragment = new AddNewCameraFragment(true, 2);
							FragmentTransaction ft = fm.beginTransaction();
							ft.replace(R.id.fl_main_container, fragment);
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							ft.commitAllowingStateLoss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						status.setText(getResources().getString(R.string.connected));
					}

				}

			});
			ft.replace(R.id.fl_main_container, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			((IONMainPortraitFragment) fragment).intoStream();
			ft.commitAllowingStateLoss();
			title.setText(CacheDataUtils.selectAP3ConnectName(mActivity, WiFiConst.ssid));
			
		}
	}

	/**
	 * Switches the main area to match workStatus (0 capture, 1 gallery, 2 settings). The outgoing
	 * fragment's onDestroy is called directly before the new one replaces it.
	 */
	@SuppressLint("NewApi")
	public void changeFragmentView(FragmentTransaction ft) {
		Log.d("###changeFragmentView", "workStatus" + workStatus);
		if (fragment != null) {
			fragment.onDestroy();
		}
		if (workStatus == 1) {
			title.setLetterSpacing(10);
			title.setText(getResources().getString(R.string.gallery), null);
			title.setCompoundDrawables(null, null, null, null);
			status.setVisibility(View.VISIBLE);
			status.setText(getResources().getString(R.string.gallery_all));
			setting.setVisibility(View.GONE);
			select.setVisibility(View.VISIBLE);
			// selectType is read back from the status text just set, so the gallery filter popup
			// starts with the "all" entry marked.
			selectType = status.getText().toString();
			fragment = new GalleryFragment();
			ft.replace(R.id.fl_main_container, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commitAllowingStateLoss();
		} else if (workStatus == 2) {
			select.setVisibility(View.GONE);
			title.setLetterSpacing(10);
			title.setText(R.string.setting_big_title, null);
			title.setCompoundDrawables(null, null, null, null);
			status.setVisibility(View.GONE);
			setting.setVisibility(View.GONE);
			fragment = new SettingsFragment();
			ft.replace(R.id.fl_main_container, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commitAllowingStateLoss();
		} else {
			// Returning to capture rebuilds the view for the current camera from its live state
			// instead of reconnecting when the camera is still linked.
			select.setVisibility(View.GONE);
			if (type == null) {
				title.setLetterSpacing(10);
				title.setText(R.string.add_camera_tag, null);
				title.setCompoundDrawables(null, null, null, null);
				status.setVisibility(View.GONE);
				setting.setVisibility(View.GONE);
				fragment = new AddNewCameraFragment(false);
				ft.replace(R.id.fl_main_container, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commitAllowingStateLoss();
			} else if (type.getType() == 1) {
				// A Bluetooth camera counts as connected when both the BleGatt instance and its
				// underlying GATT object exist; otherwise the connect flow runs again.
				if (gatt != null && gatt.getmGatt() != null) {
					status.setVisibility(View.VISIBLE);
					status.setText(getResources().getString(R.string.connected));
					setting.setVisibility(View.VISIBLE);
					initTypeDrawable();
					settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(), settingDrawable.getMinimumHeight());
					title.setCompoundDrawables(settingDrawable, null, null, null);
					fragment = new CameraBLEActionPortraitFragment(CacheDataUtils.selectModel, bleActionStatus);
					ft.replace(R.id.fl_main_container, fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commitAllowingStateLoss();
					title.setText(type.getName());
				} else {
					title.setText(type.getName(), null);
					status.setText(getResources().getString(R.string.cam_connecting));
					status.setVisibility(View.VISIBLE);
					setting.setVisibility(View.VISIBLE);
					initTypeDrawable();
					settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(), settingDrawable.getMinimumHeight());
					title.setCompoundDrawables(settingDrawable, null, null, null);
					fragment = new AddNewCameraFragment(true);
					ft.replace(R.id.fl_main_container, fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commitAllowingStateLoss();
					bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					mBluetoothAdapter = bluetoothManager.getAdapter();
					if (mBluetoothAdapter == null) {
						Toast.makeText(this, getResources().getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT).show();
					} else if (!mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, 2);
					} else {
						Builder builder = new Builder(context);
						View mView = getLayoutInflater().inflate(R.layout.product_select_dialog, null);
						TextView message = (TextView) mView.findViewById(R.id.message);
						if (type.getName() == null) {
							message.setText(getResources().getString(R.string.connect_process_title, "snap"));
						} else {
							message.setText(getResources().getString(R.string.connect_process_title, type.getName()));
						}

						builder.setView(mView);
						bleSelectDialog = builder.create();
						bleSelectDialog.setCancelable(false);
						bleSelectDialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(type.getBleMac());
								gatt = BleGatt.getInstance();
								gatt.setWork(false);
								gatt.init(mActivity);
								gatt.connect(device);
							}
						}).start();
					}
				}
			} else if (type.getType() == 2) {
				String cameraName = CacheDataUtils.selectAP1ConnectName(mActivity, WiFiConst.ssid);
				// A WiFi camera counts as connected when ION.version is positive, a value that
				// InitIONAsyncTask sets and the disconnect callbacks reset to 0.
				if (ION.version > 0) {
					status.setVisibility(View.VISIBLE);
					status.setText(getResources().getString(R.string.connected));
					title.setText(cameraName);
					setting.setVisibility(View.VISIBLE);
					initTypeDrawable();
					settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(), settingDrawable.getMinimumHeight());
					title.setCompoundDrawables(settingDrawable, null, null, null);
					fragment = new IONMainPortraitFragment(1, bleActionStatus, new UICallback() {

						@Override
						public void update() {
							if (WiFiConst.isConnectionWifi == 0) {
								status.setText(getResources().getString(R.string.disconnected));
								try {
									if (recordStart) {
										sendBroadcast(new Intent("stopRecordVideo"));
									}

									fragment = new AddNewCameraFragment(true, 2);
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fl_main_container, fragment);
									ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
									ft.commitAllowingStateLoss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								status.setText("Connected");
							}

						}

					});
					ft.replace(R.id.fl_main_container, fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commitAllowingStateLoss();
				} else {
					initTypeDrawable();
					settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(), settingDrawable.getMinimumHeight());
					title.setCompoundDrawables(settingDrawable, null, null, null);
					title.setText(cameraName);
					// Disconnected WiFi cameras keep their icon and name but hide the settings
					// shortcut.
					setting.setVisibility(View.GONE);
					status.setText(getResources().getString(R.string.disconnected));
					fragment = new AddNewCameraFragment(true, type.getType());
					ft.replace(R.id.fl_main_container, fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commitAllowingStateLoss();
				}
			} else if (type.getType() == 3) {
				String cameraName = CacheDataUtils.selectAP3ConnectName(mActivity, WiFiConst.ssid);
				if (ION.version > 0) {
					status.setVisibility(View.VISIBLE);
					status.setText(getResources().getString(R.string.connected));
					title.setText(cameraName);
					setting.setVisibility(View.VISIBLE);
					initTypeDrawable();
					settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(), settingDrawable.getMinimumHeight());
					title.setCompoundDrawables(settingDrawable, null, null, null);
					fragment = new IONMainPortraitFragment(1, bleActionStatus, new UICallback() {

						@Override
						public void update() {
							if (WiFiConst.isConnectionWifi == 0) {
								status.setText(getResources().getString(R.string.disconnected));
								try {
									if (recordStart) {
										sendBroadcast(new Intent("stopRecordVideo"));
									}

									fragment = new AddNewCameraFragment(true, 3);
									FragmentTransaction ft = fm.beginTransaction();
									ft.replace(R.id.fl_main_container, fragment);
									ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
									ft.commitAllowingStateLoss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								status.setText("Connected");
							}

						}

					});
					ft.replace(R.id.fl_main_container, fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commitAllowingStateLoss();
				} else {
					initTypeDrawable();
					settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(), settingDrawable.getMinimumHeight());
					title.setCompoundDrawables(settingDrawable, null, null, null);
					title.setText(cameraName);
					setting.setVisibility(View.GONE);
					status.setText(getResources().getString(R.string.disconnected));
					fragment = new AddNewCameraFragment(true, type.getType());
					ft.replace(R.id.fl_main_container, fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commitAllowingStateLoss();
				}
			}
		}
	}

	/**
	 * Binds the header views of the portrait layout and attaches their click handlers. It runs in
	 * onCreate and again after rotating back to portrait, because setContentView replaces every
	 * view.
	 */
	private void initPortraitView() {
		
		settingDrawable = getResources().getDrawable(R.drawable.snapcam);
		
		setting = (ImageView) findViewById(R.id.setting);
		setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the settings screen for the current camera type with its name, MAC or
				// password, and version. Type 4 is only logged, and any other type does nothing.
				if (type.getType() == 1) {

					Intent i = new Intent(context, SnapSettingActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("rotation", CacheDataUtils.getProductInfo(context, "auto_rotation"));
					bundle.putString("name", type.getName());

					bundle.putString("mac", type.getBleMac());
					bundle.putInt("version", lastVersion);
					i.putExtras(bundle);
					startActivity(i);
				} else if (type.getType() == 2) {
					Intent i = new Intent(context, IONSettingActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("name", type.getName());
					bundle.putString("mac", type.getBleMac());
					bundle.putInt("version", ION.version);
					bundle.putInt("device_type", type.getType());
					i.putExtras(bundle);
					startActivity(i);
				} else if (type.getType() == 4) {
					Log.d("fourK", "go_setting_page");

				}

			}
		});
		select = (TextView) findViewById(R.id.select);
		select.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's text is the toggle state: the select label enters multi-select
				// through the "actionGalleryView" broadcast, and any other text cancels it; the
				// menu button is hidden while selecting.
				if (select.getText().toString().equals(getResources().getString(R.string.select))) {
					Intent intent = new Intent("actionGalleryView");
					intent.putExtra("action", "select");
					sendBroadcast(intent);
					select.setText(R.string.cancel);
					selectAll.setVisibility(View.VISIBLE);
					menuButton.setVisibility(View.GONE);
				} else {
					Intent intent = new Intent("actionGalleryView");
					intent.putExtra("action", "cancel");
					sendBroadcast(intent);
					select.setText(R.string.select);
					selectAll.setVisibility(View.GONE);
					menuButton.setVisibility(View.VISIBLE);
				}
			}
		});
		selectAll = (TextView) findViewById(R.id.select_all);
		selectAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("actionGalleryView");
				intent.putExtra("action", "selectAll");
				sendBroadcast(intent);
			}
		});
		title_layout = (LinearLayout) findViewById(R.id.title_layout);
		timeplase_layout = (LinearLayout) findViewById(R.id.timeplase_layout);
		// The title view is looked up by an id from the com.facebook R class instead of this app's
		// R.
		title = (LetterSpacingTextView)findViewById(com.facebook.R.id.title);
		status = (TextView) findViewById(R.id.status);
		// Tapping the status opens a 1000-pixel-high dropdown under it. In the gallery it lists
		// media filters; everywhere else it lists saved cameras plus an entry for adding a new
		// one.
		status.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				View mView = getLayoutInflater().inflate(R.layout.change_camera, null);
				mDeviceList = (ListView) mView.findViewById(R.id.product_device_id);
				final PopupWindow pop = new PopupWindow(mView, LayoutParams.MATCH_PARENT, 1000);
				// The popup gets a background drawable and focus so that it takes touches and can
				// be dismissed.
				pop.setBackgroundDrawable(new BitmapDrawable());
				pop.setFocusable(true);
				pop.showAsDropDown(status);
				
				if (workStatus == 1) {
					final ArrayList<String> galleryTypes = new ArrayList<String>();
					galleryTypes.add("ALL");
					galleryTypes.add("PHOTO");
					galleryTypes.add("VIDEO");
					final GalleryTypeAdapter adapter = new GalleryTypeAdapter(
							context, galleryTypes, selectType);
					mDeviceList.setAdapter(adapter);
					mDeviceList.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

							TextView name_tv = (TextView) v.findViewById(R.id.device_name);
							String chosen = name_tv.getText().toString();
							// Choosing the filter already active only closes the popup; a
							// different choice updates the label and broadcasts
							// "changeGalleryView" with the new filter.
							if (!chosen.equals(selectType)) {
								selectType = chosen;
								adapter.setSelectType(selectType);

								status.setText(selectType);
								Intent intent = new Intent("changeGalleryView");
								intent.putExtra("type", selectType);
								sendBroadcast(intent);

							}

							pop.dismiss();
						}

					});
				} else {

					if (mDeviceAdapter == null) {
						mDeviceAdapter = new DeviceAdapter(context);
					}
					
					// The saved camera list is loaded from storage on first use only; afterwards
					// the adapter is refilled from the cached static list each time.
					if(CacheDataUtils.connectList==null){
						CacheDataUtils.getInstance().getConnectedCacheData(context);
					}
					mDeviceAdapter.addDeviceAll(CacheDataUtils.connectList);

					mDeviceList.setAdapter(mDeviceAdapter);
					mDeviceList.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

							TextView name_tv = (TextView) v.findViewById(R.id.device_name);
							String name = name_tv.getText().toString();
							pop.dismiss();
							// The new-camera entry opens SelectProductActivity with request 100;
							// that activity answers with result code 100 and the chosen product,
							// which onActivityResult handles.
							if(name.equals(getResources().getString(R.string.new_camera))){
								Intent intent = new Intent();
								intent.setClass(context, SelectProductActivity.class); 
								startActivityForResult(intent, 100);
							}else{
								// Any other entry first stops the current connection's timer and
								// stream view and clears the staged SSID before deciding whether
								// to connect.
								boolean bleStatus = false;
							if (timer != null) {
								timer.cancel();
								timer = null;
							}
							WiFiConst.ssid = "";
							if (fragment != null) {
								// Only the two portrait stream fragment classes have their view
								// stopped; any other fragment is left as it is.
								if (fragment.getClass().equals(IONMainPortraitFragment.class)) {
									((IONMainPortraitFragment) fragment).stopView();
								} else if (fragment.getClass().equals(CameraBLEActionPortraitFragment.class)) {
									((CameraBLEActionPortraitFragment) fragment).stopView();
								}

							}
							// the first entry is the camera that is currently connected
							if (type.getType() == 1) {
								// A Bluetooth camera is treated as already connected only if its
								// GATT link is live; for WiFi types, position 0 alone is enough.
								if (gatt != null && gatt.getmGatt() != null) {
									if (position == 0) {
										bleStatus = true;
									}
								}
							} else if (type.getType() == 2) {
								if (position == 0) {
									bleStatus = true;
								}
							} else if (type.getType() == 3) {
								if (position == 0) {
									bleStatus = true;
								}
							}
							// For example, tapping row 2 sends message 0 with that row's type,
							// password field and SSID field, and the handler starts a new
							// connection; tapping row 0 while linked only stops the view.
							if (!bleStatus) {
								Message msg = new Message();
								Bundle bundle = new Bundle();
								msg.what = 0;
								// The type is parsed from the row's device_type text, so that view
								// must hold a plain integer.
								bundle.putInt("type", Integer.parseInt(((TextView) v.findViewById(R.id.device_type)).getText()
										.toString()));
								bundle.putString("mac", ((TextView) v.findViewById(R.id.device_pwd)).getText().toString());
								bundle.putString("name", ((TextView) v.findViewById(R.id.device_ssid)).getText().toString());
								msg.setData(bundle);
								updateUIHandler.sendMessage(msg);
							}
							}
							
						}

					});
				}
				// The arrow drawables are loaded once and reused: the up arrow while the popup is
				// open and the down arrow after it is dismissed.
				if (upDrawable == null) {
					upDrawable = getResources().getDrawable(R.drawable.dropdown_up_arrow);
				}
				upDrawable.setBounds(0, 0, upDrawable.getMinimumWidth(), upDrawable.getMinimumHeight());
				status.setCompoundDrawables(null, null, null, upDrawable);
				pop.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss() {
						if (dropDrawable == null) {
							dropDrawable = getResources().getDrawable(R.drawable.dropdown_down_arrow_trimmed);
						}
						dropDrawable.setBounds(0, 0, dropDrawable.getMinimumWidth(), dropDrawable.getMinimumHeight());
						status.setCompoundDrawables(null, null, null, dropDrawable);
					}
				});
			}
		});
		menuButton = (ImageView) findViewById(R.id.menuButton);
		menuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openLeftLayout();
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Handles results in a fixed order. A cancelled result for request 1, 2 or 4 only marks the
	 * camera disconnected. Result code 100 (product chosen) is tested next, before any request
	 * code. Requests 1, 2 and 4 are then handled for results that were not cancelled, and result
	 * code 101 from WiFiConnectActivity comes last.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("SettingPortraitact", "onact resultrequestCode" + requestCode + "resultCode" + resultCode + "data" + data);
		if ((requestCode == 1 || requestCode == 2 || requestCode == 4) && resultCode == Activity.RESULT_CANCELED) {

			status.setText(getResources().getString(R.string.disconnected));

		}else if (resultCode == 100) {
			
			// The chosen product arrives as a Serializable ProductType under "type"; its type
			// selects Bluetooth scan (1), WiFi setup (2) or the 4K Bluetooth flow (4).
			final ProductType  product =(ProductType) data.getExtras().getSerializable("type");
			if (product.getType() == 1) {

					bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					mBluetoothAdapter = bluetoothManager.getAdapter();
					if (mBluetoothAdapter == null) {
						Toast.makeText(this, getResources().getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT).show();

						status.setText(getResources().getString(R.string.disconnected));
						// Without a Bluetooth adapter the activity cannot add this camera and
						// closes itself.
						finish();
					} else if (!mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						// Request 1 returns here once Bluetooth is on, and the scan then starts in
						// the requestCode == 1 branch.
						startActivityForResult(enableBtIntent, 1);
					} else {
						Builder builder = new Builder(context);
						View mView = getLayoutInflater().inflate(R.layout.product_select_dialog, null);
						TextView message = (TextView)mView.findViewById(R.id.message);
						message.setText(getResources().getString(R.string.select_process_title,getResources().getString(R.string.snapcam_productname)));
						builder.setView(mView);
						bleSelectDialog =builder.create();
						bleSelectDialog.setCancelable(false);
						bleSelectDialog.show();
						mScan.init(mActivity, mBluetoothAdapter, 1);
						mScan.startScan();
						// The scan runs for 5000 ms on the main looper; the delayed runnable stops
						// it, closes the progress dialog and shows either a no-device help dialog
						// or the picker listing what was found.
						new Handler().postDelayed(new Runnable() {

							public void run() {
								mScan.stopScan();
								bleSelectDialog.dismiss();
								if (mScan.devices.size() == 0) {
									Builder builder = new Builder(context);
									View mView = getLayoutInflater().inflate(R.layout.ble_no_found_dialog, null);
									TextView message = (TextView) mView.findViewById(R.id.message);
									TextView cancel = (TextView) mView.findViewById(R.id.cancel);

									message.setText(Html.fromHtml("" + getResources().getString(R.string.ble_need_help) + ""));

									message.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											Intent intent = new Intent(mActivity, HelpActivity.class);
											Bundle extras = new Bundle();
											extras.putInt("type", product.getType());
											intent.putExtras(extras);
											startActivity(intent);

										}
									});
									cancel.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											bleSelectDialog.dismiss();
										}
									});
									builder.setView(mView);
									bleSelectDialog = builder.create();
									bleSelectDialog.setCancelable(false);
									bleSelectDialog.show();
								} else {
									// The picker receives the current dialog reference, and the
									// found devices are handed to it before it is shown.
									mDevicePicker = BleDevicePicker.createDialog("Camera Found", bleSelectDialog);
									mDevicePicker.setAddresses(mScan.devices);
									mDevicePicker.show(fm, null);
								}
							}
						}, 5000);
					}
				
			} else if (product.getType() == 2) {
				Intent intent = new Intent(mActivity,WiFiConnectActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("device_type", 2);
				intent.putExtras(extras);
				// The WiFi setup screen is started with request 101; it is expected to finish with
				// result code 101 after staging the network in WiFiConst.
				startActivityForResult(intent, 101);
			} else if (product.getType() == 4) {
				enter4kflow(product);
			}
		} else if (requestCode == 1) {

			Builder builder = new Builder(context);
			View mView = getLayoutInflater().inflate(R.layout.product_select_dialog, null);
			TextView message = (TextView)mView.findViewById(R.id.message);
			message.setText(getResources().getString(R.string.select_process_title,""));
			builder.setView(mView);
			bleSelectDialog =builder.create();
			bleSelectDialog.setCancelable(false);
			bleSelectDialog.show();
			// Same 5000 ms scan as the product flow, with scan mode 1; this branch is reached
			// after the user enabled Bluetooth for request 1.
			mScan.init(this, mBluetoothAdapter, 1);
			mScan.startScan();
			new Handler().postDelayed(new Runnable() {

				public void run() {
					mScan.stopScan();
					bleSelectDialog.dismiss();
					// Here the empty check uses the scan's address list, while the picker below is
					// filled from its device list.
					if (mScan.addresses.size() == 0) {
						Builder builder = new Builder(context);
						View mView = getLayoutInflater().inflate(R.layout.ble_no_found_dialog, null);
						TextView message = (TextView) mView.findViewById(R.id.message);
						TextView cancel = (TextView) mView.findViewById(R.id.cancel);

						message.setText(Html.fromHtml("" + getResources().getString(R.string.ble_need_help) + ""));

						message.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(mActivity, HelpActivity.class);
								Bundle extras = new Bundle();
								extras.putInt("type", 1); // request 1 turns Bluetooth on for a Snap camera
								intent.putExtras(extras);
								startActivity(intent);
							}
						});
						cancel.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								bleSelectDialog.dismiss();
							}
						});
						builder.setView(mView);
						bleSelectDialog = builder.create();
						bleSelectDialog.setCancelable(false);
						bleSelectDialog.show();
					} else {
						mDevicePicker = BleDevicePicker.createDialog("Camera Found", bleSelectDialog);
						mDevicePicker.setAddresses(mScan.devices);
						mDevicePicker.show(fm, null);
					}
				}
			}, 5000);

		} else if (requestCode == 2) {
			// Bluetooth was enabled for an existing camera, so message 1 reconnects the camera
			// already held in type.
			updateUIHandler.sendEmptyMessage(1);

		} else if (requestCode == 4) {

			Builder builder = new Builder(context);
			View mView = getLayoutInflater().inflate(R.layout.product_select_dialog, null);
			TextView message = (TextView)mView.findViewById(R.id.message);
			message.setText(getResources().getString(R.string.select_process_title,""));
			builder.setView(mView);
			bleSelectDialog =builder.create();
			bleSelectDialog.setCancelable(false);
			bleSelectDialog.show();
			// Scan mode 4 is used after Bluetooth was enabled for the 4K flow.
			mScan.init(this, mBluetoothAdapter, 4);
			mScan.startScan();
			new Handler().postDelayed(new Runnable() {

				public void run() {
					mScan.stopScan();
					bleSelectDialog.dismiss();
					if (mScan.addresses.size() == 0) {
						Builder builder = new Builder(context);
						View mView = getLayoutInflater().inflate(R.layout.ble_no_found_dialog, null);
						TextView message = (TextView) mView.findViewById(R.id.message);
						TextView cancel = (TextView) mView.findViewById(R.id.cancel);

						message.setText(Html.fromHtml("" + getResources().getString(R.string.ble_need_help) + ""));

						message.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent i = new Intent(mActivity, HelpActivity.class);
								Bundle extras = new Bundle();
								extras.putInt("type", 4); // request 4 is the 4K flow's
								i.putExtras(extras);
								startActivity(i);
							}
						});
						cancel.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								bleSelectDialog.dismiss();
							}
						});
						builder.setView(mView);
						bleSelectDialog = builder.create();
						bleSelectDialog.setCancelable(false);
						bleSelectDialog.show();
					} else {
						mDevicePicker = BleDevicePicker.createDialog(getResources().getString(R.string.camera_found), bleSelectDialog);
						mDevicePicker.setAddresses(mScan.devices);
						mDevicePicker.show(fm, null);
					}
				}
			}, 5000);

		}else if (resultCode == 101) {
			Log.d("", "");
			
			Builder builder = new Builder(context);
			View mView = getLayoutInflater().inflate(R.layout.product_select_dialog, null);
			TextView message = (TextView)mView.findViewById(R.id.message);
			message.setText(getResources().getString(R.string.select_process_title,WiFiConst.ssid));
			builder.setView(mView);
			bleSelectDialog =builder.create();
			bleSelectDialog.setCancelable(false);
			bleSelectDialog.show();
			// Argument 1 makes a failed connection reopen WiFiConnectActivity so the user can try
			// another network.
			new InitIONAsyncTask(1).execute();
		}

	}

	/**
	 * Undoes onCreate: the five receivers registered there are removed and the Bluetooth link is
	 * dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel(); // the status task must not outlive its screen and its camera link
		}
		unregisterReceiver(gattReceiver);
		unregisterReceiver(updateNameReceiver);
		unregisterReceiver(pairFailedReceiver);
		unregisterReceiver(deleteConnectBLE);
		unregisterReceiver(connectBLE);
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	/**
	 * Attaches the drawer toggle to drawerLayout, so initLeftLayout must already have bound that
	 * field.
	 */
	private void initEvent() {
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.logo_ion, R.string.open, R.string.close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
	}

	/**
	 * Fills the left drawer with the menu. It runs again after rotation because setContentView
	 * replaced the drawer views.
	 */
	public void initLeftLayout() {
		drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
		drawerLayout.setScrimColor(Color.TRANSPARENT);
		left_menu_layout = (RelativeLayout) findViewById(R.id.main_left_drawer_layout);
		View childView = getLayoutInflater().inflate(R.layout.menu, null);
		LinearLayout capture_menu = (LinearLayout) childView.findViewById(R.id.capture_menu);
		LinearLayout gallery_menu = (LinearLayout) childView.findViewById(R.id.gallery_menu);
		LinearLayout settings_menu = (LinearLayout) childView.findViewById(R.id.settings_menu);
		capture_menu.setOnClickListener(new OnClickListener() {
			

			@Override
			public void onClick(View v) {

					// Capture is reachable from any page; picking it while already on capture only
					// closes the drawer.
					if (!(workStatus == 0)) {

						workStatus = 0;

						changeFragmentView(fm.beginTransaction());
					}
				openLeftLayout();
			}
		});
		gallery_menu.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				// Gallery opens only from capture or settings and never while a recording or
				// timelapse is marked running; otherwise the click just toggles the drawer.
				if (!recordStart && !timelapseStart && (workStatus == 0 || workStatus == 2)) {
					workStatus = 1;
					changeFragmentView(fm.beginTransaction());
				}
				openLeftLayout();
			}
		});
		settings_menu.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				// Settings follows the same rule, opening only from capture or gallery when
				// nothing is recording.
				if (!recordStart && !timelapseStart && (workStatus == 0 || workStatus == 1)) {
					workStatus = 2;
					changeFragmentView(fm.beginTransaction());
				}
				openLeftLayout();
			}
		});

		left_menu_layout.addView(childView);
	}

	/**
	 * Toggles the drawer: closes it if open, otherwise opens it; the menu items and the menu
	 * button both call this.
	 */
	public void openLeftLayout() {
		if (drawerLayout.isDrawerOpen(left_menu_layout)) {
			drawerLayout.closeDrawer(left_menu_layout);
		} else {
			drawerLayout.openDrawer(left_menu_layout);
		}
	}

	/**
	 * Android calls this instead of recreating the activity when the activity handles orientation
	 * changes itself. Each branch swaps the whole layout, so views and fragments are rebuilt from
	 * the shared fields.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (type == null) {
			return; // no camera: the page keeps its layout
		}
		// The orientation is read from the current resources after super has applied the new
		// configuration.
		isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if (isPortrait) {
			if (fragment != null) {
				fragment.onDestroy();
			}
			setContentView(R.layout.portrait_setting);
			initPortraitView();
			fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			backFragmentView(ft);
			initLeftLayout();
			initEvent();
		} else {
			if (fragment != null) {
				fragment.onDestroy();
			}
			setContentView(R.layout.setting);
			initLandView();
			fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Landscape flips selectModel the other way round from backFragmentView, so
			// selectModel 0 becomes 1 here.
			int actionPosition = CacheDataUtils.selectModel == 0 ? 1 : 0;
			CacheDataUtils.selectModel = actionPosition;
			// Bluetooth cameras get the landscape action fragment and WiFi types 2 and 3 get the
			// landscape stream fragment; other types keep the previous fragment object.
			if (type.getType() == 1) {
				fragment = new CameraBLEActionFragment(actionPosition, bleActionStatus);
			} else if (type.getType() == 2 || type.getType() == 3) {
				fragment = new IONMainLandFragment(actionPosition, bleActionStatus);
			}
			ft.replace(R.id.fl_main_container, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commitAllowingStateLoss();
		}
	}

	void initLandView() {
		timeplase_layout = (LinearLayout) findViewById(R.id.timeplase_layout);
	}

	/**
	 * Requests the opposite orientation; the resulting configuration change then runs
	 * onConfigurationChanged, which updates isPortrait.
	 */
	public void toggleOrientation() {
		if (isPortrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Compares the class name of the top activity of the most recent task with className; false
	 * for a null context or empty name. On current Android getRunningTasks reports only the
	 * caller's own tasks.
	 */
	private boolean isForeground(Context context, String className) {
		if (context == null || TextUtils.isEmpty(className)) {
			return false;
		}

		ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		List<RunningTaskInfo> list = am.getRunningTasks(1);
		if (list != null && list.size() > 0) {
			ComponentName cpn = list.get(0).topActivity;
			if (className.equals(cpn.getClassName()))
				return true;
		}

		return false;
	}

	/**
	 * Stops streaming work when leaving the screen. Only Bluetooth (type 1) and type 2 cameras are
	 * handled here.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (type == null) {
			return;
		}
		if (type.getType() == 1) {
			// For a Bluetooth camera the shared RTP map is cleared and the threadRun flag dropped
			// before the client and both threads are stopped; the thread fields are nulled so a
			// later stream creates new ones.
			ApplicationConst.rtpNoMap.clear();
			ApplicationConst.threadRun = false;
			if (client != null) {
				client.shutdown();
			}
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}
			if (mediaPlay != null) {

				mediaPlay.interrupt();
				mediaPlay = null;
			}
			if (fragment != null) {
				try {
					// clickLand decides which fragment class is expected: the landscape one gets
					// changeView, the portrait one stopView; exceptions are printed and ignored.
					if (clickLand) {
						if (fragment.getClass().equals(CameraBLEActionFragment.class)) {
							((CameraBLEActionFragment) fragment).changeView();
						}
					} else {
						if (fragment.getClass().equals(CameraBLEActionPortraitFragment.class)) {
							((CameraBLEActionPortraitFragment) fragment).stopView();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (type.getType() == 2) {
			if (fragment != null) {
				try {
					if (clickLand) {

						if (fragment.getClass().equals(IONMainLandFragment.class)) {
							((IONMainLandFragment) fragment).changeView();
						}
					} else {
						if (fragment.getClass().equals(IONMainPortraitFragment.class)) {

							((IONMainPortraitFragment) fragment).stopView();

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Reuses the settings icon's click handler so callers get the same per-type routing.
	 */
	public void gotoCameraSettingPage() {
		setting.performClick();
	}

	/**
	 * The 4K product flow: same as the Bluetooth product flow but with scan mode 4, and request 4
	 * when Bluetooth must be enabled first.
	 */
	private void enter4kflow(final ProductType product) {
		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, getResources().getString(R.string.bluetooth_not_support), Toast.LENGTH_SHORT).show();
			status.setText(getResources().getString(R.string.disconnected));
			// Without Bluetooth support the activity closes.
			finish();
		} else if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 4);
		} else {

			Builder builder = new Builder(context);
			View mView = getLayoutInflater().inflate(R.layout.product_select_dialog, null);
			TextView message = (TextView)mView.findViewById(R.id.message);
			message.setText(getResources().getString(R.string.select_process_title, context.getString(R.string.ion_4k_productname)));
			builder.setView(mView);
			bleSelectDialog =builder.create();
			bleSelectDialog.setCancelable(false);
			bleSelectDialog.show();
			mScan.init(this, mBluetoothAdapter, 4);
			mScan.startScan();
			new Handler().postDelayed(new Runnable() {

				public void run() {
					mScan.stopScan();
					bleSelectDialog.dismiss();
					if (mScan.devices.size() == 0) {
						Builder builder = new Builder(context);
						View mView = getLayoutInflater().inflate(R.layout.ble_no_found_dialog, null);
						TextView message = (TextView) mView.findViewById(R.id.message);
						TextView cancel = (TextView) mView.findViewById(R.id.cancel);

						message.setText(Html.fromHtml("" + getResources().getString(R.string.ble_need_help) + ""));

						message.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(mActivity, HelpActivity.class);
								Bundle extras = new Bundle();
								extras.putInt("type", product.getType());
								intent.putExtras(extras);
								startActivity(intent);

							}
						});
						cancel.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								bleSelectDialog.dismiss();
							}
						});
						builder.setView(mView);
						bleSelectDialog = builder.create();
						bleSelectDialog.setCancelable(false);
						bleSelectDialog.show();
					} else {
						mDevicePicker = BleDevicePicker.createDialog("Camera Found", bleSelectDialog);
						mDevicePicker.setAddresses(mScan.devices);
						mDevicePicker.show(fm, null);
					}
				}
			}, 5000);
		}
	}

	/**
	 * Joins a WiFi camera's network and reads its firmware details in the background, then shows
	 * the stream or the add-camera page. It reads its target from WiFiConst.ssid and pwd, so
	 * callers stage those first; connectType 1 reopens WiFiConnectActivity on failure.
	 */
	class InitIONAsyncTask extends AsyncTask<Void, Void, Void> {
		int connectType=0;
		/**
		 * Stays true unless the FTP check below finds no card; that check runs only for older
		 * firmware, so newer firmware never shows the card error from this task.
		 */
		boolean hadCard = true;
		public InitIONAsyncTask(int connectType) {
			this.connectType=connectType;
		}

		@Override
		protected void onPreExecute() {
			
			// Every caller has already shown bleSelectDialog with the product_select_dialog
			// layout, so its message view can be updated here.
			TextView message = (TextView) bleSelectDialog.findViewById(R.id.message);
			message.setText(getResources().getString(R.string.init_product_info, WiFiConst.ssid));
		}

		/**
		 * Sends a POST with a 500 ms connect timeout and only logs the response code; the
		 * connection is always closed in finally, and errors are printed and swallowed.
		 */
		public void startModel(String url) {
			HttpURLConnection conn = null;
			try {
				URL myFileURL = null;

				myFileURL = new URL(url);
				conn = (HttpURLConnection) myFileURL.openConnection();
				conn.setConnectTimeout(500);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-type", "application/x-java-serialized-object");
				conn.setUseCaches(false);

				if (conn.getResponseCode() == 200) {
					System.out.println("conn21111.getResponseCode()123==200");
				} else {
					System.out.println("");
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("");
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			final WifiUtil wifi = new WifiUtil(context);
			// The network is joined only when the WifiUtil check for this SSID passes and the
			// phone is on a different network. If the first attempt does not set isConnectionWifi
			// to 1, WiFi is switched off and on, the task waits 5 seconds and tries exactly once
			// more.
			if (wifi.checkWifiSSID(WiFiConst.ssid)) {
				if (!wifi.getSSID().equals(WiFiConst.ssid)) {

					wifi.connectWifi(context, WiFiConst.ssid, WiFiConst.pwd, null);
					if (WiFiConst.isConnectionWifi != 1) {
						wifi.closeWifi();
						wifi.openWifi();
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						wifi.connectWifi(context, WiFiConst.ssid, WiFiConst.pwd, null);
					}
				}
			}
			IonUtil util = new IonUtil();
			try {
				// getVersion sets ION.version: -1 is reset to 0, 0 is left alone, and a positive
				// value picks the info reader.
				util.getVersion();

				if (ION.version == -1) {
					ION.version = 0;
				} else if (ION.version > 0) {
					if (ION.version > -1) {
						// For example, version 15 uses the V10 reader; 12 uses V10 only when
						// ION.hostFlag is positive and otherwise V9; 9 uses V9; 1 to 8 use V8.
						if (ION.version > 9) {
							if (ION.version == 15) {
								WiFiOldOrNew.getInfoWithV10();
							} else {
								if (ION.hostFlag > 0) {
									WiFiOldOrNew.getInfoWithV10();
								} else {
									WiFiOldOrNew.getInfoWithV9();
								}
							}

						} else if (ION.version == 9) {
							WiFiOldOrNew.getInfoWithV9();
						} else {
							WiFiOldOrNew.getInfoWithV8();
						}
						ION.isConnectionIONCamera = true;

					} else {
						ION.isConnectionIONCamera = false;
					}

				}

			} catch (Exception e1) {

			}

			// Versions above 9 get their WiFi version string from the JNI library, except version
			// 15, which is given an empty string. Lower versions use Const.wifiVersion, fetched
			// once if it is still empty.
			if (ION.version > 9) {
				WiFiJNI jni = new WiFiJNI();
				ION.versionNumber = jni.getActionWifiVersion();
				if (ION.version == 15) {
					ION.versionNumber = "";
				}
			} else {
				ION.versionNumber = Const.wifiVersion;
				if (TextUtils.isEmpty(ION.versionNumber)) {
					util.getWifiVersion();
					ION.versionNumber = Const.wifiVersion;
				}
			}

			// Normalises the string to digits. For example "3.000.039 beta" loses its dots to
			// "3000039 beta" and is cut at the space to "3000039"; a hyphen suffix is cut the same
			// way. A space at index 0 is not cut, because only positions above 0 qualify.
			ION.versionNumber = ION.versionNumber.replaceAll("\\.", "");
			if (ION.versionNumber.contains("-")) {
				int end = ION.versionNumber.indexOf("-");
				ION.versionNumber = ION.versionNumber.substring(0, end);
			}
			if (ION.versionNumber.indexOf(" ") > 0) {
				int end = ION.versionNumber.indexOf(" ");
				ION.versionNumber = ION.versionNumber.substring(0, end);
			}

			int wifiVersion = 0;
			int version = 0;

			try {
				// A string that does not parse, such as the empty one for version 15, leaves
				// wifiVersion at 0. A parsed value is recorded in Dashboard.FWVersion under the
				// SSID the phone is on now.
				wifiVersion = Integer.parseInt(ION.versionNumber);
				String ssid = new WifiUtil(context).getSSID();
				Dashboard.FWVersion.put(ssid, wifiVersion);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// Firmware 3000039 or later, or an unknown version (0 or less), sets version to 1 and
			// skips the USB request and the SD card check; only older firmware runs them.
			if (wifiVersion >= 3000039 || wifiVersion <= 0) {
				version = 1;
			}

			if (version == 0) {
				startModel("http://" + Const.ionHost() + "/cgi-bin/USB");
				ConnectState ftpConnect = new ConnectState();
				if (ftpConnect.connectionIon()) {
					try {
						// hadCard is set only if the FTP connection succeeds; if that fails it
						// stays true and no card warning is shown.
						hadCard = ftpConnect.checkSDCard("/tmp/ftp/SDdisk");
					} catch (IOException e) {
					 
						e.printStackTrace();
					}
				}
				ftpConnect.closeConnectION();
			}
			return null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// A positive ION.version counts as connected: the IONStatusTask timer starts (first
			// run after 120000 ms, then every 300000 ms) and the stream fragment replaces the
			// connecting view.
			if (ION.version > 0) {

				// AIRPRO add check battery
				Log.d("##Process", " Airpro check battery setting");
				ionTask = new IONStatusTask();
				timer = new Timer();
				timer.schedule(ionTask, 120000, 300000);
				fragment = new IONMainPortraitFragment(1, bleActionStatus, new UICallback() {

					@Override
					public void update() {
						if (WiFiConst.isConnectionWifi == 0) {
							status.setText(getResources().getString(R.string.disconnected));
							try {
								if (recordStart) {
									sendBroadcast(new Intent("stopRecordVideo"));
								}

								fragment = new AddNewCameraFragment(true, 2);
								FragmentTransaction ft = fm.beginTransaction();
								ft.replace(R.id.fl_main_container, fragment);
								ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
								ft.commitAllowingStateLoss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							status.setText(getResources().getString(R.string.connected));
						}

					}

				});
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.fl_main_container, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commitAllowingStateLoss();
				
				// a saved type-3 camera keeps its type and its name table
				int ionType = type != null && type.getType() == 3 && WiFiConst.ssid.equals(type.getName()) ? 3 : 2;
				String cameraName = ionType == 3 ? CacheDataUtils.selectAP3ConnectName(mActivity, WiFiConst.ssid)
						: CacheDataUtils.selectAP1ConnectName(mActivity, WiFiConst.ssid);
				// A camera with no stored display name shows the product name.
				if (cameraName == null) {
					cameraName = Const.productName;
				}
				title.setText(cameraName);

				// A new SSID is saved as type 2 with the product name as its display name in the
				// AP1 table; the last-connection record then stores the type chosen above.
				if (CacheDataUtils.getInstance().checkSameNameCache(WiFiConst.ssid) == -1) {
					CacheDataUtils.getInstance().cacheConnectData(context, 2, WiFiConst.ssid, WiFiConst.pwd);

					CacheDataUtils.addAP1ConnectInfo(mActivity, Const.productName, WiFiConst.ssid);

				}
				CacheDataUtils.getInstance().cacheLastConnectData(context, ionType, WiFiConst.ssid, WiFiConst.pwd);
				// type is replaced by the cached record so later code sees the same object the
				// cache holds.
				type = CacheDataUtils.lastConnect;

				initTypeDrawable();
				status.setVisibility(View.VISIBLE);
				status.setText(getResources().getString(R.string.connected));
				setting.setVisibility(View.VISIBLE);
				settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(), settingDrawable.getMinimumHeight());
				title.setCompoundDrawables(settingDrawable, null, null, null);
				
				// With no card found, the progress dialog is replaced by a card-error dialog whose
				// button dismisses it through the shared bleSelectDialog reference.
				if(!hadCard){
					bleSelectDialog.dismiss();
					Builder builder = new Builder(context);
					View mView = getLayoutInflater().inflate(R.layout.ble_no_found_dialog, null);
					TextView title = (TextView)mView.findViewById(com.facebook.R.id.title);
					TextView message = (TextView)mView.findViewById(R.id.message);
					TextView cancel = (TextView)mView.findViewById(R.id.cancel);
					title.setText(R.string.tf_error_title);
					message.setText(R.string.tf_error_msg);
					cancel.setText(R.string.ok);
					cancel.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							bleSelectDialog.dismiss();
							
						}
					});
					builder.setView(mView);
					bleSelectDialog = builder.create();
					bleSelectDialog.show();
				}else{
					bleSelectDialog.dismiss();
				}
			} else {

				// Failure path: ION.version is 0, so the header shows Disconnected and the
				// add-camera page for this camera type.
				bleSelectDialog.dismiss();
				status.setVisibility(View.VISIBLE);
				setting.setVisibility(View.VISIBLE);
				settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(), settingDrawable.getMinimumHeight());
				title.setCompoundDrawables(settingDrawable, null, null, null);
				status.setText(getResources().getString(R.string.disconnected));
				FragmentTransaction ft = fm.beginTransaction();
				fragment = new AddNewCameraFragment(true, type == null ? 2 : type.getType()); // no camera saved yet: this one's WiFi
				ft.replace(R.id.fl_main_container, fragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commitAllowingStateLoss();
				if(connectType==1){
				startActivity(new Intent(mActivity,WiFiConnectActivity.class));
				}
			}
		}

	}

	/**
	 * Chooses the header icon for the current type. Types 2 and 3 share one drawable, and any
	 * other type keeps the drawable already loaded. type must be non-null.
	 */
	private void initTypeDrawable() {
		if (type.getType() == 1) {
			settingDrawable = getResources().getDrawable(R.drawable.snapcam);
		} else if (type.getType() == 2) {
			settingDrawable = getResources().getDrawable(R.drawable.airpro);
		} else if (type.getType() == 3) {
			settingDrawable = getResources().getDrawable(R.drawable.airpro);
		}
	}

	
	
	/**
	 * Prepares a newly connected Bluetooth camera over its GATT link. The background step reads
	 * the camera's version and state, pushes default settings and the phone's clock, and reads
	 * battery, storage and WiFi details. onPostExecute then saves the camera as the last
	 * connection and shows its action fragment.
	 */
	class InitAsyncTask extends AsyncTask<Void, Void, Void> {
		boolean noTFCard;
		public InitAsyncTask() {
			noTFCard=false;
		}
		/**
		 * Field initialisers run when the task is constructed on the main thread, so name and MAC
		 * are captured from type as gattReceiver just set them.
		 */
		String name = type.getName();
		String mac = type.getBleMac();
		boolean updateFirmwareFinish = CacheDataUtils.updateFirmwareFinish; // doInBackground's CacheDataUtils.init() clears it

		@Override
		protected void onPreExecute() {
			
			TextView message = (TextView) bleSelectDialog.findViewById(R.id.message);
			message.setText(getResources().getString(R.string.init_product_info, name));
			
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// The server version lookup runs on its own thread with 1000 ms timeouts; on success
			// it stores the version in lastVersion and in CacheDataUtils.liveStreamCompareVersion,
			// and failures leave both unchanged.
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpMultipartRequest utils = HttpMultipartRequest.getInstance();
					String param = utils.dataToVersionJson(2,"");
					String response = utils.SendRequest(param, CacheDataUtils.vendor("http://203.0.113.24") + "/vww01server/webservices/general/getversion", 1000, 1000);
					if(response!=null){
						try {
							JSONObject mJson = new JSONObject(response);
							 lastVersion = mJson.getInt("version");
							 CacheDataUtils.liveStreamCompareVersion =lastVersion;
							 Log.d("http snapversion", "lastversion" + lastVersion);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
			
			// State left over from an earlier camera is reset: the orientation flag, both capture
			// flags, the cached product data and the staged SSID, which is refilled only if the
			// WiFi info reply parses.
			clickLand = false;
			recordStart = false;
			timelapseStart = false;

			CacheDataUtils.init();
			WiFiConst.ssid="";
			SendUtils.setmGatt(gatt);
			CacheDataUtils.initProductInfo(context);
			// Reply 25 is read as JSON with a "ver" field. For example "V1.2.3 build" keeps
			// "V1.2.3" before the first space, drops the V and dots, and gives productVersionInt
			// 123.
			String productVersionResponse = SendUtils.sendMessage(25, null, 10000, true, gatt);
			try {
				JSONObject productVersionJson = new JSONObject(productVersionResponse);
				String ver = productVersionJson.getString("ver");
				String productVersionValue = ver.split(" ")[0].trim();
				CacheDataUtils.productVersion = productVersionValue;
				CacheDataUtils.productVersionInt = Integer.parseInt(productVersionValue.replace("V", "").replaceAll("\\.", ""));
				Log.d("##process air3", "get version " + productVersionValue + " productVersionInt " + CacheDataUtils.productVersionInt);
			} catch (Exception e) {

				// Fallback for a reply that has braces but does not parse as JSON: the value is
				// taken from 6 characters past "ver", which skips ver":" in text such as
				// {"ver":"V1.2.3 x"}, up to the last brace, and is then trimmed at the first space
				// as above.
				if (productVersionResponse != null && productVersionResponse.startsWith("{") && productVersionResponse.endsWith("}")) {
					int verIndex = productVersionResponse.indexOf("ver");
					int endIndex = productVersionResponse.lastIndexOf("}");
					String productVersionValue = productVersionResponse.substring(verIndex + 6, endIndex).split(" ")[0].trim();
					CacheDataUtils.productVersion = productVersionValue;
					CacheDataUtils.productVersionInt = Integer.parseInt(productVersionValue.replace("V", "").replaceAll("\\.", ""));
				}

			}

			// A camera version above lastVersion reads reply 28, sends 22 when "mode" is below 2,
			// and sends 13 or 7 when "status" is 1 or 2. Otherwise 22, 13 and 7 are all sent
			// without checking. The "ret" values are parsed but not used.
			if (CacheDataUtils.productVersionInt > lastVersion) {
				String camModeStatusResponse = SendUtils.sendMessage(28, null, 5000, true, gatt);
				Log.d("##process air3", "get camModeStatusResponse : " + camModeStatusResponse);
				SendUtils.sendMessage(33, null, 5000, false, gatt);
				try {
					JSONObject json = new JSONObject(camModeStatusResponse);
					String mode = json.getString("mode");
					String status = json.getString("status");
					if (Integer.parseInt(mode) < 2) {
						SendUtils.sendMessage(22, null, 5000, false, gatt);
					}
					if (Integer.parseInt(status) == 1) {
						String captureResponse = SendUtils.sendMessage(13, null, 5000, false, gatt);
						try {
							JSONObject timelapseStopJson = new JSONObject(captureResponse);
							timelapseStopJson.getInt("ret");

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (Integer.parseInt(status) == 2) {
						String captureResponse = SendUtils.sendMessage(7, null, 5000, false, gatt);
						try {
							JSONObject recordStopJson = new JSONObject(captureResponse);
							recordStopJson.getInt("ret");

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
				}
			} else {
				SendUtils.sendMessage(22, null, 5000, false, gatt);
				String captureResponse = SendUtils.sendMessage(13, null, 5000, false, gatt);
				try {
					JSONObject timelapseStopJson = new JSONObject(captureResponse);
					timelapseStopJson.getInt("ret");
				} catch (Exception e) {
					e.printStackTrace();
				}
				captureResponse = SendUtils.sendMessage(7, null, 5000, false, gatt);
				try {
					JSONObject recordStopJson = new JSONObject(captureResponse);
					recordStopJson.getInt("ret");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			HashMap<String, Object> rotation = new HashMap<String, Object>();
			rotation.put("AutoRotation", "On");

			// Default settings are pushed after the checks: AutoRotation On, a 10-second interval,
			// 2MP photos and 720P video.
			SendUtils.sendMessage(1, rotation, 5000, false);
			HashMap<String, Object> interval = new HashMap<String, Object>();
			interval.put("second", "10");
			SendUtils.sendMessage(11, interval, 5000, false, gatt);

			HashMap<String, Object> photoMode = new HashMap<String, Object>();
			photoMode.put("PhotoMode", "2MP");
			SendUtils.sendMessage(5, photoMode, 5000, false, gatt);

			HashMap<String, Object> videoMode = new HashMap<String, Object>();
			videoMode.put("VideoMode", "720P");
			SendUtils.sendMessage(4, videoMode, 5000, false, gatt);

			
			// The clock is sent as local time in yyyy-MM-dd HH:mm:ss form.
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = sDateFormat.format(new Date());

			HashMap<String, Object> clock = new HashMap<String, Object>();
			clock.put("time", date);
			SendUtils.sendMessage(15, clock, 5000, false, gatt);

			// Battery, storage and WiFi info are each requested with a 10000 ms timeout; a reply
			// that does not parse leaves its cached value unchanged, apart from the storage
			// fallbacks below.
			String getBatteryResponse = SendUtils.sendMessage(27, null, 10000, true, gatt);
			String getStorageResponse = SendUtils.sendMessage(24, null, 10000, true, gatt);
			String getWifiInfoResponse = SendUtils.sendMessage(18, null, 10000, true, gatt);

			Log.d("##process air3", "get wifiInfoResponse : " + getWifiInfoResponse);
			Log.d("##process air3", "get storageResponse : " + getStorageResponse);
			Log.d("##process air3", "get batteryResponse : " + getBatteryResponse);

			try {
				JSONObject battery = new JSONObject(getBatteryResponse);
				CacheDataUtils.battery = battery.getInt("battery");
			} catch (Exception e) {

			}

			try {
				JSONObject storage = new JSONObject(getStorageResponse);
				// Storage sizes arrive as hex strings. For example total "3E8" (1000) and free
				// "FA" (250) give storage 25 (percent free) and useStorage (1000 − 250) / 2 = 375.
				int total = Integer.parseInt(storage.getString("total"), 16);
				int free = Integer.parseInt(storage.getString("free"), 16);
				int freePercent = free * 100 / total;
				CacheDataUtils.useStorage = (total - free) / 2;
				CacheDataUtils.storage = freePercent;
			} catch (Exception e) {
				// useStorage becomes -1 on any failure, including a total of 0; storage becomes -1
				// and the no-card dialog is queued only when the reply contains "No Card".
				if(getStorageResponse!=null&&getStorageResponse.contains("No Card")){
					CacheDataUtils.storage = -1;
					noTFCard=true;
				}
				CacheDataUtils.useStorage = -1;
				e.printStackTrace();
			}

			try {
				JSONObject wifiInfo = new JSONObject(getWifiInfoResponse);
				WiFiConst.ssid = wifiInfo.getString("ssid");
				WiFiConst.pwd = wifiInfo.getString("pwd");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// The status task starts after the first 120000 ms and then runs every 300000 ms on
			// the shared timer.
			task = new ProductStatusTask(gatt);
			timer = new Timer();
			timer.schedule(task, 120000, 300000);

			return null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mDevicePicker != null) {
				mDevicePicker.dismiss();
			}
			if(bleSelectDialog!=null){
				bleSelectDialog.dismiss();
			}
			// A firmware update that finished before this connection is reported here: success
			// when the camera's version equals lastVersion, failure otherwise, and the flag is
			// then cleared.
			if(updateFirmwareFinish){
				if(CacheDataUtils.productVersionInt == lastVersion){
					Toast.makeText(context, R.string.update_firmware_suc, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(context, R.string.update_firmware_fail, Toast.LENGTH_LONG).show();
				}
				CacheDataUtils.updateFirmwareFinish=false;
			}
			// A camera older than the version fetched from the server gets a dialog asking for a
			// firmware update.
			if (CacheDataUtils.productVersionInt < CacheDataUtils.liveStreamCompareVersion) {
				
				
				Builder builder = new AlertDialog.Builder(mActivity);
				View mView = mActivity.getLayoutInflater().inflate(R.layout.dialog_2, null);
				TextView title = (TextView)mView.findViewById(com.facebook.R.id.title);
				title.setText(R.string.update_firmware);
				TextView message = (TextView)mView.findViewById(R.id.message);
				message.setText(R.string.version_update);
				
				final TextView ok =(TextView)mView.findViewById(R.id.btn);
				ok.setText(R.string.ok);
				builder.setView(mView);
				final Dialog updateDialog = builder.create();
				updateDialog.setCancelable(false);
				ok.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						updateDialog.dismiss();
					}
				});
				updateDialog.show();
				
			}

			if(noTFCard){
				Builder builder = new AlertDialog.Builder(context);
				View mView = getLayoutInflater().inflate(R.layout.ble_no_found_dialog, null);
				TextView title = (TextView)mView.findViewById(com.facebook.R.id.title);
				TextView message = (TextView)mView.findViewById(R.id.message);
				TextView cancel = (TextView)mView.findViewById(R.id.cancel);
				title.setText(R.string.tf_error_title);
				message.setText(R.string.tf_error_msg);
				cancel.setText(R.string.ok);
				cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						bleSelectDialog.dismiss();
					}
				});
				builder.setView(mView);
				bleSelectDialog = builder.create();
				bleSelectDialog.show();
			}

			// The action fragment always opens at position 1 after a fresh Bluetooth connection.
			fragment = new CameraBLEActionPortraitFragment(1, bleActionStatus);
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.fl_main_container, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commitAllowingStateLoss();

			try {

				// The saved list is reloaded first so checkSameNameCache sees stored entries; a
				// camera not yet listed is added, and it always becomes the last connection as
				// type 1.
				CacheDataUtils.getInstance().getConnectedCacheData(mActivity);
				if (CacheDataUtils.getInstance().checkSameNameCache(name) == -1) {

					CacheDataUtils.getInstance().cacheConnectData(context, 1, name, mac);
				}
				CacheDataUtils.getInstance().cacheLastConnectData(context, 1, name, mac);
				type = CacheDataUtils.lastConnect;

			} catch (Exception e) {
				e.printStackTrace();
			}
			// initTypeDrawable runs after type is refreshed so the header shows the Bluetooth
			// camera icon.
			initTypeDrawable();
			title.setText(name);
			status.setVisibility(View.VISIBLE);
			status.setText(getResources().getString(R.string.connected));
			setting.setVisibility(View.VISIBLE);
			settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(), settingDrawable.getMinimumHeight());
			title.setCompoundDrawables(settingDrawable, null, null, null);
		}

	}
}
