/*
 * Shows a full-screen help page whose title icon, title text and message depend on an integer
 * product type read from the launching intent's "type" extra. onCreate stores that type before
 * calling initView, and initView first calls initTypeDrawable to pick the icon, then picks texts
 * with its own if-chain on the same value. The back image only finishes the activity.
 */
package com.melraren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraren.widget.LetterSpacingTextView;
import com.ion.ioncamera.R;

public class HelpActivity extends Activity {
	
	Context context;
	
	/**
	 * Stays 0 when the intent has no extras, and 0 matches no branch here or in initTypeDrawable,
	 * so the layout's own texts stay and no icon is drawn.
	 */
	int productType; //1 snap, 2 air, 4 ion 4k
	
	Drawable settingDrawable;
	
	ImageView back_iv;
	TextView msg, msg_scrollable;
	
	LetterSpacingTextView title;
	
	LetterSpacingTextView use_help_title;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.help);
		context = this;

        Bundle bun = getIntent().getExtras();
		if(bun != null) {
			productType = bun.getInt("type");
		}
		
		// Must run after productType is read, because both the icon choice and the text choice
		// branch on it.
		initView();
	}
	
	private void initView() {
		use_help_title = (LetterSpacingTextView) findViewById(R.id.use_help_title);
		title = (LetterSpacingTextView) findViewById(R.id.title);
		use_help_title.setLetterSpacing(10);
		title.setLetterSpacing(10);

		// initTypeDrawable only assigns settingDrawable for types 1 to 4, so any other productType
		// leaves it null and the title shows no icon.
		initTypeDrawable();
		if (settingDrawable != null) {
			// setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
			// set to the drawable's minimum size first.
			settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(), settingDrawable.getMinimumHeight());
		}
		title.setCompoundDrawables(settingDrawable, null, null, null);
		title.setCompoundDrawablePadding(20);
		
		back_iv = (ImageView) findViewById(R.id.back_iv);
		back_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		msg = (TextView) findViewById(R.id.msg);
		// Types 1 and 2 set both message and title, type 4 sets only the title, and type 3 sets
		// neither, so msg keeps the layout text for types 3 and 4.
		if(productType == 1) {
			msg.setText(R.string.snap_help_content);
			title.setText(getResources().getString(R.string.snapcam));
		}else if(productType == 2) {
			msg.setText(R.string.ion_help_content);
			title.setText(getResources().getString(R.string.airpro_cam));
		}else if(productType == 3) {
		} else if(productType == 4) {
			title.setText(getResources().getString(R.string.ion_4k_productname));
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initTypeDrawable() {
		Log.d("settingDrawable", "initTypeDrawable");
		switch (productType) {
		case 1:
			settingDrawable = context.getResources().getDrawable(R.drawable.snapcam);
			Log.d("settingDrawable", settingDrawable+"");
			break;

		case 2:
			settingDrawable = context.getResources().getDrawable(R.drawable.airpro);
			Log.d("settingDrawable", settingDrawable+"");
			break;
		// Type 3 reuses the same drawable as type 2.
		case 3:
			settingDrawable = context.getResources().getDrawable(R.drawable.airpro);
			Log.d("settingDrawable", settingDrawable+"");
			break;
		case 4:
			settingDrawable = context.getResources().getDrawable(R.drawable.ion4k_roam4_white);
			Log.d("settingDrawable", settingDrawable+"");
		default:
			break;
		}
	}
}
