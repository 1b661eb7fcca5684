package com.melraren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;

import com.ion.ioncamera.R;

public class MainActivity extends Activity {
    Context context;
    public Activity mActivity; //当前activity对象

	public String mNeed_Permission = ""; //需要检查的权限

	public boolean isPermission = true;    //标志当前权限的状态true如果被赋予相应的权限则为true否则为false
	public static final int PERMISSION_RESULT = 0; //请求码
	private final Handler handler = new Handler();
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		context = this;
		this.mActivity = this;
		// One request for both: a second request made while the first dialog shows is dropped.
		askUserPermission("android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE");

		// The 3 s handoff runs whether or not either permission is granted; finish() removes this
		// screen from the back stack, and onDestroy drops the handoff when the user left first.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(context, SettingPortraitActivity.class);
				context.startActivity(intent);
				finish();
			}
		}, 3000);
	}

	/**
	 * 检查并请求用户权限
	 * 
	 * @param permissions
	 *            所要请求的权限, asked together in one request when any is missing
	 */
	public void askUserPermission(String... permissions) {
		for (String permission : permissions) {
			this.mNeed_Permission = permission;

			// SDK版本大于6.0
			if (Build.VERSION.SDK_INT >= 23) {
				// 检查権限
				int checkPermissionResult = ContextCompat.checkSelfPermission(mActivity, this.mNeed_Permission);
				if (checkPermissionResult != PackageManager.PERMISSION_GRANTED) {    //如果没有相应权限则进行请求
					// 是否请求过
					if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, this.mNeed_Permission)) {
						ActivityCompat.requestPermissions(mActivity, permissions, PERMISSION_RESULT);
					} else {    //没有请求过则直接请求
						ActivityCompat.requestPermissions(mActivity, permissions, PERMISSION_RESULT);
					}
					return;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 动态请求回调
		switch (requestCode) {
			case MainActivity.PERMISSION_RESULT:
				// grantResults用于检查返回的内容与需要请求的权限是否符合
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					isPermission = true;
				} else
					{
					isPermission = false;
				}
				break;
		}
	}

}
