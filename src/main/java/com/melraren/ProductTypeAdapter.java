/*
 * Feeds a list view from the caller's ArrayList of ProductType, which it keeps by reference, so
 * later changes to that list show once the adapter is notified. Each row reuses a recycled view
 * when one is given, then sets the item's name and a left icon taken from its resource id.
 */
package com.melraren;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ion.ioncamera.R;

import java.util.ArrayList;

/**
 * The rows of the product list: each product's name with its icon on the left.
 */
public class ProductTypeAdapter extends BaseAdapter {

	private final ArrayList<ProductType> types;
	private final LayoutInflater inflater;

	public ProductTypeAdapter(Context context, ArrayList<ProductType> types) {
		this.types = types;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return types.size();
	}

	@Override
	public Object getItem(int position) {
		return types.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they do not stay with an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.product_listitem, parent, false);
		}
		ProductType type = types.get(position);
		TextView name = (TextView) convertView.findViewById(R.id.device_name);
		name.setText(type.getName());
		Drawable icon = parent.getResources().getDrawable(type.getResid());
		// setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
		// minimum size first.
		icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
		name.setCompoundDrawables(icon, null, null, null);
		return convertView;
	}
}
