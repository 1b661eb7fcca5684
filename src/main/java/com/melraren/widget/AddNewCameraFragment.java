/*
 * Shows a single image button whose look and click action depend on the constructor arguments.
 * When status is true, product types 1, 2 and 3 each set a connect image and a click that
 * broadcasts a "bleConnectRequest" intent from the host activity. When status is false, the button
 * shows the add-camera image and opens SelectProductActivity for a result.
 */
package com.melraren.widget;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melraren.SelectProductActivity;
import com.ion.ioncamera.R;

@SuppressLint({ "ValidFragment", "NewApi" })
public class AddNewCameraFragment extends Fragment {

	ImageView btn;
	boolean status = false;
	// Stays 0 with the one-argument constructor, so status true with that constructor matches none
	// of the branches below and the button keeps its layout image and gets no listener.
	int productType = 0;
	public AddNewCameraFragment(boolean status) {
		this.status = status;
	}
	
	public AddNewCameraFragment(boolean status, int productType) {
		this.status = status;
		this.productType = productType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.add_new_camera, container, false);

		btn = (ImageView) v.findViewById(R.id.add_camera_btn);

		if (status) {
			if(productType == 1) {
				btn.setImageResource(R.drawable.connect_snap);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						btn.setClickable(false);
						// getActivity() must be non-null when clicked; the broadcast carries only
						// the action string, with no extra saying which product type sent it.
						getActivity().sendBroadcast(new Intent("bleConnectRequest"));
						btn.setClickable(true);

					}
				});
			} else if(productType == 2){
				btn.setImageResource(R.drawable.connect_ion);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						btn.setClickable(false);
						getActivity().sendBroadcast(new Intent("bleConnectRequest"));
						btn.setClickable(true);

					}
				});
			} else if(productType == 3){
				btn.setImageResource(R.drawable.connect_ion);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						btn.setClickable(false);
						getActivity().sendBroadcast(new Intent("bleConnectRequest"));
						btn.setClickable(true);

					}
				});
			}

		} else {
			btn.setImageResource(R.drawable.add_camera_style);

			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					btn.setClickable(false);
					
					Intent intent = new Intent();
					intent.setClass(getActivity(), SelectProductActivity.class);
					// Started through the host activity with request code 100, so the result is
					// delivered to the activity's onActivityResult rather than to this fragment's.
					getActivity().startActivityForResult(intent, 100);
					
					btn.setClickable(true);

				}
			});
		}
		return v;
	}

}
