/*
 * Settings screen that inflates company_setting and turns its feedback, rate-us and about rows
 * into buttons, each starting its own activity. onAttach keeps the host activity and onCreate
 * prepares full-size layout parameters. onCreateView then inflates the layout, applies those
 * parameters and wires the rows through initView.
 */
package com.melraren.widget;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melraren.AboutActivity;
import com.melraren.FeedbackSettingActivity;
import com.melraren.RateUSActivity;
import com.melraren.SettingPortraitActivity;
import com.ion.ioncamera.R;

public class SettingsFragment extends Fragment{
	LinearLayout.LayoutParams rootParams;
	LinearLayout rootView;
	RelativeLayout feed_back_layout;
	RelativeLayout rate_us_layout;
	RelativeLayout about_layout;
	
	SettingPortraitActivity mActivity = null;
	LayoutInflater inflater = null;
	
	@Override
	public void onAttach(Activity activity) {
		// The cast requires the host to be a SettingPortraitActivity; any other host throws
		// ClassCastException here. The stored reference is the Context for the intents built in
		// initView.
		mActivity = (SettingPortraitActivity) activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// Inflating with a null parent drops the root's XML layout parameters, so the MATCH_PARENT
		// parameters built in onCreate are set on the next line instead.
		rootView = (LinearLayout) inflater.inflate(R.layout.company_setting, null);
		rootView.setLayoutParams(rootParams);
		initView();
		return rootView;
	}
	
	/**
	 * Depends on rootView already being inflated, which is why it is only called from onCreateView
	 * after inflation.
	 */
	void initView(){
		feed_back_layout = (RelativeLayout) rootView.findViewById(R.id.feed_back_layout);
		rate_us_layout = (RelativeLayout) rootView.findViewById(R.id.rate_us_layout);
		about_layout = (RelativeLayout) rootView.findViewById(R.id.about_layout);
		
		feed_back_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, FeedbackSettingActivity.class);
				startActivity(intent);
			}
		});
		
		about_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, AboutActivity.class);
				startActivity(intent);
			}
		});
		
		rate_us_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(mActivity, RateUSActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
}
