/*
 * Lets the user pick a camera's Wi-Fi network from nearby scan results and join it with a
 * password. Scan results are copied into arrayList, which the adapter displays directly, so every
 * refill must be followed by notifyDataSetChanged. Tapping a row keeps at most one item checked
 * and records its SSID in wifiName. The connect button then shows a hint dialog, whose cancel
 * button opens the password dialog; that dialog hands wifiName and the password to
 * CameraWifiConnectionTask through the static WiFiConst fields.
 */
package com.melraren.ion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melraren.HelpActivity;
import com.ion.ioncamera.R;
import com.raltania.wifi.CameraWifiConnectionTask;
import com.raltania.wifi.WiFiConst;
import com.raltania.wifi.WifiConnectListener;
import com.raltania.wifi.WifiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WiFiConnectActivity extends Activity{

    /**
     * Backing list shared with mAdapter; it is cleared and refilled in place rather than replaced,
     * so the adapter always sees the same object.
     */
    private ArrayList<Wifi> arrayList;
    private ImageView title_bar_back, connect_iv;
    private TextView title_big_title;
    private WiFiAdapter mAdapter;
    /**
     * Index into arrayList of the checked row, or -1 when nothing is selected; the connect button
     * does nothing while it is -1.
     */
    private int mPosition;
    private ListView wifiList;
    Context context;
    /**
     * SSID of the checked row, set to empty on a deselect; it is read only when the password
     * dialog's connect button is pressed.
     */
    private String wifiName;

    public WiFiConnectActivity() {
        super();
        arrayList = new ArrayList<Wifi>();
        mPosition = -1;
    }

    @SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wifi_connect);
        
        WifiUtil wifiUtil = new WifiUtil(this);

        // Turns Wi-Fi on if it is off; the scan list can then be empty at first, which is why
        // scanResults fills it later.
        if (!wifiUtil.getmWifiManager().isWifiEnabled()) {
        	wifiUtil.getmWifiManager().setWifiEnabled(true);
        }
        // Must be set before fetchWifiList below, which builds its WifiUtil from this field.
        context = this;
        wifiList = (ListView) findViewById(R.id.wifi_list);
        title_big_title = (TextView) findViewById(R.id.title_bar_title);
        title_big_title.setText(R.string.choose_camera);
        connect_iv = (ImageView) findViewById(R.id.connect_iv);
        title_bar_back = (ImageView) findViewById(R.id.title_bar_back);
        title_bar_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WiFiConnectActivity.this.finish();
			}
		});
        fetchWifiList();
        mAdapter = new WiFiAdapter(this, arrayList, false);
        wifiList.setAdapter(mAdapter);
        // Registered here and unregistered in onDestroy; the two must stay paired, since
        // unregisterReceiver throws for a receiver that was never registered.
        registerReceiver(scanResults, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiList.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Single-choice toggle: tapping the checked row clears the selection, and tapping
                // another row unchecks the old one first. Example: with row 2 checked, tapping row
                // 5 unchecks 2, checks 5 and sets wifiName to row 5's SSID; tapping 5 again leaves
                // mPosition at -1 and wifiName empty.
                if (mPosition == position) {
                    Wifi wifi = arrayList.get(mPosition);
                    wifi.setChecked(false);
                    mPosition = -1;
                    wifiName = "";
                    mAdapter.notifyDataSetChanged();
                } else {
                    if (-1 != mPosition) {
                        Wifi wifi = arrayList.get(mPosition);
                        wifi.setChecked(false);
                    }
                    mPosition = position;
                    Wifi wifi = arrayList.get(mPosition);
                    wifi.setChecked(true);
                    wifiName = wifi.getSsid();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        
        connect_iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The hint dialog is not cancelable, so back or an outside touch does not close
				// it; its cancel button is the only way on, and it leads straight to the password
				// dialog.
				if (-1 != mPosition) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    View layout = getLayoutInflater().inflate(R.layout.ble_no_found_dialog, null);
                    TextView message = (TextView) layout.findViewById(R.id.message);
                    TextView title = (TextView) layout.findViewById(R.id.title);
                    title.setText(getResources().getString(R.string.ap_password_hint));
                    TextView cancel = (TextView) layout.findViewById(R.id.cancel);
                    message.setText(Html.fromHtml("<u>"+getResources().getString(R.string.ble_need_help)+"</u>"));
                    message.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View arg0) {
                            Bundle bundle = new Bundle();
                            // Passes type 2 in the extras, the same value WiFiSettings sends to
                            // HelpActivity from its help link.
                            bundle.putInt("type", 2);
                            Intent intent = new Intent(context, HelpActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });

                    builder.setView(layout);
                    final Dialog dialog = builder.create();
                    dialog.setCancelable(false);

                    cancel.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View arg0) {
                            dialog.dismiss();
                            showOpenWifiConfirm().show();
                        }
                    });
                    dialog.show();
                }
			}
		});
    }

    /** WiFi just switched on finds the networks later: the first scan fills an empty list. */
    private final BroadcastReceiver scanResults = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refills only while the list is empty, so a later scan never reorders rows under an
            // existing mPosition.
            if (arrayList.isEmpty()) {
                fetchWifiList();
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(scanResults);
        super.onDestroy();
    }

    /**
     * Rebuilds arrayList from WifiUtil's list of maps, reading the SSID from key "name" and the
     * signal from key "level", with every entry unchecked. If Wi-Fi is off or the list is null,
     * arrayList is left empty. Once the adapter exists, callers must call notifyDataSetChanged
     * afterwards.
     */
    public void fetchWifiList() {
        WifiUtil util = new WifiUtil(context);
        arrayList.clear();
        if (util.checkWifiEnabled()) {
            List<Map<String, Object>> enableWifiList = util.getWifiList();
            if (enableWifiList != null) {
                for (Map<String, Object> data : enableWifiList) {
                    String ssid = (String) data.get("name");
                    Wifi wifi = new Wifi();
                    wifi.setSsid(ssid);
                    wifi.setLevel((Integer) data.get("level"));
                    wifi.setChecked(false);
                    arrayList.add(wifi);
                }
            }
        }
    }
    
    /**
     * Builds but does not show the password dialog; the caller calls show(). Unlike the hint
     * dialog, this one stays cancelable.
     */
    private Dialog showOpenWifiConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View layout = getLayoutInflater().inflate(R.layout.dialog_4, null);

        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(R.string.enter_pwd);

        final EditText password = (EditText) layout.findViewById(R.id.password);
        TextView connect = (TextView) layout.findViewById(R.id.right_btn);
        connect.setText(R.string.connect);
        TextView skip = (TextView) layout.findViewById(R.id.left_btn);
        skip.setText(R.string.skip);
        builder.setView(layout);
        final Dialog saveDialog = builder.create();

        skip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	saveDialog.dismiss();
            }
        });
        connect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The connection task reads its target from the static WiFiConst fields, so they
                // are written before it is created. The password is trimmed, so an all-space entry
                // counts as empty and only shows the toast, leaving the dialog open.
                WiFiConst.ssid = wifiName;
                WiFiConst.pwd = password.getText().toString().trim();
                if (TextUtils.isEmpty(WiFiConst.pwd)) {
                    Toast.makeText(context, R.string.no_pwd, Toast.LENGTH_LONG).show();
                } else {
                	new CameraWifiConnectionTask(context, new WifiConnectListener(){

						@Override
						public void onCameraConnectComplete() {
							// 101 tells the caller that a camera connection completed; on error
							// the activity finishes without setting a result, so the caller sees
							// the default canceled result.
							setResult(101);
							finish();
						}

						@Override
						public void onError() {
							finish();
						}
					}
                	, 1).execute();
                    saveDialog.dismiss();
                }
            }
        });
        return saveDialog;
    }
}
