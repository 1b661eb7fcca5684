/*
 * Feeds a list view of cameras. addDeviceAll rebuilds the rows with the last-connected camera
 * first and an add-camera placeholder last. getView then draws each row with an icon, a type
 * label, a name, and the entry's name and MAC. AP1 rows take their shown name from the AP1
 * preference file through CacheDataUtils, and only row 0 shows the status icon. The adapter owns
 * its list, hands it out through getDevices, and does not call notifyDataSetChanged itself.
 */
package com.melraren.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ion.ioncamera.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends BaseAdapter {
	private final ArrayList<IONType> mDevices;
	private final LayoutInflater mInflater;
	private final Context mContext;

	public ArrayList<IONType> getDevices() {
		return mDevices;
	}


	public DeviceAdapter(Context context) {
	
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mDevices=new ArrayList<IONType>();
	}

	public void addDevice(int type, String name,String mac) {
		mDevices.add(new IONType(type, name,mac));
	}
	
	
	/**
	 * Entries named like the cached last-connected camera go first, the rest follow in input
	 * order, and a type-0 "New Camera" entry with a null MAC always comes last; e.g. [A, B, C]
	 * with B last connected gives [B, A, C, New Camera]. The cache is reread from disk on every
	 * call.
	 */
	public void addDeviceAll(List<IONType> devices){
		mDevices.clear();
		CacheDataUtils.getInstance().getLastConnectedCacheData(mContext);
		String connectName="";
		if(CacheDataUtils.lastConnect!=null){
			connectName=CacheDataUtils.lastConnect.getName();
		}
		Log.e("connectName", connectName);
		int size=devices.size();
		IONType ionType;
		ArrayList<IONType> others=new ArrayList<IONType>();
		for (int i = 0; i < size; i++) {
			ionType=devices.get(i);
			String ble=ionType.getBleMac();
			if(ionType.getName().equals(connectName)){
				mDevices.add(ionType);
			}else {
				others.add(ionType);
			}
		}
		
		if(others.size()>0)
		mDevices.addAll(others);
		//MacAdress not supply
		mDevices.add(new IONType(0, "New Camera",null));
	}


	/**
	 * Returns null for positions at or past the end, whereas getItem throws there.
	 */
	public IONType getDevice(int position) {
		return position<mDevices.size()?mDevices.get(position):null;
	}


	@Override
	public int getCount() {
		return mDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return mDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		
	
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered; its child views are kept in a
		// ViewHolder tag so recycled rows skip findViewById.
		if (view == null) {
			view = mInflater.inflate(R.layout.product_listitem, null);
			holder = new ViewHolder();
			holder.deviceStatus = (ImageView) view.findViewById(R.id.action);
			holder.deviceName = (TextView) view.findViewById(R.id.device_name);
			holder.deviceType = (TextView) view.findViewById(R.id.device_type);
			holder.deviceSsid = (TextView) view.findViewById(R.id.device_ssid);
			holder.devicePwd = (TextView) view.findViewById(R.id.device_pwd);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		IONType product = mDevices.get(position);
		
		
		if(product.getType()==Keys.ap1Type){
			// Looks up the AP1 file using the entry's name as key; with no stored value the text
			// is set to null, which shows as empty.
			holder.deviceName.setText(CacheDataUtils.selectAP1ConnectName(mContext, product.getName()));
			holder.deviceType.setText("2");
		}else if(product.getType()==Keys.snapType){
			holder.deviceName.setText(product.getName());
			holder.deviceType.setText("1");
		}else{
			holder.deviceName.setText(product.getName());
			holder.deviceType.setText(String.valueOf(product.getType())); // a recycled row kept the last one's
		}
		
		holder.deviceSsid.setText(product.getName());
		holder.devicePwd.setText(product.getBleMac());
		// Because addDeviceAll moves a matching last-connected camera to the front, this icon
		// marks that camera's row.
		if(position==0){
			holder.deviceStatus.setVisibility(View.VISIBLE);
		}else{
			holder.deviceStatus.setVisibility(View.GONE);
		}
		
		Drawable settingDrawable=null;
		// Every other type, including the placeholder's 0, gets the add-camera icon.
		switch (product.getType()) {
		case Keys.snapType:
			settingDrawable =mContext.getResources().getDrawable(R.drawable.snapcam);
			break;
		case Keys.ap1Type:
			settingDrawable =mContext.getResources().getDrawable(R.drawable.airpro);
			break;
		default:
			break;
		}
		// setCompoundDrawables draws nothing without bounds, so each icon is first sized to its
		// minimum width and height.
		if(settingDrawable!=null){
			settingDrawable.setBounds(0, 0, settingDrawable.getMinimumWidth(),
					settingDrawable.getMinimumHeight());
			holder.deviceName.setCompoundDrawables(settingDrawable, null, null, null);
		}else{
			Drawable addDrawable =mContext.getResources().getDrawable(R.drawable.add_camera);
			addDrawable.setBounds(0, 0, addDrawable.getMinimumWidth(),
					addDrawable.getMinimumHeight());
			holder.deviceName.setCompoundDrawables(addDrawable, null, null, null);
		}
		
		return view;
	}

	class Product {
		public String name;
		public int status;
		public String mac;

		public Product(String name, int status,String mac) {
			this.name = name;
			this.status = status;
			this.mac=mac;
		}
	}

	class ViewHolder {
		ImageView deviceStatus;
		TextView deviceName;
		TextView deviceType;
		TextView deviceSsid;
		TextView devicePwd;
	}
}
