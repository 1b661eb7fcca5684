/*
 * A list fragment that shows scanned Bluetooth LE devices, lets the user mark one, and starts a
 * GATT connection to it on a worker thread. The owner feeds it DeviceRecord lists through
 * updateUI. It must also hand it a dialog through setBleSelectDialog before connectDevice runs,
 * because connectDevice writes into that dialog and toggles it. The selected row is an index in
 * lastChecked, which onListItemClick and connectDevice share, while the inner adapter draws a
 * check mark from each record's checked flag. A broadcast receiver registered from onCreate to
 * onDestroy only prints a line on the GATT connected action.
 */
package com.melraren.snapcam.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ListFragment;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melraren.SettingPortraitActivity;
import com.melraren.utils.CacheDataUtils;
import com.ion.ioncamera.R;
import com.raltania.bluetooth.BleGatt;
import com.raltania.bluetooth.DeviceRecord;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class BleDeviceList  extends ListFragment {

	/**
	 * Set in onCreate and cleared in onDestroy, so anything that reads it after the fragment is
	 * destroyed gets null.
	 */
	private  Activity mActivity = null;
	private DeviceAdapter mDeviceAdapter= null;
    /**
     * Index of the selected row in the adapter's current list, or -1 for no selection. updateUI
     * does not reset it, so it names a position, not a particular record.
     */
    private int lastChecked = -1;
    /**
     * Supplied by the picker; connectDevice sets its message and shows or hides it.
     */
    Dialog bleSelectDialog;

	public Dialog getBleSelectDialog() {
		return bleSelectDialog;
	}

	public void setBleSelectDialog(Dialog bleSelectDialog) {
		this.bleSelectDialog = bleSelectDialog;
	}

	/**
	 * Adapter over DeviceRecord entries. setmDevices replaces the list reference as a whole rather
	 * than editing it, so the list the caller passed in is the one displayed.
	 */
	private static class DeviceAdapter extends BaseAdapter {
		public final Context mContext;

		private final LayoutInflater mInflater;

        private ArrayList<DeviceRecord> mDevices;

		public DeviceAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);

			mDevices = new ArrayList<DeviceRecord>();
		}

        class ViewHolder {
            TextView  deviceName;
            TextView  deviceAddr;
            ImageView device_type;
            ImageView check_item;
        }

        public void setmDevices(ArrayList<DeviceRecord> mDevices) {
            this.mDevices = mDevices;
        }

        public ArrayList<DeviceRecord> getmDevices() {
            return mDevices;
        }

        /**
         * Returns null for a position past the end instead of throwing.
         */
        public BluetoothDevice getDevice(int position) {
			return position < mDevices.size() ? mDevices.get(position).device : null;
		}

		public int getCount() {
			return mDevices.size();
		}

		public Object getItem(int position) {
			return mDevices.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through a ViewHolder kept in the view's tag, so the findViewById
		 * lookups run only when a new row is inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
	        if (convertView == null) {
	        	convertView = mInflater.inflate(R.layout.devicepicker_listitem, null);

	            holder = new ViewHolder();
	            holder.deviceAddr = (TextView) convertView.findViewById(R.id.device_addr);
	            holder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
                 holder.check_item = (ImageView) convertView.findViewById(R.id.check_item);
                 holder.device_type = (ImageView) convertView.findViewById(R.id.device_type);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }

	        DeviceRecord rec = mDevices.get(position);
            String bleName = rec.getDevice().getName();
            // Unnamed devices are shown as "Snap" plus the tail of their MAC address
            if(bleName == null ){
                // Removing the colons leaves 12 hex digits; substring(8) keeps the last four, and
                // they are lowercased after the prefix.
                holder.deviceAddr.setText("Snap" + rec.getDevice().getAddress().replace(":", "").substring(8).toLowerCase());
            }else{
                holder.deviceAddr.setText(bleName);
            }

            // The mark follows the record's flag, not lastChecked, so recycled rows show the state
            // stored in the data.
            if(rec.getChecked() == 1) {
                holder.check_item.setVisibility(View.VISIBLE);
            } else{
                holder.check_item.setVisibility(View.GONE);
            }
	        
			return convertView;
		}

		/**
		 * notifyDataSetChanged is posted to the UI thread, so callers on other threads can use
		 * this. The cast needs the context to be an Activity, which onCreate provides through
		 * getActivity().
		 */
		private void updateListDisplay(boolean force) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * The list is stored as given and the redraw is posted to the UI thread. This must be called
	 * after onCreate, which builds mDeviceAdapter.
	 */
	public void updateUI(ArrayList<DeviceRecord> addresses) {
        mDeviceAdapter.setmDevices(addresses);
		mDeviceAdapter.updateListDisplay(true);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.heilo.app.blemesh.action.GATT_CONNECTED")) {
				System.out.println("ACTION_GATT_CONNECTED");
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = getActivity();
		
	    IntentFilter filter = new IntentFilter();
        filter.addAction("com.heilo.app.blemesh.action.GATT_CONNECTED");
        // Registered on the same activity that onDestroy unregisters from, so the two calls stay
        // paired.
        mActivity.registerReceiver(mReceiver, filter);

		mDeviceAdapter = new DeviceAdapter(mActivity);
		setListAdapter(mDeviceAdapter);
	}

    @Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
	public void onDestroy() {
		// Unregistering has to come before mActivity is nulled, because it needs the activity.
		mActivity.unregisterReceiver(mReceiver);
		mActivity = null;
		mDeviceAdapter = null;
		super.onDestroy();
	}

	/**
	 * Tapping the selected row again toggles its mark, and hiding the mark clears the selection.
	 * Tapping a different row moves the selection there.
	 */
	public void onListItemClick(ListView list, View view, int position, long id) {
		ImageView check_item = (ImageView) view.findViewById(R.id.check_item);
        if(lastChecked == position){
            if( check_item.getVisibility() == View.VISIBLE ) {
                check_item.setVisibility(View.GONE);
                lastChecked = -1;
            } else{
                check_item.setVisibility(View.VISIBLE);
            }
        }else{
            // A first selection only shows the tapped row's mark; no record's checked flag is set.
            if(lastChecked == -1 ){
                check_item.setVisibility(View.VISIBLE);
                lastChecked = position;
            }else{
                // Switching rows moves the checked flag from the old record to the new one and
                // redraws, so getView hides the old mark and shows the new one.
                mDeviceAdapter.getmDevices().get(lastChecked).setChecked(0);
                mDeviceAdapter.getmDevices().get(position).setChecked(1);
                lastChecked = position;
                mDeviceAdapter.notifyDataSetChanged();
            }
        }
	}

    /**
     * With no selection it only shows a toast.
     */
    public void connectDevice( ) {
        if(lastChecked == -1){
            Toast.makeText(mActivity,getResources().getString(R.string.no_selected),Toast.LENGTH_LONG).show();
        }else{
            final BluetoothDevice device = mDeviceAdapter.getDevice(lastChecked);
            String deviceName = device.getName();

            if(deviceName == null){
                deviceName = "Snap" + device.getAddress().replace(":", "").substring(8).toLowerCase();
            }

            // The dialog message uses the same name fallback as the list rows, formatted into the
            // connect_process_title string.
            TextView message = (TextView)bleSelectDialog.findViewById(R.id.message);
            message.setText(getResources().getString(R.string.connect_process_title,deviceName));

            try{
                // This toggles the dialog: a dialog that is showing is dismissed, and a hidden one
                // is shown. Only Error is caught here, not Exception.
                if(bleSelectDialog.isShowing()){
                    bleSelectDialog.dismiss();
                }else{
                    bleSelectDialog.show();
                }
            }catch(Error e){
                Log.d("bledialog",e.toString());
            }

            Log.d("Bluetooth device","chosen start to connect");
            // Connecting runs off the UI thread, with the activity taken now: the list may be gone
            // (mActivity null) before the thread runs. It must be a SettingPortraitActivity,
            // because the shared instance is stored on it before init and connect.
            final Activity activity = mActivity;
            // The thread is neither kept nor joined, so connectDevice returns at once while the
            // connection is still starting.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BleGatt gatt = BleGatt.getInstance();
                    gatt.setWork(false);
                    ((SettingPortraitActivity) activity).gatt = gatt;
                    gatt.init(activity);
                    gatt.connect(device);
                }

            }).start();

            // LG G4 needs its bond state watched after connecting
            try{
                String model = android.os.Build.MODEL;
                String manufacturer = android.os.Build.MANUFACTURER;
                // Bond polling starts only for this exact model and manufacturer pair, compared as
                // plain strings.
                if(model.equals("LG-H818") && manufacturer.equals("LGE")){
                    keepcheck_g4status(device,mActivity,bleSelectDialog);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * The Handler binds to the calling thread's Looper, so the first call must come from a thread
     * that has one. Each retry calls this method again 150 ms later and builds a new Handler and
     * Runnable on that same thread. Polling has no retry limit. Once the device is bonded, it
     * writes fixed values into CacheDataUtils.battery and storage and stops.
     */
    public void keepcheck_g4status(final BluetoothDevice device, final Activity mActivity,final Dialog bleSelectDialog){

        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                Log.d("Bluetooth traching", "G4 bond state in bledevicelist"+device.getBondState());
                // not bonded yet: poll again
                if(device.getBondState() == BluetoothDevice.BOND_BONDED){
                    CacheDataUtils.battery = 4;
                    CacheDataUtils.storage = 99;
                }else{
                    keepcheck_g4status(device,mActivity,bleSelectDialog);
                }
            }
        };
            handler.postDelayed(r, 150);
    }
}
