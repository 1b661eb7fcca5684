/*
 * Hosts a live video view for the activity: it builds a UDP listen URL and hands it to a
 * ViewController that drives a player bound to a SurfaceView and a GLSurfaceView. onAttach resets
 * the shared ApplicationConst stream state, and onCreateView inflates the layout, builds the
 * player view in initComponent, then starts playback in setData. Player status messages arrive on
 * the handler, which resizes the views, stops playback, or turns error codes into a close through
 * the callback. isStopped and stopFlag together decide whether onForeground reinitializes the
 * player after onBackground paused it.
 */
package com.melraren.snapcam.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.h264dec.display.AndroidVideoWindowImpl;
import com.melraren.SettingPortraitActivity;
import com.melraren.snapcam.task.CloseVideoCallback;
import com.melraren.widget.NineView;
import com.ion.ioncamera.R;
import com.raltania.meidaplayer.BaseMiedaStatus;
import com.raltania.meidaplayer.SkyLightPlayerView;
import com.raltania.meidaplayer.ViewController;
import com.raltania.stream.ApplicationConst;
import com.raltania.stream.ManageDataThread;
import com.raltania.stream.MediaPlayThread;
import com.raltania.stream.VideoFrameInfo;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

/**
 * Lint's ValidFragment check is suppressed because the only constructor takes arguments, while a
 * Fragment the system recreates needs a public no-argument one.
 */
@SuppressLint("ValidFragment")
public class VideoPlayFragment extends Fragment implements ViewController.OnErrorOccur,View.OnClickListener {

	private int videoFrameType = 0;
	private static final int VIDEOSIZECHANGE = 0x20;
	private static final int ERROR_STREAM = 0xf2;
	private static final int STOP_STREAM = 0xf1;
	boolean iFlag = false;
	private String serviceIP = com.melraren.utils.Keys.snapHost();
	private int port = 8765;
	
	private int rtspPort = 554;
	
	private String url;
	private String rtspUrl = "rtsp://" + com.melraren.utils.Keys.snapHost() + ":" + rtspPort + "/live";
	private int decoderFlag = 0;
	private GLSurfaceView glSurfaceView;
	private SkyLightPlayerView mSkyLightPlayerView;
	private ViewController mViewController;
	private BaseMiedaStatus mediaStatus;
	private SurfaceView surfaceView;
	
	private AndroidVideoWindowImpl mAndroidVideoWindowImpl;
	private int screenWidth, screenHeight;
	private int videoWidth, videoHeight;
	
	private ImageView close_video, full_screen;
	private boolean isOnPause;
	private boolean foreground;
	private String netWorkType;
	private boolean isStopped = false;
	private boolean isDialogShown = false;
	/**
	 * Index 0 becomes 1 when playback is stopped by message 4 or a fatal error code, which keeps
	 * onBackground from pausing. Index 1 becomes 1 when onBackground pauses a playing stream and
	 * is reset to 0 on those stops, so onForeground only restarts after a background pause.
	 */
	private int []stopFlag=new int[]{0,0};
	
	
	private boolean isFirstPlay = false;
	InetAddress address;
	byte[] Name;
	byte[] SSRC;
	DatagramSocket videoServiceSocket;
	// 图传服务器的地址。
	InetSocketAddress p2pServerAddress;

	SettingPortraitActivity mActivity = null;
	LayoutInflater inflater = null;

	RelativeLayout rootView;// 总的view
	public NineView nine_view;// 视频显示
	

	HashMap<Integer, VideoFrameInfo> videoFrame;

	MediaPlayThread mediaPlay;
	
	private ManageDataThread thread = null;
	int sameSeqNo = -1;
	int countNo = 0;
	boolean firstData = true;
	boolean stop = false;
	int rtpNo = 0;
	private int maxRtpNo = -1;

	/**
	 * Receives the status messages of the BaseMiedaStatus objects created with this handler in
	 * onCreateView and onForeground.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VIDEOSIZECHANGE:// 视频尺寸改变
				if (dialog != null)
					dialog.dismiss();
				// obj must be an int[] of {width, height}; one params object is applied to all
				// three views so they stay stacked and centred at the video size, e.g. 1280 by 720
				// centred in the parent.
				int[] size = (int[]) msg.obj;
				videoWidth = size[0];
				videoHeight = size[1];
				Log.d("marller", "VIDEOSIZECHANGE GLSurfaceView's size:width-->"
						+ videoWidth + ",height-->" + videoHeight);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
				
				param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				glSurfaceView.setLayoutParams(param);
				surfaceView.setLayoutParams(param);
				nine_view.setLayoutParams(param);
				break;
			// These codes, along with ERROR_STREAM, are accepted and ignored.
			case 2:
			case 5:
			case 64:
			case 128:
			case ERROR_STREAM:
				break;
			case 7:
				if(!isStopped){
					
				}				
				break;
			case 4:
				//停止
				stopPlay();
				// Marks an explicit stop: onBackground will not pause, and onForeground will not
				// restart because stopFlag[1] is 0.
				stopFlag[0]=1;
				stopFlag[1]=0;
				break;		
			case 112:
				// obj's text must hold an '=' followed by an integer, e.g. "code=-1001" gives
				// -1001; without an '=' the index throws, and a non-numeric tail throws
				// NumberFormatException.
				int errorCode = Integer.parseInt(msg.obj.toString().split("=")[1]);	
				handleErrorMessage(errorCode);
				break;
			case STOP_STREAM:
				Log.d("marller", "0xF1");
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

	};

	/**
	 * The dialog is dismissed on the first size change, and the callback is invoked whenever
	 * playback is closed.
	 */
	public VideoPlayFragment(AlertDialog dialog, CloseVideoCallback callback) {
		this.callback = callback;
		this.dialog = dialog;
	}

	CloseVideoCallback callback;
	AlertDialog dialog;

	/**
	 * Performs the same steps as the close button: stops the player, resets decoderFlag, clears
	 * the shared rtpNoMap, clears the threadRun flag that onAttach sets, then notifies the
	 * callback.
	 */
	public void stopView() {
		stopPlay();
		decoderFlag = 0;
		stop = true;
		ApplicationConst.rtpNoMap.clear();
		ApplicationConst.threadRun=false;
		callback.close();

	}

	@Override
	public void onAttach(Activity activity) {
		// The ApplicationConst collections and counters are static and shared, so they are cleared
		// here before each attach to drop frames and sequence numbers left by an earlier session.
		ApplicationConst.threadRun=true;
		ApplicationConst.rtpNoMap.clear();
		ApplicationConst.lostSeqNo.clear();
		ApplicationConst.videoFrame.clear();
		ApplicationConst.jumpRtpNo.clear();
		ApplicationConst.playRtpNo=-1;
		ApplicationConst.calRtpNo=-1;
		ApplicationConst.maxRtpNo=-1;
		// The cast throws ClassCastException if the fragment is attached to any other activity.
		mActivity = (SettingPortraitActivity) activity;
		videoFrame = ApplicationConst.videoFrame;
		url = "udp://@:" + port;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = (RelativeLayout) inflater.inflate(R.layout.video_view, null);		 
		mViewController = new ViewController();
		
		// view init
		glSurfaceView = (GLSurfaceView) rootView.findViewById(R.id.glSurfaceView);
		surfaceView = (SurfaceView) rootView.findViewById(R.id.surfaceView);
		// Places the plain SurfaceView above the window and the GL view in z-order.
		surfaceView.setZOrderOnTop(true);
		surfaceView.setZOrderMediaOverlay(true);		
		// 状态变化监听
		mediaStatus = new BaseMiedaStatus(handler);
		// 关闭视频
		close_video = (ImageView) rootView.findViewById(R.id.close_video);

		// 全屏
		full_screen = (ImageView) rootView.findViewById(R.id.full_screen);
		full_screen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while the activity is recording; otherwise it flips orientation and
				// calls onPause directly, which stops playback if it is playing.
				if (!mActivity.recordStart) {

					mActivity.clickLand = true;					
					mActivity.toggleOrientation();
					onPause();
				}
			}
		});

		// 关闭视频
		close_video.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopPlay();
				decoderFlag = 0;
				stop = true;
				ApplicationConst.rtpNoMap.clear();
				ApplicationConst.threadRun=false;
				callback.close();
			}
		});
		initComponent();
		setData();
		return rootView;
	}

	private void initComponent() {
		// view加载
		mSkyLightPlayerView = new SkyLightPlayerView(surfaceView, glSurfaceView) {
			@Override
			public void onForeground() {
				Log.d("marller", "onForeground");			
				if (!isFirstPlay) {
					mViewController.resetSurface(mSkyLightPlayerView);					
					// Restarts only after a stop that followed a background pause; a fresh
					// BaseMiedaStatus on the same handler replaces the old one before the player
					// is rebuilt with the saved screen size and decoderFlag.
					if (isStopped&&stopFlag[1]==1) {						
						if(mViewController!=null && !TextUtils.isEmpty(url)){						
							mediaStatus=null;
							mediaStatus = new BaseMiedaStatus(handler);
							mViewController.initMediaPlayer(mActivity,screenWidth, screenHeight, mediaStatus,mSkyLightPlayerView,url, decoderFlag);
							isStopped = false;
						}
					}
				}
			}

			@Override
			public void onBackground() {
				Log.d("marller", "onBackground");

				Log.d("marller", "foreground = " + foreground + ",stopFlag[0] = "
						+ stopFlag[0] + ",isPlaying = " + mViewController.isPlaying());
				
				// Pauses only when not in the foreground, not explicitly stopped, playing, and
				// isOnPause is set; stopFlag[1] then lets onForeground restart.
				if (!foreground) {		
					if(stopFlag[0]!=1){
						if (mViewController.isPlaying()){
							if(isOnPause){
								mViewController.onPause();
								stopFlag[1]=1;
							}
						}
					}
				}
				if (!isFirstPlay) {
					mViewController.lockSurface();
				}
			}
		};
		// These pixel sizes are passed to initMediaPlayer here and again on restart.
		DisplayMetrics display = getResources().getDisplayMetrics();
		screenWidth = display.widthPixels;
		screenHeight = display.heightPixels;
		
		nine_view = (NineView) rootView.findViewById(R.id.nine_view);
	

		// The window wrapper is initialized before being given to the player view, which then
		// renders through glSurfaceView.
		mAndroidVideoWindowImpl = new AndroidVideoWindowImpl(glSurfaceView);
		mAndroidVideoWindowImpl.init();
		mSkyLightPlayerView.setAndroidVideoWindowImpl(mAndroidVideoWindowImpl);
	}

	private void setData() {
		// Must run after initComponent, because it needs mSkyLightPlayerView and the screen size;
		// registers this fragment for onErrorCodeChanged.
		mViewController.setOnErrorOccur(this);
		isOnPause = false;
		surfaceView.dispatchWindowVisibilityChanged(View.GONE);
		mViewController.initMediaPlayer(mActivity,screenWidth, screenHeight, mediaStatus,mSkyLightPlayerView,url, decoderFlag);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	public void onErrorCodeChanged(int errorIndex) {
		String info = "";
		// Known codes map to string resources, with -1103 and -1104 sharing one; any other code
		// leaves info empty and nothing is printed.
		switch (errorIndex) {
		case -1100:
			info = getResources().getString(R.string.error_option);
			break;
		case -1102:
			info = getResources().getString(R.string.error_illegal_arg);
			break;
		case -1101:
			info = getResources().getString(R.string.error_no_prepared);
			break;
		case -1103:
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

	private void  handleErrorMessage(int errorCode){
		boolean isMessage = false;
		// Each listed code closes through the callback; -1001, -1003 and -1020 first stop playback
		// and set stopFlag as message 4 does, and unlisted codes are ignored.
		switch (errorCode) {
        case -1000:
        	isMessage=true;
            break;
        case -1001:
        	isMessage=true;
        	stopPlay();
        	stopFlag[0]=1;
        	stopFlag[1]=0;
            break;
        case -1002:
        	isMessage=true;
            break;
        case -1003:
        	isMessage=true;
        	stopPlay();
        	stopFlag[0]=1;
        	stopFlag[1]=0;
            break;
        case -1004:
        	isMessage=true;
            break;
        case -1005:
        	isMessage=true;
            break;
        case -1020:
        	isMessage=true;
        	stopPlay();
        	stopFlag[0]=1;
        	stopFlag[1]=0;
            break;
        case -1050:
        	isMessage = true;
            break;
        default:
            break;
    }

		if(isMessage)
			callback.close();
	
	}
	
	private void stopPlay() {
		// isStopped is set before stopping, and onForeground checks it to decide on a restart.
		isStopped = true;
		mViewController.stop();
		surfaceView.dispatchWindowVisibilityChanged(View.GONE);
	}

	@Override
	public void onPause() {
		// mViewController is null until onCreateView runs; resetting decoderFlag means a later
		// initMediaPlayer call receives 0.
		if (mViewController != null&& mViewController.isPlaying()) {
			stopPlay();
			decoderFlag = 0;
		}
		Log.e("VideoPlayFragment onPause","===============");
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
