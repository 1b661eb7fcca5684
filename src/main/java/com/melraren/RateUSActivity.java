/*
 * Has no layout: it fires a view intent for the market: link built from its own package name and
 * finishes at once, and when no app handles that link the error is only logged.
 */
package com.melraren;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the app's page in the store, then closes.
 */
public class RateUSActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		finish();
	}
}
