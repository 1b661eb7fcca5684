/*
 * Drives a portrait camera-control screen: a two-page pager for recording and photos sits over a
 * live-view area, with battery, Wi-Fi and stream controls around it. Tapping start shows a
 * connecting dialog, and a worker thread joins the camera's Wi-Fi if needed. An AsyncTask then
 * picks a UVC opening path by ION.version and ION.hostFlag and, on success, places an
 * ImageViewPlayFragment in fl_video_container. Record, stop and capture buttons run AsyncTasks
 * that talk to the camera through WiFiJNI, IonUtil or a raw socket on port 6667, map each result
 * code to a message, then reopen UVC and resume drawing. Clocks tick through self-reposting
 * messages on the adapter's uiHandle, broadcasts and onPause reset the UI, and state is shared
 * through static fields such as Remote, Setting, Dashboard.settingInfo and WiFiConst.
 */
package com.melraren.ion.widget;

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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.action.wifi.WiFiJNI;
import com.melraren.SettingPortraitActivity;
import com.melraren.UICallback;
import com.melraren.ion.IONStorageActivity;
import com.melraren.ion.task.Dashboard;
import com.melraren.ion.utils.Const;
import com.melraren.ion.utils.ION;
import com.melraren.ion.utils.IonContext;
import com.melraren.ion.utils.IonUtil;
import com.melraren.ion.utils.Remote;
import com.melraren.ion.utils.Setting;
import com.melraren.ion.utils.Utils;
import com.melraren.ion.utils.WantSaveSetting;
import com.melraren.snapcam.task.CloseVideoCallback;
import com.melraren.utils.CacheDataUtils;
import com.melraren.widget.MyPagerTitleStrip;
import com.melraren.widget.MyViewPager;
import com.melraren.widget.MyViewPager.OnPageChangeListener;
import com.melraren.widget.PagerAdapter;
import com.ion.ioncamera.R;
import com.raltania.stream.ApplicationConst;
import com.raltania.wifi.CameraWifiConnectionTask;
import com.raltania.wifi.WiFiConst;
import com.raltania.wifi.WifiConnectListener;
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
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts the portrait control screen inside a SettingPortraitActivity and handles each button
 * through its own nested listener; the implemented OnClickListener method has an empty body. The
 * NewApi suppression covers calls such as ObjectAnimator.ofArgb, which setFlickerAnimation guards
 * with its own SDK check.
 */
@SuppressLint("NewApi")
public class IONMainPortraitFragment extends Fragment implements OnClickListener {

    /**
     * Fills the parent in both directions; onCreateView applies it to the inflated root, because
     * inflating with a null parent drops the layout params declared on the XML root.
     */
    LinearLayout.LayoutParams rootParams;
    private MyViewPager viewPager;
    private MyPagerTitleStrip pageTab;
    /**
     * Pager pages and their titles are parallel lists: index 0 is the record page and index 1 the
     * photo page. CustomViewPageAdapter.startUpdate matches the title strings literally when it
     * wires title clicks, so the texts must stay in step with it.
     */
    private List<View> views;
    private List<String> titles;
    View ion_layout_setting;
    ImageView new_status, gallery_iv;
    /**
     * Progress dialog for the record, stop and capture actions; each click replaces it with a new
     * one, and the matching task's onPostExecute dismisses it, or the capture handler dismisses it
     * when it refuses a photo mode.
     */
    ProgressDialog myDialog;
    TextView battery, snap_add_one;
    /**
     * Timer and status layouts that live inside the activity's timeplase_layout; instantiateItem
     * looks up the three watch layouts lazily, so they stay null until the pager has created its
     * first page.
     */
    LinearLayout stop_watch, watch, timeplase_watch, timeplase_layout, title_layout,
            setting_layout, bleAction_status;
    /**
     * Owns uiHandle, the one-second tick used by both clocks; the stopTimelapse and
     * stopRecordVideo receivers reach into it to remove the pending tick messages.
     */
    CustomViewPageAdapter pageAdapter;
    RelativeLayout record_start_layout, record_video_end_layout;
    RelativeLayout fl_video_container;
    RelativeLayout animation_layout;
    /**
     * Live-view child fragment placed in fl_video_container; it is non-null only while a stream is
     * shown and is set back to null by its close callback and by onPause, so the capture and
     * storage handlers test it before calling into it.
     */
    ImageViewPlayFragment fragment;
    ImageView start_stream, record_video_end;
    /**
     * Non-cancelable connecting dialog created by the start_stream click; it is also handed to
     * ImageViewPlayFragment and is dismissed on the failure paths, in the close callbacks and in
     * onPause.
     */
    AlertDialog dialog;
    /**
     * Dialog shown after a failed Wi-Fi join with the camera's SSID and password; its settings
     * link dismisses it before opening the system Wi-Fi settings.
     */
    Dialog wifiConnectDialog;
    /**
     * Drives the periodic battery refresh; created in onCreateView and cancelled in onDestroy.
     */
    Timer timer;


    /**
     * Freezes the record clock while true; uiHandle keeps rescheduling message 1 regardless, so
     * the tick chain only ends when that message is removed.
     */
    private boolean isPaused = false;
    /**
     * Same role as isPaused for the time-lapse clock driven by message 3.
     */
    private boolean isTimelapsePaused = false;
    /**
     * Last Wi-Fi state this screen saw, copied from WiFiConst.isConnectionWifi; the wifiChange
     * receiver compares against it so uiCallback.update runs only when the value actually changes.
     */
    int pageStatus = 0;
    SettingPortraitActivity mActivity = null;
    LayoutInflater inflater = null;
    String mac;
    /**
     * Page shown first; onCreateView also passes it to updateUI because the page-change listener
     * is attached only after setCurrentItem.
     */
    int actionPosition;
    /**
     * When true at view creation, the new-content badge new_status is made visible.
     */
    boolean bleActionStatus;
    UICallback uiCallback;
    int device_type = 0;
    /**
     * Set by intoStream; when true while the view is built, onCreateView clicks start_stream
     * itself so live view begins without a user tap.
     */
    boolean clickButton = false;
    Drawable batteryHighDrawable, batteryMiddleDrawable, batteryLowDrawable;
    WifiUtil wifiUtil;
    LinearLayout rootView;
    /**
     * Set true each time the live view is torn down and false just before a stream task is
     * started.
     */
    boolean stop = false;
    private boolean videoSuccess = false;
    private boolean photoFlag = false;
    /**
     * Settings snapshot used to build WantSaveSetting.submitinfo before a photo-resolution change;
     * onAttach creates it only when ION.version is 15, which is also the only updateUI branch that
     * calls it.
     */
    WantSaveSetting wantSave = null;

    /**
     * Used by the framework when it recreates the fragment, so in that case actionPosition is 0,
     * bleActionStatus is false and uiCallback and mac are null.
     */
    public IONMainPortraitFragment() {

    }

    /**
     * Opens on the given page and shows the new-content badge when bleActionStatus is true; the
     * arguments live in fields rather than a Bundle, so they are lost when the system recreates
     * the fragment through the no-argument constructor.
     */
    @SuppressLint("ValidFragment")
    public IONMainPortraitFragment(int position, boolean bleActionStatus) {
        this.actionPosition = position;
        this.bleActionStatus = bleActionStatus;
    }

    /**
     * Same as the two-argument form plus a callback that the wifiChange receiver invokes whenever
     * the connection state flips.
     */
    @SuppressLint("ValidFragment")
    public IONMainPortraitFragment(int position, boolean bleActionStatus, UICallback uiCallback) {
        this.actionPosition = position;
        this.bleActionStatus = bleActionStatus;
        this.uiCallback = uiCallback;
    }

    /**
     * Stores only mac; the first page then defaults to position 0, the record page.
     */
    @SuppressLint("ValidFragment")
    public IONMainPortraitFragment(String mac) {
        this.mac = mac;
    }

    /**
     * Asks the current live-view fragment to stop drawing; does nothing while no stream is shown.
     */
    public void stopView() {
        if (fragment != null) {
            fragment.stopDraw();
        }
    }


    /**
     * Captures the host as SettingPortraitActivity, so the host must be of that type or the cast
     * throws ClassCastException; many methods later read and write flags on mActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        mActivity = (SettingPortraitActivity) activity;
        wifiUtil = new WifiUtil(mActivity);
        // The snapshot is built from the Dashboard.settingInfo values present at attach time,
        // before onCreate runs; other versions leave wantSave null.
        if (ION.version == 15)
            wantSave = new WantSaveSetting(
                    Dashboard.settingInfo.videoFhdResolution,
                    Dashboard.settingInfo.videoHdResolution,
                    Dashboard.settingInfo.tvSystem,
                    Dashboard.settingInfo.autoPowerDown,
                    Dashboard.settingInfo.autoRotate,
                    Dashboard.settingInfo.photoMode, 3);
        super.onAttach(activity);
    }

    /**
     * Registers three activity-level receivers and prepares the battery icons; each receiver
     * registered here has to be unregistered in onDestroy, which does so and nulls its field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSettingInfo();
        // Clears the activity's clickLand flag; onDestroy stops the live view only while this flag
        // is false.
        mActivity.clickLand = false;
        rootParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        batteryHighDrawable = getResources().getDrawable(R.drawable.battery_h);
        batteryMiddleDrawable = getResources()
                .getDrawable(R.drawable.battery_m);
        batteryLowDrawable = getResources().getDrawable(R.drawable.battery_l);
        // The first receiver reacts to the custom wifiChange action; the other two return the
        // time-lapse and recording UI to idle when their broadcasts arrive.
        mActivity.registerReceiver(updateWifiStatus, new IntentFilter(
                "wifiChange"));


        //time-lapse
        mActivity.registerReceiver(stopTimelapse, new IntentFilter(
                "stopTimelapse"));
        //record
        mActivity.registerReceiver(stopRecordVideo, new IntentFilter(
                "stopRecordVideo"));
        // setCompoundDrawables draws with the drawable's own bounds, so each battery icon gets its
        // minimum size here; without this the icons would have empty bounds and not appear next to
        // the label.
        batteryLowDrawable.setBounds(
                0,
                0,
                batteryLowDrawable.getMinimumWidth(),
                batteryLowDrawable.getMinimumHeight());
        batteryMiddleDrawable.setBounds(0, 0,
                batteryMiddleDrawable.getMinimumWidth(),
                batteryMiddleDrawable.getMinimumHeight());
        batteryHighDrawable.setBounds(0, 0,
                batteryHighDrawable.getMinimumWidth(),
                batteryHighDrawable.getMinimumHeight());
    }


    private void getSettingInfo() {
        if (device_type == 3) {

        }
    }

    /**
     * Runs on the looper of the thread that builds the fragment and refreshes the battery label
     * each time the timer posts message 0; the message content itself is ignored.
     */
    Handler handler = new Handler() {

        @SuppressLint("ResourceAsColor")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // CacheDataUtils.battery maps 0 to 2 to the low icon plus a toast, 3 or 4 to the
            // middle icon and 5 to the high icon; any other value leaves the label unchanged. For
            // example, level 2 shows the low-battery toast again on every five-minute tick.
            switch (CacheDataUtils.battery) {
                case 0:
                case 1:
                case 2:
                    battery.setCompoundDrawables(batteryLowDrawable, null, null,
                            null);
                    battery.setText(R.string.battery_l);
                    Toast.makeText(mActivity,
                            getResources().getString(R.string.battery_prompt), Toast.LENGTH_LONG).show();
                    break;
                case 3:
                case 4:
                    battery.setCompoundDrawables(batteryMiddleDrawable, null,
                            null, null);
                    battery.setText(R.string.battery_m);
                    break;
                case 5:
                    battery.setCompoundDrawables(batteryHighDrawable, null,
                            null, null);
                    battery.setText(R.string.battery_h);
                    break;
            }
        }

        ;
    };

    /**
     * Keeps pageStatus in step with the global WiFiConst.isConnectionWifi and notifies the host
     * through uiCallback on a change.
     */
    private BroadcastReceiver updateWifiStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: with pageStatus 0, a broadcast after the flag became 1 stores 1 and calls
            // update once; a second broadcast while the flag is still 1 finds the values equal and
            // does nothing.
            if (pageStatus != WiFiConst.isConnectionWifi) {
                pageStatus = WiFiConst.isConnectionWifi;
                if (uiCallback != null) // none when the system made the fragment again
                    uiCallback.update();
            }
        }
    };

    /**
     * =========================time-lapse=================================
     **/
    private BroadcastReceiver stopTimelapse = new BroadcastReceiver() {
        // Returns the screen from time-lapse mode to idle: the stream, status, pager and settings
        // controls reappear, paging is enabled again and the time-lapse watch is hidden.
        @Override
        public void onReceive(Context context, Intent intent) {
            start_stream.setVisibility(View.VISIBLE);
            bleAction_status.setVisibility(View.VISIBLE);
            pageTab.setVisibility(View.VISIBLE);
            viewPager.setScrollable(true);
            setting_layout.setVisibility(View.VISIBLE);
            title_layout.setVisibility(View.VISIBLE);
            timeplase_layout.setVisibility(View.GONE);
            timeplase_watch.setVisibility(View.GONE);
            if (timelapse_start_layout != null) // the ION screen has no time-lapse page
                timelapse_start_layout.setVisibility(View.VISIBLE);
            // Clears the activity-wide flag that marks a time-lapse as running.
            mActivity.timelapseStart = false;
            if (timelapse_end_layout != null)
                timelapse_end_layout.setVisibility(View.GONE);

            // Freezes and zeroes the time-lapse counter, then removes the queued message 3 so
            // uiHandle stops reposting its one-second tick; without the removal the chain would
            // keep rescheduling itself.
            isTimelapsePaused = true;
            timelapseUsedInsec = 0;
            pageAdapter.uiHandle.removeMessages(3);
        }
    };

    RelativeLayout timelapse_start_layout, timelapse_end_layout;
    /**
     * Seconds elapsed in the running time-lapse; addTimelapseUsed adds one per tick and the
     * stopTimelapse receiver resets it to 0.
     */
    private int timelapseUsedInsec;

    /*********************************record************************************/
    private BroadcastReceiver stopRecordVideo = new BroadcastReceiver() {
        // Resets the record page to idle on a stopRecordVideo broadcast, much as VideoStopTask
        // does on success, but without showing the new-content badge or restarting drawing.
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
            // Clears the activity's recording flag that VideoStartTask sets on success.
            mActivity.recordStart = false;

            isPaused = true;
            timeUsedInsec = 0;
            // Removing message 1 ends the clock's self-reposting chain; the next recording starts
            // a fresh chain through startTime.
            pageAdapter.uiHandle.removeMessages(1);
        }
    };
    /**
     * Seconds recorded so far; addTimeUsed adds one per tick and the stop paths reset it to 0.
     */
    private int timeUsedInsec;

    /**
     * Only sets clickButton; it takes effect the next time onCreateView runs, so it has to be
     * called before the view is created.
     */
    public void intoStream() {
        clickButton = true;
    }

    /**
     * Builds the view tree, wires the live-view, storage and gallery buttons, shows the battery
     * level, records the Wi-Fi state, creates the two pager pages and starts the battery timer. If
     * a stream thread is already running it re-attaches the live view at once, and if intoStream
     * was called it starts a new stream by clicking start_stream.
     */
    @Override
    @SuppressLint("ResourceAsColor")
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflated with a null parent, so the XML root's layout params are dropped; rootParams is
        // applied to it further down.
        rootView = (LinearLayout) inflater.inflate(R.layout.portrait_ion_action, null);
        animation_layout = (RelativeLayout) rootView
                .findViewById(R.id.animation_layout);
        start_stream = (ImageView) rootView
                .findViewById(R.id.start_stream);
        // Badge marking new camera content; VideoStopTask and CameraInfoTask show it again and
        // tapping the storage button hides it.
        new_status = (ImageView) rootView.findViewById(R.id.new_status);
        if (bleActionStatus)
            new_status.setVisibility(View.VISIBLE);
        gallery_iv = (ImageView) rootView.findViewById(R.id.gallery_iv);
        // Toggles the live view's nine_view overlay and swaps the gallery icon to match; it does
        // nothing while no live view exists. The teardown paths call performClick on this button
        // to close an open overlay before dropping the fragment.
        gallery_iv.setOnClickListener(new OnClickListener() {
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
        fl_video_container = (RelativeLayout) rootView
                .findViewById(R.id.fl_video_container);
        // Starts live view: shows a blocking dialog and then, on a worker thread, makes sure the
        // phone is on the camera's Wi-Fi before choosing a stream task. ION.version 15 opens UVC
        // through WiFiJNI and then runs GetION3DataTask; every other version runs Task, which
        // chooses its own opening path.
        start_stream.setOnClickListener(new OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {
                Log.d("startstream", "clicked");
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        mActivity);
                View view = mActivity.getLayoutInflater().inflate(
                        R.layout.product_select_dialog, null);
                TextView message = (TextView) view.findViewById(R.id.message);
                message.setText(getResources().getString(
                        R.string.connect_live_stream));
                builder.setView(view);
                dialog = builder.create();
                // Not cancelable, so it stays up until a failure path, the close callback,
                // ImageViewPlayFragment or onPause dismisses it.
                dialog.setCancelable(false);
                dialog.show();
                // The Wi-Fi checks and the JNI calls in the first branch run on this worker thread
                // rather than the main thread.
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Two near-identical branches are chosen by whether WiFiConst.ssid
                                // is empty; the first wraps everything in a try that dismisses the
                                // dialog on any exception, and the second posts its
                                // already-connected case to the UI thread through
                                // fl_video_container.post.
                                if ("".equals(WiFiConst.ssid)) {
                                    try {
                                        if (!wifiUtil
                                                .checkWifiIsOpen(WiFiConst.ssid)) {
                                        }
                                        // Only when checkWifiIsOpen reports true does the attempt
                                        // continue; otherwise the else branch below dismisses the
                                        // dialog and nothing starts.
                                        if (wifiUtil.checkWifiIsOpen(WiFiConst.ssid)) {
                                            // If the phone is on another network,
                                            // CameraWifiConnectionTask joins the camera network
                                            // and reports back through the listener; if it is
                                            // already on the camera SSID, the stream step runs
                                            // straight away.
                                            if (!wifiUtil.getSSID().equals(
                                                    WiFiConst.ssid)) {
                                                new CameraWifiConnectionTask(
                                                        mActivity,
                                                        new WifiConnectListener() {
                                                            @Override
                                                            public void onCameraConnectComplete() {
                                                                stop = false;
                                                                if (ION.version == 15) {
                                                                    WiFiJNI jni = new WiFiJNI();
                                                                    jni.getActionGetSettings(Dashboard.settingInfo);
                                                                    // A negative result from openION3UVC ends the
                                                                    // attempt by closing the dialog; zero or more goes
                                                                    // on to GetION3DataTask.
                                                                    int openResult = jni.openION3UVC();
                                                                    if (openResult >= 0) {
                                                                        new IONMainPortraitFragment.GetION3DataTask()
                                                                                .execute(null, null,
                                                                                        null);
                                                                    } else {
                                                                        dialog.dismiss(); // the camera did not switch to live view
                                                                    }
                                                                } else {
                                                                    // Task does its blocking work in doInBackground and
                                                                    // updates the views in onPostExecute.
                                                                    new Task(mActivity)
                                                                            .execute();
                                                                }
                                                            }

                                                            @Override
                                                            public void onError() {
                                                                dialog.dismiss();
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                                                        mActivity);
                                                                View view = mActivity
                                                                        .getLayoutInflater()
                                                                        .inflate(
                                                                                R.layout.wifi_connect_dialog,
                                                                                null);
                                                                TextView ssid = (TextView) view
                                                                        .findViewById(R.id.ssid);
                                                                TextView pwd = (TextView) view
                                                                        .findViewById(R.id.pwd);
                                                                TextView connect_setting = (TextView) view
                                                                        .findViewById(R.id.connect_setting);
                                                                connect_setting
                                                                        .setOnClickListener(new OnClickListener() {
                                                                            @Override
                                                                            public void onClick(
                                                                                    View v) {
                                                                                wifiConnectDialog
                                                                                        .dismiss();
                                                                                Intent intent = new Intent(
                                                                                        Settings.ACTION_WIFI_SETTINGS);
                                                                                startActivity(intent);
                                                                            }
                                                                        });
                                                                // wifi_ssid and wifi_pwd are format strings filled
                                                                // with the values held in WiFiConst.
                                                                ssid.setText(getResources()
                                                                        .getString(
                                                                                R.string.wifi_ssid,
                                                                                WiFiConst.ssid));
                                                                pwd.setText(getResources()
                                                                        .getString(
                                                                                R.string.wifi_pwd,
                                                                                WiFiConst.pwd));
                                                                builder.setView(view);
                                                                wifiConnectDialog = builder
                                                                        .create();
                                                                wifiConnectDialog
                                                                        .show();
                                                            }
                                                        }).execute();
                                            } else {
                                                // Already on the camera network: this branch calls
                                                // the JNI open directly on the worker thread, while
                                                // the second branch posts the same step to the UI
                                                // thread.
                                                if (ION.version == 15) {
                                                    WiFiJNI jni = new WiFiJNI();
                                                    jni.getActionGetSettings(Dashboard.settingInfo);
                                                    int openResult = jni.openION3UVC();
                                                    if (openResult >= 0) {
                                                        new IONMainPortraitFragment.GetION3DataTask()
                                                                .execute(null, null, null);
                                                    } else {
                                                        dialog.dismiss(); // the camera did not switch to live view
                                                    }
                                                } else {
                                                    stop = false;
                                                    new Task(mActivity).execute();
                                                }
                                            }
                                        } else {
                                            // Wi-Fi is not reported as open, so the attempt ends
                                            // here with the dialog closed.
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        // Any exception in this branch closes the dialog so the
                                        // screen is not left blocked behind it.
                                        e.printStackTrace();
                                        dialog.dismiss();
                                    }
                                } else {
                                    if (!wifiUtil.checkWifiIsOpen(WiFiConst.ssid)) {
                                    }
                                    if (wifiUtil.checkWifiIsOpen(WiFiConst.ssid)) {
                                        if (!wifiUtil.getSSID().equals(
                                                WiFiConst.ssid)) {
                                            new CameraWifiConnectionTask(
                                                    mActivity,
                                                    new WifiConnectListener() {
                                                        public void onCameraConnectComplete() {
                                                            if (ION.version == 15) {
                                                                WiFiJNI jni = new WiFiJNI();
                                                                jni.getActionGetSettings(Dashboard.settingInfo);
                                                                int openResult = jni.openION3UVC();
                                                                if (openResult >= 0) {
                                                                    new IONMainPortraitFragment.GetION3DataTask()
                                                                            .execute(null, null,
                                                                                    null);
                                                                } else {
                                                                    dialog.dismiss(); // the camera did not switch to live view
                                                                }
                                                            } else {
                                                                stop = false;
                                                                new Task(mActivity)
                                                                        .execute();

                                                            }
                                                        }

                                                        ;

                                                        @Override
                                                        public void onError() {
                                                            dialog.dismiss();
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                                                    mActivity);
                                                            View view = mActivity
                                                                    .getLayoutInflater()
                                                                    .inflate(
                                                                            R.layout.wifi_connect_dialog,
                                                                            null);
                                                            TextView ssid = (TextView) view
                                                                    .findViewById(R.id.ssid);
                                                            TextView pwd = (TextView) view
                                                                    .findViewById(R.id.pwd);
                                                            TextView connect_setting = (TextView) view
                                                                    .findViewById(R.id.connect_setting);
                                                            connect_setting
                                                                    .setOnClickListener(new OnClickListener() {
                                                                        @Override
                                                                        public void onClick(
                                                                                View v) {
                                                                            wifiConnectDialog
                                                                                    .dismiss();
                                                                            Intent intent = new Intent(
                                                                                    Settings.ACTION_WIFI_SETTINGS);
                                                                            startActivity(intent);
                                                                        }
                                                                    });
                                                            ssid.setText(getResources()
                                                                    .getString(
                                                                            R.string.wifi_ssid,
                                                                            WiFiConst.ssid));
                                                            pwd.setText(getResources()
                                                                    .getString(
                                                                            R.string.wifi_pwd,
                                                                            WiFiConst.pwd));
                                                            builder.setView(view);
                                                            wifiConnectDialog = builder
                                                                    .create();
                                                            wifiConnectDialog.show();
                                                        }
                                                    }).execute();
                                        } else {
                                            // Posting to fl_video_container runs the JNI open and
                                            // the task start on the main thread.
                                            fl_video_container.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (ION.version == 15) {
                                                        WiFiJNI jni = new WiFiJNI();
                                                        jni.getActionGetSettings(Dashboard.settingInfo);
                                                        int openResult = jni.openION3UVC();
                                                        if (openResult >= 0) {
                                                            new IONMainPortraitFragment.GetION3DataTask()
                                                                    .execute(null, null,
                                                                            null);
                                                        } else {
                                                            dialog.dismiss(); // the camera did not switch to live view
                                                        }
                                                    } else {
                                                        stop = false;
                                                        new Task(mActivity).execute();
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        // As in the first branch, no open Wi-Fi ends the attempt.
                                        dialog.dismiss();
                                    }
                                }
                            }
                        }).start();
            }
        });
        bleAction_status = (LinearLayout) rootView
                .findViewById(R.id.action_status);
        // Opens IONStorageActivity after hiding the new-content badge and clearing the activity
        // flag that would show it again; an active live view is also asked to stop through
        // stopView.
        bleAction_status.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new_status.setVisibility(View.GONE);
                mActivity.bleActionStatus = false;
                Intent intent = new Intent(mActivity,
                        IONStorageActivity.class);
                startActivity(intent);
                if (fragment != null)
                    fragment.stopView();

            }
        });
        setting_layout = (LinearLayout) rootView
                .findViewById(R.id.setting_layout);
        rootView.setLayoutParams(rootParams);
        viewPager = (MyViewPager) rootView.findViewById(R.id.viewpager);
        pageTab = (MyPagerTitleStrip) rootView.findViewById(R.id.pagertitle);
        battery = (TextView) rootView.findViewById(R.id.battery);
        snap_add_one = (TextView) rootView.findViewById(R.id.snap_add_one);

        // Same level-to-icon mapping as handler, applied once while building the view so the label
        // is set before the first timer tick two minutes later.
        switch (CacheDataUtils.battery) {
            case 0:
            case 1:
            case 2:
                battery.setCompoundDrawables(batteryLowDrawable, null, null,
                        null);
                battery.setText(R.string.battery_l);
                Toast.makeText(mActivity,
                        getResources().getString(R.string.battery_prompt), Toast.LENGTH_LONG).show();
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
        // This local WifiUtil shadows the field of the same name.
        WifiUtil wifiUtil = new WifiUtil(mActivity);
        String ssid = wifiUtil.getSSID();
        // Sets the global WiFiConst.isConnectionWifi to 1 when the current SSID, after
        // WiFiConst.getSSIDtoString, equals the camera SSID and to 0 otherwise; pageStatus copies
        // it as the baseline for the wifiChange receiver.
        if (WiFiConst.getSSIDtoString(ssid).equals(WiFiConst.ssid)) {
            WiFiConst.isConnectionWifi = 1;
        } else {
            WiFiConst.isConnectionWifi = 0;
        }
        pageStatus = WiFiConst.isConnectionWifi;
        pageTab.setTextColor(Color.WHITE);
        ion_layout_setting = rootView.findViewById(R.id.snap_layout_setting);

        // Both pages are inflated up front and kept for the adapter's lifetime; instantiateItem
        // adds and destroyItem removes these same View objects.
        views = new ArrayList<View>();
        View recordView = inflater.inflate(R.layout.portrait_record_action, null);
        View photoView = inflater.inflate(R.layout.portrait_snap_action, null);
        views.add(recordView);
        views.add(photoView);

        // These literals have to match the ones in CustomViewPageAdapter.startUpdate, which wires
        // the title clicks by comparing text.
        titles = new ArrayList<String>();
        titles.add("RECORD");
        titles.add("PHOTO");

        pageAdapter = new CustomViewPageAdapter(views, titles);
        viewPager.setAdapter(pageAdapter);
        // The listener below is attached after this call, so updateUI is called by hand here to
        // set up the photo settings panel when the first page is the photo page.
        viewPager.setCurrentItem(actionPosition);
        updateUI(actionPosition);
        // Only page selection matters here: it shows or hides the photo settings panel through
        // updateUI.
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {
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


        // Delays are in milliseconds: the first battery refresh comes after 120000 ms, two
        // minutes, then one every 300000 ms, five minutes. The TimerTask runs on the timer's own
        // thread, so it only posts message 0 to handler, which is what touches the views.
        int delay = 2 * 60 * 1000;
        int delay5min = 5 * 60 * 1000;
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, delay, delay5min);
        // These two layouts belong to the activity, not to this fragment's tree; the receivers and
        // tasks swap them to switch between idle and recording layouts, and instantiateItem needs
        // timeplase_layout set before it runs.
        title_layout = mActivity.title_layout;
        timeplase_layout = mActivity.timeplase_layout;
        // When a stream thread is already running according to ApplicationConst.threadRun, the
        // live view is re-attached straight away without the connecting steps.
        if (ApplicationConst.threadRun) {
            fl_video_container.setVisibility(View.VISIBLE);
            start_stream.setVisibility(View.GONE);
            gallery_iv.setVisibility(View.VISIBLE);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The close callback returns the screen to the idle stream state; it closes an open
            // overlay by clicking gallery_iv before nulling fragment, because that click handler
            // reads fragment.
            fragment = new ImageViewPlayFragment(device_type, dialog, new CloseVideoCallback() {
                @Override
                public void close() {
                    if (dialog != null)
                        dialog.dismiss();
                    fl_video_container.setVisibility(View.GONE);
                    gallery_iv.setVisibility(View.GONE);
                    start_stream.setVisibility(View.VISIBLE);
                    stop = true;
                    if (fragment != null && fragment.nine_view.getVisibility() == View.VISIBLE) {
                        gallery_iv.performClick();
                    }
                    fragment = null;
                }
            });
            ft.replace(R.id.fl_video_container, fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // commitAllowingStateLoss lets the replacement go through even after the activity's
            // state has been saved, at the cost of the change not being restored with that state.
            ft.commitAllowingStateLoss();
        }
        if (clickButton) {
            start_stream.performClick();
        }
        return rootView;
    }

    /**
     * Shows the photo settings panel only on page 1 and hides it on any other page. On page 1 it
     * fills in the current resolution and the two choices, 5M and 12M, and binds the three click
     * listeners again on each call, with each setOnClickListener replacing the previous listener.
     */
    private void updateUI(final int position) {
        if (position == 1) {
            ion_layout_setting.setVisibility(View.VISIBLE);
            final TextView snap_photo_resolution_value1 = (TextView) rootView
                    .findViewById(R.id.snap_photo_resolution_value1);
            final TextView snap_photo_resolution_value2 = (TextView) rootView
                    .findViewById(R.id.snap_photo_resolution_value2);
            ImageView snap_photo_resolution_iv = (ImageView) rootView
                    .findViewById(R.id.snap_photo_resolution_iv);
            final TextView snap_photo_resolution = (TextView) rootView
                    .findViewById(R.id.snap_photo_resolution);
            final ImageView snap_photo_resolution_value1_iv = (ImageView) rootView
                    .findViewById(R.id.snap_photo_resolution_value1_iv);
            final ImageView snap_photo_resolution_value2_iv = (ImageView) rootView
                    .findViewById(R.id.snap_photo_resolution_value2_iv);
            // Setting.photo_resolution is coded differently by version: 1 for 5M and 2 for 12M at
            // version 9 and above, 0 for 5M and 1 for 12M below 9. A code outside those pairs
            // leaves the label text unchanged.
            if (ION.version >= 9) {
                // Version 15 takes the label from Dashboard.settingInfo and derives the code from
                // it: exactly 5M gives 1 and any other text gives 2, so 12M gives 2.
                if (ION.version == 15) {
                    snap_photo_resolution
                            .setText(Dashboard.settingInfo.photoResolution);

                    if (Dashboard.settingInfo.photoResolution.equals("5M")) {
                        Setting.photo_resolution = 1;
                    } else {
                        Setting.photo_resolution = 2;

                    }
                    snap_photo_resolution_value1.setText("5M");
                    snap_photo_resolution_value2.setText("12M");
                } else {
                    switch (Setting.photo_resolution) {
                        case 1:
                            snap_photo_resolution.setText("5M");
                            break;
                        case 2:
                            snap_photo_resolution.setText("12M");
                            break;
                    }
                    snap_photo_resolution_value1.setText("5M");
                    snap_photo_resolution_value2.setText("12M");
                }
            } else {
                switch (Setting.photo_resolution) {
                    case 0:
                        snap_photo_resolution.setText("5M");
                        break;
                    case 1:
                        snap_photo_resolution.setText("12M");
                        break;
                }
                snap_photo_resolution_value1.setText("5M");
                snap_photo_resolution_value2.setText("12M");
            }

            // The option list starts collapsed with the current value showing; the arrow icon
            // switches between the list and the value.
            final LinearLayout snap_option_value = (LinearLayout) rootView
                    .findViewById(R.id.snap_option_value);
            snap_option_value.setVisibility(View.GONE);
            snap_photo_resolution.setVisibility(View.VISIBLE);
            // Choosing 5M collapses the list at once and saves on a worker thread; the label
            // changes through post only after the camera accepts the setting.
            snap_photo_resolution_value1
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snap_option_value.setVisibility(View.GONE);
                            snap_photo_resolution
                                    .setVisibility(View.VISIBLE);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    IonUtil util = new IonUtil();
                                    // Version 9 and above store code 1; version 15 also writes the
                                    // choice into Dashboard.settingInfo, builds submitinfo through
                                    // wantSave and sends it with getION3SetSettings.
                                    if (ION.version >= 9) {
                                        Setting.photo_resolution = 1;
                                        if (ION.version == 15) {

                                            Dashboard.settingInfo.photoResolution = "5M";
                                            wantSave.initSaveParameter();
                                            WiFiJNI jni = new WiFiJNI();
                                            // Unless Const.batteryName equals the one literal name
                                            // checked here, the video split time and sensitivity
                                            // are blanked in submitinfo before it is sent.
                                            if (!Const.batteryName.equals("iON Adventure")) {
                                                WantSaveSetting.submitinfo.setVideoSplitTime("");
                                                WantSaveSetting.submitinfo.setSensitivity("");
                                            }

                                            int saveResult = jni.getION3SetSettings(WantSaveSetting.submitinfo);
                                            // A result of zero or more makes submitinfo the new
                                            // Dashboard.settingInfo and refreshes the label on the
                                            // UI thread from it; a negative result leaves the
                                            // label as it was.
                                            if (saveResult >= 0) {
                                                Dashboard.settingInfo = WantSaveSetting.submitinfo;
                                                snap_photo_resolution.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        snap_photo_resolution.setText(Dashboard.settingInfo.photoResolution);
                                                    }
                                                });

                                            }
                                        } else {

                                            // Other versions from 9 up save through
                                            // cameraSettingsSaveSPI and update the label only when
                                            // it returns the string 1.
                                            if (util.cameraSettingsSaveSPI().equals("1")) {
                                                snap_photo_resolution.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        snap_photo_resolution.setText("5M");
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        // Below version 9, 5M is code 0 and the save goes through
                                        // cameraSettingsSave, again updating the label only on a
                                        // returned 1.
                                        Setting.photo_resolution = 0;
                                        if (util.cameraSettingsSave().equals("1")) {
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
            // Mirror of the 5M handler for 12M, storing code 2 at version 9 and up and code 1
            // below 9.
            snap_photo_resolution_value2
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snap_option_value.setVisibility(View.GONE);
                            snap_photo_resolution
                                    .setVisibility(View.VISIBLE);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    IonUtil util = new IonUtil();
                                    if (ION.version >= 9) {
                                        Setting.photo_resolution = 2;
                                        if (ION.version == 15) {
                                            Dashboard.settingInfo.photoResolution = "12M";
                                            wantSave.initSaveParameter();
                                            WiFiJNI jni = new WiFiJNI();
                                            if (!Const.batteryName.equals("iON Adventure")) {
                                                WantSaveSetting.submitinfo.setVideoSplitTime("");
                                                WantSaveSetting.submitinfo.setSensitivity("");
                                            }
                                            int saveResult = jni.getION3SetSettings(WantSaveSetting.submitinfo);
                                            if (saveResult >= 0) {
                                                Dashboard.settingInfo = WantSaveSetting.submitinfo;
                                                snap_photo_resolution.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        snap_photo_resolution.setText(Dashboard.settingInfo.photoResolution);
                                                    }
                                                });

                                            }

                                        } else {

                                            if (util.cameraSettingsSaveSPI().equals("1")) {
                                                snap_photo_resolution.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        snap_photo_resolution.setText("12M");
                                                    }
                                                });

                                            }
                                        }
                                    } else {
                                        Setting.photo_resolution = 1;
                                        if (util.cameraSettingsSave().equals("1")) {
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
            // Toggles the option list; when opening it, the tick icon goes on 5M if the label
            // reads exactly 5M and on 12M for any other text.
            snap_photo_resolution_iv
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (snap_option_value.getVisibility() == View.VISIBLE) {
                                snap_option_value.setVisibility(View.GONE);
                                snap_photo_resolution
                                        .setVisibility(View.VISIBLE);
                            } else {
                                if (ION.version == 15) {
                                    snap_option_value.setVisibility(View.VISIBLE);
                                    snap_photo_resolution
                                            .setVisibility(View.GONE);

                                    if (snap_photo_resolution.getText()
                                            .toString().equals("5M")) {
                                        snap_photo_resolution_value2_iv
                                                .setVisibility(View.INVISIBLE);
                                        snap_photo_resolution_value1_iv
                                                .setVisibility(View.VISIBLE);
                                    } else {
                                        snap_photo_resolution_value2_iv
                                                .setVisibility(View.VISIBLE);
                                        snap_photo_resolution_value1_iv
                                                .setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    snap_option_value.setVisibility(View.VISIBLE);
                                    snap_photo_resolution
                                            .setVisibility(View.GONE);

                                    if (snap_photo_resolution.getText()
                                            .toString().equals("5M")) {
                                        snap_photo_resolution_value2_iv
                                                .setVisibility(View.INVISIBLE);
                                        snap_photo_resolution_value1_iv
                                                .setVisibility(View.VISIBLE);
                                    } else {
                                        snap_photo_resolution_value2_iv
                                                .setVisibility(View.VISIBLE);
                                        snap_photo_resolution_value1_iv
                                                .setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    });
        } else {
            // Any page other than 1 hides the settings panel.
            ion_layout_setting.setVisibility(View.GONE);
        }
    }


    /**
     * Replaces the view's text with a plain copy spanned white and 1.2 times the size over its
     * whole length; spans on the old text are dropped because only toString is copied.
     */
    public void setTextStyle(TextView view) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(view.getText()
                .toString());
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.WHITE);
        ssb.setSpan(fcs, 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new RelativeSizeSpan(1.2f), 0, ssb.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(ssb);

    }

    /**
     * Required by the implemented interface; the buttons in this class are given their own
     * anonymous listeners instead.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Flashes animation_layout when a capture starts. On API 21 and later it animates the
     * background from white to transparent over 2500 ms with ObjectAnimator.ofArgb, which needs
     * that API level.
     */
    private void setFlickerAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofArgb(animation_layout, "backgroundColor",
                    Color.WHITE, Color.TRANSPARENT);
            objectAnimator.setDuration(2500);
            objectAnimator.start();
        } else {
            // Older devices get a one-shot linear alpha fade from 1 to 0 over 10000 ms.
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(10000);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(0);
            animation.setBackgroundColor(Color.parseColor(""));
            animation_layout.setAnimation(animation);
        }
    }

    /**
     * Stops the battery timer, stops the live view unless the activity has set clickLand, and
     * unregisters the three receivers registered in onCreate.
     */
    @Override
    public void onDestroy() {
        timer.cancel();
        // With clickLand true the stream is left drawing through this teardown.
        if (fragment != null && !mActivity.clickLand) {
            fragment.stopView();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the try block and the nulled fields keep a second pass from failing.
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

        } catch (
                Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Final step of the version 15 start path, run after openION3UVC succeeded: it resets ION.stop
     * in the background and, back on the main thread, swaps in the live view.
     */
    public class GetION3DataTask extends AsyncTask<Void, Void, Void> {
        boolean flag = false;
        HttpURLConnection conn = null;

        protected void onPreExecute() {
            Log.d("#process3", "");
        }

        @Override
        protected Void doInBackground(Void... params) {
            ION.stop = false;
            if (Utils.checkOpenUvc()) {
                flag = true;
            } else {
                flag = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // flag becomes the string 1 or 0 in a Bundle that the next test reads back straight
            // away.
            Message msg = new Message();
            Bundle b = new Bundle();// 存放数据
            b.putString("", flag ? "1" : "0");
            System.out.println("flag===" + flag);
            msg.setData(b);
            if (b.getString("").equals("1")) {
                Log.d("#process3", "getion3data loading to stream success uvcopen" + b);
                // Clears the shared Remote.usbStart and Remote.cameraRestart flags before the live
                // view starts.
                Remote.usbStart = false;
                Remote.cameraRestart = false;
                // Uses getActivity() for the toast and resources, so the fragment has to still be
                // attached when the task finishes.
                Toast.makeText(
                        getActivity(),
                        getActivity().getResources().getString(
                                R.string.live_prompt), Toast.LENGTH_LONG).show();
                fl_video_container.setVisibility(View.VISIBLE);
                start_stream.setVisibility(View.GONE);
                gallery_iv.setVisibility(View.VISIBLE);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Same live-view set-up as in onCreateView and Task; this close callback also
                // checks nine_view for null before reading it.
                fragment = new ImageViewPlayFragment(device_type, dialog, new CloseVideoCallback() {
                    @Override
                    public void close() {
                        if (dialog != null)
                            dialog.dismiss();
                        fl_video_container.setVisibility(View.GONE);
                        gallery_iv.setVisibility(View.GONE);
                        start_stream.setVisibility(View.VISIBLE);
                        stop = true;
                        if (fragment != null && fragment.nine_view != null && fragment.nine_view.getVisibility() == View.VISIBLE) {
                            gallery_iv.performClick();
                        }
                        fragment = null;
                    }
                });
                ft.replace(R.id.fl_video_container, fragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commitAllowingStateLoss();
            } else {
                Log.d("#process3", "getion3data loading to stream fail uvcopen" + b);
            }
        }
    }

    /*** uvc mode ***/
    public class OpenUvcmode extends AsyncTask<Void, Void, Void> {
        boolean flag = false;
        HttpURLConnection conn = null;

        protected void onPreExecute() {
            Log.d("#process3", "");
        }

        /**
         * Opens UVC with openION3UVC and, when that returns zero or more, resets Remote.stop to 0
         * and sets flag; a negative result leaves flag false, and onPostExecute only logs that
         * failure.
         */
        @Override
        protected Void doInBackground(Void... params) {
            ION.stop = false;
            WiFiJNI jni = new WiFiJNI();
            int openResult = jni.openION3UVC();
            if (openResult >= 0) {
                Remote.stop = 0;
                if (Utils.checkOpenUvc()) {
                    flag = true;
                } else {
                    flag = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Message msg = new Message();
            Bundle b = new Bundle();// 存放数据
            b.putString("", flag ? "1" : "0");
            System.out.println("flag===" + flag);
            msg.setData(b);
            if (!b.getString("").equals("1")) {
                Log.d("#process3", "getion3data loading to stream fail uvcopen" + b);
            }
        }
    }


    /**
     * Prepares the camera for live view according to ION.version and ION.hostFlag, then shows the
     * live view or a failure toast. flag carries the outcome from doInBackground to onPostExecute,
     * and context supplies resources and toasts.
     */
    class Task extends AsyncTask<Void, Void, Void> {

        HashMap<String, Object> data = new HashMap<String, Object>();
        boolean flag = false;
        HttpURLConnection conn = null;
        Context context;

        public Task(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
        }

        @TargetApi(18)
        protected Void doInBackground(Void... params) {
            // Version tree: 19 succeeds after at most one realtime-stream switch; 15 or a positive
            // hostFlag opens UVC through JNI and waits for mode 2; other versions above 9 check
            // first and fall back to openUVCV8; 9 and below call openUVCV8 directly.
            if (ION.version > 9) {
                if (ION.version == 19) {
                    WiFiJNI jni = new WiFiJNI();
                    Log.d("Deric", "mode" + jni.getActionIntMode());
                    openUVCV8(); // waits for the camera: not on the main thread
                    jni.getBatteryStatus();
                    // If getActionIntMode already returns 3 no switch is needed; otherwise
                    // startRealtimeStream is sent and 2000 ms are allowed for the camera, after
                    // which flag is set without reading the mode again.
                    if (jni.getActionIntMode() == 3) {
                        flag = true;
                    } else {
                        Log.d("IONcamera", "change to ion3real time action mode:" + jni.getActionIntMode());
                        jni.startRealtimeStream();
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        flag = true;
                    }
                } else {
                    if (ION.version == 15 || ION.hostFlag > 0) {
                        WiFiJNI jni = new WiFiJNI();
                        jni.getBatteryStatus();
                        // getBatteryStatus is called before the mode is read; mode 2 means nothing
                        // more is needed.
                        if (jni.getActionIntMode() == 2) {
                            flag = true;
                        } else {
                            // A negative openUVC result makes the outcome fall back to
                            // Utils.checkOpenUvc().
                            int openResult = jni.openUVC();
                            if (openResult >= 0) {
                                int count = 0;
                                int batteryStatus = jni.getBatteryStatus();
                                // With a non-negative battery status the mode is polled once a
                                // second; count goes from 0 to 6, so there are at most seven
                                // sleeps, about 7 s, before the loop gives up. A negative battery
                                // status sets flag without waiting.
                                if (batteryStatus >= 0) {
                                    while (jni.getActionIntMode() != 2) {
                                        if (count <= 6) {
                                            try {
                                                Thread.sleep(1000);
                                                count++;
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                    // After the wait, mode 2 gets a further 2000 ms pause before
                                    // success is reported; any other mode leaves flag false.
                                    if (jni.getActionIntMode() == 2) {
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        flag = true;
                                    }
                                } else {
                                    flag = true;
                                }
                            } else {
                                if (Utils.checkOpenUvc()) {
                                    flag = true;
                                } else {
                                    flag = false;
                                }
                            }
                        }
                    } else {
                        // Versions above 9 other than 15 and 19 with hostFlag 0 or below: the
                        // quick check runs first and the slower openUVCV8 only when it fails.
                        if (Utils.checkOpenUvc()) {
                            flag = true;
                        } else {
                            flag = openUVCV8();
                        }
                    }
                }
            } else {
                flag = openUVCV8();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Success swaps in the live view as onCreateView does; failure closes the connecting
            // dialog and shows the stream_failed toast.
            if (flag) {
                Remote.usbStart = false;
                Remote.cameraRestart = false;
                Toast.makeText(
                        context,
                        context.getResources().getString(
                                R.string.live_prompt), Toast.LENGTH_LONG).show();
                fl_video_container.setVisibility(View.VISIBLE);
                start_stream.setVisibility(View.GONE);
                gallery_iv.setVisibility(View.VISIBLE);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                fragment = new ImageViewPlayFragment(device_type, dialog, new CloseVideoCallback() {
                    @Override
                    public void close() {
                        if (dialog != null)
                            dialog.dismiss();
                        fl_video_container.setVisibility(View.GONE);
                        gallery_iv.setVisibility(View.GONE);
                        start_stream.setVisibility(View.VISIBLE);
                        stop = true;
                        if (fragment != null && fragment.nine_view != null && fragment.nine_view.getVisibility() == View.VISIBLE) {
                            gallery_iv.performClick();
                        }
                        fragment = null;
                    }
                });
                ft.replace(R.id.fl_video_container, fragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commitAllowingStateLoss();
            } else {
                dialog.dismiss();
                Toast.makeText(context, context.getResources().getString(R.string.stream_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs the same decision tree as Task except that version 15 counts as ready at once, and it
     * does not touch the views: onPostExecute only prints the result. It resets ION.stop and
     * Remote.stop before deciding.
     */
    public class GetDataTask extends AsyncTask<Void, Void, Void> {
        boolean flag = false;
        HttpURLConnection conn = null;

        protected void onPreExecute() {
            System.out.println("GetDataTask====");
        }

        @Override
        protected Void doInBackground(Void... params) {
            ION.stop = false;
            Remote.stop = 0;
            if (ION.version > 9) {
                if (ION.version == 15) {
                    if (Utils.checkOpenUvc()) {
                        flag = true;
                    } else {
                        flag = true;
                    }
                } else {
                    if (ION.hostFlag > 0) {
                        WiFiJNI jni = new WiFiJNI();
                        jni.getBatteryStatus();
                        if (jni.getActionIntMode() == 2) {
                            flag = true;
                        } else {
                            int openResult = jni.openUVC();
                            if (openResult >= 0) {
                                int count = 0;
                                int batteryStatus = jni.getBatteryStatus();
                                if (batteryStatus >= 0) {
                                    while (jni.getActionIntMode() != 2) {
                                        if (count <= 6) {
                                            try {
                                                Thread.sleep(1000);
                                                count++;
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                    if (jni.getActionIntMode() == 2) {
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        flag = true;
                                    }
                                } else {
                                    flag = true;
                                }
                            } else {
                                if (Utils.checkOpenUvc()) {
                                    flag = true;
                                } else {
                                    flag = false;
                                }
                            }
                        }
                    } else {
                        if (Utils.checkOpenUvc()) {
                            flag = true;
                        } else {
                            flag = openUVCV8();
                        }
                    }
                }
            } else {
                flag = openUVCV8();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Message msg = new Message();
            Bundle b = new Bundle();// 存放数据
            b.putString("", flag ? "1" : "0");
            System.out.println("flag===" + flag);
            msg.setData(b);
        }
    }

    /**
     * Sends one six-byte frame over an already-connected socket and returns the reply as hex
     * strings, one per byte. The first five bytes are fixed and the sixth is command; up to five
     * reply bytes are read. Returns null when the socket is not connected or an IOException
     * occurs.
     */
    private String[] remoteUvcDebug(Socket socket, int command) {
        DataOutputStream out;
        String[] hexString = null;
        try {
            // This DataOutputStream is unbuffered, so each writeByte goes straight to the socket's
            // stream.
            out = new DataOutputStream(socket.getOutputStream());
            if (socket.isConnected()) {
                if (!socket.isOutputShutdown()) {
                    out.writeByte(0x5A);
                    out.writeByte(0x06);
                    out.writeByte(0x00);
                    out.writeByte(0x00);
                    out.writeByte(0x00);
                    out.writeByte(command);
                }
                DataInputStream input = new DataInputStream(socket.getInputStream());
                byte[] buffer = new byte[5];
                // A single read may return fewer than five bytes; unfilled slots stay 0 and
                // convert to 00.
                input.read(buffer);
                hexString = bytes2HexString(buffer);
                // Closing a socket's stream closes the socket itself, so the socket cannot be used
                // again after this call.
                out.close();
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return hexString;
    }

    /**
     * Serves the fixed page views with their titles and, before each update, styles the title
     * strip and makes the neighbouring titles clickable. Its nested tasks and helpers drive
     * recording, capture and both clocks, sharing the outer fragment's views and counters.
     */
    public class CustomViewPageAdapter extends PagerAdapter {

        private List<View> views;
        private List<String> titles;

        // 构造方法，参数是页卡，以及对应的页标题
        CustomViewPageAdapter(List<View> views, List<String> titles) {
            this.views = views;
            this.titles = titles;
        }

        // 获取页卡数
        @Override
        public int getCount() {
            // Page count equals the number of views; titles needs at least as many entries or
            // getPageTitle throws.
            return views.size();
        }

        // 判断是否由对象生成界面
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The identity test works because instantiateItem returns the page View itself as its
            // key.
            return view == object;
        }

        // 获取对应位置的页标题
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        // 删除原来位置的页卡
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((MyViewPager) container).removeView(views.get(position));
        }

        // Styles the title strip texts and makes the neighbouring titles switch pages on click
        @Override
        public void startUpdate(ViewGroup container) {
            // Looks up the title strip through the pager container; the calls below assume it was
            // found.
            MyPagerTitleStrip mPagerTitleStrip = (MyPagerTitleStrip) container
                    .findViewById(R.id.pagertitle);
            try {
                TextView mCurrText = mPagerTitleStrip.getCurrText();
                // The current title is centered, bold and has the pointer drawable above it;
                // setBounds is needed for setCompoundDrawables to draw that drawable.
                mCurrText.setGravity(Gravity.CENTER);
                mCurrText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                Drawable drawable = container.getResources().getDrawable(
                        R.drawable.camera_mode_pointer);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                mCurrText.setCompoundDrawables(null, drawable, null, null);
                TextView mPrevText = mPagerTitleStrip.getPrevText();
                if (mPrevText != null) {
                    mPrevText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    // Neighbour titles are wired by their text: RECORD goes to page 0, PHOTO to
                    // page 1 and TIME-LAPSE to page 2.
                    if (mPrevText.getText().toString().equals("RECORD")) {
                        mPrevText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewPager.setCurrentItem(0);
                            }
                        });
                    } else if (mPrevText.getText().toString().equals("PHOTO")) {
                        mPrevText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewPager.setCurrentItem(1);
                            }
                        });
                    } else if (mPrevText.getText().toString().equals("TIME-LAPSE")) {
                        // While a live view exists the previous TIME-LAPSE title gets no listener,
                        // and the early return also skips styling the next title during this
                        // update.
                        if (fragment != null) {
                            return;
                        }
                        mPrevText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewPager.setCurrentItem(2);
                            }
                        });
                    }
                }
                TextView mNextText = mPagerTitleStrip.getNextText();
                if (mNextText != null) {
                    mNextText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    if (mNextText.getText().toString().equals("RECORD")) {
                        mNextText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewPager.setCurrentItem(0);
                            }
                        });
                    } else if (mNextText.getText().toString().equals("PHOTO")) {
                        mNextText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewPager.setCurrentItem(1);
                            }
                        });
                    } else if (mNextText.getText().toString().equals("TIME-LAPSE")) {
                        mNextText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The next TIME-LAPSE title checks for a live view at click time
                                // instead and ignores the click while one is shown.
                                if (fragment == null) {
                                    viewPager.setCurrentItem(2);
                                }
                            }
                        });
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            super.startUpdate(container);
        }

        // 将当前视图添加到container
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Adds the page view, binds its buttons and returns the view as the page key. Page 0,
            // the record page, also gets its start and stop buttons and clock texts, and any page
            // with a single_snap button gets the capture handler.
            View v = views.get(position);
            ((MyViewPager) container).addView(v);
            final ImageView single_snap = (ImageView) v
                    .findViewById(R.id.single_snap);

            // The three watch layouts live in the activity's timeplase_layout and are looked up
            // once, on the first page instantiated.
            if (timeplase_watch == null)
                timeplase_watch = (LinearLayout) timeplase_layout
                        .findViewById(R.id.timeplase_watch);


            if (stop_watch == null)
                stop_watch = (LinearLayout) timeplase_layout
                        .findViewById(R.id.stop_watch);


            if (watch == null)
                watch = (LinearLayout) timeplase_layout
                        .findViewById(R.id.watch);

            if (single_snap != null) {
                single_snap.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabling the button first keeps a second tap from starting another
                        // capture; the mode-rejection branches and CameraInfoTask.onPostExecute
                        // enable it again.
                        single_snap.setClickable(false);
                        animation_layout.clearAnimation();
                        setFlickerAnimation();
                        myDialog = new ProgressDialog(mActivity);
                        myDialog.setProgressStyle(R.style.CustomProgressDialog);
                        myDialog.setTitle("");
                        myDialog.setMessage("Loading...");
                        myDialog.setIndeterminate(false);
                        myDialog.setCancelable(true);
                        myDialog.show();
                        // Drawing pauses during the capture; CameraInfoTask restarts it once UVC
                        // is confirmed open.
                        if (fragment != null)
                            fragment.stopDraw();
                        // Some photo modes are refused before contacting the camera, with ranges
                        // that differ by version: below 9 modes 2 to 5, from 9 up modes 3 to 6. So
                        // mode 2 is refused only below 9 and mode 6 only from 9 up; a refused mode
                        // shows remote_not_support, re-enables the button and closes the dialog.
                        if (ION.version < 9) {
                            if (Setting.photo_mode > 1
                                    && Setting.photo_mode < 6) {
                                Toast toast = Toast.makeText(mActivity,
                                        IonContext.remote_not_support,
                                        Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.BOTTOM, 0, 0);
                                toast.show();
                                single_snap.setClickable(true);
                                myDialog.dismiss();
                            } else {
                                new CameraInfoTask(single_snap, device_type).execute(null,
                                        null, null);
                            }
                        } else {
                            if (ION.version >= 9) {
                                if (Setting.photo_mode > 2
                                        && Setting.photo_mode <= 6) {
                                    Toast toast = Toast.makeText(mActivity,
                                            IonContext.remote_not_support,
                                            Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                                    toast.show();
                                    single_snap.setClickable(true);
                                    myDialog.dismiss();
                                } else {
                                    new CameraInfoTask(single_snap, device_type).execute(null,
                                            null, null);
                                }
                            }
                        }
                    }
                });
            }

            // Record-page set-up: collects the start and end layouts and the end button, and hides
            // the time-lapse watch.
            if (position == 0) {
                record_start_layout = (RelativeLayout) v
                        .findViewById(R.id.record_start_layout);
                record_video_end_layout = (RelativeLayout) v
                        .findViewById(R.id.record_video_end_layout);
                record_video_end = (ImageView) v
                        .findViewById(R.id.record_video_end);
                timeplase_watch.setVisibility(View.GONE);
                // The stop button shows a progress dialog and runs VideoStopTask, whose
                // onPostExecute dismisses it.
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
                        new VideoStopTask().execute(null, null, null);
                    }
                });
                // The stop-watch texts come from stop_watch and the running clock texts from
                // watch, both looked up earlier in this method.
                stopMinText = (TextView) stop_watch.findViewById(R.id.stop_min);
                stopSecText = (TextView) stop_watch.findViewById(R.id.stop_sec);
                hourText = (TextView) watch.findViewById(R.id.hour);
                minText = (TextView) watch.findViewById(R.id.min);
                secText = (TextView) watch.findViewById(R.id.sec);
                ImageView record_video = (ImageView) v
                        .findViewById(R.id.record_video);

                if (record_video != null) {
                    record_video.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The end button stays unclickable until VideoStartTask succeeds.
                            record_video_end.setClickable(false);
                            myDialog = new ProgressDialog(
                                    mActivity);
                            myDialog.setProgressStyle(R.style.CustomProgressDialog);
                            myDialog.setTitle("");
                            myDialog.setMessage("Loading...");
                            myDialog.setIndeterminate(false);
                            myDialog.setCancelable(true);
                            myDialog.show();
                            // For versions above 0 other than 15, drawing is stopped before
                            // recording; the new Handler here belongs to the main thread, so
                            // stopDraw runs after this click handler returns, while the task is
                            // already running.
                            if (ION.version > 0 && ION.version != 15) {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (fragment != null)
                                            fragment.stopDraw();
                                    }
                                });
                            }
                            new VideoStartTask().execute();

                        }
                    });
                }
            }
            return views.get(position);
        }

        /**
         * Starts recording in the background and reports a message in info; an empty info means
         * success and switches the screen to the recording layout. flag records whether UVC was
         * open before the start command, and mode_changed keeps the startRealtimeStream result.
         */
        public class VideoStartTask extends AsyncTask<Void, Void, Void> {

            String info = "";
            boolean flag = false;
            int mode_changed = 0;

            @Override
            protected Void doInBackground(Void... params) {
                // Makes sure UVC is open before the start command, using the quick check first and
                // openUVCV8 only when it fails.
                if (Utils.checkOpenUvc()) {
                    flag = true;
                } else {
                    flag = openUVCV8();
                }
                if (ION.version > 9) {
                    WiFiJNI jni = new WiFiJNI();
                    // Version 19 switches to the realtime stream and then continues into the
                    // non-15 branch below, so it also waits 2 s and starts through the hostFlag or
                    // SPI path.
                    if (ION.version == 19) {
                        mode_changed = jni.startRealtimeStream();
                    }
                    if (ION.version == 15) {
                        // For version 15 the UVC open is repeated unless the mode is already 2;
                        // its result is not checked.
                        if (jni.getActionIntMode() != 2) {
                            jni.openION3UVC();
                            Log.d("Deric", "");
                        }
                        Log.d("Deric", "going to start video");
                        Log.e("Deric mode", " mode:" + jni.getActionIntMode());
                        int startResult = jni.sendVideoStart();
                        Log.e("Deric mode", " temp:" + startResult + " flag" + flag);
                        // Version 15 start codes: 0 success, 1 card full, 2 no card, 3 card error,
                        // anything else remote_error.
                        if (startResult == 0) {
                            videoStartV10();
                        } else if (startResult == 1) {
                            info = IonContext.remote_card_full;
                        } else if (startResult == 2) {
                            info = IonContext.remote_no_card;
                        } else if (startResult == 3) {
                            info = IonContext.remote_card_error;
                        } else {
                            info = IonContext.remote_error;
                        }
                    } else {
                        try {
                            Thread.sleep(2 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // With a positive hostFlag the JNI codes are negative: zero or more is
                        // success, -2 card full, -3 no card, -4 card error and any other value
                        // remote_error, unlike the version 15 encoding above.
                        if (ION.hostFlag > 0) {
                            int responseFlag = jni.sendVideoStart();
                            if (responseFlag >= 0) {
                                videoStartV10();
                            } else if (responseFlag == -2) {
                                info = IonContext.remote_card_full;
                            } else if (responseFlag == -3) {
                                info = IonContext.remote_no_card;
                            } else if (responseFlag == -4) {
                                info = IonContext.remote_card_error;
                            } else {
                                info = IonContext.remote_error;
                            }
                        } else {
                            IonUtil util = new IonUtil();
                            // SPI path: a negative reply is remote_error; 128 to 131 map to error,
                            // card full, no card and card error; any other non-negative value is
                            // success and sets the Remote flags directly, as videoStartV10 does.
                            int responseFlag = util.cameraStartVideoSPI();
                            if (responseFlag > -1) {
                                if (responseFlag == 128) {
                                    info = IonContext.remote_error;
                                } else if (responseFlag == 129) {
                                    info = IonContext.remote_card_full;
                                } else if (responseFlag == 130) {
                                    info = IonContext.remote_no_card;
                                } else if (responseFlag == 131) {
                                    info = IonContext.remote_card_error;
                                } else {
                                    info = "";
                                    Remote.stop = 2;
                                    Remote.videoStartFlag = "1";
                                }
                            } else {
                                info = IonContext.remote_error;
                            }
                        }
                    }
                } else {
                    // Version 9 and below go through the socket protocol in videoStartV8.
                    info = videoStartV8();
                }
                return null;
            }

            /**
             * The progress dialog is dismissed first in every case; a non-empty info is shown as a
             * bottom toast and the idle layout stays in place.
             */
            @Override
            protected void onPostExecute(Void result) {
                myDialog.dismiss();
                if (!info.equals("")) {
                    Toast toast = Toast.makeText(mActivity, info, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();
                } else {
                    // Recording layout: stream and storage buttons hidden, pager locked with its
                    // titles invisible, the activity's title bar swapped for timeplase_layout with
                    // the running watch, and the settings bar hidden.
                    record_video_end.setClickable(true);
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
                    start_stream.setVisibility(View.GONE);
                    if (ION.version > 0 && ION.version != 15 && fragment != null) {
                        fragment.displayMsgUI();
                    }
                    mActivity.recordStart = true;
                    hourText.setText("00:");
                    minText.setText("00:");
                    secText.setText("00");
                    // Resets the display to 00:00:00 and queues the first tick; isPaused is
                    // cleared before that tick arrives 1000 ms later, so the first count shown is
                    // one second.
                    startTime();

                    isPaused = false;
                }
            }
        }

        /**
         * Clock texts found on the record page; they have to be set before the first tick calls
         * updateClockUI.
         */
        private TextView hourText, minText, secText;
        private TextView stopMinText, stopSecText;

        /**
         * Stops recording, maps the camera's result to info, then makes sure UVC is open again so
         * live view can resume. flag starts true and becomes false only when the UVC check fails
         * and openUVCV8 also fails.
         */
        public class VideoStopTask extends AsyncTask<Void, Void, Void> {

            String info = "";
            boolean flag = true;

            @Override
            protected Void doInBackground(Void... params) {
                if (ION.version > 9) {
                    WiFiJNI jni = new WiFiJNI();
                    if (ION.version == 15) {
                        // Version 15 maps -2, -3 and -4 to card full, no card and card error and
                        // other negatives to remote_error; videoEndV10 runs whatever the result.
                        int stopResult = jni.sendVideoStop();

                        if (stopResult < 0) {
                            if (stopResult == -2)
                                info = IonContext.remote_card_full;
                            else if (stopResult == -3)
                                info = IonContext.remote_no_card;
                            else if (stopResult == -4)
                                info = IonContext.remote_card_error;
                            else
                                info = IonContext.remote_error;
                        } else {
                            info = "";
                        }
                        videoEndV10();
                    } else {
                        if (ION.hostFlag > 0) {
                            int stopResult = jni.sendVideoStop();
                            if (stopResult < 0) {
                                if (stopResult == -2)
                                    info = IonContext.remote_card_full;
                                else if (stopResult == -3)
                                    info = IonContext.remote_no_card;
                                else if (stopResult == -4)
                                    info = IonContext.remote_card_error;
                                else
                                    info = IonContext.remote_error;
                            }
                            videoEndV10();
                        } else {
                            IonUtil util = new IonUtil();
                            // The SPI path clears Remote.videoStartFlag before looking at the
                            // reply, so the flag is cleared even when the reply is an error code.
                            int responseFlag = util.cameraStopVideoSPI();
                            Remote.videoStartFlag = "0";
                            if (responseFlag > -1) {
                                if (responseFlag == 128) {
                                    info = IonContext.remote_error;
                                } else if (responseFlag == 129) {
                                    info = IonContext.remote_card_full;
                                } else if (responseFlag == 130) {
                                    info = IonContext.remote_no_card;
                                } else if (responseFlag == 131) {
                                    info = IonContext.remote_card_error;
                                } else {
                                    info = "";
                                }
                            } else {
                                info = IonContext.remote_error;
                            }
                        }
                    }
                } else {
                    info = videoEndV8();
                }
                // UVC is reopened only when the quick check fails, which can take about 10 s
                // inside openUVCV8.
                if (!Utils.checkOpenUvc())
                    flag = openUVCV8();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                myDialog.dismiss();
                // An error leaves the recording layout and its clock as they are; only success
                // returns the screen to idle.
                if (!info.equals("")) {
                    Toast toast = Toast.makeText(mActivity, info, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();
                } else {
                    // Success marks new content on the storage button unless the badge is already
                    // visible.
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
                    if (fragment != null)
                        fragment.displayVideoUI();
                    setting_layout.setVisibility(View.VISIBLE);
                    record_start_layout.setVisibility(View.VISIBLE);
                    record_video_end_layout.setVisibility(View.GONE);
                    mActivity.recordStart = false;

                    isPaused = true;
                    timeUsedInsec = 0;
                    // Removing message 1 ends the clock's self-reposting chain, and isPaused true
                    // keeps a tick already in progress from counting.
                    uiHandle.removeMessages(1);
                }
                // Drawing restarts whenever UVC is open, even if the stop itself reported an
                // error.
                if (flag) {
                    if (fragment != null)
                        fragment.startDraw();
                    Remote.usbStart = false;
                    Remote.cameraRestart = false;
                }
            }
        }

        /**
         * Takes one photo in the background, stores a status text in info, then waits 1000 ms and
         * makes sure UVC is open again. The branch depends on the device_type passed in: 3 resets
         * videoSuccess and Remote.stop first and may restart USB afterwards, while other values
         * open UVC before the shot.
         */
        public class CameraInfoTask extends AsyncTask<Void, Void, Void> {

            Socket socket = null;
            String info = "";
            boolean flag = true;
            ImageView single_snap;
            int device_type;

            public CameraInfoTask(ImageView single_snap, int device_type) {
                this.single_snap = single_snap;
                this.device_type = device_type;
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (device_type == 3) {
                    Log.d("##process3", "IONMainportrait capture start");
                    int responseFlag = -1;
                    try {
                        videoSuccess = false;
                        Remote.stop = 2;
                        if (ION.version > 9) {
                            if (ION.version == 15) {
                                WiFiJNI jni = new WiFiJNI();
                                // Version 15 capture codes follow the start codes: 0 success, 1
                                // card full, 2 no card, 3 card error. On success Remote.isAdd is
                                // set and Remote.camera_size takes getActionFreeCount().
                                responseFlag = jni.sendCameraShot();
                                if (responseFlag == 0) {
                                    info = "Photo captured";
                                    Remote.isAdd = true;
                                    Remote.camera_size = jni.getActionFreeCount();
                                } else if (responseFlag == 1) {
                                    info = IonContext.remote_card_full;
                                } else if (responseFlag == 2) {
                                    info = IonContext.remote_no_card;
                                } else if (responseFlag == 3) {
                                    info = IonContext.remote_card_error;
                                } else {
                                    info = IonContext.remote_error;
                                }
                            } else {
                                if (ION.hostFlag > 0) {
                                    WiFiJNI jni = new WiFiJNI();
                                    responseFlag = jni.sendCameraShot();
                                    if (responseFlag >= 0) {
                                        info = "Photo captured";
                                        Remote.isAdd = true;
                                        Remote.camera_size = jni.getActionFreeCount();
                                    } else if (responseFlag == -2) {
                                        info = IonContext.remote_card_full;
                                    } else if (responseFlag == -3) {
                                        info = IonContext.remote_no_card;
                                    } else if (responseFlag == -4) {
                                        info = IonContext.remote_card_error;
                                    } else {
                                        info = IonContext.remote_error;
                                    }
                                } else {
                                    IonUtil util = new IonUtil();
                                    // cameraShotSPI returns two ints: a first value of 0 means the
                                    // second is an error code from 128 to 131, and 1 means success
                                    // with the second stored in Remote.camera_size. An error code
                                    // outside 128 to 131 leaves info empty.
                                    int responseFlags[] = util.cameraShotSPI();
                                    if (responseFlags[0] == 0) {
                                        responseFlag = responseFlags[1];
                                        if (responseFlag == 128) {
                                            info = IonContext.remote_error;
                                        } else if (responseFlag == 129) {
                                            info = IonContext.remote_card_full;
                                        } else if (responseFlag == 130) {
                                            info = IonContext.remote_no_card;
                                        } else if (responseFlag == 131) {
                                            info = IonContext.remote_card_error;
                                        }
                                    } else if (responseFlags[0] == 1) {
                                        Remote.camera_size = responseFlags[1];
                                        info = "Photo captured";
                                        Remote.isAdd = true;
                                    }
                                }

                            }
                        } else {
                            if (ION.version == 9) {
                                IonUtil util = new IonUtil();
                                int responseFlags[] = util.cameraShotSPI();
                                if (responseFlags[0] == 0) {
                                    responseFlag = responseFlags[1];

                                    if (responseFlag == 128) {
                                        info = IonContext.remote_error;
                                    } else if (responseFlag == 129) {
                                        info = IonContext.remote_card_full;
                                    } else if (responseFlag == 130) {
                                        info = IonContext.remote_no_card;
                                    } else if (responseFlag == 131) {
                                        info = IonContext.remote_card_error;
                                    }
                                } else if (responseFlags[0] == 1) {
                                    Remote.camera_size = responseFlags[1];
                                    info = "Photo captured";
                                    Remote.isAdd = true;
                                }
                            } else {
                                // Versions below 9 open a fresh socket to Const.ionHost() on port
                                // 6667 with a 20000 ms connect timeout, send command 0x13 and read
                                // the reply through connectionIONUVC.
                                socket = new Socket();
                                SocketAddress remoteAddr = new InetSocketAddress(
                                        Const.ionHost(), 6667);
                                socket.connect(remoteAddr, 20000);
                                String responseFlags[] = connectionIONUVC(socket, 0x13);
                                if (responseFlags != null) {
                                    int commonLength = responseFlags.length;
                                    // A usable reply has exactly five hex strings and starts with
                                    // e1; otherwise info becomes Unknown error or Connection
                                    // failed, and a null reply gives Remote network error.
                                    if (commonLength > 0 && commonLength == 5) {
                                        if (responseFlags[0].toLowerCase().equals("e1")) {
                                            // The last byte is checked for the error values 80 to
                                            // 83 before it is used as part of the size.
                                            if (responseFlags[4].equals("80"))
                                                info = IonContext.remote_error;
                                            else if (responseFlags[4].equals("81"))
                                                info = IonContext.remote_card_full;
                                            else if (responseFlags[4].equals("82"))
                                                info = IonContext.remote_no_card;
                                            else if (responseFlags[4].equals("83"))
                                                info = IonContext.remote_card_error;
                                            else {
                                                // Otherwise bytes 1 to 4 are joined big-endian into
                                                // Remote.camera_size. Example: e1 00 00 01 2c gives
                                                // (0x01 << 8) | 0x2c = 256 + 44 = 300.
                                                int photoSize = (Integer.parseInt(responseFlags[1], 16) << 24)
                                                        | (Integer.parseInt(responseFlags[2], 16) << 16)
                                                        | (Integer.parseInt(responseFlags[3], 16) << 8)
                                                        | Integer.parseInt(responseFlags[4], 16);
                                                Remote.camera_size = photoSize;
                                                info = "Photo captured";
                                                Remote.isAdd = true;
                                            }

                                        } else {
                                            info = "Unknown error";
                                        }
                                    } else {
                                        info = "Connection failed";
                                    }
                                } else {
                                    info = "Remote network error";
                                }
                            }

                        }

                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block closes the socket whatever happened; connectionIONUVC
                        // may already have closed it by closing its streams.
                        try {
                            if (socket != null) {
                                socket.close();
                                socket = null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Waits 1000 ms after the shot before checking UVC.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    flag = false;
                    if (Utils.checkOpenUvc()) {
                        flag = true;
                    } else {
                        // When Const.batteryName contains the checked substring and the version is
                        // above 9, USB is restarted and given 3000 ms before openUVCV8 tries
                        // again.
                        if (Const.batteryName.contains("game") && ION.version > 9 && !flag) {
                            IonUtil util = new IonUtil();
                            util.reStartUSB();
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        flag = openUVCV8();
                    }
                    Log.d("##process3", "IONMainportrait capture success return null");
                } else {
                    // Other device types make sure UVC is open first, then capture with the same
                    // version rules as above; version 15 also reopens UVC through openION3UVC when
                    // the mode is not 2.
                    try {
                        if (Utils.checkOpenUvc()) {
                            flag = true;
                        } else {
                            flag = openUVCV8();
                        }
                        if (ION.version > 9) {
                            if (ION.version == 15) {
                                WiFiJNI jni = new WiFiJNI();
                                if (jni.getActionIntMode() != 2) {
                                    jni.openION3UVC();
                                    Log.d("Deric", "");
                                }
                                Log.d("Deric", "going to capture");
                                int responseFlag = jni.sendCameraShot();
                                if (responseFlag == 0) {
                                    info = "Photo captured";
                                    Remote.isAdd = true;
                                    Remote.camera_size = jni.getActionFreeCount();
                                } else if (responseFlag == 1) {
                                    info = IonContext.remote_card_full;
                                } else if (responseFlag == 2) {
                                    info = IonContext.remote_no_card;
                                } else if (responseFlag == 3) {
                                    info = IonContext.remote_card_error;
                                } else {
                                    info = IonContext.remote_error;
                                }
                            } else {
                                if (ION.hostFlag > 0) {
                                    WiFiJNI jni = new WiFiJNI();
                                    int responseFlag = jni.sendCameraShot();
                                    if (responseFlag >= 0) {
                                        info = "Photo captured";
                                        Remote.isAdd = true;
                                        Remote.camera_size = jni.getActionFreeCount();
                                    } else if (responseFlag == -2) {
                                        info = IonContext.remote_card_full;
                                    } else if (responseFlag == -3) {
                                        info = IonContext.remote_no_card;
                                    } else if (responseFlag == -4) {
                                        info = IonContext.remote_card_error;
                                    } else {
                                        info = IonContext.remote_error;
                                    }
                                } else {
                                    IonUtil util = new IonUtil();
                                    int responseFlags[] = util.cameraShotSPI();
                                    if (responseFlags[0] == 0) {
                                        int responseFlag = responseFlags[1];
                                        if (responseFlag == 128) {
                                            info = IonContext.remote_error;
                                        } else if (responseFlag == 129) {
                                            info = IonContext.remote_card_full;
                                        } else if (responseFlag == 130) {
                                            info = IonContext.remote_no_card;
                                        } else if (responseFlag == 131) {
                                            info = IonContext.remote_card_error;
                                        }
                                    } else if (responseFlags[0] == 1) {
                                        Remote.camera_size = responseFlags[1];
                                        info = "Photo captured";
                                        Remote.isAdd = true;
                                    }
                                }

                            }
                        } else {
                            if (ION.version == 9) {
                                IonUtil util = new IonUtil();
                                int responseFlags[] = util.cameraShotSPI();
                                if (responseFlags[0] == 0) {
                                    int responseFlag = responseFlags[1];
                                    if (responseFlag == 128) {
                                        info = IonContext.remote_error;
                                    } else if (responseFlag == 129) {
                                        info = IonContext.remote_card_full;
                                    } else if (responseFlag == 130) {
                                        info = IonContext.remote_no_card;
                                    } else if (responseFlag == 131) {
                                        info = IonContext.remote_card_error;
                                    }
                                } else if (responseFlags[0] == 1) {
                                    Remote.camera_size = responseFlags[1];
                                    info = "Photo captured";
                                    Remote.isAdd = true;
                                }

                            } else {
                                socket = new Socket();
                                SocketAddress remoteAddr = new InetSocketAddress(
                                        Const.ionHost(), 6667);
                                socket.connect(remoteAddr, 20000);
                                String responseFlags[] = connectionIONUVC(socket, 0x13);
                                if (responseFlags != null) {
                                    int commonLength = responseFlags.length;
                                    if (commonLength > 0 && commonLength == 5) {
                                        if (responseFlags[0].toLowerCase().equals("e1")) {
                                            if (responseFlags[4].equals("80"))
                                                info = IonContext.remote_error;
                                            else if (responseFlags[4].equals("81"))
                                                info = IonContext.remote_card_full;
                                            else if (responseFlags[4].equals("82"))
                                                info = IonContext.remote_no_card;
                                            else if (responseFlags[4].equals("83"))
                                                info = IonContext.remote_card_error;
                                            else {
                                                int photoSize = (Integer.parseInt(responseFlags[1], 16) << 24)
                                                        | (Integer.parseInt(responseFlags[2], 16) << 16)
                                                        | (Integer.parseInt(responseFlags[3], 16) << 8)
                                                        | Integer.parseInt(responseFlags[4], 16);
                                                Remote.camera_size = photoSize;
                                                info = "Photo captured";
                                                Remote.isAdd = true;
                                            }

                                        } else {
                                            info = "Unknown error";
                                        }
                                    } else {
                                        info = "Connection failed";
                                    }
                                } else {
                                    info = "Remote network error";
                                }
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
                    // flag is reset and set again from the post-capture check, replacing the value
                    // from the check before the shot.
                    flag = false;
                    if (Utils.checkOpenUvc()) {
                        flag = true;
                    } else {
                        flag = openUVCV8();
                    }
                }
                return null;
            }

            /**
             * Re-enables the capture button, closes the dialog and marks new content whatever the
             * outcome.
             */
            @Override
            protected void onPostExecute(Void result) {
                single_snap.setClickable(true);
                myDialog.dismiss();
                Log.d("##process", "photo captured for ap2/3 flag:" + flag);
                if (new_status.getVisibility() == View.GONE) {
                    new_status.setVisibility(View.VISIBLE);
                    mActivity.bleActionStatus = true;
                }
                // Drawing resumes only when UVC was confirmed open after the shot.
                if (flag) {
                    Remote.usbStart = false;
                    Remote.cameraRestart = false;
                    if (fragment != null)
                        fragment.startDraw();
                }
                // Only the text Photo captured is toasted, with IonContext.ion3_msg added on a
                // second line for version 15; other info values produce no toast here.
                if (!info.equals("")) {
                    if (ION.version == 15 && info.equals("Photo captured")) {
                        Toast toast = Toast.makeText(mActivity, info
                                + "\n" + IonContext.ion3_msg, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.BOTTOM, 0, 0);
                        toast.show();
                    } else {
                        if (info.equals("Photo captured")) {
                            Toast toast = Toast.makeText(mActivity, info, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.BOTTOM, 0, 0);
                            toast.show();
                        }
                    }
                }
            }
        }

        /**
         * Queues the first clock tick 1000 ms from now; uiHandle reposts every later tick itself.
         */
        private void startTime() {
            uiHandle.sendEmptyMessageDelayed(1, 1000);
        }

        /**
         * Renders timeUsedInsec as hours, minutes and seconds across the three watch texts.
         */
        private void updateClockUI() {
            hourText.setText(getHour(timeUsedInsec) + ":");
            minText.setText(getMin(timeUsedInsec) + ":");
            secText.setText(getSec(timeUsedInsec));
        }

        private void updateTimelapseClockUI() {
            timelapse_hourText.setText(getHour(timelapseUsedInsec) + ":");
            timelapse_minText.setText(getMin(timelapseUsedInsec) + ":");
            timelapse_secText.setText(getSec(timelapseUsedInsec));
            // The time-lapse count is elapsed seconds divided by the photo_duration product
            // setting using integer division. Example: 25 s with a duration of 5 shows 5; a
            // non-numeric setting throws NumberFormatException and a duration of 0 throws
            // ArithmeticException.
            timelapse_count.setText((timelapseUsedInsec / Integer.parseInt(CacheDataUtils.getProductInfo(mActivity, "photo_duration"))) + "");
        }

        /**
         * Bound to the thread that creates the adapter; case 1 drives the record clock and case 3
         * the time-lapse clock. Each tick reposts itself after 1000 ms whether or not it is
         * paused, so a chain runs until its message is removed.
         */
        private Handler uiHandle = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 1:
                        if (!isPaused) {
                            addTimeUsed();
                            updateClockUI();
                        }
                        uiHandle.sendEmptyMessageDelayed(1, 1000);
                        break;

                    case 3:
                        if (!isTimelapsePaused) {
                            addTimelapseUsed();
                            updateTimelapseClockUI();
                        }
                        uiHandle.sendEmptyMessageDelayed(3, 1000);
                        break;
                }
            }
        };

        /**
         * Adds one second and keeps timeUsed as the matching hh:mm:ss string.
         */
        public void addTimeUsed() {
            timeUsedInsec = timeUsedInsec + 1;
            timeUsed = getHour(timeUsedInsec) + ":" + getMin(timeUsedInsec)
                    + ":" + getSec(timeUsedInsec);
        }

        /**
         * Sends socket command 0x11 and returns an error message, or an empty string when the
         * reply reports no error. A reply starting with e1 whose last byte is 80 to 83 maps to an
         * error; any other last byte sets Remote.stop and videoStartFlag. A wrong-length reply
         * gives Connection failed, while a null reply or an exception leaves the empty string.
         */
        private String videoStartV8() {

            String info = "";
            Socket socket = null;
            try {
                // A 200 ms pause comes before the socket is opened, and connect then waits up to
                // 20000 ms.
                Thread.sleep(200);
                socket = new Socket();
                SocketAddress remoteAddr = new InetSocketAddress(
                        Const.ionHost(), 6667);
                socket.connect(remoteAddr, 20000);
                String responseFlags[] = connectionIONUVC(socket, 0x11);
                if (responseFlags != null) {
                    int commonLength = responseFlags.length;
                    if (commonLength > 0 && commonLength == 5) {
                        if (responseFlags[0].toLowerCase().equals("e1")) {
                            if (responseFlags[4].equals("80"))
                                info = IonContext.remote_error;
                            else if (responseFlags[4].equals("81"))
                                info = IonContext.remote_card_full;
                            else if (responseFlags[4].equals("82"))
                                info = IonContext.remote_no_card;
                            else if (responseFlags[4].equals("83"))
                                info = IonContext.remote_card_error;
                            else {
                                Remote.stop = 2;
                                Remote.videoStartFlag = "1";
                            }

                        } else {
                            info = "";
                        }
                    } else {
                        info = "Connection failed";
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
                    if (socket != null)
                        socket.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return info;
        }

        /**
         * Marks recording as started in the shared Remote flags for the JNI paths; the SPI and
         * socket paths set the same two values themselves.
         */
        private void videoStartV10() {
            Remote.stop = 2;
            Remote.videoStartFlag = "1";
        }

        /**
         * Sends command 0x12 and maps the reply as videoStartV8 does, except that a null reply
         * counts as length 0 and gives Connection failed. Whatever the reply, the Remote flags are
         * then set to stopped with new content.
         */
        private String videoEndV8() {
            String info = "";
            Socket socket = null;
            try {
                Thread.sleep(200);
                socket = new Socket();
                SocketAddress remoteAddr = new InetSocketAddress(
                        Const.ionHost(), 6667);
                socket.connect(remoteAddr, 20000);
                String responseFlags[] = connectionIONUVC(socket, 0x12);
                int commonLength = responseFlags == null ? 0 : responseFlags.length;
                if (commonLength > 0 && commonLength == 5) {
                    if (responseFlags[0].toLowerCase().equals("e1")) {
                        if (responseFlags[4].equals("80"))
                            info = IonContext.remote_error;
                        else if (responseFlags[4].equals("81"))
                            info = IonContext.remote_card_full;
                        else if (responseFlags[4].equals("82"))
                            info = IonContext.remote_no_card;
                        else if (responseFlags[4].equals("83"))
                            info = IonContext.remote_card_error;
                        else {
                            System.out.println("");
                        }
                    } else {
                        info = "";
                    }
                } else {
                    info = "Connection failed";
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (socket != null)
                        socket.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Remote.videoStartFlag = "0";
            Remote.isAdd = true;
            return info;
        }

        /**
         * Marks recording stopped and new content available; the JNI stop paths call it whatever
         * the result code.
         */
        private void videoEndV10() {
            Remote.videoStartFlag = "0";
            Remote.isAdd = true;
        }

        /**
         * Whole minutes, zero-padded to two digits when below 10. Example: 125 s gives 2, shown as
         * 02.
         */
        public CharSequence getMin(int timeUsedInsec) {
            int used_min = timeUsedInsec / 60;
            if (used_min < 10) {
                return "0" + used_min;
            } else {
                return String.valueOf(used_min);
            }

        }

        /**
         * Hours from seconds by dividing by 60 twice, padded the same way; 125 s gives 00.
         */
        public CharSequence getHour(int timeUsedInsec) {
            int used_Hour = timeUsedInsec / 60 / 60;
            if (used_Hour < 10) {
                return "0" + used_Hour;
            } else {
                return String.valueOf(used_Hour);
            }

        }

        /**
         * Seconds left after whole minutes; 125 s gives 5, shown as 05, so 125 s reads 00:02:05.
         */
        public CharSequence getSec(int timeUsedInsec) {
            int used_sec = timeUsedInsec % 60;
            if (used_sec < 10) {
                return "0" + used_sec;
            } else {
                return String.valueOf(used_sec);
            }

        }
        /*********************time-lapse****************************/

        private String timeUsed, timelapseUsed;
        private boolean isStopPaused = false;
        private TextView timelapse_hourText;
        private TextView timelapse_minText;
        private TextView timelapse_secText;
        private TextView timelapse_count;

        /**
         * Time-lapse counterpart of addTimeUsed, advancing timelapseUsedInsec and its string by
         * one second.
         */
        public void addTimelapseUsed() {
            timelapseUsedInsec = timelapseUsedInsec + 1;
            timelapseUsed = getHour(timelapseUsedInsec)
                    + ":" + getMin(timelapseUsedInsec) + ":"
                    + getSec(timelapseUsedInsec);
        }

        /**
         * Adapter-side copy of the outer connectionIONUVC with the same frame and reply handling;
         * the nested tasks and helpers resolve to this one.
         */
        private String[] connectionIONUVC(Socket socket, int command) {
            String[] hexString = null;
            DataOutputStream out = null;
            try {
                // Buffered, so the frame goes out as one write at the flush below; failure to get
                // the stream returns null.
                out = new DataOutputStream(new BufferedOutputStream(
                        socket.getOutputStream()));
            } catch (Exception e) {
                e.printStackTrace();
                return hexString;
            }
            try {
                if (socket.isConnected()) {
                    if (!socket.isOutputShutdown()) {
                        out.writeByte(0x5A);
                        out.writeByte(0x06);
                        out.writeByte(0x00);
                        out.writeByte(0x00);
                        out.writeByte(0x00);
                        out.writeByte(command);
                        out.flush();
                    }
                    // A 100 ms pause gives the camera time to answer before a single read of up to
                    // five bytes.
                    Thread.sleep(100);
                    DataInputStream input = new DataInputStream(socket.getInputStream());
                    byte[] buffer = new byte[5];
                    input.read(buffer);
                    hexString = bytes2HexString(buffer);
                    // Closing the streams also closes the socket.
                    out.close();
                    input.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return hexString;

        }
    }

    /**
     * Turns each byte into a two-character lowercase hex string, keeping the order. Example: byte
     * -31 masked with 0xFF is 225, giving e1; byte 5 gives 5, padded to 05.
     */
    public static String[] bytes2HexString(byte[] b) {
        String[] receive = new String[b.length];
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }

            receive[i] = hex;
        }
        return receive;
    }


    /**
     * Tears down the live view on every pause, as the close callback does: the dialog closes, the
     * stream area hides and the start button returns, so live view has to be started again after
     * resuming.
     */
    @Override
    public void onPause() {
        if (dialog != null)
            dialog.dismiss();
        fl_video_container.setVisibility(View.GONE);
        gallery_iv.setVisibility(View.GONE);
        start_stream.setVisibility(View.VISIBLE);
        stop = true;
        if (fragment != null && fragment.nine_view != null && fragment.nine_view.getVisibility() == View.VISIBLE) {
            gallery_iv.performClick();
        }
        // With the reference dropped, stopView, the gallery toggle and the capture and record
        // handlers treat the stream as gone.
        fragment = null;
        super.onPause();
    }

    /**
     * Writes the six-byte frame ending in command through a buffered stream, flushes, waits 100 ms
     * and reads up to five bytes as hex strings. Returns null if the output stream cannot be
     * obtained, if the socket is not connected or if an exception comes before the reply is
     * converted.
     */
    private String[] connectionIONUVC(Socket socket, int command) {
        String[] hexString = null;
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(
                    socket.getOutputStream()));
        } catch (Exception e) {
            e.printStackTrace();
            return hexString;
        }
        try {
            if (socket.isConnected()) {
                if (!socket.isOutputShutdown()) {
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
                byte[] buffer = new byte[5];
                input.read(buffer);
                hexString = bytes2HexString(buffer);
                out.close();
                input.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hexString;

    }


    /**
     * Fires an HTTP GET to /uvc on Const.ionHost() from a separate thread, ignoring its response,
     * then polls Utils.checkOpenUvc() and returns whether it became true. It blocks the caller for
     * at least 2 s and up to about 10 s.
     */
    private boolean openUVCV8() {
        boolean flag = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL myFileURL = new URL("http://" + Const.ionHost() + "/uvc");
                    conn = (HttpURLConnection) myFileURL
                            .openConnection();
                    System.out.println(""
                            + System.currentTimeMillis());
                    // Connect timeout is 500 ms; getResponseCode is the call that actually sends
                    // the request.
                    conn.setConnectTimeout(500);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.getResponseCode();

                } catch (Exception e) {
                    e.getStackTrace();
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }

            }
        }).start();
        try {
            // Fixed 2000 ms wait before the first check.
            Thread.sleep(2000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        int count;
        // Up to 16 checks with a 500 ms sleep after each failed one; count stays below 16 only
        // when a check succeeded. Example: success on the fourth check leaves count 3 after 2000 +
        // 3 × 500 = 3500 ms; 16 failures take 2000 + 8000 = 10000 ms and return false.
        for (count = 0; count < 16; count++) {
            if (Utils.checkOpenUvc()) {
                break;
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (count < 16) {
            flag = true;
        }
        Log.e("start uvc", "count===" + count);
        return flag;
    }

}
