/*
 * A dialog fragment that wraps a BleDeviceList fragment so the user can pick a Bluetooth LE device
 * and confirm the connection. Callers build it with createDialog and must call setAddresses before
 * the dialog is created, because onCreateDialog passes that list straight to the embedded list.
 * The add button closes the picker and asks the list to connect. Any dismissal removes the list
 * fragment from its manager.
 */
package com.melraren.snapcam.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ion.ioncamera.R;
import com.raltania.bluetooth.DeviceRecord;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class BleDevicePicker extends DialogFragment implements View.OnClickListener {

	private String mTitle;

	ArrayList<DeviceRecord> addresses;

	BleDeviceList mDeviceList;

	AlertDialog.Builder builder;

	AlertDialog dialog;

	private TextView mAddButton;

	/**
	 * Static, so the latest createDialog call sets the connect dialog for every picker instance.
	 */
	static Dialog connectDialog;
	
	/**
	 * Create an instance of the dialog box.
	 */
	@SuppressLint("NewApi")
	public static BleDevicePicker createDialog(String dialogTitle,Dialog dialog) {
		BleDevicePicker f = new BleDevicePicker();

		f.mTitle = dialogTitle;

		connectDialog = dialog;

		return f;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		builder = new AlertDialog.Builder(getActivity());

		View v = getActivity().getLayoutInflater().inflate(R.layout.ble_list_dialog, null);

		mAddButton = (TextView) v.findViewById(R.id.add_button);
		mAddButton.setOnClickListener(this);
		
		// Looked up by id in this fragment's manager after the layout is inflated; if it is not
		// found, the updateUI call on the next line throws.
		mDeviceList = ((BleDeviceList) (getFragmentManager().findFragmentById(R.id.device_picker_id)));

		mDeviceList.updateUI(addresses);

		// set custom dialog title
		TextView dialogTitle = (TextView) v.findViewById(com.facebook.R.id.title);
		dialogTitle.setText(R.string.select_process_result_title);

		mDeviceList.setBleSelectDialog(connectDialog);

		builder.setView(v);
		dialog = builder.create();
		
		return dialog;
	}

	public List<DeviceRecord> getAddresses() {
		return addresses;
	}

	public void setAddresses(ArrayList<DeviceRecord> addresses) {
		this.addresses = addresses;
	}

	public void onClick(View v) {
		if (v == mAddButton) {

			// Dismissing leads to onDismiss, which commits the list's removal. A commit only
			// schedules the transaction, so the list is still attached when connectDevice runs.
			dialog.dismiss();

			mDeviceList.connectDevice();
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen closes the picker, and closing it also removes the list through
		// onDismiss.
		dismiss();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// Guarded because mDeviceList is set only in onCreateDialog.
		if(mDeviceList != null) {
			mDeviceList.getFragmentManager().beginTransaction().remove(mDeviceList).commit();
			dialog.dismiss();
		}
	}

}
