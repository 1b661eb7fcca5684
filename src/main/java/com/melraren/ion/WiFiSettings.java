/*
 * Changes the camera's access-point password from the phone and then reconnects to the camera with
 * it. The new password is checked locally (non-empty, at least eight characters), and the SSID
 * comes from CacheDataUtils.lastConnect. Depending on ION.version and ION.hostFlag, the change
 * goes either through WiFiJNI on the UI thread or through a series of configuration commands sent
 * over a socket on a background thread. Both paths report "1" or "0" to MyHandler under the key
 * "status". On success the handler updates the cached connection data and shows the reconnect
 * dialog, whose OK button starts CameraWifiConnectionTask.
 */
package com.melraren.ion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.action.wifi.WiFiJNI;
import com.melraren.HelpActivity;
import com.melraren.ion.utils.ION;
import com.melraren.ion.utils.IonContext;
import com.melraren.utils.CacheDataUtils;
import com.ion.ioncamera.R;
import com.raltania.wifi.CameraWifiConnectionTask;
import com.raltania.wifi.WiFiConst;
import com.raltania.wifi.WifiConnectListener;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class WiFiSettings extends Activity {

    private EditText password;
    private ImageView wifi_set;
    private ImageView title_bar_back;
    TextView title_big_title;
    Dialog dialog;
    /**
     * Created in onCreate on the main thread, so messages sent from the worker thread are handled
     * on the UI thread, where toasts and dialogs can be shown.
     */
    private MyHandler myHandler;
    Context context;
    String pwd;
    /**
     * SSID being reconfigured; it is taken from the last cached connection when the button is
     * pressed and then read by the worker thread.
     */
    String ssid;

    /**
     * Called when the activity is first created.
     */
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wifi_setting);
        context = this;
        title_big_title = (TextView) findViewById(R.id.title_bar_title);
        title_big_title.setText(R.string.wifi_password);
        title_bar_back = (ImageView) findViewById(R.id.title_bar_back);
        
        title_bar_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WiFiSettings.this.onBackPressed();
			}
		});
        
        wifi_set = (ImageView) findViewById(R.id.update);
        myHandler = new MyHandler();

        password = (EditText) findViewById(R.id.password);

        wifi_set.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String newPassword = password.getText().toString();
                // The button stays disabled for the whole attempt. It is re-enabled on each local
                // validation failure here, or by MyHandler once a result arrives.
                v.setClickable(false);
                if (newPassword.equals("")) {
                    Toast toast = Toast.makeText(WiFiSettings.this, IonContext.wifi_pwd__not_setting, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    v.setClickable(true);
                } else if (newPassword.length() < 8) {
                    Toast toast = Toast.makeText(WiFiSettings.this, "Please write New Password at least 8 charactes", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    v.setClickable(true);
                } else {
                	ssid = CacheDataUtils.lastConnect.getName();
                    // Versions above 9 use WiFiJNI when the version is 15 or hostFlag is positive;
                    // every other case, including versions 9 and below, sends the socket commands
                    // instead.
                    if (ION.version > 9) {
                    	String result;
                    	if (ION.version == 15) {
                    		WiFiJNI  jni = new WiFiJNI();
                            result = "0";
                            // Because && short-circuits, the password is set only if setting the
                            // SSID returned a non-negative code; both must succeed for "1".
                            if(jni.setActionSSID(ssid)>=0
                                    &&jni.setActionPSW(newPassword)>=0){
                                result = "1";
                            }
                            // Sent through the handler even though this runs on the UI thread, so
                            // that both paths end in the same handleMessage.
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("status", result);
                            msg.setData(bundle);
                            myHandler.sendMessage(msg);
                    	} else if (ION.hostFlag > 0) {
                            WiFiJNI  jni = new WiFiJNI();
                            result = "0";
                            if(jni.setActionSSID(ssid)>=0
                                    &&jni.setActionPSW(newPassword)>=0){
                                result = "1";
                            }
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("status", result);
                            msg.setData(bundle);
                            myHandler.sendMessage(msg);
                    	} else {
	                        new Thread(new Runnable() {
	
	                            @Override
	                            public void run() {
	                            	// num starts at 1 and grows once per successful step, and each
	                            	// step runs only if the previous one succeeded. So num reaches
	                            	// 7 only when all six cfg -a commands succeed; the final cfg
	                            	// -c still runs, but its reply does not change num.
	                            	int num=1;
	                            	// The second argument is the total packet length: 6 header
	                            	// bytes, the command text and 1 trailing zero byte. "cfg -a
	                            	// AP_SSID=" is 15 characters, so an 8-character SSID gives 6 +
	                            	// 15 + 8 + 1 = 30, written here as 22 + 8.
	                            	boolean status = remote_command_line("cfg -a AP_SSID=" + ssid, 22+ssid.length());
									if (status) num++;
									if(status)
										status = remote_command_line("cfg -a AP_SECMODE=WPA",28);
									if (status) num++;
									if(status)
										status = remote_command_line("cfg -a AP_SECFILE=PSK", 28);
									if (status) num++;
									if(status)
										status = remote_command_line("cfg -a AP_WPA=2",22);
									if (status) num++;
									if(status)
										status = remote_command_line("cfg -a AP_CYPHER=\"CCMP\"",30);
									if (status) num++;
									if(status)
										status = remote_command_line("cfg -a PSK_KEY=" + newPassword, 22+newPassword.length());
									if (status) num++;
				                        if(status)
				                        	remote_command_line("cfg -c",13);
	                                Message msg = new Message();
	                                Bundle bundle = new Bundle();
	                                bundle.putString("status", num==7 ? "1" : "0");
	                                msg.setData(bundle);
	
	                                myHandler.sendMessage(msg);
	                            }
	                        }).start();
                    	}
                    } else {

                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                            	// Same six-step sequence and counting as the worker above, used
                            	// for versions 9 and below.
                            	int num=1;
                            	boolean status = remote_command_line("cfg -a AP_SSID=" + ssid, 22+ssid.length());
								if (status) num++;
								if(status)
									status = remote_command_line("cfg -a AP_SECMODE=WPA",28);
								if (status) num++;
								if(status)
									status = remote_command_line("cfg -a AP_SECFILE=PSK", 28);
								if (status) num++;
								if(status)
									status = remote_command_line("cfg -a AP_WPA=2",22);
								if (status) num++;
								if(status)
									status = remote_command_line("cfg -a AP_CYPHER=\"CCMP\"",30);
								if (status) num++;
								if(status)
									status = remote_command_line("cfg -a PSK_KEY=" + newPassword, 22+newPassword.length());
								if (status) num++;
			                        if(status)
			                        	remote_command_line("cfg -c",13);
                                Message msg = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("status", num==7 ? "1" : "0");
                                msg.setData(bundle);

                                myHandler.sendMessage(msg);
                            }
                        }).start();
                    }
                }
            }
        });
    }

    /**
     * Converts each byte to two lowercase hex digits. Masking with 0xff avoids the sign extension
     * of negative bytes, so (byte) 0xe1 gives "e1" rather than "ffffffe1", and 0x05 is padded to
     * "05".
     */
    public static String[] bytes2HexString(byte b[]) {
        String[] result = new String[b.length];
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xff);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result[i] = hex;
        }
        return result;
    }

    /**
     * Sends one command to port 6667 on the camera host and returns true only if the first reply
     * byte is 0xe1. Any connect, write or read error is caught and yields false. Each call opens
     * its own socket, waits at most 5 seconds to connect, and closes the socket in finally.
     */
    private static boolean remote_command_line(String parameters, int packetLength) {

        boolean status = false;
        Socket socket = null;
        int host_port = 6667;// 端口
        try {
        	// Runs before every connection, so the seven-command sequence takes at least 1.4
        	// seconds.
        	Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            socket = new Socket();
            SocketAddress remoteAddr = new InetSocketAddress(com.melraren.ion.utils.Const.ionHost(), host_port);
            socket.connect(remoteAddr, 1000 * 5);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            if (socket.isConnected()) {
                if (!socket.isOutputShutdown()) {
                    // Frame layout: 0x5a, the length byte, three zero bytes, 0x42, then the
                    // command text and a zero terminator; the length byte counts all of these.
                    out.writeByte(0x5a);
                    out.writeByte(packetLength);// 报文长度
                    out.writeByte(0x00);
                    out.writeByte(0x00);
                    out.writeByte(0x00);
                    out.writeByte(0x42);

                    out.writeBytes(parameters);
                    out.writeByte(0x00);
                    out.flush();
                }
            }

            // Reads up to 5 bytes, but only the first is checked. A short read leaves the rest at
            // zero, and an immediate end of stream leaves buffer[0] at zero, which gives false.
            DataInputStream input = new DataInputStream(socket.getInputStream());
            byte[] buffer = new byte[5];
            input.read(buffer);

            String[] hex = bytes2HexString(buffer);
            int length = hex.length;
            System.out.println(" hexString[0]="+ hex[0]);
            if (length > 0) {
                if (hex[0].equals("e1")) 
                	status = true;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Receives the "status" result from both update paths and turns it into UI feedback.
     */
    class MyHandler extends Handler {

        public MyHandler() {
        }

        public MyHandler(Looper looper) {
            super(looper);
        }

        // 子类必须重写此方法,接受数据
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String result = bundle.getString("status");
            // On success, the text in the password field becomes WiFiConst.pwd, the cached entry
            // found for WiFiConst.ssid is removed, and new connection and last-connection entries
            // are written before the reconnect dialog appears.
            if (result.equals("1")) {
            	
            	WiFiConst.pwd = password.getText().toString();            	
            	CacheDataUtils.getInstance().removeConnectedCache(CacheDataUtils.getInstance()
						.checkDataPositionByName(WiFiConst.ssid), WiFiSettings.this);
            	CacheDataUtils.getInstance().cacheConnectData(WiFiSettings.this, 2, WiFiConst.ssid, WiFiConst.pwd);
            	CacheDataUtils.getInstance().cacheLastConnectData(WiFiSettings.this, 2, WiFiConst.ssid, WiFiConst.pwd);
            	Toast toast = Toast.makeText(getApplicationContext(), IonContext.wifi_setting_success, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                showOpenWifiConfirm();
            	
            } else if (result.equals("0")) {
            	Toast toast = Toast.makeText(getApplicationContext(), IonContext.remote_setting_failed, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            // Runs for every message, so the button is usable again whatever the result.
            wifi_set.setClickable(true);
        }
    }
    
    /**
     * Builds and shows the non-cancelable reconnect dialog and stores it in the dialog field,
     * which the OK listener uses to dismiss it.
     */
    private void showOpenWifiConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View layout = getLayoutInflater().inflate(R.layout.dialog_2, null);
        
        TextView message = (TextView) layout.findViewById(R.id.message);        
        message.setText(context.getResources().getString(R.string.reconnect_wifi));
        TextView btn = (TextView) layout.findViewById(R.id.btn);

        TextView help = (TextView) layout.findViewById(R.id.help);
        help.setText(Html.fromHtml("<u>" + getResources().getString(R.string.ble_need_help) + "</u>"));
        help.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                Intent intent = new Intent(WiFiSettings.this.context, HelpActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        
        btn.setText(context.getResources().getString(R.string.ok));
        btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
            	dialog.dismiss();
            	
            	// The task takes its network from the WiFiConst fields; on completion this screen
            	// closes, while an error leaves it open.
            	if (TextUtils.isEmpty(WiFiConst.pwd)) {
                    Toast.makeText(context, R.string.no_pwd, Toast.LENGTH_LONG).show();
                } else {
                	new CameraWifiConnectionTask(context, new WifiConnectListener(){
    					@Override
    					public void onCameraConnectComplete() {
    						finish();
    					}
    					@Override
    					public void onError() {}
    				}, 1).execute();
                }
            }
        });
        
        builder.setView(layout);

        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }
}
