/*
 * Fills the filter list: each row shows a type name, and its tick shows only when that name equals
 * selectType. setSelectType moves the tick by redrawing every row.
 */
package com.melraren.snapcam.widget.stickygridheaders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ion.ioncamera.R;

import java.util.ArrayList;

/**
 * The rows of the gallery filter (ALL / PHOTO / VIDEO); the row of the chosen filter shows the
 * tick.
 */
public class GalleryTypeAdapter extends BaseAdapter
{
	private final ArrayList<String> types;
	private final LayoutInflater inflater;
	/**
	 * Compared with equals against each type, so null ticks no row.
	 */
	private String selectType;

	public GalleryTypeAdapter(Context context, ArrayList<String> types, String selectType)
	{
		// The list is held, not copied, so changes to it show after notifyDataSetChanged.
		this.types = types;
		this.selectType = selectType;
		inflater = LayoutInflater.from(context);
	}

	public void setSelectType(String selectType)
	{
		this.selectType = selectType;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return types.size();
	}

	@Override
	public Object getItem(int position)
	{
		return types.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.product_listitem, parent, false);
		}
		String type = types.get(position);
		((TextView) convertView.findViewById(R.id.device_name)).setText(type);
		convertView.findViewById(R.id.action).setVisibility(
				type.equals(selectType) ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
