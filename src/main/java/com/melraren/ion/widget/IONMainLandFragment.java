/*
 * Drives a landscape remote-control screen for a Wi-Fi camera: a live preview redrawn every 40 ms,
 * a two-page vertical pager for taking photos and recording video, a photo-resolution picker and a
 * battery indicator. onCreateView builds the views and starts GetDataTask, which tries to get the
 * camera stream running off the main thread and then starts the streamThread redraw loop. stopDraw
 * and startDraw pause and resume that loop around camera commands. Each command picks its path
 * from the static ION.version and ION.hostFlag values: WiFiJNI calls, IonUtil calls, or a six-byte
 * socket request on port 6667. Results travel back through static fields on Remote, Dashboard,
 * Setting and CacheDataUtils, and through fields such as myDialog that the tasks dismiss in
 * onPostExecute.
 */
package com.melraren.ion.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.action.wifi.WiFiJNI;
import com.melraren.SettingPortraitActivity;
import com.melraren.ion.IONStorageActivity;
import com.melraren.ion.task.Dashboard;
import com.melraren.ion.utils.Const;
import com.melraren.ion.utils.ION;
import com.melraren.ion.utils.ImageSurfaceView;
import com.melraren.ion.utils.IonContext;
import com.melraren.ion.utils.IonUtil;
import com.melraren.ion.utils.Remote;
import com.melraren.ion.utils.Setting;
import com.melraren.ion.utils.Utils;
import com.melraren.ion.utils.WantSaveSetting;
import com.melraren.utils.CacheDataUtils;
import com.melraren.widget.NineView;
import com.melraren.widget.PagerAdapter;
import com.melraren.widget.RotateTextView;
import com.melraren.widget.VerticalPagerTitleStrip;
import com.melraren.widget.VerticalViewPager;
import com.melraren.widget.VerticalViewPager.OnPageChangeListener;
import com.ion.ioncamera.R;
import com.raltania.wifi.WiFiConst;
import com.raltania.wifi.WifiUtil;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Must be attached to a SettingPortraitActivity, because onAttach casts to it; the fragment reads
 * and writes that activity's timeplase_layout, recordStart, bleActionStatus and clickLand fields.
 */
@SuppressLint("NewApi")
public class IONMainLandFragment extends Fragment implements OnClickListener{

	/**
	 * Clicking it toggles the activity's orientation and stops the preview; changeView and the
	 * wifiChange receiver reach the same path through performClick.
	 */
	ImageView land_back;
	/**
	 * Scheduled in onCreateView with a 120000 ms first delay and a 300000 ms period, and cancelled
	 * in onDestroy.
	 */
	Timer timer;
	WifiUtil wifiUtil;
	NineView nine_view;
	private VerticalViewPager viewPager;
	private VerticalPagerTitleStrip pageTab;

	/**
	 * The two pager pages in fixed order, 0 for photo and 1 for record; updateUI, instantiateItem
	 * and the title-strip handlers all rely on those positions.
	 */
	private List<View> views;
	/**
	 * Elapsed recording seconds, advanced once a second by the adapter's uiHandle while isPaused
	 * is false, and reset to 0 when recording stops through VideoStopTask or the stopRecordVideo
	 * broadcast.
	 */
	private int timeUsedInsec;
	private boolean isPaused=false;
	/**
	 * startUpdate compares the strip texts with these exact strings, so changing a title here also
	 * changes which page a title tap opens.
	 */
	private List<String> titles;
	/**
	 * Receives each decoded preview frame as its background from streamThread.
	 */
	ImageView remote_surface;
	RelativeLayout rootView,view_layout;
	/**
	 * Created in onCreate and applied to rootView in onCreateView.
	 */
	LinearLayout.LayoutParams rootParams;
	TextView msg,battery;
	TextView snap_add_one;
	RelativeLayout record_start_layout;
	RelativeLayout record_video_end_layout;
	ImageView record_video_end;
	/**
	 * Bounds are set once in onCreate because setCompoundDrawables draws a drawable only at the
	 * bounds it already has.
	 */
	Drawable batteryHighDrawable,batteryMiddleDrawable,batteryLowDrawable;
	/**
	 * Set in onAttach, so it is available to onCreate, onCreateView and every task started later.
	 */
	SettingPortraitActivity mActivity=null;
	/**
	 * Shown on the photo page and hidden on the record page by updateUI.
	 */
	View snap_layout_setting;
	LayoutInflater inflater=null;
	
	/**
	 * new_status is the marker shown after a capture or a finished recording; opening the storage
	 * screen from bleAction_status hides it again.
	 */
	ImageView gallery_iv,new_status;
	/**
	 * timeplase_layout is copied from the activity at the end of onCreateView; watch is found
	 * inside it the first time a page is instantiated.
	 */
	LinearLayout bleAction_status,setting_layout,timeplase_layout,watch;
	CustomViewPageAdapter pageAdapter;
	LinearLayout stop_watch;
	LinearLayout timeplase_watch;
    /**
     * Shared by the three buttons and the three tasks: each click replaces it with a new dialog,
     * and each task's onPostExecute dismisses whichever dialog the field holds at that time.
     */
    ProgressDialog myDialog;
	/**
	 * Used when the framework recreates the fragment; actionPosition then stays 0 and
	 * bleActionStatus false, so the photo page opens and new_status stays hidden.
	 */
	public IONMainLandFragment() {
		
	}
	
	/**
	 * Built only in onAttach when ION.version is 15; the resolution click handlers call
	 * initSaveParameter on it only in that same case.
	 */
	WantSaveSetting wantSave=null;
	
	/**
	 * First page to show, 0 for photo or 1 for record; passed to setCurrentItem and updateUI in
	 * onCreateView.
	 */
	int actionPosition;
	/**
	 * When true, initComponent shows new_status as soon as the view is built.
	 */
	boolean bleActionStatus;
	@SuppressLint("ValidFragment")
	public IONMainLandFragment(int actionPosition,boolean bleActionStatus){
		this.actionPosition=actionPosition;
		this.bleActionStatus=bleActionStatus;
	}
	
	/**
	 * Lets the host leave this screen through the same path as a land_back click: orientation
	 * toggle followed by stopDraw.
	 */
	public void changeView() {
		land_back.performClick();
	}
	/**
	 * Runs before onCreate, so mActivity, wifiUtil and, for version 15, wantSave exist before any
	 * view or task uses them; wantSave starts from the values currently held in
	 * Dashboard.settingInfo.
	 */
	@Override
	public void onAttach(Activity activity) {
		mActivity=(SettingPortraitActivity) activity;
		wifiUtil = new WifiUtil(mActivity);
		if(ION.version ==15){
			wantSave=new WantSaveSetting(Dashboard.settingInfo.videoFhdResolution,
					Dashboard.settingInfo.videoHdResolution, Dashboard.settingInfo.tvSystem, 
					Dashboard.settingInfo.autoPowerDown,Dashboard.settingInfo.autoRotate,
					Dashboard.settingInfo.photoMode,3);
		}
		super.onAttach(activity);
	};
	
	String mac;
	@SuppressLint("ValidFragment")
	public IONMainLandFragment(String mac){
		this.mac=mac;
	}
	
	/**
	 * Starts the battery poll only when ION.version is 15, prepares the three battery icons and
	 * registers two broadcast receivers that onDestroy unregisters.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(ION.version == 15){
			// Posted once here; batteryThread reschedules itself every ten seconds while the
			// camera stays connected.
			batteryHandler.post(batteryThread);
		}
		this.rootParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		//init battery
		batteryHighDrawable = getResources().getDrawable(R.drawable.battery_h);
		batteryMiddleDrawable = getResources().getDrawable(R.drawable.battery_m);
		batteryLowDrawable = getResources().getDrawable(R.drawable.battery_l);  
		batteryLowDrawable.setBounds(0, 0, batteryLowDrawable.getMinimumWidth(), batteryLowDrawable.getMinimumHeight());
		batteryMiddleDrawable.setBounds(0, 0, batteryMiddleDrawable.getMinimumWidth(), batteryMiddleDrawable.getMinimumHeight()); 
		batteryHighDrawable.setBounds(0, 0, batteryHighDrawable.getMinimumWidth(), batteryHighDrawable.getMinimumHeight()); 
		
		// wifiChange leaves this screen when WiFiConst.isConnectionWifi is 0; stopRecordVideo puts
		// the record page back into its idle layout.
		mActivity.registerReceiver(updateWifiStatus,new IntentFilter("wifiChange"));
		mActivity.registerReceiver(stopRecordVideo,new IntentFilter("stopRecordVideo"));
	}
	
	/**
	 * Builds the screen in an order the later steps need: initComponent runs after rootView is
	 * inflated, GetDataTask starts the stream setup early, and the pager gets its adapter, start
	 * page and page listener before timeplase_layout is copied from the activity.
	 */
	@SuppressLint("ResourceAsColor")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater=inflater;
		// Inflating with a null parent drops the root's XML layout parameters, so rootParams
		// supplies MATCH_PARENT in both directions.
		this.rootView = (RelativeLayout) inflater.inflate(R.layout.land_ion_action, null);
		initComponent();//初始化view
		
		remote_surface = (ImageView) rootView.findViewById(R.id.remote_surface);
		view_layout = (RelativeLayout) rootView.findViewById(R.id.view_layout);
		msg = (TextView) rootView.findViewById(R.id.msg);
		// Runs the stream setup on a background thread; its onPostExecute posts streamThread
		// whatever the setup outcome.
		new GetDataTask().execute(new Void[] {null, null, null});
		setting_layout = (LinearLayout) rootView.findViewById(R.id.setting_layout);
		rootView.setLayoutParams(this.rootParams);
		viewPager = (VerticalViewPager) rootView.findViewById(R.id.viewpager);
		pageTab = (VerticalPagerTitleStrip) rootView.findViewById(R.id.pagertitle);
		
		battery = (TextView) rootView.findViewById(R.id.battery);
		snap_add_one = (TextView) rootView.findViewById(R.id.snap_add_one);
		bleAction_status = (LinearLayout) rootView.findViewById(R.id.action_status);
		// Opening the storage screen clears the marker both here and in the activity's flag, and
		// stops the preview loop while the other activity is in front.
		bleAction_status.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				new_status.setVisibility(View.GONE);
				mActivity.bleActionStatus=false;
				
				Intent intent=new Intent(mActivity,IONStorageActivity.class);
				startActivity(intent);
				
				stopDraw();
			}
		});
		// Maps the cached level, a bucket such as fetchBattery's 5, 4, 2 or 0, to icon and text: 5
		// is high, 3 or 4 middle, 0 to 2 low with a warning toast; any other value, such as before
		// a first reading, leaves the view as inflated.
		switch (CacheDataUtils.battery) {
			case 5:
				battery.setCompoundDrawables(batteryHighDrawable, null, null, null);
				battery.setText(R.string.battery_h);
				break;
			case 4:
			case 3:
				battery.setCompoundDrawables(batteryMiddleDrawable, null, null, null);
				battery.setText(R.string.battery_m);
				break;
			case 2:
			case 1:
			case 0:
				battery.setCompoundDrawables(batteryLowDrawable, null, null, null);
				battery.setText(R.string.battery_l);
				Toast.makeText(mActivity, getResources().getString(R.string.battery_prompt), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
		}
			
		pageTab.setTextColor(Color.WHITE);
		snap_layout_setting = rootView.findViewById(R.id.snap_layout_setting);
		views = new ArrayList<View>();
		
		// Both page layouts are inflated once and kept, so instantiateItem adds the same View
		// objects back each time the pager asks for a page.
		View photoView = inflater.inflate(R.layout.snap_action, null);
		View recordView = inflater.inflate(R.layout.record_action, null);
		views.add(photoView);
		views.add(recordView);
		
		titles = new ArrayList<String>();
		titles.add("PHOTO");
		titles.add("RECORD");
		pageAdapter = new CustomViewPageAdapter(views,titles);
		viewPager.setAdapter(pageAdapter);
		// updateUI is also called directly so the photo settings panel matches the starting page
		// without waiting for a page change.
		viewPager.setCurrentItem(actionPosition);
		updateUI(actionPosition);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				updateUI(index);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				
			}
		}, 120000,300000);

		timeplase_layout = mActivity.timeplase_layout;
		return rootView;
	}
	
	/**
	 * Looks up controls inside rootView, so it must run after inflation. gallery_iv flips
	 * nine_view between GONE and VISIBLE with a matching icon; any state other than GONE counts as
	 * shown and is hidden on the next click.
	 */
	private void initComponent() {
		
		land_back = (ImageView)rootView.findViewById(R.id.land_back);
		nine_view = (NineView) rootView.findViewById(R.id.nine_view);
		
		new_status = (ImageView) rootView.findViewById(R.id.new_status);
		if(bleActionStatus){
			new_status.setVisibility(View.VISIBLE);
		}
		gallery_iv = (ImageView) rootView.findViewById(R.id.gallery_iv);
		gallery_iv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(nine_view.getVisibility()==View.GONE){
					nine_view.setVisibility(View.VISIBLE);
					gallery_iv.setImageResource(R.drawable.gallery_selected);
				}else{
					nine_view.setVisibility(View.GONE);
					gallery_iv.setImageResource(R.drawable.gallery);
				}
			}
		});
		
		// Leaving the landscape screen also stops the 40 ms preview loop, so no frames are drawn
		// into this view after the switch.
		land_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mActivity.toggleOrientation();
				
				stopDraw();
				
			}
		});
	}
	
	/**
	 * Index 1 only hides the photo settings; index 0 shows them, fills the resolution label and
	 * option texts, and installs fresh click listeners every time the photo page is selected,
	 * replacing the earlier ones. Any other index changes nothing.
	 */
	private void updateUI(int index){
		if (index==1) {
			snap_layout_setting.setVisibility(View.GONE);
		}else if (index==0) {
			snap_layout_setting.setVisibility(View.VISIBLE);
			
			final TextView snap_photo_resolution_value1=(TextView) rootView.findViewById(R.id.snap_photo_resolution_value1);
			final TextView snap_photo_resolution_value2=(TextView) rootView.findViewById(R.id.snap_photo_resolution_value2);
			final ImageView snap_photo_resolution_iv=(ImageView) rootView.findViewById(R.id.snap_photo_resolution_iv);
			
			final TextView snap_photo_resolution=(TextView) rootView.findViewById(R.id.snap_photo_resolution);
			final ImageView snap_photo_resolution_value1_iv=(ImageView) rootView.findViewById(R.id.snap_photo_resolution_value1_iv);
			final ImageView snap_photo_resolution_value2_iv=(ImageView) rootView.findViewById(R.id.snap_photo_resolution_value2_iv);
			// Starts from the product-info text; the version checks below may overwrite it.
			snap_photo_resolution.setText(CacheDataUtils.getProductInfo(mActivity,"photo_resolution"));
			final LinearLayout snap_option_value=(LinearLayout) rootView.findViewById(R.id.snap_option_value);
		    
		    // Three resolution encodings: version 15 reads the camera's text from
		    // Dashboard.settingInfo and derives Setting.photo_resolution from it, 5M giving 1 and
		    // anything else 2; other versions from 9 up map 1 to 5M and 2 to 12M; versions below 9
		    // map 0 to 5M and 1 to 12M. An unmatched value keeps the product-info text.
		    if(ION.version>=9){
		    	if (ION.version==15) {
			    	snap_photo_resolution.setText(Dashboard.settingInfo.photoResolution);
			    	if(Dashboard.settingInfo.photoResolution.equals("5M")){
			    		Setting.photo_resolution=1;
			    	}else{
			    		Setting.photo_resolution=2;
			    	}
			    	snap_photo_resolution_value1.setText("5M");
					snap_photo_resolution_value2.setText("12M");
				}else{
					switch(Setting.photo_resolution){
					
						case 1 :
							snap_photo_resolution.setText("5M");
							
							break;
						case 2 :
							snap_photo_resolution.setText("12M");
							
							break;
					}
				}
		    }else{
		    	switch(Setting.photo_resolution){
				
				case 1 : 
					snap_photo_resolution.setText("12M");
					break;
				
				case 0 : 
					snap_photo_resolution.setText("5M");
					break;
		    	}
		    }
		    // The two option labels are the same for every version, so they are set here for all
		    // branches.
		    snap_photo_resolution_value1.setText("5M");
			snap_photo_resolution_value2.setText("12M");
			
			// The picker opens collapsed: the current value shows and the option list stays hidden
			// until snap_photo_resolution_iv is clicked.
			snap_option_value.setVisibility(View.GONE);
			snap_photo_resolution.setVisibility(View.VISIBLE);
			
			
			// Choosing 5M collapses the list at once and saves on a worker thread; the label
			// changes only when the save reports success, so a failed save leaves the old text,
			// while Setting.photo_resolution is updated before the save either way.
			snap_photo_resolution_value1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					snap_option_value.setVisibility(View.GONE);
					snap_photo_resolution.setVisibility(View.VISIBLE);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							IonUtil  util=new IonUtil();
							if(ION.version>=9){
								Setting.photo_resolution = 1;
								if(ION.version==15){
									Dashboard.settingInfo.photoResolution ="5M";
									// After initSaveParameter, WantSaveSetting.submitinfo is what
									// gets sent and, when the save succeeds, what becomes the new
									// Dashboard.settingInfo.
									wantSave.initSaveParameter();
									WiFiJNI jni=new WiFiJNI();
									// Unless Const.batteryName equals the one model name tested
									// here, the split-time and sensitivity fields are blanked
									// before sending.
									if (!Const.batteryName.equals("iON Adventure")) {
										WantSaveSetting.submitinfo.setVideoSplitTime("");
										WantSaveSetting.submitinfo.setSensitivity("");
									}
									// Any result of 0 or more counts as saved.
									int saveResult=jni.getION3SetSettings(WantSaveSetting.submitinfo);
									if(saveResult>=0){
										Dashboard.settingInfo=WantSaveSetting.submitinfo;
										// View.post moves the text change onto the main thread,
										// because this code runs on the worker thread.
										snap_photo_resolution.post(new Runnable() {
											
											@Override
											public void run() {
												snap_photo_resolution.setText(Dashboard.settingInfo.photoResolution);
											}
										});
									}
									
								}else{
									// Versions from 9 up other than 15 save through IonUtil and
									// treat the returned string 1 as success.
									if(util.cameraSettingsSaveSPI().equals("1")){
										snap_photo_resolution.post(new Runnable() {
											
											@Override
											public void run() {
												snap_photo_resolution.setText("5M");
											}
										});
										
									}
								}
							}else{
								// Below version 9 the 5M code is 0, matching the switch above.
								Setting.photo_resolution = 0;
								if(util.cameraSettingsSave().equals("1")){
									snap_photo_resolution.post(new Runnable() {
										
										@Override
										public void run() {
											snap_photo_resolution.setText("5M");
										}
									});
								}
							}
						}
					}).start();
				}
			});
			// Same flow as the 5M handler with 12M: code 2 for versions from 9 up and 1 below
			// version 9.
			snap_photo_resolution_value2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					snap_option_value.setVisibility(View.GONE);
					snap_photo_resolution.setVisibility(View.VISIBLE);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							IonUtil  util=new IonUtil();
							if(ION.version>=9){
								Setting.photo_resolution = 2;
								if(ION.version==15){
									Dashboard.settingInfo.photoResolution ="12M";
									wantSave.initSaveParameter();
									WiFiJNI jni=new WiFiJNI();
									if (!Const.batteryName.equals("iON Adventure")) {
										WantSaveSetting.submitinfo.setVideoSplitTime("");
										WantSaveSetting.submitinfo.setSensitivity("");
									}
									int saveResult=jni.getION3SetSettings(WantSaveSetting.submitinfo);
									if(saveResult>=0){
										Dashboard.settingInfo=WantSaveSetting.submitinfo;
										snap_photo_resolution.post(new Runnable() {
											
											@Override
											public void run() {
												snap_photo_resolution.setText(Dashboard.settingInfo.photoResolution);
											}
										});
									}
									
								}else{
									if(util.cameraSettingsSaveSPI().equals("1")){
										snap_photo_resolution.post(new Runnable() {
											
											@Override
											public void run() {
												snap_photo_resolution.setText("12M");
											}
										});
										
									}
								}
							}else{
								Setting.photo_resolution = 1;
								if(util.cameraSettingsSave().equals("1")){
									snap_photo_resolution.post(new Runnable() {
										
										@Override
										public void run() {
											snap_photo_resolution.setText("12M");
										}
									});
								}
							}
						}
					}).start();
					
				}
			});
			
			// Toggles between the collapsed label and the option list. On opening, the tick beside
			// 5M shows when the label reads exactly 5M; any other text, including the product-info
			// value, ticks 12M. Both version branches tick the same way.
			snap_photo_resolution_iv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(snap_option_value.getVisibility()==View.VISIBLE){
						snap_option_value.setVisibility(View.GONE);
						snap_photo_resolution.setVisibility(View.VISIBLE);
					}else{
						snap_option_value.setVisibility(View.VISIBLE);
						snap_photo_resolution.setVisibility(View.GONE);
						if(ION.version==15){
							snap_option_value.setVisibility(View.VISIBLE);
							snap_photo_resolution.setVisibility(View.GONE);
							if(snap_photo_resolution.getText().toString().equals("5M")){
								snap_photo_resolution_value2_iv.setVisibility(View.INVISIBLE);
								snap_photo_resolution_value1_iv.setVisibility(View.VISIBLE);
							}else{
								snap_photo_resolution_value2_iv.setVisibility(View.VISIBLE);
								snap_photo_resolution_value1_iv.setVisibility(View.INVISIBLE);
							}
						}else{
							if(snap_photo_resolution.getText().toString().equals("5M")){
								snap_photo_resolution_value2_iv.setVisibility(View.INVISIBLE);
								snap_photo_resolution_value1_iv.setVisibility(View.VISIBLE);
							}else{
								snap_photo_resolution_value2_iv.setVisibility(View.VISIBLE);
								snap_photo_resolution_value1_iv.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			});
		    
		}
	}
	
	/**
	 * Required by the implemented OnClickListener; every control here is given its own listener
	 * instead.
	 */
	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Fades the whole screen from opaque to transparent once over one second; setAnimation only
	 * assigns the animation, which then starts when the view is next drawn.
	 */
	private void setFlickerAnimation(){
		AlphaAnimation alphaAni=new AlphaAnimation(1.0f,0.0f);
		alphaAni.setDuration(1000);
		alphaAni.setInterpolator(new LinearInterpolator());
		alphaAni.setRepeatCount(0);
		rootView.setAnimation(alphaAni);
	}
	
	/**
	 * Serves the two fixed pages and owns the recording clock: uiHandle ticks once a second,
	 * addTimeUsed advances the fragment's timeUsedInsec and updateClockUI writes it into the watch
	 * views found in instantiateItem. It also wires the shutter, record and stop buttons to their
	 * tasks and lets a tap on a neighbouring title in the strip open that page.
	 */
	public class CustomViewPageAdapter extends PagerAdapter{
		
		private List<View> views;
		private List<String> titles;
		private TextView timelapse_count;
		private TextView timelapse_hourText;
		private TextView timelapse_minText;
		private TextView timelapse_secText;
		private int timelapseUsedInsec;
		private boolean isTimelapsePaused=false;
		private String timelapseUsed;
		
		private TextView hourText;
		private TextView minText;
		private TextView secText;
		private String timeUsed;
		
		private TextView stopMinText;
		private TextView stopSecText;
		private int stopTimeUsedInsec;
		private String stopTimeUsed;
		private boolean isStopPaused=false;
		CustomViewPageAdapter(List<View> views,List<String> titles){
			
			this.views = views;
			this.titles = titles;
		}
		
		/**
		 * Always 2 here, since onCreateView passes a list holding the photo and record pages.
		 */
		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			
			return titles.get(position);
		}
		
		/**
		 * Schedules only the first tick, one second out; each tick schedules the next, so the loop
		 * runs until message 1 is removed.
		 */
		private void startTime() {
			uiHandle.sendEmptyMessageDelayed(1, 1000);
		}
		
		/**
		 * Example: 125 elapsed seconds show 00:, 02: and 05 in the three text views.
		 */
		private void updateClockUI() {
			hourText.setText(getHour(timeUsedInsec)+":");
			minText.setText(getMin(timeUsedInsec)+":");
			secText.setText(getSec(timeUsedInsec));
		}
		private void updateTimelapseClockUI() {
			timelapse_hourText.setText(getHour(timelapseUsedInsec)+":");
			timelapse_minText.setText(getMin(timelapseUsedInsec)+":");
			timelapse_secText.setText(getSec(timelapseUsedInsec));
			// Shows how many shots fit into the elapsed time: with photo_duration 5 and 23 seconds
			// it shows 4, since integer division drops the remainder.
			timelapse_count.setText((timelapseUsedInsec / Integer.parseInt(CacheDataUtils.getProductInfo(mActivity,"photo_duration")))+"");
		}
		/**
		 * Built together with the adapter on the main thread in onCreateView, so its ticks may
		 * touch views. Message 1 drives the recording clock and message 3 the timelapse clock;
		 * while paused a tick skips counting but still reschedules itself, so only removeMessages
		 * stops the loop.
		 */
		private Handler uiHandle = new Handler() {
			
			public void handleMessage(android.os.Message msg) {
				
				switch(msg.what){
				case 1:
					if(!isPaused){
						addTimeUsed();
						updateClockUI();
					}
					uiHandle.sendEmptyMessageDelayed(1, 1000);
					break;
				case 3:
					if(!isTimelapsePaused){
						addTimelapseUsed();
						updateTimelapseClockUI();
					}
					uiHandle.sendEmptyMessageDelayed(3, 1000);
					break;
				
				}
			};
		};
		
		/**
		 * Writes to the fragment's timeUsedInsec rather than an adapter field, which is why
		 * VideoStopTask and the stopRecordVideo receiver can reset it.
		 */
		public void addTimeUsed(){
			timeUsedInsec+=1;
			timeUsed=getHour(timeUsedInsec)+":"+getMin(timeUsedInsec)+":"+getSec(timeUsedInsec);
		}
		
		public void addTimelapseUsed(){
			timelapseUsedInsec+=1;
			timelapseUsed=getHour(timelapseUsedInsec)+":"+getMin(timelapseUsedInsec)+":"+getSec(timelapseUsedInsec);
		}
		
		/**
		 * Counts down by one and formats as 00:ss from seconds modulo 60: from 45 it becomes 44
		 * and reads 00:44.
		 */
		public void stopTimeUsed(){
			stopTimeUsedInsec-=1;
			stopTimeUsed="00:"+getSec(stopTimeUsedInsec);
		}
		
		/**
		 * Total minutes zero-padded to two digits: 125 gives 02 and 725 gives 12.
		 */
		public CharSequence getMin(int timeUsedInsec){
			int min=timeUsedInsec/60;
			return min<10?"0"+min:String.valueOf(min);
		}
		/**
		 * Whole hours zero-padded to two digits: 7200 gives 02 and 3599 gives 00.
		 */
		public CharSequence getHour(int timeUsedInsec){
			int hour=timeUsedInsec/3600;
			return hour<10?"0"+hour:String.valueOf(hour);
		}
		/**
		 * Seconds within the minute zero-padded: 125 gives 05.
		 */
		public CharSequence getSec(int timeUsedInsec){
			int sec=timeUsedInsec%60;
			return sec<10?"0"+sec:String.valueOf(sec);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = views.get(position);
			ImageView single_snap = (ImageView) v.findViewById(R.id.single_snap);
			
			if(timeplase_watch==null){
				timeplase_watch = (LinearLayout) timeplase_layout.findViewById(R.id.timeplase_watch);
			}
			
			if(stop_watch == null){
				stop_watch = (LinearLayout) timeplase_layout.findViewById(R.id.stop_watch);
			}
			
			if(watch == null){
				watch = (LinearLayout) timeplase_layout.findViewById(R.id.watch);
			}
			
			if(single_snap!=null){
				single_snap.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Disabled until CameraInfoTask.onPostExecute or a rejected photo mode
						// re-enables it, so a second tap cannot start a second capture meanwhile.
						single_snap.setClickable(false);
						setFlickerAnimation();
						stopDraw();
						myDialog = new ProgressDialog(mActivity);
						myDialog.setProgressStyle(R.style.CustomProgressDialog);
						myDialog.setTitle("");
						myDialog.setMessage("Loading...");
						myDialog.setIndeterminate(false);  
						myDialog.setCancelable(true);
						myDialog.show();
						
						// Photo modes that the remote cannot trigger get a toast and no command: 2
						// to 5 below version 9, 3 to 6 from version 9. Every other mode runs
						// CameraInfoTask.
						if(ION.version<9){
							if(Setting.photo_mode>1 && Setting.photo_mode<6){
								Toast toast = Toast.makeText(mActivity,
										IonContext.remote_not_support, Toast.LENGTH_LONG);
								toast.setGravity(Gravity.BOTTOM, 0, 0);
								toast.show();
								single_snap.setClickable(true);
								myDialog.dismiss();
							}else{
								new CameraInfoTask(single_snap).execute(new Void[] {null, null, null});
							}
						}else if(ION.version>=9){
							if(Setting.photo_mode>2 && Setting.photo_mode<=6){
								Toast toast = Toast.makeText(mActivity,
										IonContext.remote_not_support, Toast.LENGTH_LONG);
								toast.setGravity(Gravity.BOTTOM, 0, 0);
								toast.show();
								single_snap.setClickable(true);
								myDialog.dismiss();
							}else{
								new CameraInfoTask(single_snap).execute(new Void[] {null, null, null});
							}
						}
					}
				});
			}
			
			// Position 1 is the record page; its buttons and the clock views are looked up and
			// rewired every time this page is instantiated.
			if(position==1){
				
				record_start_layout = (RelativeLayout) v.findViewById(R.id.record_start_layout);
				record_video_end_layout = (RelativeLayout) v.findViewById(R.id.record_video_end_layout);
				record_video_end = (ImageView) v.findViewById(R.id.record_video_end);
				
				timeplase_watch.setVisibility(View.GONE);
				// The record button makes this unclickable, and only a successful VideoStartTask
				// makes it clickable again.
				record_video_end.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						myDialog = new ProgressDialog(mActivity);
						myDialog.setProgressStyle(R.style.CustomProgressDialog);
						myDialog.setTitle("");
						myDialog.setMessage("Loading...");
						myDialog.setIndeterminate(false);  
						myDialog.setCancelable(true);
						myDialog.show();
						new VideoStopTask().execute(new Void[]{null,null,null});
					}
				});
				
				stopMinText = (TextView) stop_watch.findViewById(R.id.stop_min);
				stopSecText = (TextView) stop_watch.findViewById(R.id.stop_sec);
				
				hourText = (TextView) watch.findViewById(R.id.hour);
				minText = (TextView) watch.findViewById(R.id.min);
				secText = (TextView) watch.findViewById(R.id.sec);
				
				ImageView record_video = (ImageView) v.findViewById(R.id.record_video);
				if (record_video!=null) {
					record_video.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							record_video_end.setClickable(false);
							
							myDialog = new ProgressDialog(mActivity);
							myDialog.setProgressStyle(R.style.CustomProgressDialog);
							myDialog.setTitle("");
							myDialog.setMessage("Loading...");
							myDialog.setIndeterminate(false);  
							myDialog.setCancelable(true);
							myDialog.show();

							// Stops the preview before recording for every positive version except
							// 15; version 15 and versions of 0 or below keep drawing. The stop is
							// posted, so it runs after this click handler returns.
							if (ION.version>0 && ION.version !=15) {
								new Handler().post(new Runnable() {
									@Override
									public void run() {
										stopDraw();
									}
								});
							}

							new VideoStartTask().execute();
						}
						
					});
				}
				
			}
			
			((VerticalViewPager)container).addView(v);
			return views.get(position);
		}
		
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((VerticalViewPager)container).removeView(views.get(position));
		}
		
		@Override
		public void startUpdate(ViewGroup container) {
			VerticalPagerTitleStrip mPagerTitleStrip = (VerticalPagerTitleStrip) container.findViewById(R.id.pagertitle);
			mPagerTitleStrip.setTextSpacing(140);  
			try {
				RotateTextView mPrevText = mPagerTitleStrip.getPrevText();
				if (mPrevText!=null) {
					if("RECORD".equals(mPrevText.getText())){
						mPrevText.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								viewPager.setCurrentItem(1);
							}
						});
					}else if("PHOTO".equals(mPrevText.getText())){
						mPrevText.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								viewPager.setCurrentItem(0);
							}
						});
					}
				}
				
				RotateTextView mNextText = mPagerTitleStrip.getNextText();
				if (mNextText!=null) {
					if("RECORD".equals(mNextText.getText())){
						mNextText.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								viewPager.setCurrentItem(1);
								
							}
						});
					}else if("PHOTO".equals(mNextText.getText())){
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
		
		/**
		 * Stops recording through the path that ION.version and ION.hostFlag select, leaving info
		 * empty on success or holding a message, while flag decides whether the preview restarts.
		 * The JNI paths report failure as a negative result with -2, -3 and -4 meaning card full,
		 * no card and card error; the IonUtil path uses 128 to 131 instead.
		 */
		public class VideoStopTask extends AsyncTask<Void, Void, Void>{

			boolean flag=true;
			String info=null;
			@Override
			protected Void doInBackground(Void... params) {
				int stopResult=-1;
				// Strictly greater than 9, so version 9 itself goes through videoEndV8 together
				// with older versions.
				if(ION.version>9){
					WiFiJNI jni=new WiFiJNI();
					if(ION.version ==15){
						 stopResult=jni.sendVideoStop();
						if(stopResult<0){
							if(stopResult==-2){
								info = IonContext.remote_card_full;
							}else if(stopResult==-3){
								info = IonContext.remote_no_card;
							}else if(stopResult==-4){
								info = IonContext.remote_card_error;
							}else{
								info = IonContext.remote_error;
							}
						}else {
							info ="";
							
						}
						// Runs whatever the stop result was, clearing Remote.videoStartFlag and
						// setting Remote.isAdd.
						videoEndV10();
						
					}else{
						if(ION.hostFlag>0){
							 stopResult=jni.sendVideoStop();
							if(stopResult<0){
								if(stopResult==-2){
									info = IonContext.remote_card_full;
								}else if(stopResult==-3){
									info = IonContext.remote_no_card;
								}else if(stopResult==-4){
									info = IonContext.remote_card_error;
								}else {
									info = IonContext.remote_error;
								}
							}else {
								info ="";
							}
							videoEndV10();
						}else {
							IonUtil  util=new IonUtil();
							int rntVideoEnd = util.cameraStopVideoSPI();
							// Cleared before the result is checked, so the flag reads 0 even when
							// the stop fails.
							Remote.videoStartFlag = "0";
							// Results from 0 to 127 and any above 131 count as success; a negative
							// result is reported as a remote error.
							if (rntVideoEnd>-1) {
								if (rntVideoEnd == 128) {
									info = IonContext.remote_error;
								} else if (rntVideoEnd == 129) {
									info = IonContext.remote_card_full;
								}else if (rntVideoEnd == 130) {
									info = IonContext.remote_no_card;
								}else if (rntVideoEnd == 131) {
									info = IonContext.remote_card_error;
								} else {
									info = "";
								}
							} else {
								info = IonContext.remote_error;
							}
						}
					}
				}else{
					info = videoEndV8();
				}
				
				// If the stream is not open after the stop, openUVCV8 tries to reopen it and
				// blocks this background thread for 2 to 10 seconds; otherwise flag stays true.
				if(!Utils.checkOpenUvc()){
					flag=openUVCV8();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				myDialog.dismiss();
				if (!info.equals("")) {
					Toast toast = Toast.makeText(mActivity,info,Toast.LENGTH_LONG);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
				} else {
					
					if(new_status.getVisibility()==View.GONE){
						new_status.setVisibility(View.VISIBLE);
						mActivity.bleActionStatus = true;
					}
					
					msg.setVisibility(View.GONE);
					gallery_iv.setVisibility(View.VISIBLE);
					view_layout.setVisibility(View.VISIBLE);
					
					bleAction_status.setVisibility(View.VISIBLE);
					pageTab.setVisibility(View.VISIBLE);
					viewPager.setScrollable(true);
					timeplase_layout.setVisibility(View.GONE);

					stop_watch.setVisibility(View.GONE);
					watch.setVisibility(View.GONE);
					setting_layout.setVisibility(View.VISIBLE);
					record_start_layout.setVisibility(View.VISIBLE);
					record_video_end_layout.setVisibility(View.GONE);
					mActivity.recordStart=false;

					isPaused=true;
					timeUsedInsec=0;
					uiHandle.removeMessages(1);
				}
				// The preview restarts only when flag is true, and the two restart flags on Remote
				// are cleared together with it.
				if(flag){
					startDraw();
					Remote.usbStart=false;
					Remote.cameraRestart=false;
				}
			}
			
		}
		
		/**
		 * Starts recording along the same version split as VideoStopTask. With version 15 the JNI
		 * start reports 1, 2 and 3 for card full, no card and card error and only 0 as success,
		 * while other hosted versions report negative codes and treat any result of 0 or more as
		 * success.
		 */
		public class VideoStartTask extends AsyncTask<Void, Void, Void>{

			String info = "";
			boolean flag = false;
			@Override
			protected Void doInBackground(Void... params) {
				if(ION.version>9){
					WiFiJNI jni=new WiFiJNI();
					int startResult=0;
					if(ION.version ==15){
						startResult=jni.sendVideoStart();
						if(startResult==0){
							videoStartV10();
						}else if (startResult == 1) {
							info = IonContext.remote_card_full;
						}else if (startResult == 2) {
							info = IonContext.remote_no_card;
						}else if (startResult == 3) {
							info = IonContext.remote_card_error;
						}else{
							info = IonContext.remote_error;
						}
					}else{
						if(ION.hostFlag>0){
							startResult=jni.sendVideoStart();
							if(startResult>=0){
								videoStartV10();
							}else{
								if(startResult==-2){
									info = IonContext.remote_card_full;
								}else if(startResult==-3){
									info = IonContext.remote_no_card;
								}else if(startResult==-4){
									info = IonContext.remote_card_error;
								}else{
									info =IonContext.remote_error;
								}
							}
						}else{
							IonUtil  util=new IonUtil();
							int rntVideoStart = util.cameraStartVideoSPI();
							if (rntVideoStart>-1) {
								if (rntVideoStart == 128) {
									info = IonContext.remote_error;
								} else if (rntVideoStart == 129) {
									info = IonContext.remote_card_full;
								}else if (rntVideoStart == 130) {
									info = IonContext.remote_no_card;
								}else if (rntVideoStart == 131) {
									info = IonContext.remote_card_error;
								}else{
									// The IonUtil success path sets the same two Remote values
									// that videoStartV10 sets.
									Remote.stop = 2;
									Remote.videoStartFlag = "1";
								}
							} else {
								info = IonContext.remote_error;
							}
						}
					}
				}else{
					info = videoStartV8();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				myDialog.dismiss();
				if (!info.equals("")) {
					Toast toast = Toast.makeText(mActivity,info,Toast.LENGTH_LONG);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
				} else {
					
					gallery_iv.setVisibility(View.GONE);
					msg.setVisibility(View.VISIBLE);
					record_video_end.setClickable(true);
					bleAction_status.setVisibility(View.GONE);
					pageTab.setVisibility(View.INVISIBLE);
					viewPager.setScrollable(false);
					timeplase_layout.setVisibility(View.VISIBLE);

					stop_watch.setVisibility(View.GONE);
					watch.setVisibility(View.VISIBLE);
					setting_layout.setVisibility(View.INVISIBLE);
					record_start_layout.setVisibility(View.GONE);
					record_video_end_layout.setVisibility(View.VISIBLE);
					mActivity.recordStart=true;
					
					hourText.setText("00:");
					minText.setText("00:");
					secText.setText("00");

					startTime();
					isPaused=false;
					view_layout.setVisibility(View.GONE);
				}
			}
			
		}
	}
	
	@Override
	public void onDestroy() {
		mActivity.clickLand=false;
		timer.cancel();
		batteryHandler.removeCallbacks(batteryThread);
		stopDraw();
		// Passing null removes every pending message and callback of the adapter's handler, both
		// clock loops included.
		pageAdapter.uiHandle.removeCallbacksAndMessages(null);
		try {
			if(updateWifiStatus!=null){
				mActivity.unregisterReceiver(updateWifiStatus);
				updateWifiStatus=null;	
			}
			
			if(stopRecordVideo!=null){
				mActivity.unregisterReceiver(stopRecordVideo);
				stopRecordVideo=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		viewPager.populate();
	}
	
	/**
	 * Fires an HTTP GET to /uvc on a separate thread without waiting for it, then polls
	 * Utils.checkOpenUvc: after a fixed 2 second wait, up to 16 checks 500 ms apart. It returns
	 * true at the first passing check and false after all 16 fail, about 10 seconds in. It sleeps
	 * on the calling thread, and every caller here is a doInBackground.
	 */
	private boolean openUVCV8(){
		boolean flag=false;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL myFileURL = new URL("http://" + Const.ionHost() + "/uvc");
					conn = (HttpURLConnection) myFileURL.openConnection();
					System.out.println("" + System.currentTimeMillis());
					// A 500 ms connect limit; getResponseCode is what actually sends the request,
					// and both the code and the body are ignored.
					conn.setConnectTimeout(500);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					conn.getResponseCode();
				} catch (Exception ex) {
					ex.getStackTrace();
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}).start();
		
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		int count;
		for (count = 0; count < 16; count++) {
			if (Utils.checkOpenUvc()) {
				flag=true;
				break;
			} else {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// A logged count of 16 means every check failed.
		Log.e("start uvc", "count===" + count);
		return flag;
	}
	
	/**
	 * Marks recording as started in Remote's shared fields; the IonUtil and socket start paths set
	 * the same two values inline.
	 */
	private void videoStartV10(){
		Remote.stop = 2;
		Remote.videoStartFlag = "1";
	}
	/**
	 * Marks recording as stopped and sets Remote.isAdd.
	 */
	private void videoEndV10(){
		Remote.videoStartFlag = "0";
		Remote.isAdd = true;
	}
	/**
	 * Sends command 17 over a fresh socket to port 6667 and turns the five-byte reply into a
	 * message. When byte 0 reads e1, byte 4 is the reply code: 80 to 83 map to the four error
	 * messages and any other code marks recording started in Remote. A reply not starting with e1
	 * leaves info empty.
	 */
	private String videoStartV8(){
		String info="";
		Socket socket = null;
		try {
			Thread.sleep(200);
			socket = new Socket();
			SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(),6667);
			// The connect waits up to 20 seconds before throwing.
			socket.connect(remoteAddr, 20 * 1000);
			String[] hexString = connectionIONUVC(socket, 17);
			if (hexString != null) {
				int length_hexString = hexString.length;
				if (length_hexString <= 0 || length_hexString != 5) {
					info = "Connection failed";
				} else {
					if (hexString[0].toLowerCase().equals("e1")) {
						String replyCode = hexString[4];
						if (replyCode.equals("80")) {
							info = IonContext.remote_error;
						} else if (replyCode.equals("81")) {
							info = IonContext.remote_card_full;
						} else if (replyCode.equals("82")) {
							info = IonContext.remote_no_card;
						} else if (replyCode.equals("83")) {
							info = IonContext.remote_card_error;
						} else {
							Remote.stop = 2;
							Remote.videoStartFlag = "1";
						}
					} else {
						info = "";
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return info;
	}

	/**
	 * Same exchange as videoStartV8 with command 18; instead of setting Remote on a good reply, it
	 * clears Remote.videoStartFlag and sets Remote.isAdd after the exchange whatever the outcome.
	 */
	private String videoEndV8(){
		String info="";
		Socket socket = null;
		try {
			Thread.sleep(200);
			socket = new Socket();
			SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(),6667);
			socket.connect(remoteAddr, 20 * 1000);
			String[] hexString = connectionIONUVC(socket, 18);
			if (hexString != null) {
				int length_hexString = hexString.length;
				if (length_hexString <= 0 || length_hexString != 5) {
					info = "Connection failed";
				} else {
					if (hexString[0].toLowerCase().equals("e1")) {
						String replyCode = hexString[4];
						if (replyCode.equals("80")) {
							info = IonContext.remote_error;
						} else if (replyCode.equals("81")) {
							info = IonContext.remote_card_full;
						} else if (replyCode.equals("82")) {
							info = IonContext.remote_no_card;
						} else if (replyCode.equals("83")) {
							info = IonContext.remote_card_error;
						} else {
							System.out.println("");
						}
					} else {
						info = "";
					}
				}
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Remote.videoStartFlag = "0";
		Remote.isAdd = true;
		
		return info;
	}
	
	/**
	 * Tries to get the camera stream running before the first frame is drawn; onPostExecute starts
	 * streamThread whatever flag ends up as.
	 */
	public class GetDataTask extends AsyncTask<Void, Void, Void> {
		boolean flag = false;
		HttpURLConnection conn = null;
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if(ION.version >9){
				if (ION.version == 15) {
					if(Utils.checkOpenUvc()){
						flag = true;
					}else {
						flag = true;
					}
				}else{
					// With a host connection, getActionIntMode returning 2 counts as ready.
					// Otherwise openUVC is called and, when the battery query succeeds, the mode
					// is checked once a second, at most 8 times with 7 sleeps, with a further 2
					// second wait once it reads 2.
					if(ION.hostFlag>0){
						WiFiJNI jni=new WiFiJNI();
						jni.getBatteryStatus();
						if(jni.getActionIntMode()==2){
							flag = true;
						}else{
							if(jni.openUVC()>=0){
								int i=0;
								int batteryStatus=jni.getBatteryStatus();
								
								if(batteryStatus>=0){
									while(jni.getActionIntMode()!=2)
									{
										if(i>6){
											break;
										}
										try{
											Thread.sleep(1000);
											i++;
										}catch(InterruptedException ex){
											ex.printStackTrace();
										}
									}
									if(jni.getActionIntMode()==2 ){
										try{
											Thread.sleep(2000);
										}catch(InterruptedException ex){
											ex.printStackTrace();
										}
										flag=true;
									}
								}else{
									flag=true;
								}
							}else{
								// When openUVC fails, the stream still counts as open if
								// Utils.checkOpenUvc reports it open.
								if(Utils.checkOpenUvc()){
									flag = true;
								}else{
									flag=false;
								}
							}
							
						}
					}else{
						// Without a host connection, the HTTP trigger in openUVCV8 is tried only
						// when the stream is not open yet.
						if(Utils.checkOpenUvc()){
							flag = true;
						}else{
							flag=openUVCV8();
						}
					}
					
				}
			} else {
				// Versions up to 9 always use the HTTP trigger and its polling.
				flag=openUVCV8();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			streamHandler.post(streamThread);
		}
		
	}
	
	/**
	 * Bound to the looper of the thread that constructs the fragment, the main thread for a
	 * fragment, so streamThread may set view backgrounds directly.
	 */
	public Handler streamHandler = new Handler();
	/**
	 * Takes the latest frame from a new ImageSurfaceView and shows it as remote_surface's
	 * background, so the loop redraws up to 25 times a second; a null bitmap keeps the previous
	 * frame. Each startDraw posts another copy of this runnable, and stopDraw removes all of them.
	 */
	public Runnable streamThread = new Runnable() {
		@Override
		public void run() {
			ImageSurfaceView surfaceView = new ImageSurfaceView();
			Bitmap bitmap = surfaceView.drawImg();
			if (bitmap != null) {
				remote_surface.setBackground(new BitmapDrawable(bitmap));
			}
			streamHandler.postDelayed(this, 40); // a frame each 40 ms, not a busy main thread
		}
	};
	
	/**
	 * Writes a six-byte request, waits 100 ms, then reads into a five-byte buffer and returns it
	 * as two-digit hex strings, so a non-null result always has five entries. A single read may
	 * fill fewer than five bytes; the rest stay 0 and read as 00. Any exception, or a socket not
	 * reporting connected, returns null. Closing the streams here also closes the socket; callers
	 * still close it in finally.
	 */
	private String[] connectionIONUVC(Socket socket, int command) {

		DataOutputStream out = null;
		String[] hexString = null;
		try {
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			if (socket.isConnected()) {
				if (!socket.isOutputShutdown()) {
					// 0x5A 0x06 header, three zero bytes, then the command byte
					out.writeByte(0x5A);
					out.writeByte(0x06);
					out.writeByte(0x00);
					out.writeByte(0x00);
					out.writeByte(0x00);
					out.writeByte(command);
					out.flush();
				}
				Thread.sleep(100);
				DataInputStream input = new DataInputStream(socket.getInputStream());
				byte[] b = new byte[5];
				input.read(b);
				hexString = bytes2HexString(b);
				out.close();
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hexString;
	}

	/**
	 * Masks each byte with 0xFF so negative bytes become 0 to 255, then pads to two lowercase
	 * digits: byte -31 gives e1 and 5 gives 05. An empty array gives an empty result.
	 */
	public static String[] bytes2HexString(byte[] b) {
		String[] receive = new String[b.length];
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			receive[i] = hex;
		}
		return receive;
	}

	/**
	 * Removes every pending copy of streamThread, stopping the preview loop until startDraw posts
	 * it again.
	 */
	public void stopDraw() {
		streamHandler.removeCallbacks(streamThread);
	}
	
	public void startDraw() {
		streamHandler.post(streamThread);
	}
	
	/**
	 * Polls every 10 seconds while ION.isConnectionIONCamera holds. Each run starts a new thread
	 * for fetchBattery so the camera calls stay off the main thread; the first run that finds the
	 * camera disconnected does not reschedule, which ends the loop.
	 */
	public Handler batteryHandler = new Handler();
	public Runnable batteryThread = new Runnable() {
		@Override
		public void run() {
			if(ION.isConnectionIONCamera){
				Log.e("battery", "");
				new Thread(new Runnable() { // the camera's answer can be slow: not on the main thread
					@Override
					public void run() {
						fetchBattery();
					}
				}).start();
				batteryHandler.postDelayed(this, 10000);
			}else {
				Log.e("battery", "");
				batteryHandler.removeCallbacks(batteryThread);
			}
		}
	};
	
	/**
	 * Applies the same level-to-icon mapping as onCreateView; it runs on the main thread, which is
	 * where battery and the toast must be touched.
	 */
	@SuppressLint("ResourceAsColor")
	Handler uiHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (CacheDataUtils.battery) {
			case 5:
				battery.setCompoundDrawables(batteryHighDrawable, null, null, null);
				battery.setText(R.string.battery_h);
				break;
			case 4:
			case 3:
				battery.setCompoundDrawables(batteryMiddleDrawable, null, null, null);
				battery.setText(R.string.battery_m);
				break;
			case 2:
			case 1:
			case 0:
				battery.setCompoundDrawables(batteryLowDrawable, null, null, null);
				battery.setText(R.string.battery_l);
				Toast.makeText(mActivity, getResources().getString(R.string.battery_prompt), Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Leaves the landscape screen through land_back when the Wi-Fi state flag reads 0.
	 */
	private BroadcastReceiver updateWifiStatus=new BroadcastReceiver(){ 
		
		public void onReceive(Context context, Intent intent){
			if(WiFiConst.isConnectionWifi==0){
				land_back.performClick();
			}
		}
	};
	
	/**
	 * Resets the record page to idle the way a successful VideoStopTask does, but without a toast,
	 * marker, preview restart or changes to msg, gallery_iv and view_layout. It relies on
	 * record_start_layout and the watch views, which are set once the record page has been
	 * instantiated.
	 */
	private BroadcastReceiver stopRecordVideo=new BroadcastReceiver(){ 
		
		public void onReceive(Context context, Intent intent){
			bleAction_status.setVisibility(View.VISIBLE);
			pageTab.setVisibility(View.VISIBLE);
			viewPager.setScrollable(true);
			timeplase_layout.setVisibility(View.GONE);

			stop_watch.setVisibility(View.GONE);
			watch.setVisibility(View.GONE);
			setting_layout.setVisibility(View.VISIBLE);
			record_start_layout.setVisibility(View.VISIBLE);
			record_video_end_layout.setVisibility(View.GONE);
			mActivity.recordStart=false;

			isPaused=true;
			timeUsedInsec=0;
			pageAdapter.uiHandle.removeMessages(1);
		}
	};

	@SuppressLint("NewApi")
	public class CameraInfoTask extends AsyncTask<Void, Void, Void> {

		Socket socket = null;
        String info = "";
        boolean flag=true;
        ImageView single_snap;
		public CameraInfoTask(ImageView single_snap) {
        	this.single_snap = single_snap;
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Above 9 covers version 15 and the hosted JNI path; hostless versions above 9 and
				// version 9 itself use IonUtil, and versions below 9 use the socket.
				if (ION.version > 9) {
					if (ION.version == 15){
						WiFiJNI jni=new WiFiJNI();
						int shotResult=jni.sendCameraShot();
						if(shotResult==0){
							info="Photo captured";
							Remote.isAdd = true;
							Remote.camera_size = jni.getActionFreeCount();
						}else if (shotResult == 1) {
							info = IonContext.remote_card_full;
						}else if (shotResult == 2) {
							info = IonContext.remote_no_card;
						}else if (shotResult == 3) {
							info = IonContext.remote_card_error;
						}else{
							info = IonContext.remote_error;
						}
					} else {
						if(ION.hostFlag>0){
							WiFiJNI jni=new WiFiJNI();
							int shotResult=jni.sendCameraShot();
							if(shotResult>=0){
								info="Photo captured";
								Remote.isAdd = true;
								Remote.camera_size = jni.getActionFreeCount();
							}else{
								if(shotResult==-2){
									info = IonContext.remote_card_full;
								}else if(shotResult==-3){
									info = IonContext.remote_no_card;
								}else if(shotResult==-4){
									info = IonContext.remote_card_error;
								}else{
									info =IonContext.remote_error;
								}
							}
						}else{
							IonUtil util = new IonUtil();
							// result[0] of 1 means captured with result[1] as the new camera_size;
							// 0 means failed with result[1] holding a code from 128 to 131. A code
							// outside that range leaves info empty.
							int[] result =util.cameraShotSPI();
							if (result[0] == 0) {
								int errorCode = result[1];
								if (errorCode == 128) {
									info = IonContext.remote_error;
								} else if (errorCode == 129) {
									info = IonContext.remote_card_full;
								} else if (errorCode == 130) {
									info = IonContext.remote_no_card;
								} else if (errorCode == 131) {
									info = IonContext.remote_card_error;
								}
							} else if (result[0] == 1) {
								Remote.camera_size = result[1];
								info="Photo captured";
								Remote.isAdd = true;
							}
						}
					}
				} else if (ION.version == 9) {
					IonUtil util = new IonUtil();
					int[] result = util.cameraShotSPI();
					if (result[0] == 0) {
						int errorCode = result[1];
						if (errorCode == 128) {
							info = IonContext.remote_error;
						} else if (errorCode == 129) {
							info = IonContext.remote_card_full;
						} else if (errorCode == 130) {
							info = IonContext.remote_no_card;
						} else if (errorCode == 131) {
							info = IonContext.remote_card_error;
						}
					} else if (result[0] == 1) {
						Remote.camera_size = result[1];
						info = "Photo captured";
						Remote.isAdd = true;
					}
				} else {
					// Socket path for versions below 9, sending command 19 and reading the same
					// five-byte reply format as the video commands.
					socket = new Socket();
					SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
					socket.connect(remoteAddr, 20 * 1000);
					String[] hexString = connectionIONUVC(socket, 19);
					if (hexString != null) {
						int length_hexString = hexString.length;
						if (length_hexString <= 0 || length_hexString != 5) {
							info = "Connection failed";
						} else {
							if (hexString[0].toLowerCase().equals("e1")) {
								String replyCode = hexString[4];
								if (replyCode.equals("80")) {
									info = IonContext.remote_error;
								} else if (replyCode.equals("81")) {
									info = IonContext.remote_card_full;
								} else if (replyCode.equals("82")) {
									info = IonContext.remote_no_card;
								} else if (replyCode.equals("83")) {
									info = IonContext.remote_card_error;
								} else {
									// Bytes 1 to 4 are combined big-endian into the size: 00 01 02
									// 03 gives 66051.
									int photoSize = (Integer.parseInt(hexString[1], 16) << 24)
											| (Integer.parseInt(hexString[2], 16) << 16)
											| (Integer.parseInt(hexString[3], 16) << 8)
											| (Integer.parseInt(hexString[4], 16));
									Remote.camera_size = photoSize;
									info = "Photo captured";
									Remote.isAdd = true;
								}
							} else {
								info = "Unknown error";
							}
						}

					} else {
						info = "Remote network error";
					}
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (socket != null) {
						socket.close();
						socket = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Reset so the result below reflects only the stream check that follows the capture.
			flag=false;
			if(Utils.checkOpenUvc()){
				flag=true;
			}else {
				flag=openUVCV8();
			}
			
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			single_snap.setClickable(true);
			myDialog.dismiss();
			if(new_status.getVisibility()==View.GONE){
				new_status.setVisibility(View.VISIBLE);
				mActivity.bleActionStatus = true;
			}
			
			if(flag){
				Remote.usbStart=false;
				Remote.cameraRestart=false;
				startDraw();
			}
			
			if (!info.equals("")) {
				if(ION.version==15&&info.equals("Photo captured")){
					Toast toast = Toast.makeText(mActivity,info+"\n"+IonContext.ion3_msg,Toast.LENGTH_LONG);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
				}else if(info.equals("Photo captured")){
					Toast toast = Toast.makeText(mActivity,info,Toast.LENGTH_LONG);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
				}
			}

		}

	}
	
	/**
	 * Runs on a worker thread started by batteryThread. Reads the version first while it is still
	 * -1, then, for version 15 only, maps the camera's percentage into the CacheDataUtils.battery
	 * bucket and stores the second host-info entry in Const.recordState. Exceptions are logged and
	 * the cached level stays as it was.
	 */
	public void fetchBattery(){
		
		try{
			IonUtil  util=new IonUtil();
			if(ION.version==-1){
				util.getVersion();
			}
			if(ION.version ==15){
				WiFiJNI jni=new WiFiJNI();
				int chargeStatus=jni.getBatteryStatus();
				if(chargeStatus>=0){
					int batteryLevel = (Integer) jni.getHostInfo()[0];
					// Buckets: above 70 gives 5, 21 to 70 gives 4, 11 to 20 gives 2, 10 or less
					// gives 0; for example 45 gives 4, which the battery views show as middle.
					if (batteryLevel > 70) {
						CacheDataUtils.battery=5;
		            } else if (batteryLevel > 20 && batteryLevel <= 70) {
		            	CacheDataUtils.battery=4;
		            } else if (batteryLevel > 10 && batteryLevel <= 20) {
		            	CacheDataUtils.battery=2;
		            } else if (batteryLevel <= 10) {
		            	CacheDataUtils.battery=0;
		            }
					Const.recordState=(Integer)jni.getHostInfo()[1];
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	 }
}
