/*
 * Shows the phone's downSnap files as a grid with one section per day, and lets the user open,
 * select and delete them. load asks GalleryScanner for the files, builds one GridItem per file
 * into allList, sorts it with YMComparator and calls showList. showList filters allList by
 * selectType into mGridList, which the StickyGridAdapter draws and the click listener indexes.
 * Broadcasts change the filter, switch select mode or reload. The receiver is registered at the
 * end of onCreateView, after every view field is set, and is unregistered in onDestroyView.
 */
package com.melraren.snapcam.widget;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melraren.GalleryVideoPlayActivity;
import com.melraren.snapcam.bean.SdcardFileInfo;
import com.melraren.snapcam.utils.CreateFileUtil;
import com.melraren.snapcam.widget.stickygridheaders.GalleryScanner;
import com.melraren.snapcam.widget.stickygridheaders.GridItem;
import com.melraren.snapcam.widget.stickygridheaders.StickyGridAdapter;
import com.melraren.snapcam.widget.stickygridheaders.YMComparator;
import com.melraren.utils.Keys;
import com.ion.ioncamera.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The local album: the files in the phone's downSnap folder, one section per day. The main screen
 * drives it with "changeGalleryView" (type ALL / PHOTO / VIDEO) and "actionGalleryView" (action
 * select / cancel / selectAll); the viewer sends "deleteGalleryView" after deleting a file.
 */
public class GalleryFragment extends Fragment {
	private Activity mActivity;
	private GridView mGridView;
	private StickyGridAdapter adapter;
	private RelativeLayout action_layout;
	private TextView info;
	private ImageView delete;
	/**
	 * Holds every scanned item in sorted order. showList puts the same objects into mGridList
	 * without copying them, so status and position set there change these items too.
	 */
	private List<GridItem> allList = new ArrayList<GridItem>();
	/**
	 * The list both the adapter and onItemClick index into. showList clears and refills it in
	 * place, so the adapter always holds this same list object.
	 */
	private List<GridItem> mGridList = new ArrayList<GridItem>();
	/**
	 * Selected items keyed by file name, so a second item with the same name replaces the first.
	 * Its size is the count shown in info.
	 */
	private HashMap<String, GridItem> actionFileHashMap = new HashMap<String, GridItem>();
	/**
	 * Meant to hold "ALL", "PHOTO" or "VIDEO". Any value other than PHOTO or VIDEO shows every
	 * item, as ALL does.
	 */
	private String selectType = "ALL";
	/**
	 * Read by the item click listener: 1 toggles an item's selection, and any other value opens
	 * the viewer.
	 */
	private int mode = 0; // 0 --normal 1--select mode

	/**
	 * The filter admits only the three actions tested below, and the receiver exists only while
	 * the views do, between onCreateView and onDestroyView.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("changeGalleryView")) {
				// showList also clears the selection, so switching the filter leaves nothing
				// selected.
				selectType = intent.getStringExtra("type");
				showList();
			} else if (action.equals("actionGalleryView")) {
				String value = intent.getStringExtra("action");
				// An action value that matches none of the branches changes nothing, but the count
				// and the grid are still refreshed below.
				if (value.equals("select")) {
					mode = 1;
					action_layout.setVisibility(View.VISIBLE);
				} else if (value.equals("cancel")) {
					// Cancel leaves select mode, hides the action bar and unmarks every shown
					// item.
					mode = 0;
					action_layout.setVisibility(View.GONE);
					for (GridItem item : mGridList) {
						item.setStatus(0);
					}
					actionFileHashMap.clear();
				} else if (value.equals("selectAll")) {
					for (GridItem item : mGridList) {
						item.setStatus(1);
						actionFileHashMap.put(item.getName(), item);
					}
				}
				// All three branches end here, so the count text always matches actionFileHashMap.
				// For example, selecting all of 12 shown items shows 12.
				info.setText(mActivity.getResources().getString(R.string.selected_size, actionFileHashMap.size()));
				adapter.notifyDataSetChanged();
			} else if (action.equals("deleteGalleryView")) {
				// The viewer removed a file. Rescanning rebuilds allList, and showList then resets
				// the selection.
				load();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		// Kept for resources, the adapter and the receiver registration, and set before
		// onCreateView runs.
		mActivity = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.gallery, container, false);
		mGridView = (GridView) rootView.findViewById(R.id.asset_grid);
		action_layout = (RelativeLayout) rootView.findViewById(R.id.action_layout);
		info = (TextView) rootView.findViewById(R.id.info);
		delete = (ImageView) rootView.findViewById(R.id.delete);
		// The adapter gets mGridList itself, so later clears and adds show after
		// notifyDataSetChanged.
		adapter = new StickyGridAdapter(mActivity, mGridList, mGridView);
		mGridView.setAdapter(adapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mGridList, because that is the adapter's list.
				GridItem item = mGridList.get(position);
				if (mode == 1) {
					// Toggling the overlay here shows the change at once. The status keeps it
					// across redraws, because the adapter sets the overlay from getStatus.
					LinearLayout linearLayout1 = (LinearLayout) view.findViewById(R.id.linearLayout1);
					if (item.getStatus() == 1) {
						linearLayout1.setVisibility(View.GONE);
						item.setStatus(0);
						actionFileHashMap.remove(item.getName());
					} else {
						linearLayout1.setVisibility(View.VISIBLE);
						item.setStatus(1);
						actionFileHashMap.put(item.getName(), item);
					}
					info.setText(mActivity.getResources().getString(R.string.selected_size, actionFileHashMap.size()));
				} else {
					// the viewer shows a photo from the cache named by its path's hash
					File cache = new File(Keys.FileSourceCACHE + "/" + item.getPath().hashCode());
					// Only photos (type 0) are copied, and only the first time. Later taps reuse
					// the copy, because the cache name depends only on the path.
					if (item.getType() == 0 && !cache.exists()) {
						CreateFileUtil.copyFile(item.getPath(), cache.getPath());
					}
					Intent intent = new Intent(mActivity, GalleryVideoPlayActivity.class);
					Bundle bundle = new Bundle();
					// This is the index in the filtered mGridList, not in allList.
					bundle.putInt("position", position);
					bundle.putSerializable("data", item);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing selected, the button does nothing and shows no toast.
				if (actionFileHashMap.size() > 0) {
					for (GridItem item : actionFileHashMap.values()) {
						// Each selected file is deleted on the main thread. The rescan afterwards
						// makes the grid and the selection match the folder again.
						new File(item.getPath()).delete();
					}
					Toast.makeText(mActivity, mActivity.getResources().getString(R.string.delete_succ), Toast.LENGTH_SHORT).show();
					load();
				}
			}
		});

		IntentFilter filter = new IntentFilter("changeGalleryView");
		filter.addAction("actionGalleryView");
		filter.addAction("deleteGalleryView");
		// From API 33, a receiver registered at runtime must say whether other apps may send to
		// it. Not exported limits it to this app's broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mActivity.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mActivity.registerReceiver(mReceiver, filter);
		}
		// The grid stays empty until the first scan's callback fills it.
		load();
		return rootView;
	}

	/**
	 * Scans the downSnap folder into allList, newest first, then shows it.
	 */
	private void load() {
		// The callback rebuilds allList from scratch, so repeated loads never duplicate items.
		new GalleryScanner(mActivity).scanImages(new GalleryScanner.ScanCompleteCallBack() {
			@Override
			public void scanComplete(ArrayList<SdcardFileInfo> list) {
				allList.clear();
				// Each item's path is this folder plus the scanned name.
				String path = Environment.getExternalStorageDirectory().toString() + "/downSnap/";
				// createTime must match this pattern. An item whose time does not parse is logged
				// and left out of the grid.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The day label is the section key. Locale.ENGLISH keeps the month abbreviation
				// the same whatever the device language.
				SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy MMM dd", Locale.ENGLISH);
				for (SdcardFileInfo item : list) {
					try {
						Date date = sdf.parse(item.getCreateTime());
						GridItem mGridItem = new GridItem(path + item.getName(), dayFormat.format(date),
								item.getCreateTime(), item.getSize());
						mGridItem.setName(item.getName());
						mGridItem.setType(item.getType());
						// GalleryVideoPlayActivity plays an item whose downStatus is 1 and shows
						// the others as photos
						mGridItem.setDownStatus(item.getType());
						allList.add(mGridItem);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				// showList numbers sections in the order this sort leaves the items, so the first
				// day it meets gets section 1.
				Collections.sort(allList, new YMComparator());
				showList();
			}
		});
	}

	/**
	 * Shows the items of the chosen type, numbered, with one section per day; clears the selection.
	 */
	private void showList() {
		// Both are cleared in place, because the adapter and the click listener hold these same
		// objects.
		mGridList.clear();
		actionFileHashMap.clear();
		Map<String, Integer> sectionMap = new HashMap<String, Integer>();
		for (GridItem item : allList) {
			// PHOTO keeps only type 0 and VIDEO keeps only type 1. Any other value keeps both.
			if ((selectType.equals("PHOTO") && item.getType() != 0)
					|| (selectType.equals("VIDEO") && item.getType() != 1)) {
				continue;
			}
			// Sections are numbered by first appearance. Day labels met as A, A, B, A give
			// sections 1, 1, 2, 1.
			if (!sectionMap.containsKey(item.getTime())) {
				sectionMap.put(item.getTime(), sectionMap.size() + 1);
			}
			item.setSection(sectionMap.get(item.getTime()));
			// The index within the filtered list, so with VIDEO chosen the first video gets 0.
			item.setPosition(mGridList.size());
			item.setStatus(0);
			mGridList.add(item);
		}
		// The count shows 0 because actionFileHashMap was just cleared.
		info.setText(mActivity.getResources().getString(R.string.selected_size, 0));
		adapter.setList(mGridList);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		// Matches the registration in onCreateView, so each view lifetime holds one registration
		// and no broadcast reaches views that are gone.
		mActivity.unregisterReceiver(mReceiver);
		super.onDestroyView();
	}
}
