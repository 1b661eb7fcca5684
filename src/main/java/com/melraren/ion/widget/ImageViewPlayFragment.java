/*
 * Fragment that shows a live camera picture by polling frames onto an ImageView and, for version
 * 15, also polls battery and record state. onCreateView inflates the layout, then initComponent
 * sizes the picture to the stream's aspect ratio and starts streamThread, which takes a bitmap
 * from ImageSurfaceView and reposts itself every 40 ms on the main-thread Handler. stopDraw ends
 * that loop from onPause and the close button; onDestroyView ends the battery loop. The host must
 * be a SettingPortraitActivity and the dialog passed in must be non-null, since onAttach cancels
 * it.
 */
package com.melraren.ion.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.action.wifi.WiFiJNI;
import com.melraren.SettingPortraitActivity;
import com.melraren.ion.utils.Const;
import com.melraren.ion.utils.ION;
import com.melraren.ion.utils.ImageSurfaceView;
import com.melraren.ion.utils.IonUtil;
import com.melraren.snapcam.task.CloseVideoCallback;
import com.melraren.utils.CacheDataUtils;
import com.melraren.widget.NineView;
import com.ion.ioncamera.R;

@SuppressLint("ValidFragment")
public class ImageViewPlayFragment extends Fragment implements View.OnClickListener {
	    public NineView nine_view;
		ImageView remote_surface;
       

		private int screenWidth;
		private int screenHeight;
		
		private ImageView close_video;
		private ImageView full_screen;
		RelativeLayout parent_video_layout;
		RelativeLayout video_layout;
		TextView msg;
		/**
		 * Static, so each constructor call overwrites it for all instances; the last fragment
		 * created wins.
		 */
		public static int device_type = 0;
		CloseVideoCallback callback;
		AlertDialog dialog;

		@SuppressLint("ValidFragment")
		public ImageViewPlayFragment(int device_type,AlertDialog dialog, CloseVideoCallback callback) {
			super();
			this.device_type = device_type;
			this.callback = callback;
			this.dialog = dialog;
		}

		SettingPortraitActivity mActivity = null;
		
		public void stopView() {
			callback.close();
		}
		
		@Override
		public void onAttach(Activity activity) {
			// Throws ClassCastException if attached to any other activity type.
			mActivity = (SettingPortraitActivity) activity;
			super.onAttach(activity);
			dialog.cancel();
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Lifts StrictMode checks for the calling main thread, so disk or network calls made
			// there are not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			// Battery polling starts only for version 15 and runs until the camera is disconnected
			// or the view is destroyed.
			if(ION.version == 15){
				batteryHandler.post(batteryThread);
			}
		}

		LayoutInflater inflater = null;
		LinearLayout rootView;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			this.inflater = inflater;
			this.rootView = (LinearLayout) inflater.inflate(
					R.layout.imageview_video, null);
			this.close_video = (ImageView) rootView.findViewById(R.id.close_video);
			video_layout = (RelativeLayout)rootView.findViewById(R.id.video_layout);
			full_screen = (ImageView) rootView.findViewById(R.id.full_screen);
			
			this.parent_video_layout = (RelativeLayout)rootView.findViewById(R.id.parent_video_layout);
			msg = (TextView)rootView.findViewById(R.id.msg);
			
			full_screen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Ignored while recording; onPause is called directly to stop the frame loop
					// before the orientation changes.
					if (!mActivity.recordStart) {
						mActivity.clickLand = true;
						mActivity.toggleOrientation();
						onPause();
					}

				}
			});

			close_video.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Frames stop before the callback runs, so no further frame is posted onto
					// this view.
					stopDraw();
					callback.close();
				}
			});

			initComponent();
			return rootView;

		}

		private void initComponent() {
			DisplayMetrics dm = new DisplayMetrics();
			dm = getResources().getDisplayMetrics();

			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
			

			nine_view = (NineView) rootView.findViewById(R.id.nine_view);
			remote_surface = (ImageView) rootView.findViewById(R.id.remote_surface);
			
			if(ION.version == 15){
				// scale the 848x480 stream to fit the screen
				float wScale = screenWidth / 848.0F;
				float hScale = screenHeight / 480.0F;
				
				// Keeps the smaller scale so the whole frame fits: on a 1080x1920 screen 1080/848
				// is about 1.27 and 1920/480 is 4, so the height becomes 480 times 1.27, about 611
				// px.
				if (wScale > hScale) {
					wScale = hScale;
				}else if (wScale < hScale) {
					hScale = wScale;
				}
				
				// Width fills the parent and only the height follows the scale; both views share
				// this one params object.
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(int) (480.0F  * hScale));
				
				param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				remote_surface.setLayoutParams(param);
		        nine_view.setLayoutParams(param);
		        streamHandler.post(streamThread);
			}else{
				// scale the 320x240 stream to fit the screen
				float wScale = screenWidth / 320.0F;
				float hScale = screenHeight / 240.0F;
				
				// Same rule: 1080x1920 gives 3.375 against 8, so the height is 240 times 3.375,
				// 810 px.
				if (wScale > hScale) {
					wScale = hScale;
				}else if (wScale < hScale) {
					hScale = wScale;
				}
				
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(int) (240.0F  * hScale));
				
				param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				remote_surface.setLayoutParams(param);
		        nine_view.setLayoutParams(param);
		        streamHandler.post(streamThread);
			}
				
		}
		
		public Handler streamHandler = new Handler();
		public Runnable streamThread = new Runnable() {

			@Override
			public void run() {
				// A new ImageSurfaceView each tick; a null bitmap leaves the last frame on screen.
				ImageSurfaceView imageSurfaceView = new ImageSurfaceView();
				Bitmap bitmap = imageSurfaceView.drawImg();

				if (bitmap != null) {
					remote_surface.setImageBitmap(bitmap);
				}
				streamHandler.postDelayed(this, 40); // a frame each 40 ms, not a busy main thread
			}
		};
		
		public void stopDraw() {
			// Removes every pending post of streamThread, so one call ends the loop however many
			// chains are queued.
			streamHandler.removeCallbacks(streamThread);
		}
		
		/**
		 * Posting while the loop already runs starts a second chain, doubling the frame rate until
		 * stopDraw.
		 */
		public void startDraw() {
			streamHandler.post(streamThread);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			default:
				break;
			}
		}
		
		
		public Handler batteryHandler = new Handler();
		public Runnable batteryThread = new Runnable(){

			@Override
			public void run() {
				// Once disconnected the runnable does not repost, so polling stops for the rest of
				// this fragment's life.
				if(ION.isConnectionIONCamera){
					Log.e("battery","");
					new Thread(new Runnable() { // the camera's answer can be slow: not on the main thread
						@Override
						public void run() {
							fetchBattery();
						}
					}).start();
					// Reposted every 10 s whether or not the previous fetch thread has finished.
					batteryHandler.postDelayed(this, 10000);
				}else{
					Log.e("battery","");
					batteryHandler.removeCallbacks(this);
				}
			}
		};

		
		public void displayMsgUI(){
			parent_video_layout.setVisibility(View.GONE);
			msg.setVisibility(View.VISIBLE);
		}
		
		public void displayVideoUI(){
			parent_video_layout.setVisibility(View.VISIBLE);
			msg.setVisibility(View.GONE);
		}

		@Override
		public void onPause() {
			stopDraw();
			super.onPause();
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			batteryHandler.removeCallbacks(batteryThread);
		}
		
		public void fetchBattery(){
			// Runs on the background thread started by batteryThread; any exception, including a
			// failed Integer cast, is printed and leaves the cached values unchanged.
			try{
				IonUtil util = new IonUtil();
				
				if(ION.version==-1){
					util.getVersion();
				}

				if(ION.version == 15){
					WiFiJNI jni = new WiFiJNI();
					int charge_status = jni.getBatteryStatus();
					// A negative status skips both updates. Level mapping: above 70 gives 5, 21 to
					// 70 gives 4, 11 to 20 gives 2, 10 or less gives 0; a reading of 15 yields 2.
					if (charge_status>=0) {
						int battery = (Integer)jni.getHostInfo()[0];
						if(battery>70){
							CacheDataUtils.battery = 5;
						}else if(battery>20 && battery <= 70 ){
							CacheDataUtils.battery = 4;
						}else if(battery>10 && battery <= 20 ){
							CacheDataUtils.battery = 2;
						}else if(battery<=10){
							CacheDataUtils.battery = 0;
						}
						
						// getHostInfo is called a second time here, so the record state comes from
						// a separate query to the device.
						Const.recordState = (Integer)jni.getHostInfo()[1];
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

}
