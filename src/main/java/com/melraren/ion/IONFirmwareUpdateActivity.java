/*
 * Runs a firmware update for the connected camera over its Wi-Fi link. onCreate reads the current
 * firmware version, on a background thread when ION.versionNumber is still empty. It turns that
 * version into an integer and posts a message code to handler, which swaps dialogs and shows
 * either the update button or an up-to-date note. Tapping update checks CacheDataUtils.battery and
 * then runs WiFiUpdateAsyncTask, which POSTs to the camera's /cgi-bin/USB address, checks the SD
 * card over FTP, uploads the firmware file if no matching one is there and asks for a sync. The
 * task reports back through handler as message 8 or 6, and every step shares the single dialog
 * field, dismissing or replacing it.
 */
package com.melraren.ion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.action.wifi.WiFiJNI;
import com.melraren.ion.task.Dashboard;
import com.melraren.ion.utils.ConnectState;
import com.melraren.ion.utils.Const;
import com.melraren.ion.utils.ION;
import com.melraren.ion.utils.IonUtil;
import com.melraren.utils.CacheDataUtils;
import com.ion.ioncamera.R;
import com.raltania.wifi.WifiUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.net.ftp.FTPFile;

/**
 * 固件升级Activity
 *
 */
public class IONFirmwareUpdateActivity extends Activity {
    // 上下文对象
    Context context;
    // 版本信息
    TextView version_info;
    // 更新信息
    TextView update_info;
    // 更新按钮
    ImageView update_iv;
    // 对话框
    Dialog dialog;
    // 等待时间
    int time;
    // 返回键按钮
    ImageView title_bar_back;
    // title
    TextView title_big_title;

    Bundle bundle;

    // 存储卡上是否已有固件文件
    boolean existFWFile = false;
    // 判断是否有存储卡
    boolean hadCard = true;


    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the background thread and the task post plain codes here and all dialog and view
     * changes happen on the UI thread. Codes: 1 error, 2 update available, 3 upload in progress, 4
     * countdown, 5 low battery, 6 failure, 7 up to date, 8 SD card notice, 9 close dialog.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted when the version could not be read, or parsed to 0, or the fetch threw;
                // this replaces the blocking check dialog with an error that the user can close.
                case 1:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    View popView = getLayoutInflater().inflate(R.layout.dialog_2, null);
                    TextView message = (TextView) popView.findViewById(R.id.message);
                    message.setText(context.getResources().getString(R.string.net_error_info));
                    TextView btn = (TextView) popView.findViewById(R.id.btn);
                    btn.setText(context.getResources().getString(R.string.ok));
                    btn.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Reads the dialog field when clicked, which by then holds the dialog
                            // created just below.
                            dialog.dismiss();
                        }
                    });
                    builder.setView(popView);
                    dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                // 显示更新按钮
                case 2: {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Formats update_info1 with an empty argument and shows the button that
                    // triggers update(View).
                    update_info.setText(getResources().getString(R.string.update_info1, ""));
                    update_iv.setVisibility(View.VISIBLE);
                }
                break;
                // 正在更新
                case 3: {
                    // This dialog has no button and cannot be cancelled, so it stays up until
                    // message 6 or 8 dismisses it when the upload task ends.
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                    View popView1 = getLayoutInflater().inflate(R.layout.dialog_3, null);
                    TextView message1 = (TextView) popView1.findViewById(R.id.message);
                    message1.setText(context.getResources().getString(R.string.update_info2));
                    builder1.setView(popView1);
                    dialog = builder1.create();
                    dialog.setCancelable(false);
                    dialog.show();
                }
                break;
                // 显示正在更新
                case 4: {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Countdown trace: the timer first fires after 1 s and then every second, and
                    // each tick decrements before drawing. It shows 99, 98 … 0, then -1, and on
                    // that 101st tick time < 0 holds, so the finish dialog appears after about 101
                    // seconds.
                    time = 100;
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                    View popView2 = getLayoutInflater().inflate(R.layout.dialog_2, null);
                    TextView title2 = (TextView) popView2.findViewById(com.facebook.R.id.title);
                    title2.setText(context.getResources().getString(R.string.updating));
                    final TextView timeMessage = (TextView) popView2.findViewById(R.id.message);
                    timeMessage.setText(context.getResources().getString(R.string.wait_count, time));
                    TextView btn2 = (TextView) popView2.findViewById(R.id.btn);
                    btn2.setVisibility(View.GONE);
                    // The Timer runs its task on its own thread, so each tick hops to the UI
                    // thread through runOnUiThread before touching the TextView or dialogs.
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {

                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    time--;
                                    timeMessage.setText(context.getResources().getString(R.string.wait_count, time));
                                    if ((time < 0)) {
                                        // Cancelling first stops further ticks, so the finish
                                        // dialog is built only once.
                                        timer.cancel();
                                        dialog.dismiss();
                                        AlertDialog.Builder builder3 = new AlertDialog.Builder(context);
                                        View popView3 = getLayoutInflater().inflate(R.layout.dialog_2, null);
                                        TextView title3 = (TextView) popView3.findViewById(com.facebook.R.id.title);
                                        title3.setText(context.getResources().getString(R.string.update_finish_title));
                                        TextView message3 = (TextView) popView3.findViewById(R.id.message);
                                        message3.setText(context.getResources().getString(R.string.update_finish_info));
                                        TextView btn3 = (TextView) popView3.findViewById(R.id.btn);
                                        btn3.setText(context.getResources().getString(R.string.ok));
                                        btn3.setOnClickListener(new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                // The static flag is set before finish() so other
                                                // code can see that the update completed after this
                                                // activity closes.
                                                CacheDataUtils.updateFirmwareFinish = true;
                                                finish();
                                            }
                                        });
                                        builder3.setView(popView3);
                                        dialog = builder3.create();
                                        dialog.setCancelable(false);
                                        dialog.show();
                                    }
                                }
                            });
                        }
                    };
                    timer.schedule(task, 1000, 1000);
                    builder2.setView(popView2);
                    dialog = builder2.create();
                    dialog.setCancelable(false);
                    dialog.show();
                }
                break;
                // 电池电量不足
                case 5: {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    AlertDialog.Builder builder4 = new AlertDialog.Builder(context);
                    View popView4 = getLayoutInflater().inflate(R.layout.dialog_2, null);
                    TextView title4 = (TextView) popView4.findViewById(com.facebook.R.id.title);
                    title4.setText(context.getResources().getString(R.string.update_battery_low_title));
                    TextView message4 = (TextView) popView4.findViewById(R.id.message);
                    message4.setText(context.getResources().getString(R.string.update_battery_low_info));
                    TextView btn4 = (TextView) popView4.findViewById(R.id.btn);
                    btn4.setText(context.getResources().getString(R.string.ok));
                    btn4.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    builder4.setView(popView4);
                    dialog = builder4.create();
                    dialog.setCancelable(false);
                    dialog.show();
                }
                break;
                // 升级失败
                case 6: {
                    // Dismisses without a null check, so this expects the progress dialog from
                    // message 3, which update() posts before starting the task.
                    dialog.dismiss();
                    Toast.makeText(context, R.string.update_firmware_fail, Toast.LENGTH_SHORT).show();
                }
                break;
                // 显示版本信息
                case 7: {
                    // The version is at or above the threshold checked in onCreate, so the text
                    // says no update is needed and any open dialog is closed.
                    update_info.setText(getResources().getString(R.string.update_info0));
                    if (dialog != null && dialog != null) {
                        dialog.dismiss();
                    }
                }
                break;
                case 8: {
                    // Closes the progress dialog from message 3 before showing the SD card notice.
                    dialog.dismiss();
                    AlertDialog.Builder builder4 = new AlertDialog.Builder(context);
                    View popView4 = getLayoutInflater().inflate(R.layout.dialog_2, null);
                    TextView title4 = (TextView) popView4.findViewById(com.facebook.R.id.title);
                    title4.setText(R.string.update_firmware);
                    TextView message4 = (TextView) popView4.findViewById(R.id.message);
                    message4.setText(R.string.sdcard_update);
                    TextView ok_tv = (TextView) popView4.findViewById(R.id.btn);
                    ok_tv.setText(R.string.ok);
                    builder4.setView(popView4);
                    // This local final dialog hides the field so the OK listener can close this
                    // notice; the field keeps pointing at the progress dialog that was just
                    // dismissed.
                    final Dialog dialog = builder4.create();
                    dialog.setCancelable(false);
                    ok_tv.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                break;
                case 9: {
                    // Only closes the current dialog, if one is set.
                    if (dialog != null && dialog != null) {
                        dialog.dismiss();
                    }
                }
                break;
            }
        }

        ;
    };

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.firware_update);
        context = this;
        // 初始化view
        initView();
        // With no cached version, a blocking check dialog without a button is shown, and the
        // thread's message 1, 2 or 7 is what closes it.
        if (TextUtils.isEmpty(ION.versionNumber)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View popView = getLayoutInflater().inflate(R.layout.product_select_dialog, null);
            TextView message = (TextView) popView.findViewById(R.id.message);
            message.setText(getResources().getString(R.string.check_first));
            builder.setView(popView);
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
            // The version queries do network or native I/O, so they run off the main thread and
            // report only through handler.
            new Thread(new Runnable() {
                public void run() {
                    int versionNumber = 0;
                    IonUtil util = new IonUtil();
                    try {
                        util.getVersion();
                        // Treats -1 as 0 so the checks below compare against a non-negative value.
                        if (ION.version == -1) {
                            ION.version = 0;
                        }
                        // Above 9 the version string comes from WiFiJNI, and exactly 15 clears it.
                        // The empty string then fails parseInt, versionNumber stays 0 and message
                        // 1 is posted.
                        if (ION.version > 9) {
                            WiFiJNI jni = new WiFiJNI();
                            ION.versionNumber = jni.getActionWifiVersion();
                            if (ION.version == 15) {
                                ION.versionNumber = "";
                            }
                        } else {
                            // Uses the cached Const.wifiVersion, and asks IonUtil to fill it only
                            // when it is empty.
                            ION.versionNumber = Const.wifiVersion;
                            if (TextUtils.isEmpty(ION.versionNumber)) {
                                util.getWifiVersion();
                                ION.versionNumber = Const.wifiVersion;
                            }
                        }
                        // Normalising, for example "1.2.3-beta" becomes "123-beta" and then "123";
                        // a space is cut only past index 0, so a leading space never empties the
                        // string.
                        ION.versionNumber = ION.versionNumber.replaceAll("\\.", "");
                        if (ION.versionNumber.contains("-")) {
                            int end = ION.versionNumber.indexOf("-");
                            ION.versionNumber = ION.versionNumber.substring(0, end);
                        }
                        if (ION.versionNumber.indexOf(" ") > 0) {
                            int end = ION.versionNumber.indexOf(" ");
                            ION.versionNumber = ION.versionNumber.substring(0, end);
                        }
                        // A string that is not an integer leaves versionNumber at 0; otherwise the
                        // value is stored in Dashboard.FWVersion under the current Wi-Fi SSID.
                        try {
                            versionNumber = Integer.parseInt(ION.versionNumber);
                            Dashboard.FWVersion.put(new WifiUtil(context).getSSID(), versionNumber);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // Three outcomes: at or above 3000039 posts 7, exactly 0 posts 1, and any
                        // other value posts 2 to offer the update.
                        if (versionNumber >= 3000039) {
                            handler.sendEmptyMessage(7);
                        } else {
                            if (versionNumber == 0) {
                                handler.sendEmptyMessage(1);
                            } else {
                                handler.sendEmptyMessage(2);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from the calls in this block also ends in the error
                        // dialog, so the blocking check dialog is always replaced.
                        handler.sendEmptyMessage(1);
                    }

                }
            }).start();
        } else {
            // The version is already cached here, so the same parse and three-way choice run
            // directly on the main thread without a loading dialog.
            int versionNumber = 0;
            try {
                versionNumber = Integer.parseInt(ION.versionNumber);
                Dashboard.FWVersion.put(new WifiUtil(context).getSSID(), versionNumber);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (versionNumber >= 3000039) {
                handler.sendEmptyMessage(7);
            } else {
                if (versionNumber == 0) {
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        }

    }

    /**
     * Has the signature of a view click callback. A battery value below 3 only shows the warning;
     * otherwise the progress dialog goes up before the task starts, so message 6 or 8 can dismiss
     * it.
     */
    public void update(View v) {
        if (CacheDataUtils.battery < 3) {
            handler.sendEmptyMessage(5);
        } else {
            handler.sendEmptyMessage(3);
            // The three null Void arguments are ignored by doInBackground.
            new WiFiUpdateAsyncTask(context).execute(null, null, null);
        }
    }

    /**
     * 初始化view
     */
    private void initView() {
        update_iv = (ImageView) findViewById(R.id.update);
        version_info = (TextView) findViewById(R.id.version_info);
        update_info = (TextView) findViewById(R.id.update_info);
        if (!TextUtils.isEmpty(ION.versionNumber)) {
            version_info.setText(getResources().getString(R.string.version_info, ION.versionNumber));
        }
        // 返回
        title_bar_back = (ImageView) findViewById(R.id.title_bar_back);
        title_bar_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 标题
        title_big_title = (TextView) findViewById(R.id.title_bar_title);
        title_big_title.setText(R.string.update_firmware);
    }

    /**
     * An inner, non-static class, so it writes the activity's hadCard and existFWFile fields and
     * reports through the activity's handler.
     */
    public class WiFiUpdateAsyncTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        // 固件文件是否上传成功
        private boolean loadFlag;
        // 固件文件是否同步成功
        private boolean synFileFlag;

        public WiFiUpdateAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // The first POST to the camera comes before any FTP work, and its response is only
            // logged.
            startModel("http://" + Const.ionHost() + "/cgi-bin/USB");
            ConnectState ftpConnect = new ConnectState();
            // If the FTP connection fails, hadCard keeps its current value, true at first, and
            // existFWFile stays false, so the upload below is still attempted.
            if (ftpConnect.connectionIon()) {
                try {
                    hadCard = ftpConnect.checkSDCard("/tmp/ftp/SDdisk");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (hadCard) {
                    try {
                        // The file counts as already present only when it exists and is exactly
                        // 3581952 bytes; any other size leads to a new upload.
                        FTPFile remoteFile = ftpConnect.findUpdateWifiFile("/tmp/ftp/SDdisk/W_D-3.0.00.039.bin");
                        if (remoteFile != null) {
                            long fileSize = remoteFile.getSize();
                            if (fileSize == 3581952L) {
                                existFWFile = true;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // 上传更新文件
            if (hadCard && !existFWFile) {
                // This name matches the path checked above, so a completed upload is found on the
                // next run.
                String wifiFileName = "W_D-3.0.00.039.bin";
                loadFlag = ftpConnect.uploadingWifiVersion(context, wifiFileName, "wifi1");
                // The sync method depends on ION.version: from 7 upward IonUtil.getSyncCamera
                // decides synFileFlag; below that the FTP link is reopened and synWifiFW is
                // called.
                if (ION.version >= 7) {
                    if (loadFlag) {
                        synFileFlag = IonUtil.getSyncCamera();
                    }
                } else {
                    // 同步ion文件
                    if (loadFlag) {
                        try {
                            ftpConnect.closeConnect();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ftpConnect.connectionIon();
                        boolean synWifi = ftpConnect.synWifiFW(wifiFileName);
                        // Set to true whatever synWifiFW returns; its result only decides whether
                        // another POST is sent.
                        synFileFlag = true;
                        if (synWifi) {
                            new Thread(new Runnable() {
                                public void run() {
                                    startModel("http://" + Const.ionHost() + "/cgi-bin/USB");
                                }
                            }).start();
                        }
                    }
                }
            }
            // Ends the FTP session on every path, including when no upload took place.
            ftpConnect.closeConnectION();
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, where Android forbids network calls, so the
            // closing POST goes to a new thread.
            new Thread(new Runnable() {
                public void run() {
                    startModel("http://" + Const.ionHost() + "/cgi-bin/USB");
                }
            }).start();
            // Success means both upload and sync worked, or the file was already on the card, and
            // both show message 8. Everything else, including a missing SD card, shows the failure
            // toast through message 6.
            if (loadFlag && synFileFlag) {
                handler.sendEmptyMessage(8);
            } else {
                if(existFWFile){
                    handler.sendEmptyMessage(8);
                }else{
                    handler.sendEmptyMessage(6);
                    // 升级失败
                }
            }
        }
    }

    /**
     * Sends one blocking POST with a 500 ms connect timeout; getResponseCode triggers the request,
     * the result is only printed and every exception is swallowed, so callers never learn whether
     * it worked. Callers here run it off the UI thread.
     */
    public static void startModel(String address) {
        HttpURLConnection conn = null;
        try {
            URL url;
            try {
                url = new URL(address);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("");
                return;
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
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
            }
        } finally {
            // The connection is released in finally, whether the request succeeded or threw.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
