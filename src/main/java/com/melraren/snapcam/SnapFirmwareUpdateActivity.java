/*
 * Checks whether a newer update file exists and, on request, downloads it and uploads it to the
 * device after joining the device's Wi-Fi. onCreate shows a blocking check dialog, then a worker
 * thread settles the latest version, either from the intent or from a server query, and compares
 * it with CacheDataUtils.productVersionInt. Worker threads never touch views; they send numbered
 * messages to handler, which replaces the shared dialog field and updates the text. update chains
 * download, connection and upload across threads, and ends in a countdown that sets
 * CacheDataUtils.updateFirmwareFinish and closes the screen.
 */
package com.melraren.snapcam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melraren.snapcam.utils.HttpMultipartRequest;
import com.melraren.utils.CacheDataUtils;
import com.ion.ioncamera.R;
import com.raltania.wifi.CameraWifiConnectionTask;
import com.raltania.wifi.WifiConnectListener;
import com.raltania.wifi.WifiUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapFirmwareUpdateActivity extends Activity {

    Context context;
    Bundle bundle;
    TextView version_info,update_info,title_big_title;
    ImageView update_iv, title_bar_back;
    /**
     * The one dialog that most handler cases dismiss and then replace; listeners that call
     * dialog.dismiss() act on whatever dialog the field holds when the button is clicked.
     */
    Dialog dialog;
    /**
     * Seconds left in the post-upload countdown; only case 4 and its timer task read or write it,
     * always on the main thread.
     */
    int time;
    Timer timer;
    /**
     * Newest version known, as an integer; 0 means unknown and makes onCreate ask the server.
     */
    int lastVersion;
    /**
     * Local path of the downloaded file; it persists across update taps, so a later tap skips the
     * download when it is already set.
     */
    String versionPath;

    /**
     * The check dialog stays up until the worker thread's result reaches handler, which dismisses
     * or replaces it.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.firware_update);
        context=this;
        bundle = getIntent().getExtras();
        // Bundle.getInt gives 0 for a missing key, which leads to the server lookup below.
        lastVersion = bundle.getInt("version");
        initView();
        //先检查在更新
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View popView = getLayoutInflater().inflate(R.layout.product_select_dialog, null);
        TextView message = (TextView) popView.findViewById(R.id.message);
        message.setText(getResources().getString(R.string.check_first));
        builder.setView(popView);
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
        // Network work has to stay off the main thread, and the result reaches the UI only as a
        // message code.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //用来请求服务器获取最新的软件版本
                if(lastVersion == 0) {
                    // The lookup runs only when the intent gave no version; a reply whose JSON
                    // fails to parse leaves lastVersion at 0.
                    HttpMultipartRequest utils = HttpMultipartRequest.getInstance();
                    String json = utils.dataToVersionJson(2, "YOUR_VERSION_API_KEY");
                    String data = utils.SendRequest(json, CacheDataUtils.vendor("http://203.0.113.10") + "/vww01server/webservices/general/getversion", 1000, 1000);
                    if (data != null) {
                        try {
                            JSONObject object = new JSONObject(data);
                            lastVersion = object.getInt("version");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A null reply closes Wi-Fi, waits one second and retries exactly once; a
                        // second null still leaves lastVersion at 0.
                        WifiUtil util = new WifiUtil(context);
                        util.closeWifi();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        json = utils.dataToVersionJson(2, "YOUR_VERSION_API_KEY");
                        data = utils.SendRequest(json, CacheDataUtils.vendor("http://203.0.113.10") + "/vww01server/webservices/general/getversion", 1000, 1000);
                        if (data != null) {
                            try {
                                JSONObject object = new JSONObject(data);
                                lastVersion = object.getInt("version");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Decision example: with productVersionInt 1000040 and lastVersion 1000050, the
                // newer version and the threshold check send 2; an equal lastVersion sends 7;
                // lastVersion 0 sends 1; productVersionInt 0 sends 9 whatever lastVersion is.
                if(CacheDataUtils.productVersionInt==0){
                    handler.sendEmptyMessage(9);
                }else {
                    if (lastVersion > 0) {
                        if (lastVersion > CacheDataUtils.productVersionInt) {
                            // A current version below 1000033 gets message 8 instead of the normal
                            // update offer.
                            if (CacheDataUtils.productVersionInt != 0 && CacheDataUtils.productVersionInt < 1000033) {
                                handler.sendEmptyMessage(8);
                            } else {
                                handler.sendEmptyMessage(2);
                            }
                        }
                        else {
                            handler.sendEmptyMessage(7);
                        }
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }).start();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread, so every case below may touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            View popView;
            TextView message;
            TextView ok;
            AlertDialog.Builder builder;
            switch (msg.what) {
                case 1:
                    // Case 1 reports a network error in a dialog that closes only through its
                    // button.
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    builder = new AlertDialog.Builder(context);
                    popView = getLayoutInflater().inflate(R.layout.dialog_2, null);
                    message = (TextView) popView.findViewById(R.id.message);
                    message.setText(context.getResources().getString(R.string.net_error_info));
                    ok = (TextView) popView.findViewById(R.id.btn);
                    ok.setText(context.getResources().getString(R.string.ok));
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This dismisses the dialog assigned just below, because the field is
                            // read at click time.
                            dialog.dismiss();
                        }
                    });
                    builder.setView(popView);
                    dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case 2:
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    String version = String.valueOf(lastVersion);
                    StringBuffer sb = new StringBuffer(version.substring(0,1));
                    sb.append(".").append(version.substring(1,2)).append(".").append(version.substring(2,4)).append(".").append(version.substring(4));
                    update_info.setText(getResources().getString(R.string.update_info1,"V"+sb.toString()));
                    // Making update_iv visible is the only place this activity reveals that view.
                    update_iv.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    // Case 3 is the non-cancelable progress dialog with no button; it stays until
                    // case 1, 4 or 6 dismisses the field.
                    builder = new AlertDialog.Builder(context);
                    popView = getLayoutInflater().inflate(R.layout.dialog_3, null);
                    message = (TextView) popView.findViewById(R.id.message);
                    message.setText(context.getResources().getString(R.string.update_info2));
                    builder.setView(popView);
                    dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case 4:
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                    // Resetting to 100 starts each countdown from the top, even if an earlier
                    // countdown ran.
                    time = 100;
                    builder = new AlertDialog.Builder(context);
                    popView = getLayoutInflater().inflate(R.layout.dialog_2, null);
                    TextView title = (TextView)popView.findViewById(com.facebook.R.id.title);
                    title.setText(context.getResources().getString(R.string.updating));
                    final TextView timeMessage = (TextView) popView.findViewById(R.id.message);
                    timeMessage.setText(context.getResources().getString(R.string.wait_count, time));
                    ok = (TextView) popView.findViewById(R.id.btn);
                    ok.setVisibility(View.GONE);
                    // The Timer runs on its own thread, so each tick hops back to the main thread
                    // before it touches time or the views.
                    timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The first tick shows 99; the 101st tick, about 101 seconds
                                    // in, brings time to -1 and triggers the finish dialog.
                                    time--;
                                    timeMessage.setText(context.getResources().getString(R.string.wait_count, time));
                                    if (time < 0) {
                                        // Cancelling the timer first stops further ticks from
                                        // decrementing past the finish.
                                        timer.cancel();
                                        dialog.dismiss();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        View popView = getLayoutInflater().inflate(R.layout.dialog_2, null);
                                        TextView title = (TextView) popView.findViewById(com.facebook.R.id.title);
                                        title.setText(context.getResources().getString(R.string.update_finish_title));
                                        TextView message = (TextView) popView.findViewById(R.id.message);
                                        message.setText(context.getResources().getString(R.string.update_finish_info));
                                        TextView ok = (TextView) popView.findViewById(R.id.btn);
                                        ok.setText(context.getResources().getString(R.string.ok));
                                        ok.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                // The flag is set before finish() so code that reads
                                                // CacheDataUtils after this screen closes sees the
                                                // completed update.
                                                CacheDataUtils.updateFirmwareFinish = true;
                                                finish();
                                            }
                                        });
                                        builder.setView(popView);
                                        dialog = builder.create();
                                        dialog.setCancelable(false);
                                        dialog.show();
                                    }
                                }
                            });
                        }
                    };
                    // First run after one second, then once a second.
                    timer.schedule(task, 1000, 1000);
                    builder.setView(popView);
                    dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case 5:
                    // Case 5 is the battery-low notice, sent from update before any download
                    // begins.
                    if(dialog!=null&&dialog.isShowing()){
                        dialog.dismiss();
                    }
                    builder = new AlertDialog.Builder(context);
                    popView = getLayoutInflater().inflate(R.layout.dialog_2, null);
                    TextView dialogTitle = (TextView) popView.findViewById(com.facebook.R.id.title);
                    dialogTitle.setText(context.getResources().getString(R.string.update_battery_low_title));
                    message = (TextView) popView.findViewById(R.id.message);
                    message.setText(context.getResources().getString(R.string.update_battery_low_info));
                    ok = (TextView) popView.findViewById(R.id.btn);
                    ok.setText(context.getResources().getString(R.string.ok));
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    builder.setView(popView);
                    dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case 6:
                    // Case 6 closes the progress dialog from case 3 and reports the failed upload
                    // as a short toast.
                    dialog.dismiss();
                    Toast.makeText(context,R.string.update_firmware_fail,Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    // Case 7 means the device already has the latest known version.
                    update_info.setText(getResources().getString(R.string.update_info0));
                    dialog.dismiss();
                    break;
                case 8:
                    // The check dialog is closed, and saveDialog is a separate local, so the field
                    // keeps pointing at the dismissed check dialog.
                    dialog.dismiss();
                    builder = new AlertDialog.Builder(context);
                    View view = getLayoutInflater().inflate(R.layout.dialog_2, null);
                    TextView updateTitle = (TextView)view.findViewById(com.facebook.R.id.title);
                    updateTitle.setText(R.string.update_firmware);
                    TextView message1 = (TextView)view.findViewById(R.id.message);
                    message1.setText(R.string.sdcard_update);
                    TextView ok_tv = (TextView)view.findViewById(R.id.btn);
                    ok_tv.setText(R.string.ok);
                    builder.setView(view);
                    final Dialog saveDialog = builder.create();
                    saveDialog.setCancelable(false);
                    ok_tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveDialog.dismiss();
                        }
                    });
                    saveDialog.show();
                    break;
                case 9:
                    // Case 9 only closes the check dialog, because without a current version there
                    // is nothing to compare.
                    if(dialog!=null){
                        dialog.dismiss();
                    }
                    break;
            }
        }
    };


    @Override
    protected void onDestroy() {
        // The update's count stops with the screen; the dialog it ends with needs a live window.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    //用来执行软件更新。
    public void update(View view) {
        // Does nothing until a current version string is known.
        if(CacheDataUtils.productVersion!=null) {
            // A battery value of 2 is refused with message 5; 3 or more goes ahead.
            if (CacheDataUtils.battery < 3) {
                handler.sendEmptyMessage(5);
            } else {
                // The progress dialog is requested before the worker starts, so it covers the
                // whole download.
                handler.sendEmptyMessage(3);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            /**
                             * 获取升级文件。
                             */
                            final HttpMultipartRequest request = HttpMultipartRequest.getInstance();
                            // The download is tried, and on an exception Wi-Fi is closed, the
                            // thread sleeps one second and the download is retried once.
                            try {
                                if (versionPath == null) {
                                    versionPath = request.downFirmwareFile(CacheDataUtils.vendor("https://downloads.example") + "/?wpdmdl=4301");
                                }
                                // A null path reports an error; the null path also skips the
                                // connection step below.
                                if (versionPath == null) {
                                    handler.sendEmptyMessage(1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                //下载失败时关闭wifi，再重新下载。
                                WifiUtil util = new WifiUtil(context);
                                util.closeWifi();
                                // An interruption during this sleep falls to the outer catch,
                                // which sends message 1.
                                Thread.sleep(1000);
                                try {
                                    if (versionPath == null) {
                                        versionPath = request.downFirmwareFile(CacheDataUtils.vendor("https://downloads.example") + "/?wpdmdl=4301");
                                    }
                                    if (versionPath == null) {
                                        handler.sendEmptyMessage(1);
                                    }
                                } catch (Exception e1) {
                                    handler.sendEmptyMessage(1);
                                }
                            }
                            // A file is uploaded only after CameraWifiConnectionTask reports a
                            // completed connection.
                            if (versionPath != null) {
                                /**
                                 * 连接设备WiFi,连接完毕后上传升级文件。
                                 */
                                CameraWifiConnectionTask connectionTask = new CameraWifiConnectionTask(context,
                                        new WifiConnectListener() {
                                            // The upload gets a fresh thread because the
                                            // callback's own thread is not shown to allow network
                                            // work.
                                            @Override
                                            public void onCameraConnectComplete() {//设备连接完毕。
                                                /**
                                                 * 上传升级文件
                                                 */
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // The upload target is built from the host that
                                                            // Keys.snapHost() returns.
                                                            String url = "http://" + com.melraren.utils.Keys.snapHost() + "/upload/";
                                                            String data = request.updateFirmwareFile(url, versionPath);
                                                            // A non-null reply counts as success: the local file
                                                            // is deleted before the countdown starts, and a null
                                                            // reply sends message 6.
                                                            if (data != null) {
                                                                File file = new File(versionPath);
                                                                if (file.exists()) {
                                                                    file.delete();
                                                                }
                                                                handler.sendEmptyMessage(4);
                                                            } else {
                                                                handler.sendEmptyMessage(6);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            handler.sendEmptyMessage(1);
                                                        }
                                                    }
                                                }).start();

                                            }

                                            @Override
                                            public void onError() {//设备连接错误。
                                                // A failed connection leaves the downloaded file and
                                                // versionPath in place for the next tap.
                                                handler.sendEmptyMessage(1);
                                            }
                                        });
                                connectionTask.execute();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any other failure in the chain ends in the network error dialog.
                            handler.sendEmptyMessage(1);
                        }
                    }
                }).start();
            }

        }
    }

    /**
     * Binds the views that handler later updates, shows the current version string and wires the
     * back arrow.
     */
    private void initView() {
        update_iv = (ImageView) findViewById(R.id.update);
        version_info = (TextView) findViewById(R.id.version_info);
        update_info = (TextView)findViewById(R.id.update_info);
        // productVersion is formatted into the version_info string; update only runs when this
        // value is not null.
        version_info.setText(getResources().getString(R.string.version_info,CacheDataUtils.productVersion));
        title_bar_back = (ImageView) findViewById(R.id.title_bar_back);
        title_bar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow closes this screen without sending any message to handler.
                finish();
            }
        });

        title_big_title = (TextView) findViewById(R.id.title_bar_title);
        title_big_title.setText(R.string.update_firmware);


    }
}
