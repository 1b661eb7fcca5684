/*
 * Shows one gallery item passed in the launching intent: its capture date, time and size, with
 * share and delete actions, and either a scaled still picture or an in-place video player.
 * onCreate reads the extras through init, then either initGallery draws a cached frame or the
 * player is built by initComponent and started by setData. Player events arrive as messages on
 * handler from BaseMiedaStatus and drive the seek bar, the controls and the stop state, while
 * runnables poll the controller every 500 ms. Lifecycle callbacks and three broadcast receivers
 * share the stopFlag, isStopped, isDirectSeek and isOnPause flags to decide whether leaving the
 * screen pauses, stops or later restarts playback.
 */
package com.melraren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.h264dec.display.AndroidVideoWindowImpl;
import com.melraren.snapcam.widget.DragImageView;
import com.melraren.snapcam.widget.stickygridheaders.GridItem;
import com.melraren.snapcam.widget.stickygridheaders.NativeImageLoader;
import com.melraren.utils.Keys;
import com.ion.ioncamera.R;
import com.raltania.meidaplayer.BaseMiedaStatus;
import com.raltania.meidaplayer.CaptureFirstFrame;
import com.raltania.meidaplayer.NetWorkChangeDialog;
import com.raltania.meidaplayer.SkyLightPlayerView;
import com.raltania.meidaplayer.Utils;
import com.raltania.meidaplayer.ViewController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GalleryVideoPlayActivity extends Activity implements View.OnTouchListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, ViewController.OnErrorOccur {
    
    
    private ImageView btn_full_screen;
    private RelativeLayout parent_layout;
    private SkyLightPlayerView mSkyLightPlayerView;
    private GLSurfaceView glSurfaceView;
    private ViewController mViewController;
    
    private ImageView btn_play_pause;
    private TextView tv_postion;
    private TextView tv_duration;
    private SeekBar btn_playing_progress;
    private SurfaceView surfaceView;
    private Surface surface;
    private BaseMiedaStatus mediaStatus;
    private int screenWidth;
    private int screenHeight;
    private int playerWidth;
    private int playerHeight;
    private LinearLayout video_layout;
    private PhoneStateReceiver mPhoneStateReceiver;
    
    private String url;
    private boolean isPortrait = true;
    private int videoWidth;
    private int videoHeight;
    /**
     * Passed unchanged to every initMediaPlayer call; onActivityResult can replace it from the
     * "decodeflag" extra, and onDestroy puts it back to 0.
     */
    private int decoderFlag = 0;
    private AudioManager audioManager;
    /**
     * Length reported by the controller when message 7 arrives; a value of 0 or less is treated as
     * unknown, which hides the seek bar and play button in showControls and makes isDirectSeek
     * true. stopPlay resets it to 0.
     */
    private long duration;
    
    /**
     * Flipped by each ACTION_DOWN in onTouch to alternate between hideControls and showControls.
     */
    private boolean isVisible = true;
    /**
     * True after stopPlay; a play click then builds a new player instead of calling pause, and
     * message 7 skips showing controls while it is set.
     */
    private boolean isStopped = false;
    
    /* used to judge whether New network connection or not */
    private boolean isDialogShown = false;
    
    /* control progress bar */
    private int[] stopFlag = new int[] {0,0};
    
    /* to judge progress bar is changing or not */
    private boolean isSeekBarChanging = false;
    
    /* whether on resume and tap seek bar to play or not */
    private boolean isFirstPlay = false;

    /* on screen off or screen on ,whether first seek position play or start play */
    private boolean isDirectSeek = false;
    
    /* current screen width ,height */
    private int window_height , window_width;
    
    /**
     * Assigned only in initGallery, so it holds a view only when the item was opened in picture
     * mode.
     */
    DragImageView gallery;
    /**
     * Deserialized from the "data" extra in init; its type (0 picture, 1 video), path, name, size,
     * create time and download status drive the whole screen.
     */
    GridItem data;
    TextView ymd_tv , hms_tv , size_tv;
    Intent intent;
    Bundle bundle;
    ImageView title_bar_back;
    ImageView share;
    ImageView delete;
    private Context context;
    private int currentPosition;
    //status bar height
    private int statusBarHeight;
    private ViewTreeObserver viewTreeObserver;

    /**
     * Switches the screen from picture to player on message 1 and closes it on message 3.
     */
    Handler updateUI = new Handler(){
    	public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Only video items (type 1) get a first frame captured and a player started; other
				// types leave the picture as it is.
				if (data.getType() == 1) {
					String path = data.getPath();
					// Same cache name as in initGallery, built from the hash of the item's path,
					// so a frame saved here is the one found there the next time.
					final File file = new File(Keys.FileSourceCACHE + "/" + path.hashCode());

					CaptureFirstFrame mCaptureFirstFrame = new CaptureFirstFrame() {
					    @Override
					    public void getUrlCallBack(int statusCode, String description) {
					    	String pic = file.getPath() + ".png"; // where getPicFromUrl below writes the frame
					    	NativeImageLoader loader = NativeImageLoader.getInstance();
					    	// A status code of 0 means the frame file was written; on any other
					    	// code only the log line below runs.
					    	if (statusCode==0) {
					    		File frame = new File(pic);
					    		// The frame is moved from the .png name onto the cache name
					    		// without extension, which is the name initGallery and the
					    		// thumbnail cache look up.
					    		frame.renameTo(file);
	        					//thumbnail size
		        				Point mPoint = new Point(354, 300);
	        				    // Thumbnail decoded at 354 by 300 and stored in the shared memory
	        				    // cache under the cache file's path, so grid cells can reuse it.
	        				    Bitmap mBitmap = loader.decodeThumbBitmapForFile(
	        								file.getPath(), mPoint == null ? 0 : mPoint.x, mPoint == null ? 0 : mPoint.y);
        				    	loader.addBitmapToMemoryCache(file.getPath(), mBitmap);
        				    	
        				    	
        				    	// A second, screen-width copy is decoded for the large view and
        				    	// handed to the view's own queue through post, because the
        				    	// callback may not run on the main thread.
        				    	final Bitmap bmp = ReadBitmapById (GalleryVideoPlayActivity.this , file, window_width, window_height);
        				    	 gallery.post(new Runnable() {
		        						@Override
		        						public void run() {
		        							gallery.setImageBitmap(bmp);
		        						}
		        					});
					    	}
					        Log.d("getUrlCallBack", "statusCode-->"+statusCode+",description" + description);
					    }
					};
					// Asks for a frame from the local video file, written to the .png name that
					// the callback above reads.
					mCaptureFirstFrame.getPicFromUrl(url, file.getPath()
							+ ".png", 0, 10000);

					// From here the steps match the downloaded branch of onCreate: the controller,
					// both surfaces and a BaseMiedaStatus bound to handler must exist before
					// initComponent and setData use them.
					video_layout.setVisibility(View.VISIBLE);
					mViewController = new ViewController();
					glSurfaceView = (GLSurfaceView) findViewById(R.id.glSurfaceView);
					surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
					surfaceView.setZOrderOnTop(true);// 设置画布 始终处于最顶层
					surfaceView.setZOrderMediaOverlay(true);// 设置画布 始终处于最顶层
					mediaStatus = new BaseMiedaStatus(handler);
					initComponent();
					setData();
					surfaceView.dispatchWindowVisibilityChanged(View.VISIBLE);
				}
				break;
			case 3:
				GalleryVideoPlayActivity.this.finish();
				break;
			default:
				break;
			}
    	};
    };
    /* presend the handler , communicate with the thread of glsurfaceview which created when create videoplayer */
    private Handler handler = new Handler(){
        // Message codes come from the BaseMiedaStatus built with this handler and from the
        // receivers in this class, and every case runs on the main thread, so the views can be
        // touched directly.
        public void handleMessage(android.os.Message msg){
            switch (msg.what) {
            case 9:
                // While code 9 is active the seek bar is locked, and recordRunnable locks it again
                // every 500 ms until code 16 removes it.
                btn_playing_progress.setClickable(false);
                btn_playing_progress.setEnabled(false);
                btn_playing_progress.setFocusable(false);
                post(recordRunnable);
                
                break;
            case 16:
				btn_playing_progress.setClickable(true);
				btn_playing_progress.setEnabled(true);
				btn_playing_progress.setFocusable(true);
				
				GalleryVideoPlayActivity.this.handler
						.removeCallbacks(recordRunnable);
				break;
            case 7:
                // Code 7 comes once the player has its length: the seek bar range becomes that
                // length, so progress values and seekTo positions share the controller's units.
                duration = mViewController.getDuration();
                btn_playing_progress.setMax((int) duration);
                btn_play_pause.setImageResource(R.drawable.pause);
                
                if (!isStopped) {
                    // A known length allows normal pause and seek; an unknown one (0 or less) sets
                    // isDirectSeek, so onBackground stops playback instead of pausing it.
                    if (0 < duration) {
                        isDirectSeek = false;
                    } else {
                        isDirectSeek = true;
                    }
                    showControls();
                    // Starts the 500 ms position polling; stopPlay and seek dragging remove it
                    // again.
                    this.post(playRunnable);
                }
                break;
            case 32:
                // msg.obj holds the new video size as {width, height}; both surfaces get exactly
                // that size, centred in the parent.
                int size[] = (int[]) msg.obj;
                videoWidth = size[0];
                videoHeight = size[1];
                Log.d("PlayerLog","VIDEOSIZECHANGE GLSurfaceView's size:" 
                    + "width-->" + videoWidth + ",height-->" + videoHeight);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(videoWidth,
                    videoHeight);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                glSurfaceView.setLayoutParams(layoutParams);
                surfaceView.setLayoutParams(layoutParams);
                // Resumes at the position saved by onConfigurationChanged; playPos is cleared
                // afterwards so a later size change starts from 0 rather than jumping back.
                mViewController.seekTo(playPos);
                playPos = 0;
                break;
            case 64:
                break;
            case 2:
                break;
            case 128:
                break;
            case 129:
                // Codes 129 and 130 start and end the buffering poll in bufferRunnable.
                post(bufferRunnable);
                break;
            case 130:
                if (!isStopped) {
                    
                } else {
                    
                }
                GalleryVideoPlayActivity.this.handler.removeCallbacks(bufferRunnable);
                break;
            case 5:
                btn_play_pause.setImageResource(R.drawable.play_button);
                break;
            case 112:
                // Expects text in the form name=number, for example "error=3" gives 3; text
                // without "=" or with a non-numeric second part throws here.
                String msgDesc = msg.obj.toString();
                String[] errors = msgDesc.split("=");
                int errorCodeValue = Integer.parseInt(errors[1]);
                handleErrorMessage(errorCodeValue);
                break;
            case 4:
                stopPlay();
                // stopFlag[0] = 1 marks a stop from the end of play or an error, so onBackground
                // does not stop again; stopFlag[1] = 0 keeps onForeground from restarting it.
                stopFlag[0] = 1;
                stopFlag[1] = 0;
                break;
            case 242:
                // Sent by NetWorkChangedReceiver when the network drops during streaming;
                // confirming opens the system Wi-Fi settings screen.
                NetWorkChangeDialog wifiDialog = new NetWorkChangeDialog(GalleryVideoPlayActivity.this) {
                    @Override
                    public void doConfirmed() {
                        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                        startActivity(intent);
                    }
                    @Override
                    public void doCanceled() {
                        dismissDialog();
                    }
                };
                wifiDialog.setDialogOptions("",
                    "");
                wifiDialog.show();
                
                break;
            case 241:
                Log.d("PlayerLog", "");
                // msg.obj and arg1 are read but not used by the dialog below; when this code comes
                // from NetWorkChangedReceiver obj is null, which the cast allows.
                AdapterView<?> listView = (AdapterView<?>) msg.obj;
                int position = msg.arg1;
                NetWorkChangeDialog dialog = new NetWorkChangeDialog(GalleryVideoPlayActivity.this) {
                    @Override
                    public void doConfirmed() {
                        // Confirming on mobile data starts a new player only when nothing is
                        // playing, stopped or recording; if playback is already running the dialog
                        // is just dismissed.
                        if (!isStopped) {
                            if (!mViewController.isPlaying()) {
                                if (null == mViewController || !mViewController.isRecording()) {
                                    
                                    mViewController.initMediaPlayer(GalleryVideoPlayActivity.this, screenWidth,
                                        screenHeight, mediaStatus, mSkyLightPlayerView, url, decoderFlag);
                                }
                            } else {
                                dismissDialog();
                            }
                        }
                    }

                    @Override
                    public void doCanceled() {
                        // Declining mobile data stops playback.
                        stopPlay();
                    }
                };
                dialog.setDialogOptions("",
                    "");
                dialog.show();
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    };
    
    /**
     * Keeps the seek bar disabled every 500 ms while code 9 is active, in case something else
     * enabled it in between.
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
     * Polls the buffering position every 500 ms until code 130 or stopPlay removes it.
     */
    private Runnable bufferRunnable = new Runnable() {

        @Override
        public void run() {
            mViewController.getBufferingPosition();
            handler.postDelayed(this, 500);
        }
    };
    
    /**
     * Moves the seek bar only when the length is known, but always updates the position text, then
     * schedules itself again in 500 ms; it runs again only while the controller exists.
     */
    private Runnable playRunnable = new Runnable() {

        public void run() {
            if (mViewController != null) {
                if (0 < duration) {
                    btn_playing_progress.setProgress((int) mViewController.getCurrentPosition());
                }
                tv_postion.setText(Utils.formatDuration(mViewController
                    .getCurrentPosition()));
                handler.postDelayed(this, 500);
            }
        }
    };
    
    /**
     * Picture mode runs unless the item's download status is 1; in that case the video starts
     * right away from the local copy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.portrait_gallery_video_item);
        // Stays registered until onDestroy, unlike the network and activity-state receivers, which
        // follow onResume and onPause.
        registerPhoneStateReceiver();
        context = this;
        init();
        // Playback source is the file of that name in the downSnap folder of external storage,
        // built before either branch so message 1 and the player can use it.
        url = Environment.getExternalStorageDirectory().toString() + "/downSnap/" + data.getName();
        video_layout = (LinearLayout) findViewById(R.id.video_layout);
        if (data.getDownStatus() != 1) {
        	initGallery();
        }else{
        	video_layout.setVisibility(View.VISIBLE);
        	mViewController = new ViewController();
        	glSurfaceView = (GLSurfaceView)findViewById(R.id.glSurfaceView);
        	surfaceView = (SurfaceView)findViewById(R.id.surfaceView);
        	surfaceView.setZOrderOnTop(true);//设置画布 始终处于最顶层
        	surfaceView.setZOrderMediaOverlay(true);//设置画布 始终处于最顶层
        	mediaStatus = new BaseMiedaStatus(handler);
        	initComponent();
        	setData();
        }
    }
    
    @SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	public void init(){
        // Reads the current intent, so after onNewIntent and a configuration change it picks up
        // the newest extras.
        intent = getIntent();
        bundle = intent.getExtras();
        currentPosition = bundle.getInt("position");
        data = (GridItem) bundle.getSerializable("data");
        
        ymd_tv = (TextView)findViewById(R.id.ymd_tv);
        hms_tv = (TextView)findViewById(R.id.hms_tv);
        size_tv = (TextView)findViewById(R.id.size_tv);
        
        String createTime = data.getCreateTime();
        // createTime must match this pattern; otherwise date stays null for the formatting lines
        // below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
			date = sdf.parse(createTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        if (DateUtils.isToday(date.getTime())) {
        	ymd_tv.setText(getResources().getString(R.string.today));
        }else{
        	// %tF prints the date as year-month-day, for example 2020-03-05.
        	ymd_tv.setText(String.format("%tF" , date));
        }
        // Locale.ENGLISH keeps the digits Latin whatever the device language.
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss",
				Locale.ENGLISH);
        hms_tv.setText(timeFormat.format(date));
        
        size_tv.setText(data.getSize());
        
        title_bar_back = (ImageView)findViewById(R.id.title_bar_back);
        title_bar_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			try {
					GalleryVideoPlayActivity.this.finish();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			 }
			}
		});
        
        share = (ImageView) findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				File file = new File(data.getPath());
				if (file.exists()) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					if (data.getType() == 0) {
						intent.setType("image/*");
						context.startActivity(Intent.createChooser(intent, "Share images to.."));
					}else if (data.getType() == 1) {
						intent.setType("video/*");
						context.startActivity(Intent.createChooser(intent, "Share video to.."));
					}
				}
			}
		});
        
        delete = (ImageView) findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Playback is stopped first so the player no longer reads the file that is about
				// to be deleted.
				if (mViewController!= null) {
					mViewController.stop();
				}
            	File file = new File(data.getPath());
            	if (file.exists()) {
            		if (file.delete()) {
            			// The broadcast carries the original extras, including "position" and
            			// "data", so the receiver can find which item was removed; nothing happens
            			// if the file is missing or cannot be deleted.
            			Intent intent = new Intent("deleteGalleryView");
                        intent.putExtras(bundle);
                        context.sendBroadcast(intent);
            			// The toast and finish are queued on the view's own thread, so they run
            			// after this click handler returns.
            			delete.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, getResources().getString(R.string.delete_succ), Toast.LENGTH_SHORT).show();
								finish();
							}
						});
            		}
            	}
            }
        });
    }
    
    public void initGallery() {
    	gallery = (DragImageView)findViewById(R.id.gallery);
    	gallery.setVerticalFadingEdgeEnabled(false);
    	gallery.setHorizontalFadingEdgeEnabled(false);
    	WindowManager manager = getWindowManager();
    	// Deprecated Display getters give the full display size; the status bar is subtracted
    	// later in the layout listener.
    	window_width = manager.getDefaultDisplay().getWidth();
    	window_height = manager.getDefaultDisplay().getHeight();
    	
    	String path = data.getPath();
    	final File file = new File(Keys.FileSourceCACHE + "/" + path.hashCode());
    	final Bitmap bmp;
    	// Uses the frame saved under the hashed cache name if one exists, otherwise the
    	// R.drawable.accountavatar drawable; both are scaled to the window width.
    	if (file.exists()) {
    		bmp = ReadBitmapById (this , file, window_width, window_height);
    	}else{
    		bmp = ReadBitmapById (this, R.drawable.accountavatar, window_width, window_height);
    	}
    	gallery.setImageBitmap(bmp);
    	
    	// Hands the activity to the image view.
    	gallery.setmActivity(GalleryVideoPlayActivity.this);
    	
    	//Handle a task of getting the actual screen height
    	viewTreeObserver = gallery.getViewTreeObserver();
    	viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The status bar height is measured only while it is still 0; once frame.top gives
				// a value, later layout passes skip this, and the view is told the usable height
				// and width.
				if (statusBarHeight == 0) {
					Rect frame = new Rect();
					getWindow().getDecorView()
							.getWindowVisibleDisplayFrame(frame);
					statusBarHeight = frame.top;
					gallery.setScreen_H(window_height - statusBarHeight);
					gallery.setScreen_W(window_width);
				}
			}
		});
	}
    
	/**
	 * Decodes a drawable resource in ARGB_8888 and scales it to screenWidth through getBitmap;
	 * screenHeight is only passed on.
	 */
	public static Bitmap ReadBitmapById (Context context , int drawableId, int screenWidth, int screenHeight){
    	BitmapFactory.Options opt = new BitmapFactory.Options();
    	opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	opt.inInputShareable = true; 
    	opt.inPurgeable = true; 
    	InputStream is = context.getResources().openRawResource(drawableId);
    	Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
    	return getBitmap(bitmap, screenWidth, screenHeight);
    	
    }
	/*
	 * zoom is according to the width of the screen. 
	 * */
	public static Bitmap getBitmap(Bitmap bitmap,int screenWidth, int screenHeight){
    	// Needs a non-null bitmap.
    	int w = bitmap.getWidth();
    	int h = bitmap.getHeight();
    	Log.e("jj", "" + w + ",screenWidth=" + screenWidth);
    	Matrix m = new Matrix();
    	// The same factor sx is used for both axes, so the aspect ratio is kept: a 1280 by 720
    	// frame on a 1080-wide screen gives sx 0.84375 and a result of about 1080 by 608.
    	float sx = ((float)screenWidth/w);
    	float sy = ((float)screenHeight/h);
    	/* according to width screen_height from top margin have some black block */
    	m.postScale(sx, sx);// 长和宽放大缩小的比例
    	// createBitmap applies the matrix with filtering turned on, which smooths the scaled
    	// pixels.
    	return Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
    }
	

	/**
	 * File variant of the decoder above; the stream is closed by try-with-resources, and an
	 * IOException leads to a null return. The decoded bitmap must not be null for getBitmap.
	 */
	public static Bitmap ReadBitmapById (Context context, File file , int screenWidth, int screenHeight){
    	BitmapFactory.Options opt = new BitmapFactory.Options();
    	opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	opt.inInputShareable = true; 
    	opt.inPurgeable = true; 
    	Bitmap bitmap = null;
    	try (FileInputStream in = new FileInputStream(file)) {
        	bitmap = BitmapFactory.decodeStream(in, null, opt);
        	return getBitmap(bitmap, screenWidth, screenHeight);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
    }
	

	/**
	 * Storing the new intent lets a later init, such as the one in onConfigurationChanged, read
	 * its extras instead of the launch ones.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (null != intent) {
			this.setIntent(intent);
		}
	}
	  
    /**
     * Initializes related components, surfaceView、glSurfaceView and so on.
     */
    private void initComponent() {
        // The player view is created once per activity instance, so later calls, such as after a
        // configuration change, keep the same callbacks.
        if (null == mSkyLightPlayerView) {
            mSkyLightPlayerView = new SkyLightPlayerView(surfaceView,
                glSurfaceView) {

                @Override
                public void onForeground() {
                    Log.d("PlayerLog", "onForeground");
                    // isFirstPlay, set by initState and cleared in onPause, skips surface handling
                    // in both callbacks.
                    if (!isFirstPlay) {
                        mViewController.resetSurface(mSkyLightPlayerView);
                        // Restarts automatically only for playback without a known length that was
                        // stopped by onBackground (stopFlag[1] = 1), using a new BaseMiedaStatus
                        // bound to handler.
                        if (isDirectSeek && isStopped && 1 == stopFlag[1]) {
                            if (null != mViewController && !TextUtils.isEmpty(url)) {
                                mediaStatus = null;
                                mediaStatus = new BaseMiedaStatus(handler);
                                mViewController.initMediaPlayer(
                                    GalleryVideoPlayActivity.this, screenWidth,
                                    screenHeight, mediaStatus, mSkyLightPlayerView, url,
                                    decoderFlag);
                                showControls();
                                isStopped = false;
                            }
                        }
                    }
                }

                @Override
                public void onBackground() {
                    Log.d("PlayerLog", "onBackground");
                    Log.d("PlayerLog", "foreground = " + foreground
                        + ",stopFlag[0] = " + stopFlag[0] + ",isPlaying = "
                        + mViewController.isPlaying());
                    // Without a known length playback is stopped, unless it already stopped at the
                    // end or through an error; with a length it is only paused, and only while
                    // playing after onPause. Both mark stopFlag[1] for onForeground.
                    if (isDirectSeek) {
                        if (!foreground && 1 != stopFlag[0]) {
                            stopPlay();
                            stopFlag[1] = 1;
                        }
                    } else {
                        if (!foreground && 1 != stopFlag[0] && mViewController.isPlaying() && isOnPause) {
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
        DisplayMetrics displayMetrics = new DisplayMetrics();
        displayMetrics = getResources().getDisplayMetrics();
        // Display size in pixels, passed to every initMediaPlayer call.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        parent_layout = (RelativeLayout) findViewById(R.id.parent_layout);
        parent_layout.setOnTouchListener(this);
        btn_play_pause = (ImageView) findViewById(R.id.btn_play_pause);
        btn_play_pause.setOnClickListener(this);
        btn_full_screen = (ImageView) findViewById(R.id.btn_full_screen);
        btn_full_screen.setOnClickListener(this);
        btn_playing_progress = (SeekBar) findViewById(R.id.btn_playing_progress);
        // The seek bar stays disabled until showControls finds a known length or a play click
        // after a stop enables it.
        btn_playing_progress.setEnabled(false);
        btn_playing_progress.setOnSeekBarChangeListener(this);
        tv_duration = (TextView) findViewById(R.id.tv_duration);
        tv_postion = (TextView) findViewById(R.id.tv_postion);
        // A new window wrapper is made for the current glSurfaceView on every call and attached to
        // the player view.
        mAndroidVideoWindowImpl = new AndroidVideoWindowImpl(glSurfaceView);
        mAndroidVideoWindowImpl.init();
        mSkyLightPlayerView.setAndroidVideoWindowImpl(mAndroidVideoWindowImpl);
    }
    
    /**
     * Clears every stop flag and sets isFirstPlay, so the surface callbacks skip their work until
     * the next onPause; listView, when given, supplies the url at that position.
     */
    private void initState(AdapterView<?> listView, int position) {
        isFirstPlay = true;
        isStopped = false;
        stopFlag[0] = 0;
        stopFlag[1] = 0;
        
        btn_full_screen.setImageResource(R.drawable.videoplayer_enlarge01);
        btn_play_pause.setImageResource(R.drawable.pause);
        btn_playing_progress.setEnabled(true);
        if (null != listView) {
            url = (String) listView.getItemAtPosition(position);
        }
        surfaceView.dispatchWindowVisibilityChanged(View.VISIBLE);
    }
    
    /**
     * mViewController, mediaStatus, mSkyLightPlayerView and both surfaces must already be set; the
     * length is usually still 0 here, so showControls shows everything until message 7 brings the
     * real length.
     */
    private void setData() {
        mViewController.setOnErrorOccur(this);
        isOnPause = false;
        surfaceView.dispatchWindowVisibilityChanged(View.GONE);
        mViewController.initMediaPlayer(this, screenWidth, screenHeight,
            mediaStatus, mSkyLightPlayerView, url, decoderFlag);
        showControls();
        
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_full_screen:
            // A full-screen tap while nothing is playing clears isStopped.
            if (!mViewController.isPlaying()) {
                isStopped = false;
            }
            toggleOrientation();
            break;
        case R.id.btn_play_pause:
            // After a stop the player has to be built again with the same url and settings;
            // otherwise the click is passed to the controller as pause, and the icon follows the
            // status messages 5 and 7.
            if (isStopped) {
                stopFlag[0] = 0;
                initState(null, 0);
                mViewController.initMediaPlayer(this, screenWidth, screenHeight, mediaStatus,
                    mSkyLightPlayerView, url, decoderFlag);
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
        if (this.isPortrait) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches more than 1000 pixels down the parent are consumed without changing the
        // controls.
        if (event.getY() > 1000) {
            return true;
        } else {
            // Each press toggles the controls, then the event goes to the activity's own
            // onTouchEvent.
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
        
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        
        // Only drags by the user with a known length update the time text; the seek itself waits
        // for onStopTrackingTouch.
        if (fromUser) {
            if (null != mViewController && 0 < duration) {
                tv_postion.setText(Utils.formatDuration(progress));
            }
        }
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isSeekBarChanging = true;
        // Position polling stops while the thumb is held, so playRunnable does not move it back
        // during the drag.
        handler.removeCallbacks(playRunnable);
        if (mViewController != null && mViewController.isRecording()) {
        }
    }
    
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (isSeekBarChanging) {
            // Polling restarts after a one second delay, giving the seek time before the thumb is
            // updated again.
            mViewController.seekTo(seekBar.getProgress());
            isSeekBarChanging = false;
            handler.postDelayed(playRunnable, 1000);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PlayerLog","onResume");
        // foreground is read by onBackground in the player view.
        foreground = false;
        // A new network receiver is registered on each resume and removed in onPause; the
        // activity-state receiver works the other way round, listening only while paused.
        registerNetWorkChangeReceiver();
        unregisterActivityStateReceiver();
        // surfaceView is set only in player mode, so the thumbnail screen skips the resume play.
        if (null != surfaceView) {
            surfaceView.dispatchWindowVisibilityChanged(View.VISIBLE);
                mViewController.play();
        }
        // Lets the network dialogs appear once again after each resume.
        isDialogShown = false;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("PlayerLog", "onPause");
        // Unregisters the network receiver registered by the last onResume.
        if (null != receiver) {
            unregisterReceiver(receiver);
        }
        // no player exists while only the thumbnail is shown
        if (null != mViewController && mViewController.isPlaying()) {
            // A running video is fully stopped on pause, which sets isStopped, so the next start
            // goes through the play-button path.
            stopPlay();
        }
        /* ensure resume play restart when on pause */
        isOnPause = true;
        /* ensure resume pause must not play when on pause */
        isFirstPlay = false;

        // While paused, broadcasts from the listed screens can still pause or stop playback
        // through ActivityStateReceiver.
        registerActivityStateReceiver();
        if (null != surfaceView) {
            surfaceView.dispatchWindowVisibilityChanged(View.GONE);
            // The controller is also paused after the surface is hidden, even when stopPlay
            // already ran.
            mViewController.pause(context);
        }
    }
    

    private AndroidVideoWindowImpl mAndroidVideoWindowImpl;

    /**
     * Hides the controls without removing them from layout, so the video position does not shift.
     */
    public void hideControls() {
        btn_play_pause.setVisibility(View.INVISIBLE);
        btn_full_screen.setVisibility(View.INVISIBLE);
        tv_postion.setVisibility(View.INVISIBLE);
        btn_playing_progress.setVisibility(View.INVISIBLE);
        tv_duration.setVisibility(View.INVISIBLE);
        
    }
    
    public void showControls() {
        btn_play_pause.setVisibility(View.VISIBLE);
        btn_full_screen.setVisibility(View.VISIBLE);
        tv_postion.setVisibility(View.VISIBLE);
        btn_playing_progress.setVisibility(View.VISIBLE);
        tv_duration.setVisibility(View.VISIBLE);
        
        // Once playing, the length decides the layout: unknown hides the play button and seek bar;
        // known enables the bar and shows the total time.
        if (null != mViewController && mViewController.isPlaying()) {
            if (0 >= duration) {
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
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result changes the decoder flag and stop state used by the next
        // initMediaPlayer.
        if (Activity.RESULT_OK == resultCode) {
            decoderFlag = data.getIntExtra("decodeflag", 0);
            isStopped = data.getBooleanExtra("isStoped", false);
        }
    }
    
    /**
     * Playback position saved across an orientation change and applied by message 32.
     */
    int playPos = 0;
    
    @Override
    public void onErrorCodeChanged(int errorCode) {
        
        String errorInfo = "";
        switch (errorCode) {
        }
        if (!errorInfo.equals("")) {
            System.out.println(errorInfo);
        }
    }
    
    /**
     * Unknown errors, read timeouts and failures to open the file all stop playback and set the
     * flags as message 4 does; other codes only print errorInfo.
     */
    private void handleErrorMessage(int errorCode) {
        String errorInfo = "";
        switch (errorCode) {
		case BaseMiedaStatus.PLAYSDK_ERR_UNKNOW:
            stopPlay();
            stopFlag[0] = 1;
            stopFlag[1] = 0;
            break;
		case BaseMiedaStatus.PLAYSDK_ERR_READTIMEOUT:
            stopPlay();
            stopFlag[0] = 1;
            stopFlag[1] = 0;
            break;
		case BaseMiedaStatus.PLAYSDK_ERR_OPENFILE:
	            stopPlay();
	            stopFlag[0] = 1;
	            stopFlag[1] = 0;
	            break;
        }
        System.out.println(errorInfo);
    }
    
    /**
     * Needs mViewController; only run where a player exists.
     */
    private void stopPlay() {
        btn_playing_progress.setEnabled(false);
        isStopped = true;

        // Zero length makes showControls below treat the stopped player as having no length.
        duration = 0;
        // The pollers are removed before stop, so none of them queries the controller afterwards.
        handler.removeCallbacks(playRunnable);
        handler.removeCallbacks(recordRunnable);
        handler.removeCallbacks(bufferRunnable);
        if (mViewController.isRecording()) {
            mViewController.setIsRecording(false);
        }
        mViewController.stop();
        showControls();
        tv_postion.setText(getResources().getString(R.string.duration_default));
        btn_playing_progress.setProgress(0);
        btn_play_pause.setImageResource(R.drawable.play_button);
        btn_play_pause.setVisibility(View.VISIBLE);
        btn_playing_progress.setVisibility(View.VISIBLE);
        // Hides the video surface; setData, initState and onResume make it visible again.
        surfaceView.dispatchWindowVisibilityChanged(View.GONE);

    }

    private NetWorkChangedReceiver receiver;
    
    /**
     * Registers NetWorkChangedReceiver to receive network change.
     */
    private void registerNetWorkChangeReceiver() {
        receiver = new NetWorkChangedReceiver();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Maximum priority asks to be delivered before other receivers of the same ordered
        // broadcast.
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(receiver, intentFilter);
    }
    
    /**
     * Defines class NetWorkChangedReceiver extending BroadcastReceiver.
     */
    public class NetWorkChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only for network streams that are playing: Wi-Fi resets the dialog flag, mobile
            // data asks for dialog 241 once, and no connection asks for dialog 242 once.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Get current network type 
                ConnectivityManager conMan = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conMan.getActiveNetworkInfo();
                if (Utils.isNetWorkStream(url) && mViewController.isPlaying()) {
                    if (netInfo != null && netInfo.isConnected()) {
                        // On mobile data, show a Dialog on screen once
                        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            isDialogShown = false;
                        } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            if (!isDialogShown) {
                                Message msg = handler.obtainMessage();
                                msg.what = 241;
                                handler.sendMessage(msg);
                                isDialogShown = true;
                            }
                        }
                    } else {
                        // Network has disconnected, and shows Dialog on screen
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
    
    private ActivityStateReceiver mActivityStateReceiver;
    
    private void registerActivityStateReceiver() {
        // Registered in onPause and removed in onResume, so it reacts only while the screen is
        // paused; a new instance is made each time.
        mActivityStateReceiver = new ActivityStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.raltania.core.GridActivity");
        intentFilter.addAction("com.raltania.core.ImageListActivity");
        intentFilter.addAction("com.raltania.core.MediaSettingActivity");
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mActivityStateReceiver, intentFilter);
    }
    
    private void unregisterActivityStateReceiver() {
        if (null != mActivityStateReceiver) {
            unregisterReceiver(mActivityStateReceiver);
        }
    }
    
    /**
     * Defines class ActivityStateReceiver extending BroadcastReceiver
     */
    private class ActivityStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int state = 0;
            String action = intent.getAction();
            // Only the three listed actions carry a state; any other action keeps state 0 and does
            // nothing.
            if (action.equals("com.raltania.core.GridActivity") || action.equals("com.raltania.core.ImageListActivity") || action.equals("com.raltania.core.MediaSettingActivity")) {
                state = intent.getIntExtra("state", 0);
            }
            // State 2 stops playback with unknown length and pauses it otherwise, then sets
            // stopFlag[1] so onForeground may restart a stopped player.
            if (2 == state) {
                if (0 >= duration) {
                    stopPlay();
                } else {
                    mViewController.onPause();
                }
                stopFlag[1] = 1;
            }
        }
    }
    
    /* whether the activity is paused */
    private boolean isOnPause;
    /* whether screen on or off */
    private boolean foreground;
    
    private void registerPhoneStateReceiver() {
        mPhoneStateReceiver = new PhoneStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mPhoneStateReceiver, intentFilter);
    }
    
    /**
     * Defines PhoneStateReceiver extending BroadcastReceiver to
     *         react to phone call state changes.
     */
    private class PhoneStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                doReceivePhone(context, intent);
            }
        }
    }
    
    /**
     * The call state is read from TelephonyManager, not from the intent.
     */
    public void doReceivePhone(Context context, Intent intent) {

        TelephonyManager telephony = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telephony.getCallState();
        switch (callState) {
        // When no call is active stopFlag[0] is cleared, so onBackground may stop or pause
        // playback again.
        case TelephonyManager.CALL_STATE_IDLE:
                stopFlag[0] = 0;
            break;
        default:
            break;
        }
    }
    
    @Override
    protected void onDestroy() {
        // Receivers are removed and the player stopped so that none of them outlives the activity.
        super.onDestroy();
        
        if (null != mPhoneStateReceiver) {
            unregisterReceiver(mPhoneStateReceiver);
        }
        unregisterActivityStateReceiver();
        if (null != mViewController) {
            mViewController.stop();
        }
        decoderFlag = 0;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mViewController == null) {
            return; // only the picture shown: no player to lay out again
        }
        // onConfigurationChanged is called only when the activity handles the change itself; the
        // position is saved first, because setData below starts the player again from the
        // beginning.
        playPos = (int) mViewController.getCurrentPosition();
        // isPortrait follows the real orientation, so the next toggleOrientation requests the
        // opposite one.
        isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        if (isPortrait) {
            // Only the portrait layout holds video_layout, and it has to be shown again because
            // the new layout inflates it in its default state.
            setContentView(R.layout.portrait_gallery_video_item);
            video_layout = (LinearLayout) findViewById(R.id.video_layout);
            video_layout.setVisibility(View.VISIBLE);
        } else {
            setContentView(R.layout.land_gallery_video_item);
        }
        // The new layout has fresh views, so init and initComponent bind texts, buttons and
        // listeners again, and setData starts playback; message 32 then seeks back to playPos.
        init();
        glSurfaceView = (GLSurfaceView) findViewById(R.id.glSurfaceView);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceView.setZOrderOnTop(true);// 设置画布 始终处于最顶层
        surfaceView.setZOrderMediaOverlay(true);// 设置画布 始终处于最顶层
        initComponent();
        setData();
        
    }
}
