/*
 * Binds a list of Wifi entries to wifi_listitem rows, showing each SSID and the action icon only
 * for entries marked checked.
 */
package com.melraren.ion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ion.ioncamera.R;

import java.util.ArrayList;

public class WiFiAdapter extends BaseAdapter {

	// 上下文信息
	private Context mContext;
	// 集合
	private ArrayList<Wifi> mArrayList;
	// 标记
	private boolean flag;

	public WiFiAdapter(Context mContext, ArrayList<Wifi> mArrayList, boolean flag) {
		this.mContext = mContext;
		this.mArrayList = mArrayList;
		this.flag = flag;
	}

	@Override
	public int getCount() {
		return mArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return mArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call instead of reusing convertView, and the holder is
		// stored as the tag but not read back here.
		View view = LayoutInflater.from(mContext).inflate(R.layout.wifi_listitem, null);
		ViewHolder holder = new ViewHolder();
		holder.ssid = (TextView) view.findViewById(R.id.ssid);
		holder.action = (ImageView) view.findViewById(R.id.action);
		view.setTag(holder);
		Wifi wifi = mArrayList.get(position);
		holder.ssid.setText(wifi.getSsid());
		// GONE rather than INVISIBLE, so unchecked rows leave no space where the icon would be.
		if (wifi.isChecked()) {
			holder.action.setVisibility(View.VISIBLE);
		} else {
			holder.action.setVisibility(View.GONE);
		}
		return view;
	}

	private class ViewHolder {
		TextView ssid;
		ImageView action;
	}
}
