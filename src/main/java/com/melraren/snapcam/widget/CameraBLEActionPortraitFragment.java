/*
 * Drives a connected camera from a portrait screen and can show its live video. A three-page pager
 * (record, photo, time-lapse) sends numbered commands through SendUtils.sendMessage with the host
 * activity's gatt, and on a "ret" of 1 switches between idle and busy layouts. The clocks for
 * those layouts run on the adapter's uiHandle. The start button joins the camera's Wi-Fi if
 * needed, then Task starts the RTSP client and monitorRTPVideo's receive loop. That loop indexes
 * RTP packets into the ApplicationConst maps shared with the activity's ManageDataThread and
 * MediaPlayThread, and answers their lost-packet requests with RTCP reports. A VideoPlayFragment
 * shows the video, and its close callback tears down the client, sockets, threads and tracking
 * fields so the next start begins clean.
 */
package com.melraren.snapcam.widget;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melraren.SettingPortraitActivity;
import com.melraren.snapcam.SnapStorageActivity;
import com.melraren.snapcam.task.CloseVideoCallback;
import com.melraren.utils.CacheDataUtils;
import com.melraren.widget.MyPagerTitleStrip;
import com.melraren.widget.MyViewPager;
import com.melraren.widget.PagerAdapter;
import com.ion.ioncamera.R;
import com.raltania.bluetooth.SendUtils;
import com.raltania.stream.ApplicationConst;
import com.raltania.stream.ManageDataThread;
import com.raltania.stream.MediaPlayThread;
import com.raltania.stream.PacketUtils;
import com.raltania.stream.SendRtcpRequestCallback;
import com.raltania.stream.VWW01RTSPClient;
import com.raltania.stream.VideoFrameInfo;
import com.raltania.utils.Hex;
import com.raltania.wifi.CameraWifiConnectionTask;
import com.raltania.wifi.WiFiConst;
import com.raltania.wifi.WifiConnectListener;
import com.raltania.wifi.WifiUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The View.OnClickListener method this class implements has an empty body; clicks are handled by
 * anonymous listeners attached in onCreateView, updateUI and the adapter's instantiateItem.
 */
@SuppressLint("NewApi")
public class CameraBLEActionPortraitFragment extends Fragment implements View.OnClickListener {

    /**
     * Loaded in onCreate; their bounds are set again just before each use, because
     * setCompoundDrawables draws nothing for a drawable without bounds.
     */
    Drawable wifiDrawable;
    Drawable btDrawable;

    /**
     * The three battery icons get their bounds once at the end of onCreate, so the status handler
     * and onCreateView can attach them without setting bounds again.
     */
    Drawable batteryHighDrawable;
    Drawable batteryMiddleDrawable;
    Drawable batteryLowDrawable;

    /**
     * The non-cancelable "connecting to live stream" dialog created by the start button; it is
     * handed to VideoPlayFragment and dismissed by the close callbacks, the Wi-Fi error listener
     * or the paths where no camera network is found.
     */
    AlertDialog dialog;
    /**
     * Built by the Wi-Fi failure listener to show the camera SSID and password; its own "connect
     * setting" link dismisses it before opening the system Wi-Fi settings.
     */
    Dialog bleSelectDialog;

    LinearLayout bleAction_status;
    LinearLayout title_layout;
    LinearLayout timeplase_layout;
    /**
     * These watch layouts live inside the activity's timeplase_layout, not in this fragment's
     * view, and are looked up lazily the first time the pager instantiates a page.
     */
    LinearLayout stop_watch, watch;
    LinearLayout setting_layout;
    LinearLayout timeplase_watch;
    /**
     * Match-parent params built in onCreate and applied to rootView after inflation, because the
     * layout is inflated with a null parent and so has no params of its own.
     */
    LinearLayout.LayoutParams rootParams;

    LinearLayout timelapse_column;
    /**
     * Assigned only when the pager instantiates page 2; the stopTimelapse receiver writes to them,
     * so it depends on that page having been built first.
     */
    RelativeLayout timelapse_end_layout;
    RelativeLayout timelapse_start_layout;

    /**
     * Gates the elapsed-recording tick (message 1): while true the tick keeps re-posting itself
     * but stops counting, until removeMessages(1) ends the chain.
     */
    private boolean isPaused = false;
    /**
     * Gates the time-lapse tick (message 3) in the same way as isPaused gates message 1.
     */
    private boolean isTimelapsePaused = false;

    /**
     * Connection type last drawn in connect_status, compared with WiFiConst.isConnectionWifi so
     * the wifiChange receiver redraws only when the value changes.
     */
    int pageStatus = 0;

    /**
     * Set in onAttach by casting the host, so this fragment can only be attached to a
     * SettingPortraitActivity; other hosts fail with ClassCastException.
     */
    SettingPortraitActivity mActivity = null;
    LayoutInflater inflater = null;

    //視圖元件
    LinearLayout rootView;
    private MyViewPager viewPager;
    private MyPagerTitleStrip pageTab;
    /**
     * Besides the pages, the adapter owns uiHandle, whose pending clock messages are removed by
     * the stop receivers and by onDestroy.
     */
    CustomViewPageAdapter pageAdapter;
    TextView battery;
    TextView connect_status;
    TextView storage;
    TextView snap_add_one;
    TextView video_duration_infin;
    /**
     * Badge for new media on the camera: set visible when a capture command succeeds while it is
     * hidden, and hidden when the storage screen opens; mActivity.bleActionStatus is kept in step
     * with it.
     */
    ImageView new_status;

    ImageView timelapse_end;
    ImageView record_video_end;
    /**
     * Pages and titles share indexes: 0 record, 1 photo, 2 time-lapse. updateUI, instantiateItem
     * and the title-click handlers all rely on this order.
     */
    private List<View> views;
    private List<String> titles;

    RelativeLayout record_video_end_layout;
    RelativeLayout record_start_layout;
    RelativeLayout animation_layout;
    /**
     * Hosts the VideoPlayFragment; visible while a stream session is shown and hidden again by the
     * close callback.
     */
    RelativeLayout fl_video_container;
    ImageView start_stream;
    ImageView gallery_iv;
    /**
     * The three per-page settings panels switched by updateUI; the stream-start thread also reads
     * timelapse_layout_setting's visibility to refuse starting from the time-lapse page.
     */
    View record_layout_setting, snap_layout_setting, timelapse_layout_setting;


    /**
     * Built in onAttach and used by the start and storage threads; onCreateView declares a local
     * of the same name for its own SSID check.
     */
    WifiUtil wifiUtil;

    /**
     * Points at ApplicationConst.videoFrame, assigned in every start path before Task runs,
     * because monitorRTPVideo dereferences it without a null check. Keys are frame numbers read
     * from packet bytes 1 and 2; values record each frame's first and last RTP number and its
     * type.
     */
    HashMap<Integer, VideoFrameInfo> videoFrame;

    /**
     * The live VideoPlayFragment, or null when no stream is shown. The title-strip handlers test
     * it so the time-lapse page cannot be selected while streaming, and the close callbacks reset
     * it to null last.
     */
    VideoPlayFragment fragment;

    /**
     * Refreshes the battery and storage labels on the main thread from the cached CacheDataUtils
     * values; the Timer thread started in onCreateView sends it an empty message for each refresh.
     */
    Handler handler = new Handler() {
        //電池 and 儲存空間顯示
        @SuppressLint("ResourceAsColor")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //電池
            switch (CacheDataUtils.battery) {
                // Levels 0 to 2 share the low icon and also toast a warning on every run, so with
                // the 5-minute timer a low battery is announced again every 5 minutes; values
                // outside 0 to 5 leave the label unchanged.
                case 0:
                case 1:
                case 2:
                    battery.setCompoundDrawables(batteryLowDrawable, null, null, null);
                    battery.setText(R.string.battery_l);
                    Toast.makeText(mActivity, getResources().getString(R.string.battery_prompt), Toast.LENGTH_LONG).show();
                    break;

                case 3:
                case 4:
                    battery.setCompoundDrawables(batteryMiddleDrawable, null, null, null);
                    battery.setText(R.string.battery_m);
                    break;

                case 5:
                    battery.setCompoundDrawables(batteryHighDrawable, null, null, null);
                    battery.setText(R.string.battery_h);
                    break;
                default:
                    break;
            }

            // A cached storage of -1 is shown as a red error label; any other value is shown as a
            // white percentage, for example 37 becomes "37%".
            if (CacheDataUtils.storage == -1) {
                storage.setText(getResources().getString(R.string.error));
                storage.setTextColor(getResources().getColor(R.color.red));
            } else {
                //儲存空間
                storage.setText(CacheDataUtils.storage + "%");
                storage.setTextColor(getResources().getColor(R.color.white));
            }
        }
    };

    /**
     * Lets the storage-query thread show its failure toast: the Handler is created with the
     * fragment on the main thread, so handleMessage runs there.
     */
    Handler errorHandler = new Handler() {
        //儲存空間讀取失敗提示
        @SuppressLint("ResourceAsColor")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.load_storage_fail), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Created in onCreateView and cancelled in onDestroy; it only posts to handler and touches no
     * views itself.
     */
    Timer timer;

    String mac;
    /**
     * UDP socket for RTCP reports, created on first use by sendRTCP or sendMoreRTCP and shared by
     * both. The close callbacks close and null it, so the next session re-reads the RTCP port from
     * the new RTSP client.
     */
    DatagramSocket p2pServerClient;
    InetSocketAddress p2pServerAddress;

    //RTCP
    byte[] SSRC;
    byte[] Name;

    //上一個seqNo
    int sameSeqNo = -1;
    int countNo = 0;
    /**
     * True until the first I-frame packet of a session seeds videoFrame and, if the activity has
     * none, starts ManageDataThread; the close callbacks set it back to true.
     */
    boolean firstData = true;
    /**
     * Loop flag shared by the receive loop and the 5-second RTCP keep-alive thread; each start
     * path clears it before running Task and the close callbacks set it.
     */
    boolean stop = false;
    int rtpNo = 0;
    /**
     * Highest RTP number seen this session, published to ApplicationConst.maxRtpNo; -1 means
     * nothing stored yet.
     */
    private int maxRtpNo = -1;
    //影片格式 1=I影格 2=B影格
    private int videoFrameType = 0;
    /**
     * Seconds counters for the three clocks: timeUsedInsec counts recording time up,
     * stopTimeUsedInsec counts a timed recording down, timelapseUsedInsec counts a time-lapse up.
     */
    private int timeUsedInsec;
    private int stopTimeUsedInsec;
    private int timelapseUsedInsec;

    /**
     * Page last shown by updateUI; the close callbacks read it to keep the start button hidden on
     * page 2. It starts at 1 until updateUI first runs.
     */
    public int currentpage_position = 1;
    /**
     * Set by the first I-frame packet of a session; until then packets are not stored, so playback
     * data begins at an I-frame.
     */
    boolean iFlag = false;

    //wifi
    private String serviceIP = com.melraren.utils.Keys.snapHost();
    private int port = 8765;
    private int rtspPort = 554;
    /**
     * Built once from serviceIP and rtspPort when the fragment is constructed; Task passes it to
     * the RTSP client.
     */
    private String rtspUrl = "rtsp://" + serviceIP + ":" + rtspPort + "/live";

    //VideoServiceSocket
    DatagramSocket videoServiceSocket;
    /**
     * Both set in Task.doInBackground and passed to MediaPlayThread when the receive loop first
     * sees an I-frame; the close callbacks close and null the socket.
     */
    InetAddress address;
    /**
     * Initial pager page from the two-argument constructor; 0 (record) with the other
     * constructors.
     */
    int actionPosition;

    /**
     * When true at view creation the new-media badge is shown.
     */
    boolean bleActionStatus;

    /**
     * Handles the "wifiChange" broadcast: the new type is read from WiFiConst.isConnectionWifi,
     * not from the intent, with 1 meaning Wi-Fi and anything else drawn as Bluetooth.
     */
    private BroadcastReceiver updateWifiStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pageStatus != WiFiConst.isConnectionWifi) {
                pageStatus = WiFiConst.isConnectionWifi;
                if (WiFiConst.isConnectionWifi == 1) {
                    //WiFi 連線
                    wifiDrawable.setBounds(0, 0, wifiDrawable.getMinimumWidth(), wifiDrawable.getMinimumHeight());
                    connect_status.setCompoundDrawables(wifiDrawable, null, null, null);
                    connect_status.setText(R.string.wifi);
                } else {
                    //BLE 連線
                    btDrawable.setBounds(0, 0, btDrawable.getMinimumWidth(), btDrawable.getMinimumHeight());
                    connect_status.setCompoundDrawables(btDrawable, null, null, null);
                    connect_status.setText(R.string.bt);
                }
            }
        }
    };

    /**
     * Handles the "stopTimelapse" broadcast by returning the page to its idle time-lapse layout
     * without sending any command; the steps match the success branch of the time-lapse end button
     * except for the badge.
     */
    private BroadcastReceiver stopTimelapse = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            start_stream.setVisibility(View.GONE);
            bleAction_status.setVisibility(View.VISIBLE);
            pageTab.setVisibility(View.VISIBLE);
            viewPager.setScrollable(true);
            setting_layout.setVisibility(View.VISIBLE);
            title_layout.setVisibility(View.VISIBLE);
            timeplase_layout.setVisibility(View.GONE);
            timeplase_watch.setVisibility(View.GONE);
            timelapse_start_layout.setVisibility(View.VISIBLE);
            mActivity.timelapseStart = false;
            timelapse_end_layout.setVisibility(View.GONE);
            // Stopping the count and removing pending message 3 ends the self-reposting tick
            // chain; resetting the seconds means the next time-lapse starts from zero.
            isTimelapsePaused = true;
            timelapseUsedInsec = 0;
            pageAdapter.uiHandle.removeMessages(3);
        }
    };

    /**
     * Handles the "stopRecordVideo" broadcast by restoring the idle record layout and ending ticks
     * 1 and 2; unlike the end button it does not set isStopPaused or reset stopTimeUsedInsec.
     */
    private BroadcastReceiver stopRecordVideo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            start_stream.setVisibility(View.VISIBLE);
            bleAction_status.setVisibility(View.VISIBLE);
            pageTab.setVisibility(View.VISIBLE);
            viewPager.setScrollable(true);
            timeplase_layout.setVisibility(View.GONE);
            title_layout.setVisibility(View.VISIBLE);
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
     * Used when the framework re-creates the fragment; fields then keep their defaults, page 0 and
     * no badge.
     */
    public CameraBLEActionPortraitFragment() {
        super();
    }

    /**
     * The page and badge are kept in fields only, not in an arguments bundle, so a fragment
     * re-created by the framework starts at page 0 without the badge.
     */
    @SuppressLint("ValidFragment")
    public CameraBLEActionPortraitFragment(int position, boolean bleActionStatus) {
        super();
        actionPosition = position;
        this.bleActionStatus = bleActionStatus;
    }

    /**
     * Stores the given mac; the page and badge keep their defaults.
     */
    @SuppressLint("ValidFragment")
    public CameraBLEActionPortraitFragment(String mac) {
        super();
        this.mac = mac;
    }

    /**
     * Forwards to the live VideoPlayFragment if one exists; called before a time-lapse starts and
     * before the storage screen opens.
     */
    public void stopView() {
        if (fragment != null)
            fragment.stopView();
    }

    /**
     * Sets mActivity and wifiUtil before super.onAttach, so onCreate and everything after it can
     * use the host.
     */
    @Override
    public void onAttach(Activity activity) {
        mActivity = (SettingPortraitActivity) activity;
        wifiUtil = new WifiUtil(mActivity);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resetting clickLand matters to onDestroy, which leaves the video running when the flag
        // is true at destruction time.
        mActivity.clickLand = false;
        rootParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        wifiDrawable = getResources().getDrawable(R.drawable.wifi);
        btDrawable = getResources().getDrawable(R.drawable.bluetooth);

        batteryHighDrawable = getResources().getDrawable(R.drawable.battery_h);
        batteryMiddleDrawable = getResources().getDrawable(R.drawable.battery_m);
        batteryLowDrawable = getResources().getDrawable(R.drawable.battery_l);

        // The three receivers are registered on the activity here and unregistered in onDestroy;
        // they listen for plain action strings sent elsewhere in the app.
        mActivity.registerReceiver(updateWifiStatus, new IntentFilter("wifiChange"));
        mActivity.registerReceiver(stopTimelapse, new IntentFilter("stopTimelapse"));
        mActivity.registerReceiver(stopRecordVideo, new IntentFilter("stopRecordVideo"));

        // Bounds are needed for setCompoundDrawables to draw; the Wi-Fi and Bluetooth icons get
        // theirs at each use instead.
        batteryLowDrawable.setBounds(0, 0, batteryLowDrawable.getMinimumWidth(), batteryLowDrawable.getMinimumHeight());
        batteryMiddleDrawable.setBounds(0, 0, batteryMiddleDrawable.getMinimumWidth(), batteryMiddleDrawable.getMinimumHeight());
        batteryHighDrawable.setBounds(0, 0, batteryHighDrawable.getMinimumWidth(), batteryHighDrawable.getMinimumHeight());
    }

    /**
     * Rebuilds the RTCP identity fields; each start path calls it before Task so the keep-alive
     * and loss reports of the new session carry them.
     */
    private void initStream() {
        SSRC = PacketUtils.LongToBytes(305419896, 4);
        SSRC = Hex.changeByteArray(SSRC);
        Name = PacketUtils.LongToBytes(1145983826, 4);
        Name = Hex.changeByteArray(Name);
    }

    //rtp資料接收
    public void monitorRTPVideo() {
        // The receive socket is closed however the loop ends, so the next stream binds the port anew
        try (DatagramSocket p2pClient = new DatagramSocket(null)) {
            // The socket is created unbound (null address) so reuse can be switched on before
            // bind; otherwise binding port 16268 again soon after the previous session closed it
            // could fail.
            p2pClient.setReuseAddress(true);
            p2pClient.bind(new InetSocketAddress(16268));
            // After 10 seconds without a datagram, receive throws a timeout, which jumps to the
            // catch and ends the loop, and so ends this session's reception.
            p2pClient.setSoTimeout(1000 * 10);

            //設定時間到期未收到rtp
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Keep-alive: every 5 seconds an RTCP report naming no packet is sent until
                    // stop is set; a new such thread starts with each call of this method.
                    while (!stop) {
                        try {
                            Thread.sleep(1000 * 5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sendRTCP(null);
                    }
                }
            }).start();

            while (!stop) {
                // A fresh 2000-byte buffer per packet, since the raw bytes are kept in rtpNoMap; a
                // longer datagram is cut to 2000 bytes by DatagramPacket.
                byte[] buf = new byte[2000];
                DatagramPacket recpack = new DatagramPacket(buf, buf.length);
                p2pClient.receive(recpack);

                // Copies just the received length so the stored packet carries no leftover buffer
                // bytes.
                int length = recpack.getLength();
                byte[] source = new byte[length];
                System.arraycopy(recpack.getData(), 0, source, 0, length);

                // The RTP number comes from bytes 5 and 6 and the frame number from bytes 1 and 2,
                // each padded with two zero bytes to the four-byte form Hex.bytesToInt takes; the
                // local rtpNo hides the field of the same name.
                Integer rtpNo = Integer.valueOf(Hex.bytesToInt(new byte[]{0x00, 0x00, source[5], source[6]}));
                Integer seqNo = Integer.valueOf(Hex.bytesToInt(new byte[]{0x00, 0x00, source[1], source[2]}));

                byte temp = source[0];
                // The arithmetic below treats this value as the packet's 1-based position within
                // its frame: with number 1 the frame starts at this very RTP number.
                int number = Hex.zhenIndex(temp);
                // A new frame begins when a previous frame is known, the frame number has changed
                // and the new number is not listed in ApplicationConst.jumpRtpNo.
                if (sameSeqNo != -1 && sameSeqNo != seqNo && !ApplicationConst.jumpRtpNo.containsKey(seqNo)) {
                    VideoFrameInfo info = videoFrame.get(sameSeqNo);
                    if (info != null) {
                        // The previous frame gets an end value only when its stored start equals
                        // the new frame number; otherwise its end stays unset.
                        int lastStart = info.getStart();
                        if (lastStart == seqNo) {
                            // The end is the RTP number just before this frame's first packet,
                            // wrapping at 65536. Example: rtpNo 500, number 3 gives 497; rtpNo 1,
                            // number 3 gives 65536 - 3 + 1 = 65534, the packet before 65535, 0 and
                            // 1.
                            int end = 0;
                            if (rtpNo > number) {
                                end = rtpNo - number;
                            } else {
                                end = 65536 - number + rtpNo;
                            }

                            // When rtpNo equals number the wrap formula yields 65536, and the
                            // frame before one starting at RTP 1 ends at 0.
                            if (end == 65536) {
                                end = 0;
                            }
                            info.setEnd(end);
                            videoFrame.put(sameSeqNo, info);
                        }
                    }

                    // A frame number is recorded only once, so later packets of the same frame, or
                    // repeats, do not move its start.
                    if (!videoFrame.containsKey(seqNo)) {
                        VideoFrameInfo newInfo = new VideoFrameInfo();
                        if (number == 1) {
                            newInfo.setStart(rtpNo);
                        } else {
                            // Start is the RTP number of the frame's first packet, wrapping at
                            // 65536. Example: rtpNo 2, number 3 gives 65537 - 3 + 2 = 65536,
                            // mapped to 0 below, so the frame covers 0, 1 and 2.
                            int start = 0;

                            if (rtpNo > number) {
                                start = rtpNo - number + 1;
                            } else {
                                start = 65537 - number + rtpNo;
                            }
                            if (start == 65536) {
                                start = 0;
                            }
                            newInfo.setStart(start);
                        }

                        newInfo.setSeqNo(seqNo);
                        // The high bit of byte 0 gives the frame type: "0" gives 2 and anything
                        // else gives 1, the values the field comment names B-frame and I-frame.
                        if (Hex.byteHighBit(temp).equals("0")) {
                            videoFrameType = 2;
                        } else {
                            videoFrameType = 1;
                        }
                        newInfo.setType(videoFrameType);

                        videoFrame.put(seqNo, newInfo);
                    }

                    // After the new frame is recorded the media thread is woken if it waits; if
                    // the activity has no media thread at this point the receive loop ends, as it
                    // does after a close callback has cleared it.
                    sameSeqNo = seqNo;
                    //喚醒視頻播放線程
                    if (mActivity.mediaPlay == null) break;
                    if (mActivity.mediaPlay.isWait()) {
                        mActivity.mediaPlay.call();
                    }
                }

                // The type is worked out again for every packet, not just at frame changes, so the
                // first I-frame packet is caught even if it arrives mid-frame.
                if (Hex.byteHighBit(temp).equals("0")) {
                    videoFrameType = 2;
                } else {
                    videoFrameType = 1;
                    // Only the first I-frame packet of a session comes in here; it sets the
                    // starting RTP number of both the calculation and playback counters, using the
                    // same wrap rule as the frame start above.
                    if (!iFlag) {
                        iFlag = true;

                        int start = 0;
                        if (number == 1) {
                            start = rtpNo;
                        } else {
                            if (rtpNo > number) {
                                start = rtpNo - number + 1;
                            } else {
                                start = 65537 - number + rtpNo;
                            }

                            if (start == 65536) {
                                start = 0;
                            }
                        }
                        ApplicationConst.calRtpNo = start;
                        ApplicationConst.playRtpNo = start;
                        // Seeds the first frame as the current one, because the new-frame block
                        // above did nothing while sameSeqNo was -1.
                        if (firstData) {
                            firstData = false;

                            sameSeqNo = seqNo;
                            VideoFrameInfo info = new VideoFrameInfo();
                            info.setStart(start);
                            info.setSeqNo(seqNo);
                            info.setType(videoFrameType);

                            videoFrame.put(seqNo, info);
                            // ManageDataThread is created once per activity and kept across
                            // sessions until a close callback nulls it. Its callback sends lists
                            // of fewer than 3 numbers at once on the calling thread, and longer
                            // ones on a new thread, batched by sendMoreRTCP.
                            if (mActivity.thread == null) {
                                mActivity.thread = new ManageDataThread(rtpNo, new SendRtcpRequestCallback() {
                                    @Override
                                    public void send(final List<Integer> rtcpList) {
                                        if (rtcpList.size() < 3) {
                                            sendRTCP(rtcpList);
                                        } else {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sendMoreRTCP(rtcpList);
                                                }
                                            }).start();
                                        }
                                    }
                                });
                                mActivity.thread.start();
                            }
                        }
                    }
                }

                // Packets are stored only from the first I-frame on; the media thread is created
                // here on first need and reused while the activity keeps it.
                if (iFlag) {
                    //播放線程
                    if (mActivity.mediaPlay == null) {
                        mActivity.mediaPlay = new MediaPlayThread(address, videoServiceSocket);
                        mActivity.mediaPlay.start();
                    }

                    // The maximum only rises, except across a wrap: a number under 50 while the
                    // maximum is above 65500 counts as having passed 65535. Example: maximum
                    // 65530, packet 12, new maximum 12; a late packet 40 with maximum 900 leaves
                    // 900.
                    if (maxRtpNo == -1) {
                        maxRtpNo = rtpNo;
                    } else if (maxRtpNo < rtpNo) {
                        maxRtpNo = rtpNo;
                    } else if (rtpNo < 50 && maxRtpNo > 65500) {
                        maxRtpNo = rtpNo;
                    }

                    ApplicationConst.maxRtpNo = maxRtpNo;
                    // The raw packet is stored under its RTP number, so a repeated number replaces
                    // the earlier bytes.
                    ApplicationConst.rtpNoMap.put(rtpNo, source);
                    // Either worker thread having been cleared by a close callback ends the loop;
                    // otherwise a waiting ManageDataThread is woken with the new number and the
                    // current maximum.
                    if (mActivity.mediaPlay == null) break;
                    if (mActivity.thread == null) break;
                    if (mActivity.thread.isWait()) {
                        mActivity.thread.call(rtpNo, maxRtpNo);
                    }
                }
            }
        } catch (Exception ex) {
            // Timeouts, socket errors and malformed packets all end the loop here; the socket is
            // then closed by the try-with-resources.
            ex.printStackTrace();
        }
    }

    // A null list (the keep-alive) sends a report that names no packet
    public void sendRTCP(List<Integer> list) {
        // An empty list sends nothing; null is still sent. The socket setup reads the RTCP port
        // from mActivity.client, so a client must exist when the first report of a session goes
        // out.
        try {
            if (list == null || list.size() > 0) {
                byte[] temp = AssembleRTCPSenderReportPacket(list);
                if (p2pServerClient == null) {

                    p2pServerAddress = new InetSocketAddress(serviceIP, mActivity.client.getRTCPPORT());
                    p2pServerClient = new DatagramSocket();
                    p2pServerClient.setSoTimeout(10 * 1000);
                }
                send(temp, p2pServerAddress, p2pServerClient);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same lazy socket setup as sendRTCP; the list is then split into packets of at most three
     * numbers each.
     */
    public void sendMoreRTCP(List<Integer> list) {
        try {
            if (p2pServerClient == null) {

                p2pServerAddress = new InetSocketAddress(serviceIP, mActivity.client.getRTCPPORT());
                p2pServerClient = new DatagramSocket();
                p2pServerClient.setSoTimeout(10 * 1000);
            }
            moreAssembleRTCPSenderReportPacket(list, p2pServerAddress, p2pServerClient);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Assemble an RTCP packet listing the given sequence numbers
    private byte[] AssembleRTCPSenderReportPacket(List<Integer> seqNo) {
        // Header byte = count shifted left 3, OR 2, followed by the packet-type byte 204 and a
        // two-byte length of 6 + count. From the shown callers the count here is 0 (keep-alive), 1
        // or 2, since the callback sends longer lists through sendMoreRTCP.
        int subType = 0;
        if (seqNo != null) {
            subType = seqNo.size();
        }
        // Example: two numbers give (2 << 3) | 2 = 18 and a length of 8; the keep-alive gives 2
        // and a length of 6.
        byte V_P_RC = (byte) ((subType << 3) | 0 | 0x2);

        byte[] PT = PacketUtils.LongToBytes(204, 1);
        byte[] length = PacketUtils.LongToBytes(6 + subType, 2);


        byte[] SRPacket = {V_P_RC};
        // Hex.changeByteArray reorders the four header bytes as one unit; SSRC and Name were
        // already reordered in initStream.
        SRPacket = Hex.changeByteArray(PacketUtils.Append(PacketUtils.Append(SRPacket, PT), length));
        SRPacket = PacketUtils.Append(SRPacket, SSRC);
        SRPacket = PacketUtils.Append(SRPacket, Name);

        byte[] temp;
        // Numbers are written as two-byte values taken in pairs, each pair reordered as one
        // four-byte unit; with an odd count the last number is reordered on its own as two bytes.
        // Example: [10, 11] forms one four-byte unit.
        if (subType % 2 == 0) {
            for (int i = 0; i < subType; i += 2) {
                temp = PacketUtils.LongToBytes(seqNo.get(i), 2);
                temp = Hex.changeByteArray(PacketUtils.Append(temp, PacketUtils.LongToBytes(seqNo.get(i + 1), 2)));
                SRPacket = PacketUtils.Append(SRPacket, temp);
            }
        } else {
            for (int i = 0; i < subType; i += 2) {
                if (i == subType - 1) {
                    temp = Hex.changeByteArray(PacketUtils.LongToBytes(seqNo.get(i), 2));
                    SRPacket = PacketUtils.Append(SRPacket, temp);
                } else {
                    temp = PacketUtils.LongToBytes(seqNo.get(i), 2);
                    temp = Hex.changeByteArray(PacketUtils.Append(temp, PacketUtils.LongToBytes(seqNo.get(i + 1), 2)));
                    SRPacket = PacketUtils.Append(SRPacket, temp);
                }
            }
        }

        return SRPacket;
    }

    /**
     * Count is the number of groups of three, rounded up. Example: 7 numbers give count 3 and
     * groups [0,3), [3,6), [6,7); 6 numbers give two full groups.
     */
    private void moreAssembleRTCPSenderReportPacket(List<Integer> seqNo, InetSocketAddress p2pServerAddress, DatagramSocket p2pServerClient) {
        int count = seqNo.size() / 3;
        if (seqNo.size() % 3 > 0) {
            count++;
        }

        for (int k = 0; k < count; k++) {
            List<Integer> subList;
            if (k == (count - 1)) {
                // The last group holds size % 3 numbers, or three when the size divides evenly, so
                // subList never runs past the list.
                subList = new ArrayList<Integer>(seqNo.subList(k * 3, (seqNo.size() % 3 == 0 ? 3 : seqNo.size() % 3) + k * 3));

            } else {
                subList = new ArrayList<Integer>(seqNo.subList(k * 3, (k + 1) * 3));

            }
            int subType = subList.size();
            // Each group is assembled like AssembleRTCPSenderReportPacket and sent at once, so a
            // three-number group gives header (3 << 3) | 2 = 26, length 9, one pair and one single
            // number.
            byte V_P_RC = (byte) ((subType << 3) | 0 | 0x2);

            byte[] PT = PacketUtils.LongToBytes(204, 1);

            byte[] length = PacketUtils.LongToBytes(6 + subType, 2);


            byte[] SRPacket = {V_P_RC};
            SRPacket = Hex.changeByteArray(PacketUtils.Append(PacketUtils.Append(SRPacket, PT), length));
            SRPacket = PacketUtils.Append(SRPacket, SSRC);
            SRPacket = PacketUtils.Append(SRPacket, Name);

            if (subType % 2 == 0) {
                for (int i = 0; i < subType; i += 2) {
                    byte[] temp = PacketUtils.LongToBytes(subList.get(i), 2);
                    temp = Hex.changeByteArray(PacketUtils.Append(temp, PacketUtils.LongToBytes(subList.get(i + 1), 2)));
                    SRPacket = PacketUtils.Append(SRPacket, temp);
                }
            } else {
                for (int i = 0; i < subType; i += 2) {
                    if (i == subType - 1) {
                        byte[] temp = Hex.changeByteArray(PacketUtils.LongToBytes(subList.get(i), 2));
                        SRPacket = PacketUtils.Append(SRPacket, temp);
                    } else {
                        byte[] temp = PacketUtils.LongToBytes(subList.get(i), 2);
                        temp = Hex.changeByteArray(PacketUtils.Append(temp, PacketUtils.LongToBytes(subList.get(i + 1), 2)));
                        SRPacket = PacketUtils.Append(SRPacket, temp);
                    }
                }
            }
            send(SRPacket, p2pServerAddress, p2pServerClient);
        }
    }


    /**
     * Errors are caught per packet, so one failed send does not stop the remaining packets of a
     * batch.
     */
    private void send(byte[] sendbuf, SocketAddress address, DatagramSocket client) {
        try {
            DatagramPacket pack = new DatagramPacket(sendbuf, sendbuf.length, address);
            client.send(pack);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field, though the pager pages below use the method parameter.
        this.inflater = inflater;
        // Inflated with a null parent, so rootParams is set on it further down.
        rootView = (LinearLayout) inflater.inflate(R.layout.portrait_camera_ble_action, null);
        animation_layout = (RelativeLayout) rootView.findViewById(R.id.animation_layout);
        start_stream = (ImageView) rootView.findViewById(R.id.start_stream);
        new_status = (ImageView) rootView.findViewById(R.id.new_status);
        // The badge starts hidden in the layout and is shown only when the constructor was told
        // there is new media.
        if (bleActionStatus)//沒停留在這個page 就是有新訊息
            new_status.setVisibility(View.VISIBLE);
        gallery_iv = (ImageView) rootView.findViewById(R.id.gallery_iv);
        // Toggles the VideoPlayFragment's grid view and the icon together; with no stream fragment
        // the tap does nothing.
        gallery_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    if (fragment.nine_view.getVisibility() == View.GONE) {
                        fragment.nine_view.setVisibility(View.VISIBLE);
                        gallery_iv.setImageResource(R.drawable.gallery_selected);
                    } else {
                        fragment.nine_view.setVisibility(View.GONE);
                        gallery_iv.setImageResource(R.drawable.gallery);
                    }
                }
            }
        });
        fl_video_container = (RelativeLayout) rootView.findViewById(R.id.fl_video_container);
        // Shows the connecting dialog, then on a worker thread checks the firmware version, makes
        // sure the phone is on the camera's Wi-Fi, resets the shared stream state and runs Task.
        start_stream.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                View view = mActivity.getLayoutInflater().inflate(R.layout.product_select_dialog, null);
                TextView message = (TextView) view.findViewById(R.id.message);
                message.setText(getResources().getString(R.string.connect_live_stream));
                builder.setView(view);
                dialog = builder.create();
                // Not cancelable, so the dialog stays until a close callback, an error path or the
                // update prompt dismisses it.
                dialog.setCancelable(false);

                dialog.show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A productVersionInt of 0 means the version is unknown, so command 25
                        // asks for it; once parsed, later taps skip the request.
                        if (CacheDataUtils.productVersionInt == 0) {
                            String versionInfoResponse = SendUtils.sendMessage(25, null, 10000, true, ((SettingPortraitActivity) getActivity()).gatt);
                            try {
                                JSONObject json1 = new JSONObject(versionInfoResponse);
                                // The first word of "ver" loses its "V" and dots before parsing.
                                // Example: "V1.2.3 build" gives "V1.2.3", then "123", then 123.
                                String version = json1.getString("ver").split(" ")[0].trim();
                                CacheDataUtils.productVersion = version;
                                String temp = version.replace("V", "").replaceAll("\\.", "");
                                CacheDataUtils.productVersionInt = Integer.parseInt(temp);
                            } catch (Exception e) {
                                if (versionInfoResponse != null) {
                                    if (versionInfoResponse.startsWith("{") && versionInfoResponse.endsWith("}")) {
                                        // When JSON parsing fails, a reply wrapped in braces is
                                        // cut from six characters past "ver" up to the last "}",
                                        // then parsed as above.
                                        int start = versionInfoResponse.indexOf("ver");
                                        int end = versionInfoResponse.lastIndexOf("}");
                                        String version = versionInfoResponse.substring(start + 6, end).split(" ")[0].trim();
                                        CacheDataUtils.productVersion = version;
                                        String temp = version.replace("V", "").replaceAll("\\.", "");
                                        CacheDataUtils.productVersionInt = Integer.parseInt(temp);
                                    }
                                }
                            }
                        }
                        // Only a known version below liveStreamCompareVersion is refused; a
                        // version that is still 0 after a failed query goes on to streaming.
                        if (CacheDataUtils.productVersionInt != 0 && CacheDataUtils.productVersionInt < CacheDataUtils.liveStreamCompareVersion) {
                            // Posted to the button so the dialog work runs on the main thread; OK
                            // leads to the camera settings page.
                            start_stream.post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                    View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_2, null);
                                    TextView message = (TextView) view.findViewById(R.id.message);
                                    message.setText(R.string.livestream_update);
                                    TextView ok_tv = (TextView) view.findViewById(R.id.btn);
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
                                }
                            });
                        } else {
                            // The time-lapse settings panel being visible means page 2 is shown,
                            // and no stream is started from it.
                            if (timelapse_layout_setting.getVisibility() == View.VISIBLE) {
                                return;
                            }
                            // An empty SSID means the camera's Wi-Fi details have not been fetched
                            // yet; command 18 returns them as "ssid" and "pwd".
                            if ("".equals(WiFiConst.ssid)) {

                                String wifiInfoResponse = SendUtils.sendMessage(18, null, 5000, true, ((SettingPortraitActivity) getActivity()).gatt);
                                try {
                                    JSONObject json = new JSONObject(wifiInfoResponse);
                                    WiFiConst.ssid = json.getString("ssid");
                                    WiFiConst.pwd = json.getString("pwd");
                                    // If the camera network is not visible, command 22 is sent and
                                    // a "ret" of 1 makes the thread wait 20 seconds before looking
                                    // for the network again.
                                    if (!wifiUtil.checkWifiIsOpen(WiFiConst.ssid)) {
                                        String apResponse = SendUtils.sendMessage(22, null, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                                        try {
                                            JSONObject json1 = new JSONObject(apResponse);
                                            int apMode = json1.getInt("ret");
                                            if (apMode == 1) {
                                                Thread.sleep(20000);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (wifiUtil.checkWifiIsOpen(WiFiConst.ssid)) {
                                        // If the phone is not already on the camera network,
                                        // CameraWifiConnectionTask joins it and reports back
                                        // through the listener; if it is, the stream starts at
                                        // once.
                                        if (!wifiUtil.getSSID().equals(WiFiConst.ssid)) {
                                            new CameraWifiConnectionTask(mActivity, new WifiConnectListener() {
                                                @Override
                                                public void onCameraConnectComplete() {
                                                    // Resets the shared stream state before Task:
                                                    // threadRun marks a live session, which onCreateView
                                                    // reads to re-attach the player, the maps are
                                                    // cleared and the counters set to -1, stop is
                                                    // cleared, and videoFrame and the RTCP fields are
                                                    // prepared before the receive loop starts.
                                                    ApplicationConst.threadRun = true;
                                                    ApplicationConst.rtpNoMap.clear();
                                                    ApplicationConst.lostSeqNo.clear();
                                                    ApplicationConst.videoFrame.clear();
                                                    ApplicationConst.playRtpNo = -1;
                                                    ApplicationConst.calRtpNo = -1;
                                                    ApplicationConst.maxRtpNo = -1;
                                                    stop = false;
                                                    videoFrame = ApplicationConst.videoFrame;
                                                    initStream();
                                                    new Task(mActivity).execute();

                                                }

                                                @Override
                                                public void onError() {
                                                    // On join failure the dialog lists the camera SSID
                                                    // and password and links to the system Wi-Fi
                                                    // settings, so the user can join by hand.
                                                    dialog.dismiss();
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                                    View view = mActivity.getLayoutInflater().inflate(R.layout.wifi_connect_dialog, null);
                                                    TextView ssid = (TextView) view.findViewById(R.id.ssid);
                                                    TextView pwd = (TextView) view.findViewById(R.id.pwd);
                                                    TextView connect_setting = (TextView) view.findViewById(R.id.connect_setting);
                                                    connect_setting.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            bleSelectDialog.dismiss();
                                                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                                            startActivity(intent);
                                                        }
                                                    });
                                                    ssid.setText(getResources().getString(R.string.wifi_ssid, WiFiConst.ssid));
                                                    pwd.setText(getResources().getString(R.string.wifi_pwd, WiFiConst.pwd));
                                                    builder.setView(view);
                                                    bleSelectDialog = builder.create();
                                                    bleSelectDialog.show();
                                                }
                                            }).execute();
                                        } else {
                                            ApplicationConst.threadRun = true;
                                            ApplicationConst.rtpNoMap.clear();
                                            ApplicationConst.lostSeqNo.clear();
                                            ApplicationConst.videoFrame.clear();
                                            ApplicationConst.playRtpNo = -1;
                                            ApplicationConst.calRtpNo = -1;
                                            ApplicationConst.maxRtpNo = -1;
                                            videoFrame = ApplicationConst.videoFrame;
                                            stop = false;
                                            initStream();
                                            new Task(mActivity).execute();
                                        }
                                    } else {
                                        // Camera network still not found: the dialog is dismissed
                                        // with no message.
                                        dialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    // A failed or unparsable Wi-Fi reply ends the attempt and
                                    // dismisses the dialog.
                                    e.printStackTrace();
                                    dialog.dismiss();
                                }
                            } else {
                                // With the SSID already known, the same visibility check, command
                                // 22 and 20-second wait run without asking for the details again.
                                if (!wifiUtil.checkWifiIsOpen(WiFiConst.ssid)) {
                                    String apResponse = SendUtils.sendMessage(22, null, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                                    try {
                                        JSONObject json1 = new JSONObject(apResponse);
                                        int apMode = json1.getInt("ret");
                                        if (apMode == 1) {
                                            Thread.sleep(20000);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (wifiUtil.checkWifiIsOpen(WiFiConst.ssid)) {
                                    if (!wifiUtil.getSSID().equals(WiFiConst.ssid)) {
                                        new CameraWifiConnectionTask(mActivity, new WifiConnectListener() {
                                            @Override
                                            public void onCameraConnectComplete() {
                                                ApplicationConst.threadRun = true;
                                                ApplicationConst.rtpNoMap.clear();
                                                ApplicationConst.lostSeqNo.clear();
                                                ApplicationConst.videoFrame.clear();
                                                ApplicationConst.playRtpNo = -1;
                                                ApplicationConst.calRtpNo = -1;
                                                ApplicationConst.maxRtpNo = -1;
                                                videoFrame = ApplicationConst.videoFrame;
                                                stop = false;
                                                initStream();
                                                new Task(mActivity).execute();
                                            }

                                            @Override
                                            public void onError() {
                                                dialog.dismiss();
                                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                                View view = mActivity.getLayoutInflater().inflate(R.layout.wifi_connect_dialog, null);
                                                TextView ssid = (TextView) view.findViewById(R.id.ssid);
                                                TextView pwd = (TextView) view.findViewById(R.id.pwd);
                                                TextView connect_setting = (TextView) view.findViewById(R.id.connect_setting);
                                                connect_setting.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        bleSelectDialog.dismiss();
                                                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                                        startActivity(intent);
                                                    }
                                                });
                                                ssid.setText(getResources().getString(R.string.wifi_ssid, WiFiConst.ssid));
                                                pwd.setText(getResources().getString(R.string.wifi_pwd, WiFiConst.pwd));
                                                builder.setView(view);
                                                bleSelectDialog = builder.create();
                                                bleSelectDialog.show();
                                            }
                                        }).execute();
                                    } else {

                                        // Posted to the video container so this reset and the
                                        // AsyncTask's execute run on the main thread.
                                        fl_video_container.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ApplicationConst.threadRun = true;
                                                ApplicationConst.rtpNoMap.clear();
                                                ApplicationConst.lostSeqNo.clear();
                                                ApplicationConst.videoFrame.clear();
                                                ApplicationConst.playRtpNo = -1;
                                                ApplicationConst.calRtpNo = -1;
                                                ApplicationConst.maxRtpNo = -1;
                                                videoFrame = ApplicationConst.videoFrame;
                                                initStream();
                                                stop = false;
                                                new Task(mActivity).execute();
                                            }
                                        });
                                    }
                                } else {
                                    // Camera network not found even after command 22: only the
                                    // dialog is dismissed.
                                    dialog.dismiss();
                                }
                            }
                        }
                    }
                }).start();
            }
        });
        bleAction_status = (LinearLayout) rootView.findViewById(R.id.action_status);
        // Opens the camera storage screen: the storage figures are fetched if missing, the camera
        // Wi-Fi is checked, and SnapStorageActivity starts only if that check passes.
        bleAction_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Firmware known to be below storageCompareVersion gets an update prompt instead
                // of the storage screen.
                if (CacheDataUtils.productVersionInt != 0 && CacheDataUtils.productVersionInt < CacheDataUtils.storageCompareVersion) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_2, null);
                    TextView message = (TextView) view.findViewById(R.id.message);
                    message.setText(R.string.storage_update);
                    TextView ok_tv = (TextView) view.findViewById(R.id.btn);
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
                    // The progress dialog is shown only while the activity is not finishing; the
                    // worker thread below dismisses it on each way out.
                    final ProgressDialog mProgressDialog = new ProgressDialog(mActivity, R.style.CustomProgressDialog);
                    if (!mActivity.isFinishing()) {
                        if (!mProgressDialog.isShowing()) {
                            mProgressDialog.show();
                        }
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // -1 marks storage figures not yet fetched; command 24 returns "total"
                            // and "free" as hexadecimal strings.
                            if (CacheDataUtils.useStorage == -1) {
                                try {
                                    String storageResponse = SendUtils.sendMessage(24, null, 5000, true, ((SettingPortraitActivity) getActivity()).gatt);
                                    JSONObject json = new JSONObject(storageResponse);
                                    int total = Integer.parseInt(json.getString("total"), 16);
                                    int free = Integer.parseInt(json.getString("free"), 16);
                                    // Example: total "64" (100) and free "1E" (30) give useStorage
                                    // (100 - 30) / 2 = 35 and storage 30 * 100 / 100 = 30. A total
                                    // of 0 throws, which lands in the catch below.
                                    CacheDataUtils.useStorage = (total - free) / 2;
                                    CacheDataUtils.storage = free * 100 / total;
                                } catch (Exception e) {
                                    // On any failure the toast goes through errorHandler to reach
                                    // the main thread, the dialog is dismissed and the screen is
                                    // not opened.
                                    errorHandler.sendEmptyMessage(0);
                                    if (!mActivity.isFinishing()) {
                                        if (mProgressDialog.isShowing()) {
                                            mProgressDialog.dismiss();
                                        }
                                    }
                                    return;
                                }
                            }

                            // Stays true unless command 22 answers with a "ret" other than 1; in
                            // the known-SSID branch an exception also clears it, while in the
                            // empty-SSID branch an exception leaves it true.
                            boolean status = true;
                            Intent intent = new Intent(mActivity, SnapStorageActivity.class);
                            if ("".equals(WiFiConst.ssid)) {
                                String wifiInfoResponse = SendUtils.sendMessage(18, null, 5000, true, ((SettingPortraitActivity) getActivity()).gatt);
                                try {
                                    JSONObject json = new JSONObject(wifiInfoResponse);
                                    WiFiConst.ssid = json.getString("ssid");
                                    WiFiConst.pwd = json.getString("pwd");
                                    if (!wifiUtil.checkWifiIsOpen(WiFiConst.ssid)) {
                                        String apResponse = SendUtils.sendMessage(22, null, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                                        JSONObject json1 = new JSONObject(apResponse);
                                        int apMode = json1.getInt("ret");
                                        // A "ret" of 1 is followed by a 5-second wait here,
                                        // shorter than the 20 seconds used before streaming.
                                        if (apMode == 1) {
                                            Thread.sleep(5000);
                                        } else {
                                            status = false;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    if (!wifiUtil.checkWifiIsOpen(WiFiConst.ssid)) {
                                        String apResponse = SendUtils.sendMessage(22, null, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                                        JSONObject json1 = new JSONObject(apResponse);
                                        int apMode = json1.getInt("ret");
                                        if (apMode == 1) {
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

                            // The live video is stopped and the badge hidden on the main thread,
                            // the activity's badge flag is cleared, and the storage screen starts
                            // from this worker thread.
                            if (status) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (fragment != null)
                                            fragment.stopView();
                                        new_status.setVisibility(View.GONE);
                                        mProgressDialog.dismiss();
                                    }
                                });
                                mActivity.bleActionStatus = false;

                                startActivity(intent);
                            } else {
                                // When the camera reports a failure, only the dialog is dismissed
                                // and the user stays on this screen.
                                mProgressDialog.dismiss();
                                System.out.println("");
                            }
                        }
                    }).start();
                }
            }
        });
        setting_layout = (LinearLayout) rootView.findViewById(R.id.setting_layout);
        // Applied after inflation because the null-parent inflate left the root without layout
        // params.
        rootView.setLayoutParams(rootParams);
        viewPager = (MyViewPager) rootView.findViewById(R.id.viewpager);
        pageTab = (MyPagerTitleStrip) rootView.findViewById(R.id.pagertitle);
        storage = (TextView) rootView.findViewById(R.id.storage);
        battery = (TextView) rootView.findViewById(R.id.battery);
        snap_add_one = (TextView) rootView.findViewById(R.id.snap_add_one);
        //電池
        switch (CacheDataUtils.battery) {
            // Same battery mapping as the status handler but with no default branch; a level
            // outside 0 to 5 leaves the layout's own icon and text.
            case 0:
            case 1:
            case 2:
                battery.setCompoundDrawables(batteryLowDrawable, null, null, null);
                battery.setText(R.string.battery_l);
                Toast.makeText(mActivity, getResources().getString(R.string.battery_prompt), Toast.LENGTH_LONG).show();
                break;

            case 3:
            case 4:
                battery.setCompoundDrawables(batteryMiddleDrawable, null, null, null);
                battery.setText(R.string.battery_m);
                break;

            case 5:
                battery.setCompoundDrawables(batteryHighDrawable, null, null, null);
                battery.setText(R.string.battery_h);
                break;
        }
        connect_status = (TextView) rootView.findViewById(R.id.connect_status);
        // The phone counts as on Wi-Fi when its current SSID, normalized by
        // WiFiConst.getSSIDtoString, equals the camera SSID; the result goes into the global
        // WiFiConst.isConnectionWifi and then pageStatus.
        WifiUtil wifiUtil = new WifiUtil(mActivity);
        String ssid = wifiUtil.getSSID();
        if (WiFiConst.getSSIDtoString(ssid).equals(WiFiConst.ssid)) {
            WiFiConst.isConnectionWifi = 1;
        } else {
            WiFiConst.isConnectionWifi = 0;
        }
        //wifi
        pageStatus = WiFiConst.isConnectionWifi;
        // Draws the initial connection icon; afterwards the wifiChange receiver redraws it only
        // when the type changes.
        if (WiFiConst.isConnectionWifi == 1) {
            wifiDrawable.setBounds(0, 0, wifiDrawable.getMinimumWidth(), wifiDrawable.getMinimumHeight());
            connect_status.setCompoundDrawables(wifiDrawable, null, null, null);
            connect_status.setText(R.string.wifi);
        } else {
            btDrawable.setBounds(0, 0, btDrawable.getMinimumWidth(), btDrawable.getMinimumHeight());
            connect_status.setCompoundDrawables(btDrawable, null, null, null);
            connect_status.setText(R.string.bt);
        }
        if (CacheDataUtils.storage == -1) {
            storage.setText(getResources().getString(R.string.error));
            storage.setTextColor(getResources().getColor(R.color.red));
        } else {
            //儲存空間
            storage.setText(CacheDataUtils.storage + "%");
            storage.setTextColor(getResources().getColor(R.color.white));
        }
        // Page titles are white; the current title is restyled each time the adapter's startUpdate
        // runs.
        pageTab.setTextColor(Color.WHITE);
        record_layout_setting = rootView.findViewById(R.id.record_layout_setting);
        snap_layout_setting = rootView.findViewById(R.id.snap_layout_setting);
        timelapse_layout_setting = rootView.findViewById(R.id.timelapse_layout_setting);
        //儲存View的集合
        views = new ArrayList<View>();

        // Inflated in pager order, so list index 0, 1 and 2 become the record, photo and
        // time-lapse pages.
        View recordView = inflater.inflate(R.layout.portrait_record_action, null);
        View photoView = inflater.inflate(R.layout.portrait_snap_action, null);
        View timelapseView = inflater.inflate(R.layout.portrait_timelapse_action, null);
        views.add(recordView);
        views.add(photoView);
        views.add(timelapseView);

        //儲存標題的集合
        titles = new ArrayList<String>();
        // The title strings are also compared in startUpdate to pick the page a title tap jumps
        // to, so renaming them here means changing those checks too.
        titles.add("RECORD");
        titles.add("PHOTO");
        titles.add("TIME-LAPSE");

        pageAdapter = new CustomViewPageAdapter(views, titles);

        viewPager.setAdapter(pageAdapter);

        // The page listener is attached only after this, so updateUI is called directly for the
        // starting page.
        viewPager.setCurrentItem(actionPosition);
        updateUI(actionPosition);

        // Rebuilds the settings panel for each newly selected page.
        viewPager.setOnPageChangeListener(new MyViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateUI(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        //更新狀態
        timer = new Timer();
        // First refresh after 120000 ms (2 minutes), then every 300000 ms (5 minutes); the task
        // runs on the Timer thread, so it only posts to the main-thread handler.
        timer.schedule(new TimerTask() {
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, 120000, 5 * 60000);
        // These layouts belong to the activity, not to rootView; instantiateItem finds the watch
        // layouts inside timeplase_layout.
        title_layout = mActivity.title_layout;
        timeplase_layout = mActivity.timeplase_layout;
        // threadRun still true means a stream session is marked live when the view is built again,
        // so a new player is attached without restarting the client or threads.
        if (ApplicationConst.threadRun) {
            fl_video_container.setVisibility(View.VISIBLE);
            start_stream.setVisibility(View.GONE);
            gallery_iv.setVisibility(View.VISIBLE);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Close callback: stop is set first so the receive and keep-alive loops end, the grid
            // is closed while fragment is still set, then the RTSP client, sockets and worker
            // threads are stopped and dropped.
            fragment = new VideoPlayFragment(dialog, new CloseVideoCallback() {
                @Override
                public void close() {
                    if (dialog != null)
                        dialog.dismiss();
                    Log.d("cameracloselivestream", "video close postition" + currentpage_position);
                    fl_video_container.setVisibility(View.GONE);
                    gallery_iv.setVisibility(View.GONE);
                    // Page 2 keeps the start button hidden, matching updateUI.
                    if (currentpage_position == 2) {
                        start_stream.setVisibility(View.GONE);
                    } else {
                        start_stream.setVisibility(View.VISIBLE);
                    }
                    stop = true;
                    if (fragment != null) {
                        if (fragment.nine_view.getVisibility() == View.VISIBLE) {
                            gallery_iv.performClick();
                        }
                    }
                    ApplicationConst.rtpNoMap.clear();
                    // Clearing threadRun keeps a later onCreateView from re-attaching a player for
                    // this closed session.
                    ApplicationConst.threadRun = false;
                    if (mActivity.client != null)
                        mActivity.client.shutdown();
                    if (videoServiceSocket != null) {
                        videoServiceSocket.close();
                        videoServiceSocket = null;
                    }
                    if (p2pServerClient != null) {
                        p2pServerClient.close();
                        p2pServerClient = null;
                    }
                    mActivity.client = null;
                    if (mActivity.thread != null) {
                        mActivity.thread.interrupt();
                        mActivity.thread = null;
                    }
                    if (mActivity.mediaPlay != null) {
                        mActivity.mediaPlay.interrupt();
                        mActivity.mediaPlay = null;
                    }
                    // The packet-tracking fields go back to their starting values so the next
                    // session seeds again at its first I-frame.
                    sameSeqNo = -1;
                    countNo = 0;
                    firstData = true;
                    rtpNo = 0;
                    maxRtpNo = -1;
                    videoFrameType = 0;
                    iFlag = false;
                    // Cleared last; a null fragment lets the time-lapse title be selected again.
                    fragment = null;
                }
            });
            ft.replace(R.id.fl_video_container, fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Allowing state loss keeps the commit from throwing if the activity has already saved
            // its state.
            ft.commitAllowingStateLoss();
        }

        return rootView;
    }

    /**
     * Starts a stream session: doInBackground creates the RTSP client, the player's socket and the
     * receive thread, then onPostExecute shows the player on the main thread.
     */
    class Task extends AsyncTask<Void, Void, Void> {
        Context context;
        HashMap<String, Object> data = new HashMap<String, Object>();
        public Task(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        private String intToIp(int i) {
            return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                    + (i >> 24 & 0xFF);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        protected Void doInBackground(Void... params) {
            String localIp = "";
            WifiManager mWifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            // With Wi-Fi off or no address assigned, the local address string stays empty.
            int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();

            if (!mWifiManager.isWifiEnabled()) {
                localIp = "";
            } else if (ipAddress == 0) {
                localIp = "";
            } else {
                localIp = intToIp(ipAddress);
            }
            // Stored on the activity so sendRTCP can read the RTCP port from it and the close
            // callbacks can shut it down.
            mActivity.client = new VWW01RTSPClient(new InetSocketAddress(serviceIP, rtspPort), new InetSocketAddress(localIp, 0), rtspUrl);
            mActivity.client.start();

            try {
                // If either call fails, the exception is only printed and the fields keep their
                // previous values.
                address = InetAddress.getLocalHost();
                videoServiceSocket = new DatagramSocket();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The receive loop blocks until a timeout or stop, so it gets its own thread and
            // doInBackground returns without waiting for data.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    monitorRTPVideo();
                }
            }).start();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Same player setup and close callback as the re-attach path in onCreateView, run once
            // the background work has returned.
            Toast.makeText(context, context.getResources().getString(R.string.live_prompt), Toast.LENGTH_LONG).show();
            fl_video_container.setVisibility(View.VISIBLE);
            start_stream.setVisibility(View.GONE);
            gallery_iv.setVisibility(View.VISIBLE);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            fragment = new VideoPlayFragment(dialog, new CloseVideoCallback() {
                @Override
                public void close() {
                    if (dialog != null)
                        dialog.dismiss();
                    fl_video_container.setVisibility(View.GONE);
                    gallery_iv.setVisibility(View.GONE);
                    Log.d("cameracloselivestream", "video close postition" + currentpage_position);
                    if (currentpage_position == 2) {
                        start_stream.setVisibility(View.GONE);
                    } else {
                        start_stream.setVisibility(View.VISIBLE);
                    }
                    stop = true;
                    if (fragment != null) {
                        if (fragment.nine_view.getVisibility() == View.VISIBLE) {
                            gallery_iv.performClick();
                        }
                    }
                    ApplicationConst.rtpNoMap.clear();
                    ApplicationConst.threadRun = false;
                    if (mActivity.client != null)
                        mActivity.client.shutdown();
                    if (videoServiceSocket != null) {
                        videoServiceSocket.close();
                        videoServiceSocket = null;
                    }
                    if (p2pServerClient != null) {
                        p2pServerClient.close();
                        p2pServerClient = null;
                    }
                    mActivity.client = null;
                    if (mActivity.thread != null) {
                        mActivity.thread.interrupt();
                        mActivity.thread = null;
                    }
                    if (mActivity.mediaPlay != null) {
                        mActivity.mediaPlay.interrupt();
                        mActivity.mediaPlay = null;
                    }
                    sameSeqNo = -1;
                    countNo = 0;
                    firstData = true;
                    rtpNo = 0;
                    maxRtpNo = -1;
                    videoFrameType = 0;
                    iFlag = false;
                    fragment = null;
                }
            });
            ft.replace(R.id.fl_video_container, fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Shows the panel for the given page, reloads its values from CacheDataUtils, collapses its
     * option lists and binds the listeners; setOnClickListener replaces earlier ones, so repeated
     * calls do not stack handlers.
     */
    private void updateUI(int position) {
        if (position == 0) {
            currentpage_position = 0;
            record_layout_setting.setVisibility(View.VISIBLE);
            snap_layout_setting.setVisibility(View.GONE);
            timelapse_layout_setting.setVisibility(View.GONE);
            start_stream.setVisibility(View.VISIBLE);
            // These views are looked up in rootView, not in the pager pages.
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
            ImageView video_duration_iv = (ImageView) rootView.findViewById(R.id.video_duration_iv);
            ImageView video_resolution_iv = (ImageView) rootView.findViewById(R.id.video_resolution_iv);
            video_resolution.setText(CacheDataUtils.getProductInfo(mActivity, "video_resolution"));
            //影片時間顯示
            String value = CacheDataUtils.getProductInfo(mActivity, "video_duration");
            Log.d("videorecording time", "value " + value);
            // A stored duration of "-1" means no time limit and shows the separate unlimited label
            // instead of a number.
            if (value.equals("-1")) {
                video_duration.setVisibility(View.GONE);
                video_duration.setText("");
                video_duration_infin.setVisibility(View.VISIBLE);
            } else {
                video_duration.setVisibility(View.VISIBLE);
                video_duration.setText(value);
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

            // Every call reopens the panel collapsed, whatever was expanded before the page
            // change.
            video_resolution_option_value.setVisibility(View.GONE);
            video_duration_option_value.setVisibility(View.GONE);
            video_resolution_layout.setVisibility(View.VISIBLE);
            video_duration_layout.setVisibility(View.VISIBLE);
            video_duration_value_layout.setVisibility(View.VISIBLE);
            video_resolution_value_layout.setVisibility(View.VISIBLE);

            // Opening the resolution list hides the duration row and the current value; the check
            // mark goes on option 1 for "720P" and on option 2 for any other value.
            video_resolution_iv.setOnClickListener(new View.OnClickListener() {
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

            // The check mark goes on option 1 for "7", option 2 for "15" and option 3 otherwise,
            // which covers the empty text shown for unlimited.
            video_duration_iv.setOnClickListener(new View.OnClickListener() {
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
                        String value = video_duration.getText().toString();
                        if (value.equals("7")) {
                            video_duration_value1_iv.setVisibility(View.VISIBLE);
                            video_duration_value2_iv.setVisibility(View.INVISIBLE);
                            video_duration_value3_iv.setVisibility(View.INVISIBLE);
                        } else if (value.equals("15")) {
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
            // Picking a resolution closes the list; command 4 with "VideoMode" is sent only if the
            // value differs, and the label and cache change only when "ret" is "1". sendMessage
            // returns the reply on this thread, and failures are dropped.
            video_resolution_value1_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    video_resolution_option_value.setVisibility(View.GONE);
                    video_resolution_value_layout.setVisibility(View.VISIBLE);
                    video_duration_layout.setVisibility(View.VISIBLE);
                    String value = video_resolution_value1.getText().toString();
                    if (!value.equals(video_resolution.getText().toString())) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("VideoMode", value);
                        String bleResponse = SendUtils.sendMessage(4, data, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                        try {
                            JSONObject json1 = new JSONObject(bleResponse);
                            String status = json1.getString("ret");
                            if ("1".equals(status)) {
                                video_resolution.setText(value);
                                CacheDataUtils.changeProductInfo(mActivity, "video_resolution", value);
                            }
                        } catch (Exception e) {
                        }

                    }
                }
            });

            // Durations are stored locally only, with no command sent; the record button reads the
            // cached value later to choose between a timed and an open recording.
            video_duration_value1_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    video_duration_option_value.setVisibility(View.GONE);
                    video_duration_value_layout.setVisibility(View.VISIBLE);
                    video_resolution_layout.setVisibility(View.VISIBLE);
                    video_duration_infin.setVisibility(View.GONE);
                    video_duration.setVisibility(View.VISIBLE);
                    video_duration.setText("7");

                    CacheDataUtils.changeProductInfo(mActivity, "video_duration", "7");
                }
            });
            video_resolution_value2_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    video_resolution_option_value.setVisibility(View.GONE);
                    video_resolution_value_layout.setVisibility(View.VISIBLE);
                    video_duration_layout.setVisibility(View.VISIBLE);
                    String value = video_resolution_value2.getText().toString();
                    if (!value.equals(video_resolution.getText().toString())) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("VideoMode", value);
                        String bleResponse = SendUtils.sendMessage(4, data, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                        try {
                            JSONObject json1 = new JSONObject(bleResponse);
                            String status = json1.getString("ret");
                            if ("1".equals(status)) {
                                video_resolution.setText(value);
                                CacheDataUtils.changeProductInfo(mActivity, "video_resolution", value);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            });
            video_duration_value2_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    video_duration_option_value.setVisibility(View.GONE);
                    video_duration_value_layout.setVisibility(View.VISIBLE);
                    video_resolution_layout.setVisibility(View.VISIBLE);
                    video_duration_infin.setVisibility(View.GONE);

                    video_duration.setVisibility(View.VISIBLE);
                    video_duration.setText("15");

                    CacheDataUtils.changeProductInfo(mActivity, "video_duration", "15");
                }
            });
            // The unlimited choice stores "-1" and empties the numeric label, matching the check
            // at the top of this page.
            video_duration_value3_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    video_duration_option_value.setVisibility(View.GONE);
                    video_duration_value_layout.setVisibility(View.VISIBLE);
                    video_resolution_layout.setVisibility(View.VISIBLE);

                    video_duration_infin.setVisibility(View.VISIBLE);
                    video_duration.setVisibility(View.GONE);
                    video_duration.setText("");

                    CacheDataUtils.changeProductInfo(mActivity, "video_duration", "-1");
                }
            });
        } else if (position == 1) {
            // Photo page: only the photo resolution is shown, read from the same cache key the
            // time-lapse page uses.
            currentpage_position = 1;
            record_layout_setting.setVisibility(View.GONE);
            snap_layout_setting.setVisibility(View.VISIBLE);
            timelapse_layout_setting.setVisibility(View.GONE);
            start_stream.setVisibility(View.VISIBLE);
            TextView snap_photo_resolution_value1 = (TextView) rootView.findViewById(R.id.snap_photo_resolution_value1);
            TextView snap_photo_resolution_value2 = (TextView) rootView.findViewById(R.id.snap_photo_resolution_value2);
            ImageView snap_photo_resolution_iv = (ImageView) rootView.findViewById(R.id.snap_photo_resolution_iv);
            final TextView snap_photo_resolution = (TextView) rootView.findViewById(R.id.snap_photo_resolution);
            final ImageView snap_photo_resolution_value1_iv = (ImageView) rootView.findViewById(R.id.snap_photo_resolution_value1_iv);
            final ImageView snap_photo_resolution_value2_iv = (ImageView) rootView.findViewById(R.id.snap_photo_resolution_value2_iv);

            snap_photo_resolution.setText(CacheDataUtils.getProductInfo(mActivity, "photo_resolution"));

            final LinearLayout snap_option_value = (LinearLayout) rootView.findViewById(R.id.snap_option_value);

            snap_option_value.setVisibility(View.GONE);
            snap_photo_resolution.setVisibility(View.VISIBLE);

            // The photo options send command 5 with "PhotoMode" whenever tapped, even if the value
            // is unchanged; the label and cache change only when "ret" is "1".
            snap_photo_resolution_value1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snap_option_value.setVisibility(View.GONE);
                    snap_photo_resolution.setVisibility(View.VISIBLE);
                    String value = ((TextView) v).getText().toString();
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("PhotoMode", value);
                    String bleResponse = SendUtils.sendMessage(5, data, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                    try {
                        JSONObject json1 = new JSONObject(bleResponse);
                        String status = json1.getString("ret");
                        if ("1".equals(status)) {
                            snap_photo_resolution.setText(value);
                            CacheDataUtils.changeProductInfo(mActivity, "photo_resolution", value);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            snap_photo_resolution_value2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snap_option_value.setVisibility(View.GONE);
                    snap_photo_resolution.setVisibility(View.VISIBLE);
                    String value = ((TextView) v).getText().toString();
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("PhotoMode", value);
                    String bleResponse = SendUtils.sendMessage(5, data, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                    try {
                        JSONObject json1 = new JSONObject(bleResponse);
                        String status = json1.getString("ret");
                        if ("1".equals(status)) {
                            snap_photo_resolution.setText(value);
                            CacheDataUtils.changeProductInfo(mActivity, "photo_resolution", value);
                        }
                    } catch (Exception e) {
                    }

                }
            });

            // The check mark goes on option 1 when the current value is "2MP" and on option 2
            // otherwise.
            snap_photo_resolution_iv.setOnClickListener(new View.OnClickListener() {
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
                            snap_photo_resolution_value2_iv.setVisibility(View.VISIBLE);
                            snap_photo_resolution_value1_iv.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });

        } else if (position == 2) {
            // Time-lapse page: the start button is hidden here, and the stream-start thread
            // refuses to run while this panel is visible.
            currentpage_position = 2;
            record_layout_setting.setVisibility(View.GONE);
            snap_layout_setting.setVisibility(View.GONE);
            timelapse_layout_setting.setVisibility(View.VISIBLE);
            start_stream.setVisibility(View.GONE);
            final TextView photo_resolution_value1 = (TextView) rootView.findViewById(R.id.photo_resolution_value1);
            final TextView photo_resolution_value2 = (TextView) rootView.findViewById(R.id.photo_resolution_value2);
            final TextView photo_duration_value1 = (TextView) rootView.findViewById(R.id.photo_duration_value1);
            final TextView photo_duration_value2 = (TextView) rootView.findViewById(R.id.photo_duration_value2);
            final TextView photo_duration_value3 = (TextView) rootView.findViewById(R.id.photo_duration_value3);
            final TextView photo_duration = (TextView) rootView.findViewById(R.id.photo_duration);
            final TextView photo_resolution = (TextView) rootView.findViewById(R.id.photo_resolution);
            final ImageView photo_resolution_value1_iv = (ImageView) rootView.findViewById(R.id.photo_resolution_value1_iv);
            final ImageView photo_resolution_value2_iv = (ImageView) rootView.findViewById(R.id.photo_resolution_value2_iv);
            final ImageView photo_duration_value1_iv = (ImageView) rootView.findViewById(R.id.photo_duration_value1_iv);
            final ImageView photo_duration_value2_iv = (ImageView) rootView.findViewById(R.id.photo_duration_value2_iv);
            final ImageView photo_duration_value3_iv = (ImageView) rootView.findViewById(R.id.photo_duration_value3_iv);
            ImageView photo_duration_iv = (ImageView) rootView.findViewById(R.id.photo_duration_iv);
            ImageView photo_resolution_iv = (ImageView) rootView.findViewById(R.id.photo_resolution_iv);

            photo_resolution.setText(CacheDataUtils.getProductInfo(mActivity, "photo_resolution"));
            // The interval stored as "photo_duration" is also the divisor the time-lapse clock
            // uses to count photos.
            photo_duration.setText(CacheDataUtils.getProductInfo(mActivity, "photo_duration"));

            final LinearLayout photo_resolution_option_value = (LinearLayout) rootView.findViewById(R.id.photo_resolution_option_value);
            final LinearLayout photo_duration_option_value = (LinearLayout) rootView.findViewById(R.id.photo_duration_option_value);
            final LinearLayout photo_resolution_layout = (LinearLayout) rootView.findViewById(R.id.photo_resolution_layout);
            final LinearLayout photo_duration_layout = (LinearLayout) rootView.findViewById(R.id.photo_duration_layout);
            final LinearLayout photo_duration_value_layout = (LinearLayout) rootView.findViewById(R.id.photo_duration_value_layout);
            final LinearLayout photo_resolution_value_layout = (LinearLayout) rootView.findViewById(R.id.photo_resolution_value_layout);
            final LinearLayout photo_resolution_value1_layout = (LinearLayout) rootView.findViewById(R.id.photo_resolution_value1_layout);
            final LinearLayout photo_resolution_value2_layout = (LinearLayout) rootView.findViewById(R.id.photo_resolution_value2_layout);
            final LinearLayout photo_duration_value1_layout = (LinearLayout) rootView.findViewById(R.id.photo_duration_value1_layout);
            final LinearLayout photo_duration_value2_layout = (LinearLayout) rootView.findViewById(R.id.photo_duration_value2_layout);
            final LinearLayout photo_duration_value3_layout = (LinearLayout) rootView.findViewById(R.id.photo_duration_value3_layout);

            // Both option lists start collapsed with both rows and their values showing.
            photo_resolution_option_value.setVisibility(View.GONE);
            photo_duration_option_value.setVisibility(View.GONE);
            photo_resolution_layout.setVisibility(View.VISIBLE);
            photo_duration_layout.setVisibility(View.VISIBLE);
            photo_duration_value_layout.setVisibility(View.VISIBLE);
            photo_resolution_value_layout.setVisibility(View.VISIBLE);

            // Same toggle as the photo page: "2MP" puts the check mark on option 1, anything else
            // on option 2.
            photo_resolution_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (photo_resolution_option_value.getVisibility() == View.VISIBLE) {
                        photo_resolution_option_value.setVisibility(View.GONE);
                        photo_resolution_value_layout.setVisibility(View.VISIBLE);
                        photo_duration_layout.setVisibility(View.VISIBLE);
                    } else {
                        photo_duration_layout.setVisibility(View.GONE);
                        photo_resolution_value_layout.setVisibility(View.GONE);
                        photo_resolution_option_value.setVisibility(View.VISIBLE);

                        if (photo_resolution.getText().toString().equals("2MP")) {
                            photo_resolution_value1_iv.setVisibility(View.VISIBLE);
                            photo_resolution_value2_iv.setVisibility(View.INVISIBLE);
                        } else {
                            photo_resolution_value1_iv.setVisibility(View.INVISIBLE);
                            photo_resolution_value2_iv.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            photo_duration_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (photo_duration_option_value.getVisibility() == View.VISIBLE) {
                        photo_duration_option_value.setVisibility(View.GONE);
                        photo_duration_value_layout.setVisibility(View.VISIBLE);
                        photo_resolution_layout.setVisibility(View.VISIBLE);
                    } else {
                        photo_resolution_layout.setVisibility(View.GONE);
                        photo_duration_value_layout.setVisibility(View.GONE);
                        photo_duration_option_value.setVisibility(View.VISIBLE);
                        String value = photo_duration.getText().toString();
                        // "10" checks option 1, "30" checks option 2, and any other value checks
                        // option 3.
                        if (value.equals("10")) {
                            photo_duration_value1_iv.setVisibility(View.VISIBLE);
                            photo_duration_value2_iv.setVisibility(View.INVISIBLE);
                            photo_duration_value3_iv.setVisibility(View.INVISIBLE);
                        } else if (value.equals("30")) {
                            photo_duration_value1_iv.setVisibility(View.INVISIBLE);
                            photo_duration_value2_iv.setVisibility(View.VISIBLE);
                            photo_duration_value3_iv.setVisibility(View.INVISIBLE);
                        } else {
                            photo_duration_value1_iv.setVisibility(View.INVISIBLE);
                            photo_duration_value2_iv.setVisibility(View.INVISIBLE);
                            photo_duration_value3_iv.setVisibility(View.VISIBLE);
                        }

                    }
                }
            });
            // Resolution changes from this page send command 5 only when the value differs and
            // update the label and the shared cache key on a "ret" of "1".
            photo_resolution_value1_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photo_resolution_option_value.setVisibility(View.GONE);
                    photo_resolution_value_layout.setVisibility(View.VISIBLE);
                    photo_duration_layout.setVisibility(View.VISIBLE);
                    String value = photo_resolution_value1.getText().toString();
                    if (!value.equals(photo_resolution.getText().toString())) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("PhotoMode", value);
                        String bleResponse = SendUtils.sendMessage(5, data, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                        try {
                            JSONObject json1 = new JSONObject(bleResponse);
                            String status = json1.getString("ret");
                            if ("1".equals(status)) {
                                photo_resolution.setText(value);
                                CacheDataUtils.changeProductInfo(mActivity, "photo_resolution", value);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
            // Interval changes send command 11 with the value under "second"; on success the label
            // and cache take the new interval, which the next time-lapse count uses.
            photo_duration_value1_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photo_duration_option_value.setVisibility(View.GONE);
                    photo_duration_value_layout.setVisibility(View.VISIBLE);
                    photo_resolution_layout.setVisibility(View.VISIBLE);
                    String value = photo_duration_value1.getText().toString();
                    if (!value.equals(photo_duration.getText().toString())) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("second", value);
                        String bleResponse = SendUtils.sendMessage(11, data, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                        try {
                            JSONObject json1 = new JSONObject(bleResponse);
                            String status = json1.getString("ret");
                            if ("1".equals(status)) {
                                photo_duration.setText(value);
                                CacheDataUtils.changeProductInfo(mActivity, "photo_duration", value);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            photo_resolution_value2_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photo_resolution_option_value.setVisibility(View.GONE);
                    photo_resolution_value_layout.setVisibility(View.VISIBLE);
                    photo_duration_layout.setVisibility(View.VISIBLE);
                    String value = photo_resolution_value2.getText().toString();
                    if (!value.equals(photo_resolution.getText().toString())) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("PhotoMode", value);
                        String bleResponse = SendUtils.sendMessage(5, data, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                        try {
                            JSONObject json1 = new JSONObject(bleResponse);
                            String status = json1.getString("ret");
                            if ("1".equals(status)) {
                                photo_resolution.setText(value);
                                CacheDataUtils.changeProductInfo(mActivity, "photo_resolution", value);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
            photo_duration_value2_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photo_duration_option_value.setVisibility(View.GONE);
                    photo_duration_value_layout.setVisibility(View.VISIBLE);
                    photo_resolution_layout.setVisibility(View.VISIBLE);
                    String value = photo_duration_value2.getText().toString();
                    if (!value.equals(photo_duration.getText().toString())) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("second", value);
                        String bleResponse = SendUtils.sendMessage(11, data, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                        try {
                            JSONObject json1 = new JSONObject(bleResponse);
                            String status = json1.getString("ret");
                            if ("1".equals(status)) {
                                photo_duration.setText(value);
                                CacheDataUtils.changeProductInfo(mActivity, "photo_duration", value);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            photo_duration_value3_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    photo_duration_option_value.setVisibility(View.GONE);
                    photo_duration_value_layout.setVisibility(View.VISIBLE);
                    photo_resolution_layout.setVisibility(View.VISIBLE);
                    String value = photo_duration_value3.getText().toString();
                    if (!value.equals(photo_duration.getText().toString())) {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("second", value);
                        String bleResponse = SendUtils.sendMessage(11, data, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                        try {
                            JSONObject json1 = new JSONObject(bleResponse);
                            String status = json1.getString("ret");
                            if ("1".equals(status)) {
                                photo_duration.setText(value);
                                CacheDataUtils.changeProductInfo(mActivity, "photo_duration", value);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }
    }

    /**
     * Rebuilds the text from its plain string, so earlier spans are dropped, then colors all of it
     * white at 1.2 times the size.
     */
    public void setTextStyle(TextView view) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(view.getText().toString());
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.WHITE);
        ssb.setSpan(fcs, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new RelativeSizeSpan(1.2f), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(ssb);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Flash shown on snapshot: on API 21 and later the background of animation_layout animates
     * from opaque white to transparent over 2500 ms; older versions use a one-second alpha fade
     * instead.
     */
    private void setFlickerAnimation() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ObjectAnimator objectAnimator;

            int startColor = 0xFFFFFFFF;
            int endColor = 0x00000000;

            objectAnimator = ObjectAnimator.ofArgb(animation_layout, "backgroundColor",  new int[]{startColor,endColor});
            objectAnimator.setDuration(2500);
            objectAnimator.start();
        } else {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(1000);
            alphaAnimation.setInterpolator(new LinearInterpolator());
            alphaAnimation.setRepeatCount(0);
            alphaAnimation.setBackgroundColor(Color.parseColor(""));
            animation_layout.setAnimation(alphaAnimation);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer and clearing every pending uiHandle message stops status refreshes
        // and clock ticks from touching views after destruction.
        timer.cancel();
        pageAdapter.uiHandle.removeCallbacksAndMessages(null);
        if (fragment != null) {
            // If mActivity.clickLand is true the VideoPlayFragment is left running; otherwise its
            // video is stopped.
            if (!mActivity.clickLand) {
                fragment.stopView();
            }
        }
        // Each receiver is nulled after unregistering, so a second pass skips it instead of making
        // unregisterReceiver throw.
        try {
            if (updateWifiStatus != null) {
                mActivity.unregisterReceiver(updateWifiStatus);
                updateWifiStatus = null;
            }

            if (stopRecordVideo != null) {
                mActivity.unregisterReceiver(stopRecordVideo);
                stopRecordVideo = null;
            }
            if (stopTimelapse != null) {
                mActivity.unregisterReceiver(stopTimelapse);
                stopTimelapse = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Builds the three pages and owns the capture clocks: uiHandle message 1 counts recording time
     * up, 2 counts a timed recording down and then stops it, and 3 counts time-lapse time and
     * photos.
     */
    public class CustomViewPageAdapter extends PagerAdapter {

        private List<View> views;
        private List<String> titles;
        /**
         * Gates the countdown (message 2): once true, the next message 2 sends the stop-record
         * command instead of counting.
         */
        private boolean isStopPaused = false;
        private String timeUsed;
        private String timelapseUsed;
        private String stopTimeUsed;
        private TextView timelapse_count;
        private TextView timelapse_hourText;
        private TextView timelapse_minText;
        private TextView timelapse_secText;
        private TextView stopMinText;
        private TextView stopSecText;
        private TextView hourText;
        private TextView minText;
        private TextView secText;

        CustomViewPageAdapter(List<View> views, List<String> titles) {
            super();
            this.views = views;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            // Three pages, from the list built in onCreateView.
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key, since instantiateItem returns the view it added.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * The three starters post their message one second ahead; handleMessage then re-posts it
         * each second until removeMessages ends the chain.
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

        /**
         * Photos taken = elapsed seconds divided by the interval. Example: 95 seconds at interval
         * 10 shows 9. A stored interval that is not a number, or is 0, makes this throw.
         */
        private void updateTimelapseClockUI() {
            timelapse_hourText.setText(getHour(timelapseUsedInsec) + ":");
            timelapse_minText.setText(getMin(timelapseUsedInsec) + ":");
            timelapse_secText.setText(getSec(timelapseUsedInsec));
            timelapse_count.setText(timelapseUsedInsec / Integer.parseInt(CacheDataUtils.getProductInfo(mActivity, "photo_duration")) + "");
        }

        private void updateStopClockUI() {
            // The minutes part is fixed text, so the countdown shows seconds only; the durations
            // offered are 7 and 15.
            stopMinText.setText("- 00:");
            CharSequence sec = getSec(stopTimeUsedInsec);
            stopSecText.setText(sec);
            // At "00" the countdown pauses and drops pending message 2; handleMessage then posts
            // message 2 again right after this, so one more message arrives a second later and,
            // seeing the pause, sends the stop command.
            if (sec.equals("00")) {
                isStopPaused = true;
                stopTimeUsedInsec = 0;
                uiHandle.removeMessages(2);
            }
        }

        /**
         * Advances the elapsed-recording count by one second; the formatted string is kept in
         * timeUsed.
         */
        public void addTimeUsed() {
            timeUsedInsec = timeUsedInsec + 1;
            timeUsed = getHour(timeUsedInsec) + ":" + getMin(timeUsedInsec) + ":" + getSec(timeUsedInsec);
        }

        public void addTimelapseUsed() {
            timelapseUsedInsec = timelapseUsedInsec + 1;
            timelapseUsed = getHour(timelapseUsedInsec) + ":" + getMin(timelapseUsedInsec) + ":" + getSec(timelapseUsedInsec);

        }

        /**
         * Counts down by one second. Example: a 7-second recording shows 07, 06 and so on to 00
         * after 7 ticks, and the stop command goes out on the eighth.
         */
        public void stopTimeUsed() {
            stopTimeUsedInsec = stopTimeUsedInsec - 1;
            stopTimeUsed = "00:" + getSec(stopTimeUsedInsec);
        }


        /**
         * Example for 3725 seconds: getHour gives "01", getMin gives "02" (62 % 60) and getSec
         * gives "05"; below 10 each gets a leading zero, and hours of 100 or more print three
         * digits.
         */
        public CharSequence getMin(int timeUsedInsec) {
            int min = timeUsedInsec / 60 % 60;
            return min < 10 ? "0" + min : String.valueOf(min);
        }

        public CharSequence getHour(int timeUsedInsec) {
            int hour = timeUsedInsec / 3600;
            return hour < 10 ? "0" + hour : String.valueOf(hour);
        }

        public CharSequence getSec(int timeUsedInsec) {
            int sec = timeUsedInsec % 60;
            return sec < 10 ? "0" + sec : String.valueOf(sec);
        }

        /**
         * Created on the thread that builds the adapter, the main thread here, so ticks and the
         * stop command it sends run there.
         */
        private Handler uiHandle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // A paused tick still re-posts itself, so the chain lives on until
                        // removeMessages(1).
                        if (!isPaused) {
                            addTimeUsed();
                            updateClockUI();
                        }
                        uiHandle.sendEmptyMessageDelayed(1, 1000);
                        break;

                    case 2:
                        if (!isStopPaused) {
                            stopTimeUsed();
                            updateStopClockUI();
                            uiHandle.sendEmptyMessageDelayed(2, 1000);
                        } else {
                            // The final countdown message sends command 7 and, on a "ret" of 1,
                            // restores the idle record layout and sets the new-media badge.
                            String response = SendUtils.sendMessage(7, null, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                            try {
                                JSONObject json = new JSONObject(response);
                                int reStatus = json.getInt("ret");
                                if (reStatus == 1) {
                                    if (new_status.getVisibility() == View.GONE) {
                                        new_status.setVisibility(View.VISIBLE);
                                        mActivity.bleActionStatus = true;
                                    }
                                    start_stream.setVisibility(View.VISIBLE);
                                    bleAction_status.setVisibility(View.VISIBLE);
                                    pageTab.setVisibility(View.VISIBLE);
                                    viewPager.setScrollable(true);
                                    timeplase_layout.setVisibility(View.GONE);
                                    title_layout.setVisibility(View.VISIBLE);
                                    setting_layout.setVisibility(View.VISIBLE);
                                    record_start_layout.setVisibility(View.VISIBLE);
                                    record_video_end_layout.setVisibility(View.GONE);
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
                    // Like message 1, the time-lapse tick re-posts even while paused, until
                    // removeMessages(3).
                    case 3:
                        if (!isTimelapsePaused) {
                            addTimelapseUsed();
                            updateTimelapseClockUI();
                        }
                        uiHandle.sendEmptyMessageDelayed(3, 1000);
                }
            }
        };

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is added to the pager and returned; its listeners are bound again each time
            // a page is instantiated.
            View v = views.get(position);
            ((MyViewPager) container).addView(v);
            // Looked up on every page; only a page whose layout contains single_snap gets the
            // snapshot handler.
            ImageView single_snap = (ImageView) v.findViewById(R.id.single_snap);

            // The watch layouts are resolved once from the activity's timeplase_layout and reused;
            // the record-page code below depends on them being set here first.
            if (timeplase_watch == null)
                timeplase_watch = (LinearLayout) timeplase_layout.findViewById(R.id.timeplase_watch);
            if (stop_watch == null)
                stop_watch = (LinearLayout) timeplase_layout.findViewById(R.id.stop_watch);
            if (watch == null)
                watch = (LinearLayout) timeplase_layout.findViewById(R.id.watch);
            if (single_snap != null) {
                single_snap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flash is started before command 14 is sent; a "ret" of 1 then sets
                        // the badge and fades snap_add_one.
                        animation_layout.clearAnimation();
                        setFlickerAnimation();
                        String response = SendUtils.sendMessage(14, null, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);

                        try {
                            JSONObject json = new JSONObject(response);
                            int reStatus = json.getInt("ret");
                            if (reStatus == 1) {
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
            // Time-lapse page: the clock text views come from the activity's timeplase_layout,
            // while the buttons and counters come from the page itself.
            if (position == 2) {
                timelapse_start_layout = (RelativeLayout) v.findViewById(R.id.timelapse_start_layout);
                timelapse_end_layout = (RelativeLayout) v.findViewById(R.id.timelapse_end_layout);
                ImageView timelapse_start = (ImageView) v.findViewById(R.id.timelapse_start);
                timelapse_end = (ImageView) v.findViewById(R.id.timelapse_end);
                final TextView timelapse_status = (TextView) v.findViewById(R.id.timelapse_status);
                timelapse_count = (TextView) v.findViewById(R.id.timelapse_count);
                timelapse_hourText = (TextView) timeplase_layout.findViewById(R.id.timeplase_hour);
                timelapse_minText = (TextView) timeplase_layout.findViewById(R.id.timeplase_min);
                timelapse_secText = (TextView) timeplase_layout.findViewById(R.id.timeplase_sec);
                stop_watch.setVisibility(View.GONE);
                watch.setVisibility(View.GONE);

                timelapse_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The live video is stopped before command 12 starts the time-lapse.
                        stopView();
                        String timelapseResponse = SendUtils.sendMessage(12, null, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                        try {
                            JSONObject json1 = new JSONObject(timelapseResponse);
                            int reStatus = json1.getInt("ret");
                            // On success the clock and photo count start from zero, the pager is
                            // locked, the settings panel, title and start button are hidden, and
                            // the tick chain for message 3 starts.
                            if (reStatus == 1) {
                                mActivity.timelapseStart = true;
                                timelapse_hourText.setText("00:");
                                timelapse_minText.setText("00:");
                                timelapse_secText.setText("00");
                                timelapse_status.setText(CacheDataUtils.getProductInfo(mActivity, "photo_duration") + "");
                                timeplase_watch.setVisibility(View.VISIBLE);
                                timelapse_count.setText("0");
                                isTimelapsePaused = false;
                                startTimelapse();
                                bleAction_status.setVisibility(View.GONE);
                                title_layout.setVisibility(View.GONE);
                                timeplase_layout.setVisibility(View.VISIBLE);
                                pageTab.setVisibility(View.INVISIBLE);
                                viewPager.setScrollable(false);
                                setting_layout.setVisibility(View.INVISIBLE);
                                timelapse_start_layout.setVisibility(View.GONE);
                                timelapse_end_layout.setVisibility(View.VISIBLE);
                                start_stream.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Command 13 ends the time-lapse; on success the badge is set and the layout
                // returns to idle with the same steps as the stopTimelapse receiver.
                timelapse_end.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String timelapseResponse = SendUtils.sendMessage(13, null, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                        try {
                            JSONObject json1 = new JSONObject(timelapseResponse);
                            int reStatus = json1.getInt("ret");
                            if (reStatus == 1) {
                                if (new_status.getVisibility() == View.GONE) {
                                    new_status.setVisibility(View.VISIBLE);
                                    mActivity.bleActionStatus = true;
                                }
                                start_stream.setVisibility(View.GONE);
                                bleAction_status.setVisibility(View.VISIBLE);
                                pageTab.setVisibility(View.VISIBLE);
                                viewPager.setScrollable(true);
                                setting_layout.setVisibility(View.VISIBLE);
                                title_layout.setVisibility(View.VISIBLE);
                                timeplase_layout.setVisibility(View.GONE);
                                timeplase_watch.setVisibility(View.GONE);
                                timelapse_start_layout.setVisibility(View.VISIBLE);
                                mActivity.timelapseStart = false;
                                timelapse_end_layout.setVisibility(View.GONE);
                                // Pausing, zeroing the seconds and removing message 3 end the
                                // time-lapse clock chain.
                                isTimelapsePaused = true;
                                timelapseUsedInsec = 0;
                                uiHandle.removeMessages(3);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // Record page: the end button sends command 7 and on success restores idle and ends
            // both the elapsed clock and the countdown.
            if (position == 0) {
                record_start_layout = (RelativeLayout) v.findViewById(R.id.record_start_layout);
                record_video_end_layout = (RelativeLayout) v.findViewById(R.id.record_video_end_layout);
                record_video_end = (ImageView) v.findViewById(R.id.record_video_end);
                timeplase_watch.setVisibility(View.GONE);
                record_video_end.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String response = SendUtils.sendMessage(7, null, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                        try {
                            JSONObject json = new JSONObject(response);
                            int reStatus = json.getInt("ret");
                            if (reStatus == 1) {
                                if (new_status.getVisibility() == View.GONE) {
                                    new_status.setVisibility(View.VISIBLE);
                                    mActivity.bleActionStatus = true;
                                }
                                start_stream.setVisibility(View.VISIBLE);
                                bleAction_status.setVisibility(View.VISIBLE);
                                pageTab.setVisibility(View.VISIBLE);
                                viewPager.setScrollable(true);
                                timeplase_layout.setVisibility(View.GONE);
                                title_layout.setVisibility(View.VISIBLE);
                                stop_watch.setVisibility(View.GONE);
                                watch.setVisibility(View.GONE);
                                setting_layout.setVisibility(View.VISIBLE);
                                record_start_layout.setVisibility(View.VISIBLE);
                                record_video_end_layout.setVisibility(View.GONE);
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

                // Countdown fields come from stop_watch and elapsed-time fields from watch, both
                // resolved at the top of this method.
                stopMinText = (TextView) stop_watch.findViewById(R.id.stop_min);
                stopSecText = (TextView) stop_watch.findViewById(R.id.stop_sec);

                hourText = (TextView) watch.findViewById(R.id.hour);
                minText = (TextView) watch.findViewById(R.id.min);
                secText = (TextView) watch.findViewById(R.id.sec);

                // The record button starts either a timed recording with a countdown or an open
                // recording with an elapsed clock, depending on the cached duration.
                ImageView record_video = (ImageView) v.findViewById(R.id.record_video);
                if (record_video != null) {
                    record_video.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cached duration is "7", "15" or "-1"; -1 selects the open
                            // recording.
                            stopTimeUsedInsec = Integer.parseInt(CacheDataUtils.getProductInfo(mActivity, "video_duration"));
                            // The end button is made unclickable for 5000 ms, so a recording
                            // cannot be stopped right after it starts.
                            record_video_end.setClickable(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    record_video_end.setClickable(true);
                                }
                            }, 5000);
                            if (stopTimeUsedInsec != -1) {
                                // Timed recording: command 9, then on success the countdown shows
                                // the starting seconds and message 2 ticks it down.
                                String response = SendUtils.sendMessage(9, null, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                                try {
                                    JSONObject json = new JSONObject(response);
                                    int reStatus = json.getInt("ret");
                                    if (reStatus == 1) {
                                        start_stream.setVisibility(View.GONE);
                                        bleAction_status.setVisibility(View.GONE);
                                        pageTab.setVisibility(View.INVISIBLE);
                                        viewPager.setScrollable(false);
                                        timeplase_layout.setVisibility(View.VISIBLE);
                                        title_layout.setVisibility(View.GONE);
                                        record_start_layout.setVisibility(View.GONE);
                                        record_video_end_layout.setVisibility(View.VISIBLE);
                                        mActivity.recordStart = true;
                                        stop_watch.setVisibility(View.VISIBLE);
                                        watch.setVisibility(View.GONE);
                                        setting_layout.setVisibility(View.INVISIBLE);
                                        isStopPaused = false;
                                        stopMinText.setText("- 00:");
                                        stopSecText.setText(getSec(stopTimeUsedInsec));
                                        stopTime();

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Open recording: command 6, then on success the elapsed clock
                                // starts at 00:00:00.
                                String response = SendUtils.sendMessage(6, null, 5000, false, ((SettingPortraitActivity) getActivity()).gatt);
                                try {
                                    JSONObject json = new JSONObject(response);
                                    int reStatus = json.getInt("ret");
                                    if (reStatus == 1) {
                                        start_stream.setVisibility(View.GONE);
                                        bleAction_status.setVisibility(View.GONE);
                                        pageTab.setVisibility(View.INVISIBLE);
                                        viewPager.setScrollable(false);
                                        timeplase_layout.setVisibility(View.VISIBLE);
                                        title_layout.setVisibility(View.GONE);
                                        stop_watch.setVisibility(View.GONE);
                                        watch.setVisibility(View.VISIBLE);
                                        setting_layout.setVisibility(View.INVISIBLE);
                                        record_start_layout.setVisibility(View.GONE);
                                        record_video_end_layout.setVisibility(View.VISIBLE);
                                        mActivity.recordStart = true;
                                        hourText.setText("00:");
                                        minText.setText("00:");
                                        secText.setText("00");
                                        startTime();
                                        // isPaused is cleared after the first tick has been
                                        // posted; that tick arrives a second later, so it still
                                        // counts.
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
            // Returns the same view that was added, which isViewFromObject matches by identity.
            return views.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * The view is removed from the pager but kept in the list, so a later instantiateItem adds
         * the same view again and binds its listeners anew.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((MyViewPager) container).removeView(views.get(position));
        }

        /**
         * Styles the current title bold and centered with the pointer icon, and makes the
         * neighbouring titles jump to their pages when tapped.
         */
        @Override
        public void startUpdate(ViewGroup container) {
            MyPagerTitleStrip mPagerTitleStrip = (MyPagerTitleStrip) container
                    .findViewById(R.id.pagertitle);

            try {
                TextView mCurrText = mPagerTitleStrip.getCurrText();
                mCurrText.setGravity(Gravity.CENTER);
                mCurrText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                Drawable drawable = container.getResources().getDrawable(R.drawable.camera_mode_pointer);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                mCurrText.setCompoundDrawables(null, drawable, null, null);

                //before
                TextView mPrevText = mPagerTitleStrip.getPrevText();
                // Taps on the previous title go to the page it names, matched by its exact title
                // text.
                if (mPrevText != null) {
                    mPrevText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    if (mPrevText.getText().toString().equals("RECORD")) {
                        mPrevText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewPager.setCurrentItem(0);
                            }
                        });
                    } else if (mPrevText.getText().toString().equals("PHOTO")) {
                        mPrevText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewPager.setCurrentItem(1);
                            }
                        });
                    } else if (mPrevText.getText().toString().equals("TIME-LAPSE")) {
                        // While a stream is shown the time-lapse title gets no listener; the
                        // return also skips the next-title setup and the call to
                        // super.startUpdate.
                        if(fragment!=null)
                            return;
                        mPrevText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewPager.setCurrentItem(2);
                            }
                        });
                    }
                }
                //after
                TextView mNextText = mPagerTitleStrip.getNextText();
                // Taps on the next title go to the page it names; the time-lapse jump is checked
                // again at tap time and is ignored while a stream is shown.
                if (mNextText != null) {
                    mNextText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    if (mNextText.getText().toString().equals("RECORD")) {
                        mNextText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewPager.setCurrentItem(0);
                            }
                        });
                    } else if (mNextText.getText().toString().equals("PHOTO")) {
                        mNextText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewPager.setCurrentItem(1);
                            }
                        });
                    } else if (mNextText.getText().toString().equals("TIME-LAPSE")) {

                        mNextText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (fragment == null)
                                    viewPager.setCurrentItem(2);
                            }
                        });
                    }
                }


            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the title strip is printed, and
                // super.startUpdate still runs afterwards.
                e.printStackTrace();
            }
            super.startUpdate(container);
        }
    }
}
