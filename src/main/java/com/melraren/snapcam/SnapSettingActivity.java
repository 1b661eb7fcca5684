/*
 * Settings screen for one saved camera, started with the extras name, mac, version and rotation.
 * The rotation toggle stores its value locally and also sends it to the camera. The firmware row
 * opens the update screen, and the delete row asks for confirmation, broadcasts deleteConnectBLE
 * and closes. The name field is saved only when the activity is destroyed, so leaving by any
 * route, even after deleting, runs updateName.
 */
package com.melraren.snapcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.anupcowkur.reservoir.Reservoir;
import com.melraren.utils.CacheDataUtils;
import com.ion.ioncamera.R;
import com.raltania.bluetooth.SendUtils;

import java.util.HashMap;

/**
 * The Snap twin of IONSettingActivity: rename, auto-rotation, firmware update, forget the camera.
 * Uses the ion_setting layout with the ION-only rows hidden.
 */
public class SnapSettingActivity extends Activity {
	RelativeLayout update_firmware;
	RelativeLayout delete_camera;
	ToggleButton toggleBtn;
	TextView title_big_title;
	TextView version_info;
	ImageView title_bar_back;
	EditText name;
	Context context;
	Bundle bundle;
	String productName;
	String mac;
	/**
	 * Only passed on to the firmware update screen.
	 */
	int lastVersion;
	Activity mActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ion_setting);
		context = this;
		mActivity = this;
		// The extras must be present, because every value below is read from this bundle without a
		// null check.
		bundle = getIntent().getExtras();
		productName = bundle.getString("name");
		mac = bundle.getString("mac");
		lastVersion = bundle.getInt("version");
		initView();
	}

	private void initView() {
		// The layout is shared with the other camera's settings screen, so rows with no meaning
		// here are removed from the layout flow.
		findViewById(R.id.wifi_password_layout).setVisibility(View.GONE);
		findViewById(R.id.fhd_resolution_layout).setVisibility(View.GONE);
		findViewById(R.id.hd_resolution_layout).setVisibility(View.GONE);
		findViewById(R.id.tv_type_layout).setVisibility(View.GONE);
		findViewById(R.id.auto_power_off_layout).setVisibility(View.GONE);

		title_bar_back = (ImageView) findViewById(R.id.title_bar_back);
		title_bar_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		title_big_title = (TextView) findViewById(R.id.title_bar_title);
		title_big_title.setText(R.string.setting_big_title);

		name = (EditText) findViewById(R.id.name);
		name.setText(productName);

		version_info = (TextView) findViewById(R.id.version_info);
		// The version shown comes from the cached product data, not from the version extra.
		version_info.setText(CacheDataUtils.productVersion);

		// the value is kept as "On"/"Off" in productInfo (CacheDataUtils.initProductInfo)
		toggleBtn = (ToggleButton) findViewById(R.id.toggleBtn);
		// A missing rotation extra gives null and leaves the toggle unchecked. The state is set
		// before the listener is attached, so opening the screen sends nothing.
		toggleBtn.setChecked("On".equals(bundle.getString("rotation")));
		toggleBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final String value = isChecked ? "On" : "Off";
				// The local value changes first, whether or not the message reaches the camera;
				// the send runs on a new thread, off the UI thread.
				CacheDataUtils.changeProductInfo(context, "auto_rotation", value);
				new Thread(new Runnable() {
					@Override
					public void run() {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("AutoRotation", value);
						SendUtils.sendMessage(1, map, 5000, false);
					}
				}).start();
			}
		});

		update_firmware = (RelativeLayout) findViewById(R.id.update_firmware);
		update_firmware.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SnapFirmwareUpdateActivity.class);
				intent.putExtra("version", lastVersion);
				startActivity(intent);
			}
		});

		delete_camera = (RelativeLayout) findViewById(R.id.delete_camera);
		delete_camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				LayoutInflater inflater = mActivity.getLayoutInflater();
				View view = inflater.inflate(R.layout.dialog_1, null);
				TextView title = (TextView) view.findViewById(R.id.title);
				TextView message = (TextView) view.findViewById(R.id.message);
				title.setText(R.string.delete_camera);
				title.setVisibility(View.VISIBLE);
				message.setText(getResources().getString(R.string.delete_camera_msg, productName));
				TextView ok_tv = (TextView) view.findViewById(R.id.right_btn);
				ok_tv.setText(R.string.delete);
				TextView cancel = (TextView) view.findViewById(R.id.left_btn);
				cancel.setText(R.string.cancel);
				builder.setView(view);
				final Dialog saveDialog = builder.create();
				// Only the two buttons close the dialog.
				saveDialog.setCancelable(false);
				cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						saveDialog.dismiss();
					}
				});
				ok_tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						saveDialog.dismiss();
						sendBroadcast(new Intent("deleteConnectBLE"));
						// finish still leads to onDestroy, so a pending name change is saved as
						// well.
						finish();
					}
				});
				saveDialog.show();
			}
		});
	}

	/**
	 * Called from onDestroy, as IONSettingActivity does. A changed name that no other saved camera
	 * has replaces this camera's name in the saved list and as the last connected one, and is
	 * broadcast as "updateBleName".
	 */
	private void updateName() {
		String value = name.getText().toString();
		CacheDataUtils cache = CacheDataUtils.getInstance();
		// checkSameNameCache gives -1 when no saved camera has the name; an unchanged or taken
		// name is dropped without any message.
		if (value.equals(productName) || cache.checkSameNameCache(value) != -1) {
			return;
		}
		int pos = cache.checkDataPositionByMac(mac);
		// A mac that is not in the saved list leaves everything unchanged.
		if (pos < 0) {
			return;
		}
		CacheDataUtils.connectList.get(pos).setName(value);
		try {
			// A storage failure is only logged; the last-connected record and the broadcast below
			// still carry the new name.
			Reservoir.init(context, 1024 * 100);
			Reservoir.put("Connected", CacheDataUtils.connectList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		cache.cacheLastConnectData(context, 1, value, mac);
		Intent intent = new Intent("updateBleName");
		intent.putExtra("name", value);
		sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		// Saving here covers every way out: the back key, the title bar's back button and the
		// delete path.
		updateName();
		super.onDestroy();
	}
}
