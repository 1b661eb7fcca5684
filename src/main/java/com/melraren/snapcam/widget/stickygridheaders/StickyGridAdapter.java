/*
 * getView reuses or inflates a cell and tags its thumbnail with the item's path. It fills in the
 * index, time and overlay, then asks NativeImageLoader for a bitmap unless the grid is scrolling.
 * A bitmap returned at once is shown directly. One delivered later through the callback is shown
 * only if the cell still carries that path. Every MyImageView writes its measured size into the
 * shared mPoint, which is passed to the loader as the decode size.
 */
package com.melraren.snapcam.widget.stickygridheaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ion.ioncamera.R;

import java.util.List;

/**
 * The cells of a card or gallery grid: the thumbnail (tagged with the item's path), the video
 * mark, the item's index, its time while no thumbnail is shown, and the selection overlay.
 * Thumbnails load through NativeImageLoader (camera items over HTTP, gallery items from their
 * files), but not while the grid scrolls. Items of one day share one header.
 */
public class StickyGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter
{
	/**
	 * Replaced by setList. GalleryFragment always passes its same mGridList.
	 */
	private List<GridItem> list;
	private final LayoutInflater inflater;
	/**
	 * Shared by all cells. It stays 0 x 0 until the first thumbnail is measured, so loads
	 * requested before that pass 0 x 0.
	 */
	private final Point mPoint = new Point(0, 0);
	/**
	 * setScrollState does not redraw anything, so thumbnails skipped during a scroll appear only
	 * when their cells are next bound.
	 */
	private boolean scrolling = false;

	public StickyGridAdapter(Context context, List<GridItem> list, GridView mGridView)
	{
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	public void setList(List<GridItem> list)
	{
		this.list = list;
		notifyDataSetChanged();
	}

	public void setScrollState(boolean scrolling)
	{
		this.scrolling = scrolling;
	}

	/** The measured size of a thumbnail, the size thumbnails are decoded at. */
	public Point getmPoint()
	{
		return mPoint;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.sticky_grid_item, parent, false);
			holder = new ViewHolder();
			holder.image = (MyImageView) convertView.findViewById(R.id.grid_item);
			holder.type = (ImageView) convertView.findViewById(R.id.type);
			holder.position = (TextView) convertView.findViewById(R.id.position);
			holder.createTime = (TextView) convertView.findViewById(R.id.create_time);
			holder.selected = (LinearLayout) convertView.findViewById(R.id.linearLayout1);
			// Set once per inflated cell. All cells write the same mPoint, so the last measured
			// size wins.
			holder.image.setOnMeasureListener(new MyImageView.OnMeasureListener()
			{
				@Override
				public void onMeasureSize(int width, int height)
				{
					mPoint.set(width, height);
				}
			});
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		final GridItem item = list.get(position);
		// Set before any load starts, so the callback compares against the latest item bound to
		// this cell.
		holder.image.setTag(item.getPath());
		// The adapter position, counting from 0.
		holder.position.setText(String.valueOf(position));
		holder.createTime.setText(item.getCreateTime());
		holder.selected.setVisibility(item.getStatus() == 1 ? View.VISIBLE : View.GONE);

		// Stays null while scrolling, so showThumbnail draws the placeholder for the item's type.
		Bitmap bitmap = null;
		if (!scrolling)
		{
			NativeImageLoader.NativeImageCallBack callBack = new NativeImageLoader.NativeImageCallBack()
			{
				@Override
				public void onImageLoader(Bitmap bitmap, String path)
				{
					// The cell may show another item by now.
					if (bitmap != null && path.equals(holder.image.getTag()))
					{
						showThumbnail(holder, item, bitmap);
					}
				}

				@Override
				public void onImageLoader(Bitmap bitmap, String path, int position)
				{
					// The positional form ignores the position and goes through the same path
					// check.
					onImageLoader(bitmap, path);
				}
			};
			bitmap = item.getPath().startsWith("http://")
					? NativeImageLoader.getInstance().loadNativeImage(item, mPoint, callBack)
					: NativeImageLoader.getInstance().loadFileBitmap(item.getPath(), mPoint, callBack);
		}
		// Runs even when the loader returns null. A bitmap that arrives later replaces the
		// placeholder.
		showThumbnail(holder, item, bitmap);
		return convertView;
	}

	/**
	 * The time text shows only with a placeholder, and the video mark only over a real video
	 * thumbnail.
	 */
	private void showThumbnail(ViewHolder holder, GridItem item, Bitmap bitmap)
	{
		if (bitmap != null)
		{
			holder.image.setImageBitmap(bitmap);
			holder.createTime.setVisibility(View.GONE);
			holder.type.setVisibility(item.getType() == 1 ? View.VISIBLE : View.INVISIBLE);
		}
		else
		{
			holder.image.setImageResource(item.getType() == 1 ? R.drawable.video_thumbnail
					: R.drawable.picture_thumbnail);
			holder.createTime.setVisibility(View.VISIBLE);
			holder.type.setVisibility(View.INVISIBLE);
		}
	}

	/** Items of the same day (GridItem.getTime) share a header. */
	@Override
	public long getHeaderId(int position)
	{
		// Equal day labels give equal ids, so items of one day share a header.
		return list.get(position).getTime().hashCode();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.grid_header, parent, false);
		}
		((TextView) convertView.findViewById(R.id.header)).setText(list.get(position).getTime());
		return convertView;
	}

	private static class ViewHolder
	{
		MyImageView image;
		ImageView type;
		TextView position;
		TextView createTime;
		LinearLayout selected;
	}
}
