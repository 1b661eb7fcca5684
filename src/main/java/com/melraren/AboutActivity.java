/*
 * Shows the about screen by reading the label and version name of the app's own package from the
 * package manager into two text views; the title bar's back button only closes the activity.
 */
package com.melraren;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.ion.ioncamera.R;

/**
 * The app's name and version, read from its package info.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android refuses window features once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		findViewById(R.id.title_bar_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		try {
			PackageManager pm = getPackageManager();
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			((TextView) findViewById(R.id.name)).setText(info.applicationInfo.loadLabel(pm));
			((TextView) findViewById(R.id.version_info)).setText(getString(R.string.version_info, info.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the two texts keep whatever the layout gives them.
			e.printStackTrace();
		}
	}
}
