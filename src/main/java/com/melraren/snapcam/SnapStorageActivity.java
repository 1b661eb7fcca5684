/*
 * Lists the photos and videos on a camera's SD card, reached over the camera's Wi-Fi, in a
 * date-sectioned grid, and lets the user select items to download to local storage or delete from
 * the card. onCreate either scans at once or first runs a Wi-Fi connection task, then turns the
 * scan results into GridItems that are sorted, numbered and marked as already downloaded or not.
 * Grid clicks either toggle selection, kept in actionFileHashMap and mode, or open a viewer
 * activity with the whole list. Download and delete run on worker threads and report back through
 * the updateUI handler's message codes, and a finished download offers deletion by clicking the
 * delete button itself.
 */
package com.melraren.snapcam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melraren.StoragePhotoActivity;
import com.melraren.StorageVideoPlayActivity;
import com.melraren.ion.utils.Utils;
import com.melraren.snapcam.bean.SdcardFileInfo;
import com.melraren.snapcam.task.ActionSdcardCallback;
import com.melraren.snapcam.utils.CreateFileUtil;
import com.melraren.snapcam.utils.HttpMultipartRequest;
import com.melraren.snapcam.widget.stickygridheaders.GridItem;
import com.melraren.snapcam.widget.stickygridheaders.MyImageView;
import com.melraren.snapcam.widget.stickygridheaders.NativeImageLoader;
import com.melraren.snapcam.widget.stickygridheaders.StickyGridAdapter;
import com.melraren.snapcam.widget.stickygridheaders.StorageScanner;
import com.melraren.snapcam.widget.stickygridheaders.YMComparator;
import com.melraren.utils.CacheDataUtils;
import com.melraren.utils.Keys;
import com.melraren.widget.LetterSpacingTextView;
import com.ion.ioncamera.R;
import com.raltania.meidaplayer.CaptureFirstFrame;
import com.raltania.wifi.CameraWifiConnectionTask;
import com.raltania.wifi.WiFiConst;
import com.raltania.wifi.WifiConnectListener;
import com.raltania.wifi.WifiUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Activity holding one shared GridItem list that the grid adapter, click handlers, download and
 * delete callbacks all index by position, so item positions must stay equal to list indexes.
 */
@SuppressWarnings("deprecation")
public class SnapStorageActivity extends Activity {

	Context context;
	/**
	 * Count of files finished in the current download run; compared against the selection size to
	 * detect the end, and reset to 0 whenever a run ends or is cancelled.
	 */
	private int downFinishSize = 0;
	RelativeLayout action_layout;
	/**
	 * Names of files already present in the local downSnap folder; the values are empty strings,
	 * so only the keys are used, as a lookup set.
	 */
	HashMap<String, String> files;
	/**
	 * Current selection, keyed by file name and shared by the download, delete, select-all and
	 * cancel paths; it is cleared only by leaving select mode, the confirm dialog's cancel, or a
	 * finished delete.
	 */
	HashMap<String, GridItem> actionFileHashMap = new HashMap<String, GridItem>();
	ImageView title_bar_back, download, delete;
	TextView info, status, select, selectAll;
	String pwd, ssid;
	private Drawable drawable;
	HttpMultipartRequest utils;
	private ProgressDialog mProgressDialog;
	/**
	 * Toggled only by the select button's click handler; item clicks read it to choose between
	 * toggling selection and opening a viewer.
	 */
	private int mode = 0; // 0 --normal 1--select mode

	private StorageScanner mScanner;
	/**
	 * Single list behind the adapter; each item's position field must match its index here,
	 * because clicks and the idle-scroll loader look items up by that number.
	 */
	private List<GridItem> mGridList = new ArrayList<GridItem>();
	private GridView mGridView;
	private StickyGridAdapter adapter;
	/**
	 * Maps each item's getTime() value to its section number so items sharing that value share a
	 * header.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
	/**
	 * Static, so numbering continues across every instance of this activity in the process instead
	 * of restarting at 1.
	 */
	private static int section = 1;
	Dialog bleSelectDialog;
	LetterSpacingTextView title_tv;
	Activity mActivity=null;

	/**
	 * Runs on the main thread and applies UI changes requested from worker threads. Codes: 1
	 * leaves select mode and refreshes the count and grid, 2 does the same after a delete and
	 * shows a toast, 3 only refreshes the grid, 4 leaves select mode after a cancelled download.
	 */
	Handler updateUI = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					// In select mode the select button reads the cancel string, so a simulated
					// click takes its exit branch, setting mode back to 0 and hiding the action
					// bar.
					if(mode == 1) {
						select.performClick();
					}
					info.setText(getResources().getString(R.string.selected_size,actionFileHashMap.size()));
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else {
						System.out
								.println("CameraStorageActivity.java   adapter====null");
					}
					break;

				// Sent when a delete finishes; the progress dialog shown by the delete button is
				// dismissed here on the main thread.
				case 2:
					if(mode == 1) {
						select.performClick();
					}
					if (null != mProgressDialog)
						mProgressDialog.dismiss();

					info.setText(getResources().getString(R.string.selected_size,actionFileHashMap.size()));
					Toast.makeText(context,
							context.getResources().getString(R.string.delete_succ),
							Toast.LENGTH_SHORT).show();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else {
						System.out
								.println("CameraStorageActivity.java   adapter====null");
					}
					break;

				case 3:
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else {
						System.out
								.println("CameraStorageActivity.java   adapter====null");
					}
					break;

				case 4:
					if(mode == 1) {
						select.performClick();
					}
					// Resets the progress counter so the next download run starts its count from
					// zero.
					downFinishSize = 0;
					break;


			}
		}
	};

	/**
	 * Builds the views, resumes thumbnail loading, then scans the card directly if already on the
	 * camera's network, or connects first and scans on success.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.storage);
		context = this;
		mActivity=this;
		initView();
		// Resumes the shared image loader, which onPause and the back button stop.
		NativeImageLoader.getInstance().setStop(false);
		utils = HttpMultipartRequest.getInstance();
		WifiUtil wifiUtil = new WifiUtil(this);
		// Compares the current SSID with the camera's configured SSID; on a match the scan starts
		// at once.
		if (wifiUtil.getSSID().equals(WiFiConst.ssid)) {
			status.setText("CONNECTED");
			mScanner = new StorageScanner(context);
			// Scans the card's file listing; scanComplete receives the result as SdcardFileInfo
			// entries.
			mScanner.scanImages(new StorageScanner.ScanCompleteCallBack() {
				{
					// Sits in the anonymous callback's instance initializer, so the wait dialog is
					// queued to the UI thread when the callback object is built, before scanImages
					// is even called.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Rough wait estimate in minutes from the used-storage figure; for
							// example useStorage 40 gives 40 * 5.0 / 2000 = 0.1, the smallest
							// value shown as a number, while smaller values show only the wait
							// text.
							double time = CacheDataUtils.useStorage * 5.0 / 2000;
							mProgressDialog = new ProgressDialog(context,
									R.style.CustomProgressDialog);
							if (time >= 0.1) {
								mProgressDialog.setMessage(getResources().getString(
										R.string.wait)
										+ " "
										+ String.format("%.1f", time)
										+ " mins ...");
							} else {
								mProgressDialog.setMessage(getResources().getString(
										R.string.wait)
										+ " ...");
							}

							mProgressDialog.setCancelable(false);

							mProgressDialog.show();
						}
					});
				}

				@Override
				public void scanComplete(ArrayList<SdcardFileInfo> fileInfos) {
					// Null-checked because the dialog is created by a posted runnable and may not
					// exist yet when the scan returns.
					if (null != mProgressDialog)
						mProgressDialog.dismiss();
					int len = fileInfos.size();
					// An empty scan only shows a toast; no adapter is set, so the grid stays empty
					// and the update handler logs a null adapter.
					if (len == 0) {
						Toast.makeText(context,
								getResources().getString(R.string.no_file),
								Toast.LENGTH_LONG).show();
					} else {

						for (int i = 0; i < len; i++) {
							SdcardFileInfo item = fileInfos.get(i);
							// SimpleDateFormat.parse reads from the start of the string and
							// ignores trailing text, so a create time with a time after the date
							// still parses; entries that fail to parse are skipped entirely.
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							Date date = null;
							try {
								date = sdf
										.parse(item.getCreateTime());

							} catch (ParseException e) {
								e.printStackTrace();
							}
							// Only items with a parsed date enter the list; the English-locale
							// format gives a day label with an abbreviated month name.
							if (date != null) {
								SimpleDateFormat dayFormat = new SimpleDateFormat(
										"yyyy MMM dd", Locale.ENGLISH);
								String folderName = item.getDir();
								// The remote path is the camera host's sdcard DCIM folder plus the
								// file's own folder and name; that full string is the item's path,
								// also used for thumbnail cache names.
								GridItem mGridItem = new GridItem("http://" + Keys.snapHost() + "/sdcard/DCIM/" + folderName
										+ "/" + item.getName(), dayFormat.format(date),
										item.getCreateTime(), item.getSize());
								mGridItem.setName(item.getName());
								mGridItem.setFolderName(folderName);
								mGridItem.setType(item.getType());
								mGridList.add(mGridItem);
							}

						}
						// Sorting comes before numbering so that positions and section numbers
						// follow the sorted order shown by the grid.
						Collections.sort(mGridList, new YMComparator());
						int count = 0;
						// Built once per scan; only names present here get the slower same-file
						// check below.
						files = getDownloadFiles();
						// Local download folder; its trailing slash joins directly with names and
						// with the compare subfolder.
						String path = Environment.getExternalStorageDirectory()
								.toString() + "/downSnap/";

						for (ListIterator<GridItem> it = mGridList
								.listIterator(); it.hasNext(); ) {
							GridItem mGridItem = it.next();
							String ym = mGridItem.getTime();
							// Position equals the index in the sorted list, which later lookups by
							// position rely on.
							mGridItem.setPosition(count++);
							// A local file with the same name counts as downloaded only if
							// checkSameFile, given the item's create time, returns true; otherwise
							// downStatus keeps its existing value.
							if (files.get(mGridItem.getName()) != null) {
								boolean status;
								// Type 0 items are checked by their own file; other types are
								// checked through the compare file named by the hash of the local
								// file path, the same name the download callback writes.
								if (mGridItem.getType() == 0) {
									status = CreateFileUtil
											.checkSameFile(path + "/"
													+ mGridItem.getName(),
													mGridItem.getCreateTime());
									if (status)
										mGridItem.setDownStatus(1);
								} else {
									status = CreateFileUtil.checkSameFile(path
											+ "compare/"
											+ (path + mGridItem.getName())
											.hashCode(), mGridItem
											.getCreateTime());
									if (status)
										mGridItem.setDownStatus(1);
								}

							}
							// First item with a new getTime() value opens a new section; for three
							// items with values A, A, B and section starting at 1 they get 1, 1,
							// 2.
							if (!sectionMap.containsKey(ym)) {
								mGridItem.setSection(section);
								sectionMap.put(ym, section++);
							} else {
								mGridItem.setSection(sectionMap.get(ym));
							}

						}
						// The adapter is created only after all positions and sections are set.
						adapter = new StickyGridAdapter(context, mGridList,
								mGridView);
						mGridView.setAdapter(adapter);
						// Pauses the shared image loader during touch scrolling and flings, and
						// restarts loading for visible cells once scrolling stops.
						mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

							@Override
							public void onScrollStateChanged(AbsListView view,
															 int scrollState) {

								switch (scrollState) {

									case SCROLL_STATE_FLING:// 屏幕处于甩动状态
										NativeImageLoader.getInstance().setStop(true);
										adapter.setScrollState(true);
										break;

									case SCROLL_STATE_TOUCH_SCROLL:// 手指触摸屏幕滚动
										NativeImageLoader.getInstance().setStop(true);
										Log.e("SCROLL_STA", "SCROLL_STA===============");
										adapter.setScrollState(true);
										break;

									case SCROLL_STATE_IDLE:// 停止滚动
										adapter.setScrollState(false);

										// On idle, waits by polling the pool's toString text every
										// 200 ms until it reports no queued tasks, then lets the
										// loader run again and redraws the grid.
										final NativeImageLoader loader = NativeImageLoader
												.getInstance();
										ExecutorService exe = loader
												.getmImageThreadPool();
										while (true) {
											if (exe.toString().contains("queued tasks = 0"))
												break;
											else {
												try {
													Thread.sleep(200);
													Log.e("======", "ion sleep=============");
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											}
										}

										Log.e("======", "stop!");
										// Clearing the stop flag must follow the wait, because the
										// loader and the per-cell loop below both check it.
										loader.setStop(false);
										adapter.notifyDataSetChanged();
										// The runnable walks the currently visible cells and fills
										// each with a cached thumbnail or a placeholder, stopping
										// as soon as the loader is stopped again.
										new Thread(new Runnable() {
											@Override
											public void run() {
												// Only visible children are walked; the grid
												// recycles views, so each child's position text
												// decides which item it shows.
												int count = view.getChildCount();
												Point mPoint = adapter.getmPoint();
												for (int i = 0; i < count; i++) {
													if (NativeImageLoader.getInstance().isStop()) {
														Log.e("stop run", "===========================");
														break;
													}

													final MyImageView imageView = (MyImageView) view
															.getChildAt(i).findViewById(R.id.grid_item);
													final ImageView type_iv = (ImageView) view
															.getChildAt(i)
															.findViewById(R.id.type);
													if (imageView != null) {

														TextView position_tv = (TextView) view
																.getChildAt(i).findViewById(
																		R.id.position);
														final TextView create_time = (TextView) view
																.getChildAt(i).findViewById(
																		R.id.create_time);
														// The hidden position text holds the item's
														// position, used as an index into mGridList; this is
														// why positions must match indexes.
														final GridItem item = mGridList
																.get(Integer.parseInt(position_tv
																		.getText().toString()));
														String path = item.getPath();
														// Returns a bitmap at once when one is available;
														// otherwise the callback later finds the cell by its
														// path tag, since the cell may have been recycled
														// for another item by then.
														Bitmap bitmap = NativeImageLoader
																.getInstance()
																.loadNativeImage(
																		path,
																		mPoint,
																		new NativeImageLoader.NativeImageCallBack() {
																			@Override
																			public void onImageLoader(
																					Bitmap bitmap,
																					String path) {
																				ImageView mImageView = (ImageView) mGridView
																						.findViewWithTag(path);
																				if (bitmap != null
																						&& mImageView != null) {
																					create_time
																							.setVisibility(View.GONE);
																					mImageView
																							.setImageBitmap(bitmap);
																				}
																			}

																			@Override
																			public void onImageLoader(
																					Bitmap bitmap,
																					String path, int duration) {
																				ImageView mImageView = (ImageView) mGridView
																						.findViewWithTag(path);
																				if (bitmap != null
																						&& mImageView != null) {
																					create_time
																							.setVisibility(View.GONE);
																					mImageView
																							.setImageBitmap(bitmap);
																				}
																				// The three-argument callback also carries a
																				// duration, stored on the item for the video player.
																				item.setDuration(duration);
																			}
																		});
														// With a bitmap the date label is hidden and the
														// type badge shown only for non-zero types; without
														// one a placeholder is chosen by type, type 1
														// getting the video placeholder and all others the
														// picture one.
														if (bitmap != null) {
															imageView.setImageBitmap(bitmap);
															create_time
																	.setVisibility(View.GONE);
															if (item.getType() == 0)
																type_iv.setVisibility(View.INVISIBLE);
															else
																type_iv.setVisibility(View.VISIBLE);

														} else {
															type_iv.setVisibility(View.INVISIBLE);
															create_time.setVisibility(View.VISIBLE);
															if (item.getType() == 1)
																imageView
																		.setImageResource(R.drawable.video_thumbnail);
															else
																imageView
																		.setImageResource(R.drawable.picture_thumbnail);
														}

													}

												}// end for
											}// end run
										});

										break;
								}
							}

							@Override
							public void onScroll(AbsListView view,
												 int firstVisibleItem, int visibleItemCount,
												 int totalItemCount) {

							}

						});

						mGridView
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										// In select mode a click toggles the item: status 1 and an
										// entry in actionFileHashMap means selected, and the
										// overlay layout shows that state.
										if (mode == 1) {
											GridItem item = mGridList
													.get(position);
											String name = item.getName();

											LinearLayout linearLayout1 = (LinearLayout) view
													.findViewById(R.id.linearLayout1);
											if (item.getStatus() == 1) {
												linearLayout1.setVisibility(View.GONE);
												item.setStatus(0);
												actionFileHashMap.remove(name);
											} else {
												linearLayout1
														.setVisibility(View.VISIBLE);
												item.setStatus(1);
												actionFileHashMap.put(name, item);
											}
											info.setText(getResources()
													.getString(
														R.string.selected_size,
														actionFileHashMap
																		.size()));

										} else {
											// In normal mode the whole list is passed with the
											// clicked position; type 0 opens the photo viewer,
											// anything else the video player with the remote DCIM
											// base.
											GridItem item = mGridList
													.get(position);
											Intent intent = new Intent();
											Bundle bundle = new Bundle();
											bundle.putInt("position", position);
											bundle.putInt("type", 1);
											// Cast to Serializable because the extra needs a
											// serializable list; the viewer returns its own copy,
											// read back in onActivityResult.
											bundle.putSerializable("list",
													(Serializable) mGridList);
											if (item.getType() == 0) {
												intent.putExtras(bundle);
												intent.setClass(
														mActivity,
														StoragePhotoActivity.class);
											} else {
												bundle.putString("remoteURL", "http://" + Keys.snapHost() + "/sdcard/DCIM");
												intent.putExtras(bundle);
												intent.setClass(mActivity,
														StorageVideoPlayActivity.class);
											}
											// Request code 101; onActivityResult checks the result
											// code, also 101, before replacing the list.
											mActivity.startActivityForResult(intent, 101);
										}

									}
								});
					}

				}

			});
		} else {
			// Not on the camera's network: the connection task runs asynchronously and the scan
			// starts only from its success callback.
			status.setText("CONNECTING");
			final CameraWifiConnectionTask connectionTask = new CameraWifiConnectionTask(
					context, new WifiConnectListener() {
				@Override
				public void onCameraConnectComplete() {
					System.out.println("");
					status.setText("CONNECTED");
					// From here the scan, list building and click handling match the direct branch
					// above, with the same section, position and downloaded rules.
					mScanner = new StorageScanner(
							context);
					mScanner.scanImages(new StorageScanner.ScanCompleteCallBack() {
						{
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									double time = CacheDataUtils.useStorage * 5.0 / 2000;
									mProgressDialog = new ProgressDialog(context, R.style.CustomProgressDialog);
									if (time >= 0.1) {
										mProgressDialog.setMessage(getResources().getString(R.string.wait) + " " + String.format("%.1f", time) + " mins ...");
									} else {
										mProgressDialog.setMessage(getResources().getString(R.string.wait) + " ...");
									}

									mProgressDialog.setCancelable(false);

									mProgressDialog.show();
								}
							});
						}

						@Override
						public void scanComplete(
								ArrayList<SdcardFileInfo> simpleFileInfos) {
							if (null != mProgressDialog)
								mProgressDialog.dismiss();
							int len = simpleFileInfos.size();
							if (len == 0) {
								Toast.makeText(
										context,
										getResources().getString(R.string.no_file),
										Toast.LENGTH_LONG).show();
							} else {

								for (int i = 0; i < len; i++) {
									SdcardFileInfo item = simpleFileInfos
											.get(i);
									SimpleDateFormat sdf = new SimpleDateFormat(
											"yyyy-MM-dd");
									Date date = null;
									try {
										date = sdf.parse(item
												.getCreateTime());

									} catch (ParseException e) {
										e.printStackTrace();
									}
									if (date != null) {
										SimpleDateFormat dayFormat = new SimpleDateFormat(
												"yyyy MMM dd", Locale.ENGLISH);
										String folderName = item.getDir();
										GridItem mGridItem = new GridItem("http://" + Keys.snapHost() + "/sdcard/DCIM/" + folderName
												+ "/" + item.getName(),
												dayFormat.format(date), item
												.getCreateTime(), item
												.getSize());
										mGridItem.setName(item.getName());
										mGridItem.setFolderName(folderName);
										mGridItem.setType(item.getType());
										mGridList.add(mGridItem);
									}

								}
								Collections.sort(mGridList,
										new YMComparator());
								int count = 0;
								files = getDownloadFiles();
								String path = Environment
										.getExternalStorageDirectory()
										.toString() + "/downSnap/";

								for (ListIterator<GridItem> it = mGridList
										.listIterator(); it.hasNext(); ) {
									GridItem mGridItem = it.next();
									String ym = mGridItem.getTime();
									mGridItem.setPosition(count++);
									// Same downloaded check as above: a local name match followed
									// by a same-file check against the create time.
									if (files.get(mGridItem.getName()) != null) {
										boolean status;
										if (mGridItem.getType() == 0) {
											status = CreateFileUtil
													.checkSameFile(
															path
																	+ "/"
																	+ mGridItem
																	.getName(),
															mGridItem
																	.getCreateTime());
											if (status)
												mGridItem.setDownStatus(1);
										} else {
											status = CreateFileUtil
													.checkSameFile(
															path
																	+ "compare/"
																	+ (path + mGridItem
																	.getName())
																	.hashCode(),
															mGridItem
																	.getCreateTime());
											if (status)
												mGridItem.setDownStatus(1);
										}

									}
									// Shares the static counter and sectionMap, so numbering
									// matches whichever branch ran.
									if (!sectionMap.containsKey(ym)) {
										mGridItem.setSection(section);
										sectionMap.put(ym, section++);
									} else {
										mGridItem.setSection(sectionMap
												.get(ym));
									}

								}
								adapter = new StickyGridAdapter(
										context, mGridList, mGridView);
								mGridView.setAdapter(adapter);
								// No scroll listener is set on this path, so thumbnails rely on
								// the adapter's own loading.
								mGridView
										.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												if (mode == 1) {
													GridItem item = mGridList
															.get(position);
													String name = item
															.getName();

													LinearLayout linearLayout1 = (LinearLayout) view
															.findViewById(R.id.linearLayout1);
													if (item.getStatus() == 1) {
														linearLayout1
																.setVisibility(View.GONE);
														item.setStatus(0);
														actionFileHashMap
																.remove(name);
													} else {
														linearLayout1
																.setVisibility(View.VISIBLE);
														item.setStatus(1);
														actionFileHashMap.put(
																name, item);
													}
													info.setText(getResources()
															.getString(
																R.string.selected_size,
																actionFileHashMap
																				.size()));

												} else {
													GridItem item = mGridList
															.get(position);
													Intent intent = new Intent();
													Bundle bundle = new Bundle();
													bundle.putInt("position",
															position);
													bundle.putInt("type", 1);
													bundle.putSerializable(
															"list",
															(Serializable) mGridList);
													if (item.getType() == 0) {
														intent.putExtras(bundle);
														intent.setClass(
																context,
																StoragePhotoActivity.class);
													} else {

														intent.putExtras(bundle);
														intent.setClass(
																context,
																StorageVideoPlayActivity.class);
													}
													startActivityForResult(
															intent,
															101);
												}

											}
										});
							}

						}

					});

				}

				@Override
				public void onError() {
					// On connection failure shows the camera's SSID and password from WiFiConst
					// with a shortcut to the system Wi-Fi settings.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					View layout = getLayoutInflater().inflate(R.layout.wifi_connect_dialog, null);
					TextView ssid = (TextView) layout.findViewById(R.id.ssid);
					TextView pwd = (TextView) layout.findViewById(R.id.pwd);
					TextView connect_setting = (TextView) layout.findViewById(R.id.connect_setting);
					connect_setting.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// bleSelectDialog is assigned below before show(), so it is set by the
							// time this click can run.
							bleSelectDialog.dismiss();
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							startActivity(intent);
						}
					});
					ssid.setText(getResources().getString(R.string.wifi_ssid, WiFiConst.ssid));
					pwd.setText(getResources().getString(R.string.wifi_pwd, WiFiConst.pwd));

					builder.setView(layout);
					bleSelectDialog = builder.create();
					bleSelectDialog.show();
					status.setText("DISCONNECTED");

				}
			});
			// Starts the asynchronous connection; the listener runs onCameraConnectComplete or
			// onError.
			connectionTask.execute();
		}

	}

	/**
	 * Collects file names in the local downSnap folder, creating the folder first if missing;
	 * subfolders such as compare are skipped because only plain files are added.
	 */
	private HashMap<String, String> getDownloadFiles() {
		HashMap<String, String> lists = new HashMap<String, String>();
		String path = Environment.getExternalStorageDirectory().toString();
		File fileDirectory = new File(path + "/downSnap");
		if (!fileDirectory.exists()) {
			fileDirectory.mkdirs();
		}
		File[] array = fileDirectory.listFiles();
		// null when the folder cannot be read: nothing counts as downloaded then
		for (File file : array != null ? array : new File[0]) {
			if (file.isFile()) {
				// Values are unused; the map serves as a set of names.
				lists.put(file.getName(), "");
			}
		}

		return lists;
	}

	private void initView() {
		info = (TextView) findViewById(R.id.info);
		download = (ImageView) findViewById(R.id.download);
		download.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is re-enabled at the end of this handler, right after the worker
				// thread starts, so it stays disabled only while the dialog is being set up.
				download.setClickable(false);
				System.out.println("download actionFileHashMap.size()=="
						+ actionFileHashMap.size());
				// With nothing selected the click does nothing but toggle clickability.
				if (actionFileHashMap != null && actionFileHashMap.size() > 0) {

					downFinishSize = 0;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					View layout = getLayoutInflater().inflate(R.layout.save_progressbar_dialog, null);
					final TextView message = (TextView) layout.findViewById(R.id.message);
					final TextView cancel = (TextView) layout.findViewById(R.id.cancel);
					// Total captured once; the counter in the dialog text compares against it even
					// if the selection changes later.
					final int size = actionFileHashMap.size();

					message.setText(
							getResources().getString(R.string.save_status, downFinishSize, size, " ..."));

					builder.setView(layout);
					final Dialog saveDialog = builder.create();
					saveDialog.setCancelable(false);
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clearing downStatus is the only cancel signal passed to the download
							// utility; the dialog is dismissed at once.
							utils.downStatus = false;
							saveDialog.dismiss();
						}
					});

					saveDialog.show();

					new Thread(new Runnable() {
						@Override
						public void run() {
							// Set inside the worker thread just before downloading; the completion
							// and cancel callbacks clear it again.
							utils.downStatus = true;
							// Downloads every selected file from the camera's DCIM base and
							// reports per-file progress, per-file completion and cancellation
							// through the callbacks below.
							utils.downloadFile(
									"http://" + Keys.snapHost() + "/sdcard/DCIM", actionFileHashMap,
									new ActionSdcardCallback() {
										@Override
										public void updateData(long downSize, int fileSize) {
											message.post(new Runnable() {
												@Override
												public void run() {
													// Percent of the current file; for example 512 of
													// 2048 bytes gives 25.0, formatted with no decimals
													// as " 25" and shown with a percent sign next to the
													// finished count.
													float progress = (float) (downSize * 100.0 / fileSize);
													String value = String.format(" %.0f",
															progress);
													message.setText(getResources()
															.getString(
																R.string.save_status,
																downFinishSize,
																size,
																value + "%"));

												}
											});
										}

										@Override
										public void updateData() {

										}

										@Override
										public void updateData(
												final int position) {
											runOnUiThread(new Runnable() { // a view drops posts made while its dialog attaches
												@Override
												public void run() {
													message.setText(getResources()
															.getString(
																R.string.save_status,
																++downFinishSize,
																size, " ..."));
													// When the finished count reaches the selection
													// size, the dialog closes and the user is offered
													// deletion of the same files from the card.
													if (downFinishSize == size) {
														utils.downStatus = false;
														saveDialog.dismiss();
														showDeleteSDCardConfirm();
													}
												}
											});

											// Runs on the download thread after posting the UI
											// update; marks the item downloaded and unselected but
											// leaves it in actionFileHashMap so a following delete
											// still covers it.
											GridItem item = mGridList
													.get(position);
											item.setDownStatus(1);
											item.setStatus(0);
											String path = item.getPath();
											String name = item.getName();
											// Image files only need a media-scan broadcast; other
											// types also get a thumbnail built from the first
											// frame of the cached file.
											if (!Utils.getMIMEType(name)
													.equals("image")) {

												File localfile = new File(path
														+ "/downSnap/"
														+ item.getName());
												// The frame is grabbed only when no local file
												// exists; the target cache file is named by the hash
												// of the item's path, the same name the delete path
												// removes.
												if (!localfile.exists()) {
													final File file = new File(
															Keys.FileSourceCACHE
																	+ "/"
																	+ path.hashCode()
													);

													// On status 0 the description is parsed for a pic=
													// part followed by a duration= part, the picture
													// path being the text between them.
													CaptureFirstFrame mCaptureFirstFrame = new CaptureFirstFrame() {

														@Override
														public void getUrlCallBack(
																int statusCode,
																String description) {
															if (statusCode == 0) {

																// parseInt validates that the text after duration=
																// is a number; a non-numeric value throws a
																// NumberFormatException.
																int durationIndex = description
																		.indexOf("duration=");
																Integer
																		.parseInt(description
																				.substring(
																						durationIndex + 9)
																				.trim());

																int picIndex = description
																		.indexOf("pic=");
																description
																		.substring(
																				4, picIndex)
																		.trim();

																// For a description like "pic=/a/b.png
																// duration=1200", picIndex + 4 skips "pic=" and the
																// substring up to durationIndex, trimmed, is the
																// picture path.
																String pic = description
																		.substring(
																				picIndex + 4,
																				durationIndex)
																		.trim();

																final GridItem data = mGridList
																		.get(position);
																String path = Environment
																		.getExternalStorageDirectory()
																		.toString();
																// Copies the cached video into the local downSnap
																// folder under its own name.
																CreateFileUtil
																		.copyFile(
																				Keys.FileSourceCACHE
																						+ "/"
																						+ data.getName(),
																				path
																						+ "/downSnap/"
																						+ data.getName());
																File fileDirectory = new File(
																		path
																				+ "/downSnap/compare");
																if (!fileDirectory
																		.exists()) {
																	fileDirectory
																			.mkdirs();
																}
																// The frame is converted to JPEG and given the
																// item's create time as EXIF date before it is
																// renamed into the cache.
																CreateFileUtil
																		.png2jpg(
																				pic,
																				pic + ".jpg");
																try {
																	ExifInterface exifInterface = new ExifInterface(
																			pic + ".jpg");
																	// Stores the create time as the EXIF date so the
																	// cached thumbnail carries the item's timestamp.
																	exifInterface
																			.setAttribute(
																					ExifInterface.TAG_DATETIME,
																					mGridList
																							.get(position)
																							.getCreateTime());
																	exifInterface
																			.saveAttributes();
																} catch (IOException e) {
																	e.printStackTrace();
																}
																// named once it has its time: the grid deletes a cached picture without it
																new File(pic + ".jpg").renameTo(file);

																// The compare copy is named by the hash of the local
																// file path, matching the name the scan checks to
																// mark videos as already downloaded.
																CreateFileUtil
																		.copyFile(
																				file.getPath(),
																				path
																						+ "/downSnap/compare/"
																						+ (path
																						+ "/downSnap/"
																						+ data.getName())
																						.hashCode());

																// Asks the media scanner to index the new local file
																// so it shows up in the device gallery.
																context.sendBroadcast(new Intent(
																				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
																				Uri.parse("file://"
																						+ path
																						+ "/downSnap/"
																						+ data.getName())
																)
																);
															}
															Log.d("getUrlCallBack",
																	"statusCode-->"
																			+ statusCode
																			+ ",description"
																			+ description);
														}
													};
													// Extracts a frame from the cached video into the
													// hash-named file plus .png; the callback above
													// handles the result.
													mCaptureFirstFrame
															.getPicFromUrl(
																	Keys.FileSourceCACHE
																			+ "/"
																			+ mGridList
																			.get(position)
																			.getName(),
																	file.getPath()
																			+ ".png",
																	0, 10000);
												}

											} else {
												// For images only the local copy needs indexing by
												// the media scanner.
												context.sendBroadcast(new Intent(
														Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
														Uri.parse("file://"
																+ Environment
																.getExternalStorageDirectory()
																.toString()
																+ "/downSnap/"
																+ item.getName())));
											}

										}

										@Override
										public void cancel(int position) {
											utils.downStatus = false;
											updateUI.sendEmptyMessage(4);
											saveDialog.dismiss();
											GridItem item = mGridList
													.get(position);
											File file = new File(
													Keys.FileSourceCACHE + "/"
															+ item.getName());
											if (file.exists()) {
												file.delete();
												item.setDownStatus(0);
												item.setStatus(0);
											}

										}
									},
									1);

						}
					}).start();

				}
				download.setClickable(true);
			}

		});
		delete = (ImageView) findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Like download, the button is re-enabled right after the worker thread starts.
				delete.setClickable(false);
				System.out.println("delete actionFileHashMap.size()=="
						+ actionFileHashMap.size());
				if (actionFileHashMap != null && actionFileHashMap.size() > 0) {
					// The shared progress dialog field is reused here, so message 2 can dismiss it
					// when the delete finishes.
					mProgressDialog = new ProgressDialog(context,R.style.CustomProgressDialog);
					mProgressDialog.setMessage(context.getResources()
							.getString(R.string.delete_prompt));
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Deletes the selected files on the camera; only the no-argument
							// updateData, called when deletion completes, does any work here.
							utils.deleteFile(actionFileHashMap,
									new ActionSdcardCallback() {
										@Override
										public void updateData(long speed,
															   int size) {
										}

										@Override
										public void updateData(int position) {

										}

										@Override
										public void updateData() {

											// For each deleted item removes its cached thumbnail,
											// named by the hash of its path, plus for type 1 the
											// cache file named by the item's name, then drops it
											// from the list.
											for (String name : actionFileHashMap
													.keySet()) {
												GridItem gridItem = actionFileHashMap
														.get(name);

												File file = new File(
														Keys.FileSourceCACHE
																+ "/"
																+ gridItem
																.getPath()
																.hashCode());
												file.delete();
												if(gridItem.getType()==1) {
													File videoThumbNameFile = new File( Keys.FileSourceCACHE+ "/"+ gridItem
													.getName());
													if(videoThumbNameFile.exists()) {
														videoThumbNameFile.delete();
													}
												}
												mGridList.remove(gridItem);

											}
											// Renumbers positions so they again match list indexes
											// after removals.
											int count = 0;
											for (ListIterator<GridItem> it = mGridList
													.listIterator(); it
													.hasNext(); ) {
												GridItem mGridItem = it.next();
												String ym = mGridItem.getTime();
												mGridItem.setPosition(count++);
												// sectionMap keeps old keys, so surviving items keep
												// their earlier section numbers; if sections 1, 2
												// and 3 existed and all items of 2 were deleted, the
												// rest stay 1 and 3.
												if (!sectionMap
														.containsKey(ym)) {
													mGridItem
															.setSection(section);
													sectionMap.put(ym,
															section++);
													mGridItem
															.setPosition(count++);
													mGridItem.setStatus(0);
												} else {
													mGridItem.setSection(sectionMap
															.get(ym));
												}

											}
											// The selection is emptied before message 2 so the
											// handler's count shows zero.
											actionFileHashMap.clear();
											Log.d("deleteall",
													"delete all finish");
											updateUI.sendEmptyMessage(2);
										}

										@Override
										public void cancel(int position) {

										}
									},
									1);

						}
					}).start();

				}
				delete.setClickable(true);
			}
		});

		action_layout = (RelativeLayout) findViewById(R.id.action_layout);
		select = (TextView) findViewById(R.id.select);
		select.setText(R.string.select);
		selectAll = (TextView) findViewById(R.id.select_all);
		title_tv= (LetterSpacingTextView) findViewById(R.id.title_tv);
		drawable = getResources().getDrawable(R.drawable.snapcam);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
		title_tv.setLetterSpacing(10);
		title_tv.setCompoundDrawables(drawable,null,null,null);
		title_tv.setText(getString(R.string.storage_title),null);
		title_bar_back = (ImageView) findViewById(R.id.title_bar_back);
		title_bar_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NativeImageLoader.getInstance().setStop(true);
				finish();
			}
		});

		selectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Marks every item selected and adds it to the selection map, then message 3
				// redraws the grid with the new state.
				int len = mGridList.size();
				for (int i = 0; i < len; i++) {
					GridItem item = mGridList.get(i);
					actionFileHashMap.put(item.getName(), item);
					item.setStatus(1);
				}

				info.setText(getResources().getString(R.string.selected_size,
						actionFileHashMap.size()));
				updateUI.sendEmptyMessage(3);

			}
		});

		// Toggles select mode by comparing the button text with the select string, so the text
		// itself holds the mode.
		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String value = select.getText().toString();
				// Entering select mode shows select-all and the action bar and hides the back
				// button so the user must leave select mode first.
				if (value.equals(getResources().getString(R.string.select))) {
					select.setText(R.string.cancel);
					mode = 1;
					selectAll.setVisibility(View.VISIBLE);
					title_bar_back.setVisibility(View.INVISIBLE);
					action_layout.setVisibility(View.VISIBLE);
					info.setText(getResources().getString(
							R.string.selected_size, actionFileHashMap.size()));
				} else {
					mode = 0;
					select.setText(R.string.select);
					selectAll.setVisibility(View.INVISIBLE);
					title_bar_back.setVisibility(View.VISIBLE);
					action_layout.setVisibility(View.GONE);
					// Leaving select mode clears the selection and each item's status only when
					// something was selected, then refreshes through message 1.
					if (actionFileHashMap.size() > 0) {
						actionFileHashMap.clear();
						int len = mGridList.size();
						for (int i = 0; i < len; i++) {
							GridItem item = mGridList.get(i);
							item.setStatus(0);
						}
						info.setText(getResources().getString(
								R.string.selected_size,
								actionFileHashMap.size()));

						// Sent with mode already 0, so the handler only refreshes and does not
						// click select again.
						updateUI.sendEmptyMessage(1);

					}
				}
			}
		});

		// status starts with the connected text and is overwritten in onCreate by the connection
		// outcome.
		status = (TextView) findViewById(R.id.status);
		status.setText(R.string.connected);
		mGridView = (GridView) findViewById(R.id.asset_grid);

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Replaces the list with the copy returned by the viewer, keeping any item changes made
		// there, and hands it to the adapter before refreshing.
		if (resultCode == 101) {
			mGridList = (ArrayList<GridItem>) data.getExtras().getSerializable(
					"list");
			adapter.setList(mGridList);
			updateUI.sendEmptyMessage(1);
		}
	}

	/**
	 * Shown after every selected file has downloaded; asks whether to delete those files from the
	 * camera card.
	 */
	private void showDeleteSDCardConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SnapStorageActivity.this.context);

		View layout = getLayoutInflater().inflate(R.layout.dialog_1, null);
		TextView message = (TextView) layout.findViewById(R.id.message);
		TextView cancel = (TextView) layout.findViewById(R.id.right_btn);
		cancel.setText(R.string.cancel);
		TextView delete_tv = (TextView) layout.findViewById(R.id.left_btn);
		delete_tv.setText(R.string.delete);
		message.setText(R.string.delete_confirm);

		builder.setView(layout);
		final Dialog saveDialog = builder.create();
		saveDialog.setCancelable(false);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining clears the selection; message 1 then leaves select mode and refreshes
				// the grid.
				actionFileHashMap.clear();
				updateUI.sendEmptyMessage(1);
				downFinishSize = 0;
				saveDialog.dismiss();
			}
		});

		delete_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downFinishSize = 0;
				saveDialog.dismiss();
				// Accepting reuses the delete button's handler, which deletes whatever
				// actionFileHashMap still holds, here the files just downloaded.
				delete.performClick();
			}
		});
		saveDialog.show();

	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the shared image loader while the activity is not in the foreground; onCreate
		// restarts it.
		NativeImageLoader.getInstance().setStop(true);
	}
}
