/*
 * Shows the media files on a connected camera's SD card in a date-sectioned grid, and lets the
 * user select items to save them into the downSnap folder on external storage or delete them from
 * the card. onCreate compares the current Wi-Fi SSID with WiFiConst.ssid and connects first if
 * they differ, then runs GetGridDataTask, which fills mGridList in the background. That task's
 * onPostExecute sends message 1 to refreshHandler, which sorts the list, numbers positions and
 * sections, marks already-saved items and installs the adapter and listeners. Selection lives in
 * actionFileHashMap plus each GridItem's status flag, and mode decides whether a tap toggles
 * selection or opens a viewer. DownLoad and the delete button act on that selection, and updateUI
 * redraws the grid and leaves selection mode afterwards.
 */
package com.melraren.ion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.action.wifi.WiFiJNI;
import com.melraren.StoragePhotoActivity;
import com.melraren.StorageVideoPlayActivity;
import com.melraren.ion.utils.ConnectState;
import com.melraren.ion.utils.Const;
import com.melraren.ion.utils.FTP;
import com.melraren.ion.utils.ION;
import com.melraren.ion.utils.IonUtil;
import com.melraren.ion.utils.Remote;
import com.melraren.ion.utils.Utils;
import com.melraren.snapcam.task.ActionSdcardCallback;
import com.melraren.snapcam.utils.CreateFileUtil;
import com.melraren.snapcam.utils.HttpMultipartRequest;
import com.melraren.snapcam.widget.stickygridheaders.GridItem;
import com.melraren.snapcam.widget.stickygridheaders.NativeImageLoader;
import com.melraren.snapcam.widget.stickygridheaders.YMComparator;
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
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;

@SuppressWarnings("deprecation")
public class IONStorageActivity extends Activity
{
	Context context;
	String ssid;
	String pwd;
	/**
	 * Codes shared by updateUI and DownLoad.publishProgress, where they are the first published
	 * value. In updateUI, PROGRESS_MAX (1) means "redraw after a selection reset". In
	 * onProgressUpdate, UPDATE carries byte progress and FINISH or CANCEL carries a list position.
	 */
	private static final int UPDATE = 2;
	private static final int CANCEL = 3;
	private static final int FINISH = 4;
	private static final int PROGRESS_MAX = 1;
	/**
	 * Number of files finished in the current download run. onProgressUpdate increments it on
	 * FINISH, and it is reset to 0 by updateUI's FINISH and by both buttons of the delete-confirm
	 * dialog.
	 */
	private int downFinishSize = 0;
	/**
	 * Static, so numbering keeps rising across every grid refresh and activity instance. Each date
	 * string not yet in sectionMap takes the current value, which is then incremented.
	 */
	private static int section = 1;
	ImageView download,delete;
	/**
	 * Names found in downSnap by getDownloadFiles. Only the presence of a key is checked.
	 */
	HashMap<String, String> files;
	ImageView title_bar_back;
	Dialog bleSelectDialog;
	/**
	 * Current selection keyed by GridItem name, so two items with the same name share one entry.
	 * DownLoad and the delete thread read it off the UI thread.
	 */
	HashMap<String,GridItem> actionFileHashMap = new HashMap<String, GridItem>();
	/**
	 * 0 means tapping an item opens a viewer; 1 means selection mode, entered and left through the
	 * select button.
	 */
	private int mode = 0;
	TextView info,status,select,selectAll;
	private GridView mGridView;
	/**
	 * Backing list of the grid. It is replaced wholesale by GetGridDataTask and onActivityResult,
	 * and each item's stored position must equal its index, because onProgressUpdate and
	 * onItemClick look items up by index.
	 */
	private List<GridItem> mGridList = new ArrayList<GridItem>();
	HttpMultipartRequest utils;
	Activity mActivity = null;
	private Drawable drawable;
	private ProgressDialog mProgressDialog;
	private StickyIONGridAdapter adapter;
	/**
	 * Maps a date string from getTime to its section number. It is never cleared, so a date keeps
	 * the same section across refreshes and deletes.
	 */
	private Map<String,Integer> sectionMap = new HashMap<String, Integer>();
	RelativeLayout action_layout;
	LetterSpacingTextView title_tv;
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.storage);
		context = this;
		mActivity = this;
		initView();
		utils = HttpMultipartRequest.getInstance();
		WifiUtil wifi = new WifiUtil(context);
		String currentSsid = wifi.getSSID();
		// Already on the camera's network, so the listing starts at once. Otherwise
		// CameraWifiConnectionTask connects first and starts the listing from
		// onCameraConnectComplete.
		if (currentSsid.equals(WiFiConst.ssid)) {
			status.setText("CONNECTED");
			// The three null arguments fill the Void varargs; doInBackground ignores them.
			new GetGridDataTask(context).execute(null, null, null);
		}else{
			status.setText("CONNECTING");
			CameraWifiConnectionTask connectionTask = new CameraWifiConnectionTask(context, new WifiConnectListener() {

				@Override
				public void onError() {
					// When connecting fails, no listing is loaded; instead a dialog shows the
					// expected SSID and password, with a link to the system Wi-Fi settings.
					AlertDialog.Builder bleSelectBuilder = new AlertDialog.Builder(context);
					LayoutInflater inflater = getLayoutInflater();
					View view = inflater.inflate(R.layout.wifi_connect_dialog, null);
					TextView ssid = (TextView)view.findViewById(R.id.ssid);
					TextView pwd = (TextView)view.findViewById(R.id.pwd);
					TextView connect_setting = (TextView)view.findViewById(R.id.connect_setting);
					connect_setting.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							bleSelectDialog.dismiss();
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							startActivity(intent);
						}
					});
					ssid.setText(getResources().getString(R.string.wifi_ssid, WiFiConst.ssid));
					pwd.setText(getResources().getString(R.string.wifi_pwd, WiFiConst.pwd));
					bleSelectBuilder.setView(view);
					// Kept in the field so the settings link can dismiss this dialog before
					// leaving the app.
					bleSelectDialog = bleSelectBuilder.create();
					bleSelectDialog.show();
					status.setText("DISCONNECTED");
				}
				@Override
				public void onCameraConnectComplete() {
					System.out.println("");
					status.setText("CONNECTED");
					new GetGridDataTask(context).execute(null, null, null);
				}
			});
			connectionTask.execute();
		}
	}
	/**
	 * Names of the files already saved in the downSnap folder.
	 */
	private HashMap<String, String> getDownloadFiles() {
		HashMap<String,String> files = new HashMap<String, String>();
		String path = Environment.getExternalStorageDirectory().toString();
		File fileDirectory = new File(path+"/downSnap");
		// The folder is created when absent so later copies into it have a target.
		if (!fileDirectory.exists()) {
			fileDirectory.mkdirs();
		}
		if (fileDirectory != null) {
			File[] fileArray = fileDirectory.listFiles();
			// listFiles returns null on an I/O error, which is treated as an empty folder.
			for (File file : fileArray == null ? new File[0] : fileArray){
				// Only plain files are recorded, so the compare subfolder never appears as a name.
				if (file.isFile()) {
					files.put(file.getName(), "");
				}
			}
		}
		return files;
	}

	private void initView() {
		title_tv = (LetterSpacingTextView) findViewById(R.id.title_tv);
		info = (TextView)findViewById(com.facebook.R.id.info);
		download = (ImageView) findViewById(R.id.download);
		download.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled while a download runs; DownLoad.onPostExecute re-enables it, or it is
				// re-enabled at once when nothing is selected.
				download.setClickable(false);
				if (actionFileHashMap != null && actionFileHashMap.size() > 0) {		
					new DownLoad().execute();
				}else{
					download.setClickable(true);
				}
			}
		});
		delete = (ImageView) findViewById(R.id.delete);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				delete.setClickable(false);
				System.out.println("delete actionFileHashMap.size()=="+actionFileHashMap.size());
				if (actionFileHashMap != null && actionFileHashMap.size() > 0) {
					// Not cancelable, so it stays up until updateUI's UPDATE dismisses it after
					// deleteFile reports completion.
					mProgressDialog = new ProgressDialog(context, R.style.CustomProgressDialog);
					mProgressDialog.setMessage(context.getResources().getString(R.string.delete_prompt));
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							utils.deleteFile(actionFileHashMap, new ActionSdcardCallback() {
								@Override
								public void updateData(long downSize, int fileSize) {}
								
								@Override
								public void updateData(int position) {}
								
								// Completion callback of deleteFile; the other overloads are
								// no-ops here.
								@Override
								public void updateData() {
									runOnUiThread(new Runnable() { // the grid's adapter reads the list and the maps
										@Override
										public void run() {
											Iterator<String> iterator = actionFileHashMap.keySet().iterator();
											while (iterator.hasNext()) {
												String name = iterator.next();
												GridItem data = actionFileHashMap.get(name);
												// Removes the local thumbnail, stored under the
												// hashCode of the item's path. For videos (type 1)
												// it also removes the cached copy stored under the
												// file name. isPlainFileName keeps that name from
												// reaching outside the cache folder.
												File file = new File(Keys.FileSourceCACHE+"/"+data.getPath().hashCode());
												if (file.exists()) {
													file.delete();
												}
												if (data.getType() == 1 && isPlainFileName(data.getName())) {
													File cachedVideo = new File(Keys.FileSourceCACHE+"/"+data.getName());
													if (cachedVideo.exists()) {
														cachedVideo.delete();
													}
												}
												mGridList.remove(data);
											}
											// Renumbers positions so they match indexes again. For
											// example, removing the item at index 1 from [A, B, C]
											// gives C position 1. Dates not yet in sectionMap get
											// a fresh section number and a cleared status.
											int position = 0;
											ListIterator<GridItem> listIterator = mGridList.listIterator();
											while (listIterator.hasNext()) {
												GridItem mGridItem = listIterator.next();
												String mDateTime = mGridItem.getTime();
												if (!sectionMap.containsKey(mDateTime))
												{
													mGridItem.setSection(section);
													sectionMap.put(mDateTime, section);
													mGridItem.setStatus(0);
													section++;
												}
												else
												{
													mGridItem.setSection(sectionMap.get(mDateTime));
												}
												mGridItem.setPosition(position++);
											}
											// Cleared before UPDATE so the selected-count label
											// shows 0.
											actionFileHashMap.clear();
											updateUI.sendEmptyMessage(UPDATE);
										}
									});
								}
								
								@Override
								public void cancel(int position) {}
							}, 2);
						}
					}).start();
				}
				// Runs right after the thread starts, not when deletion ends.
				delete.setClickable(true);
			}
		});
		
		action_layout = (RelativeLayout)findViewById(R.id.action_layout);
		select = (TextView)findViewById(R.id.select);
		select.setText(R.string.select);
		selectAll = (TextView)findViewById(R.id.select_all);
		title_bar_back = (ImageView)findViewById(R.id.title_bar_back);
		title_bar_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops pending thumbnail loads before leaving.
				NativeImageLoader.getInstance().setStop(true);
				finish();
			}
		});
		drawable = getResources().getDrawable(R.drawable.airpro);
		// setCompoundDrawables draws using the drawable's own bounds, so they must be set first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		title_tv.setLetterSpacing(10);
		title_tv.setCompoundDrawables(drawable, null, null, null);
		title_tv.setText(getString(R.string.storage_title),null);
		selectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks every item selected. CANCEL here only redraws the grid.
				int len = mGridList.size();
				for (int i = 0; i < len; i++) {
					GridItem grid = mGridList.get(i);
					actionFileHashMap.put(grid.getName(), grid);
					grid.setStatus(1);
				}
				info.setText(getResources().getString(R.string.selected_size,actionFileHashMap.size()));
				updateUI.sendEmptyMessage(CANCEL);
			}
		});
		select.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String label = select.getText().toString();
				// The button's label tells which way to toggle: "select" enters selection mode;
				// otherwise the mode is left. Leaving clears any selection and sends PROGRESS_MAX.
				// Because mode is already 0 by then, that message does not click the button again.
				if (label.equals(getResources().getString(R.string.select))) {
					select.setText(R.string.cancel);
					mode = 1;
					selectAll.setVisibility(View.VISIBLE);
					title_bar_back.setVisibility(View.INVISIBLE);
					action_layout.setVisibility(View.VISIBLE);
					info.setText(getResources().getString(R.string.selected_size,actionFileHashMap.size()));
				}else{
					mode = 0;
					select.setText(R.string.select);
					selectAll.setVisibility(View.INVISIBLE);
					title_bar_back.setVisibility(View.VISIBLE);
					action_layout.setVisibility(View.GONE);
					if (actionFileHashMap.size() > 0) {
						actionFileHashMap.clear();
						int len = mGridList.size();
						for (int i = 0; i < len; i++) {
							GridItem grid = mGridList.get(i);
							grid.setStatus(0);
						}
						info.setText(getResources().getString(R.string.selected_size,actionFileHashMap.size()));
						updateUI.sendEmptyMessage(PROGRESS_MAX);
					}
				}
			}
		});
		status = (TextView) findViewById(R.id.status);
		// onCreate overwrites this right after initView returns, with either CONNECTED or
		// CONNECTING.
		status.setText(R.string.connected);
		mGridView = (GridView) findViewById(R.id.asset_grid);
	}

	Handler updateUI = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case UPDATE:
				// Leaves selection mode by clicking select while its label reads cancel, which
				// runs the else branch of its listener.
				if (mode == 1) {
					select.performClick();
				}
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				info.setText(getResources().getString(R.string.selected_size,actionFileHashMap.size()));
				Toast.makeText(context, getResources().getString(R.string.delete_succ), Toast.LENGTH_SHORT).show();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}else{
					System.out.println("CameraStorageActivity.java   adapter====null");
				}
				break;

			case PROGRESS_MAX:
				if (mode == 1) {
					select.performClick();
				}
				info.setText(getResources().getString(R.string.selected_size,actionFileHashMap.size()));
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}else{
					System.out.println("CameraStorageActivity.java   adapter====null");
				}
				break;

			case CANCEL:
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}else{
					System.out.println("CameraStorageActivity.java   adapter====null");
				}
				break;
			case FINISH:
				// Sent on download cancel or error, so the user is returned to browse mode and the
				// count restarts.
				if (mode == 1) {
					select.performClick();
				}
				downFinishSize = 0;
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 101 is the result code the viewer activities send back with the possibly changed list
		// under "list". Only the result code is checked, not the request code.
		if (resultCode == 101) {
			mGridList = (ArrayList<GridItem>)data.getExtras().getSerializable("list");
			adapter.setList(mGridList);
			updateUI.sendEmptyMessage(PROGRESS_MAX);
		}
	}

	/**
	 * Saves each selected file into downSnap, taking it from the local cache when present and over
	 * FTP otherwise. A non-cancelable dialog shows done/total and the current file's percentage.
	 * Each publishProgress call starts with UPDATE, FINISH or CANCEL; the remaining values are
	 * either byte counts or the item's list position.
	 */
	class DownLoad extends AsyncTask<String, Integer, String>{

		TextView message;
		Dialog saveDialog;
		int size;
		boolean hadCard = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.save_progressbar_dialog, null);
			message = (TextView) view.findViewById(R.id.message);
			TextView cancel = (TextView) view.findViewById(R.id.cancel);
			// Snapshot of the selection size; FINISH compares downFinishSize against it to detect
			// the end of the run.
			size = actionFileHashMap.size();
			message.setText(getResources().getString(R.string.save_status, downFinishSize,size," ..."));
			builder.setView(view);
			saveDialog = builder.create();
			saveDialog.setCancelable(false);
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the shared flag that the FTP progress listener polls. The current
					// transfer is then stopped, and the loop breaks after it.
					utils.downStatus = false;
					saveDialog.dismiss();
				}
			});
			saveDialog.show();
		}

		@Override 
		protected String doInBackground(String... params) {
			try {
				utils.downStatus = true;
				Iterator<String> iterator = actionFileHashMap.keySet().iterator();
				String path = Environment.getExternalStorageDirectory().toString();
				File mCacheFolder = new File(Keys.FileSourceCACHE);
				// One FTP session object is reused for every file in the run.
				FTP ftp = new FTP(Const.ionHost(), "root", "root");
				while (iterator.hasNext()) {
					String name = iterator.next();
					final GridItem data = actionFileHashMap.get(name);
					// Names that could leave downSnap or the cache folder when joined into a path
					// are skipped, and no progress is published for them.
					if (!isPlainFileName(name)) {
						continue;
					}
					final int position = data.getPosition();
					final File file = new File(path+"/downSnap/"+name);
					File cacheFile = null;
					String mimeType = Utils.getMIMEType(name);
					// Cached images are keyed by the hashCode of their path, the same key the
					// delete code removes. Cached videos are keyed by their file name.
					if (mimeType.equals("image")) {
						cacheFile = new File(Keys.FileSourceCACHE+"/"+data.getPath().hashCode());
					}else if(mimeType.equals("video")){
						cacheFile = new File(Keys.FileSourceCACHE+"/"+name);
					}
					try {
						// A cached copy is reused, so no transfer is needed.
						if (cacheFile.exists()) {
							CreateFileUtil.copyFile(cacheFile.getPath(), file.getPath());
							if (name.toUpperCase().endsWith("")
									|| name.toUpperCase().endsWith("")) 
							{
								File dirFile = new File(path+"/downSnap/compare");
								if (!dirFile.exists()) 
								{
									dirFile.mkdirs();
								}
								CreateFileUtil.copyFile(Keys.FileSourceCACHE+"/"+data.getPath().hashCode(), path+"/downSnap/compare/"+(path+"/downSnap/"+data.getName()).hashCode());
							}
							publishProgress(FINISH, position);
						}else{
							try {
								// The remote file is read from DCIM/<folder>/<name>, written into
								// the cache folder, and then copied into downSnap below.
								ftp.downloadSingleFile("/tmp/ftp/SDdisk/DCIM/"+data.getFolderName()+"/"+name, Keys.FileSourceCACHE+"/", name, new StorageVideoPlayActivity.DownLoadProgressListener() {
									@Override
									public void onDownLoadProgress(long downProcess, long fileSize, File currentFile) {
										// Reports finished count, total, bytes so far and file
										// size for the percentage text. This runs on every
										// progress callback, so cancel is noticed mid-transfer.
										publishProgress(UPDATE,downFinishSize,size,(int)downProcess,(int)fileSize);
										if(!utils.downStatus){
											ftp.setDownStatus(false);
										}
									}
								});
							}catch (Exception e) {
								e.printStackTrace();
								publishProgress(CANCEL,position);
								continue;
							} 
							// The user cancelled during this transfer, so the remaining files are
							// abandoned.
							if (!utils.downStatus) {
								publishProgress(CANCEL,position);
								break;
							}else {
								CreateFileUtil.copyFile(Keys.FileSourceCACHE+"/"+name, file.getPath());
								// For photos (type 0), the saved copy gets EXIF DateTime set from
								// getCreateTime. refreshHandler later passes that same value to
								// checkSameFile to decide whether an item is already downloaded.
								if (data.getType() == 0) {
									ExifInterface exifInterface = new ExifInterface(path+"/downSnap/"+name);
									exifInterface.setAttribute(ExifInterface.TAG_DATETIME,data.getCreateTime());
									exifInterface.saveAttributes();
								} 
								publishProgress(FINISH,position);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						System.out.println("==================");
						publishProgress(CANCEL,position);
						continue;
					}
				}
				
			}catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			switch (values[0]) {
			case UPDATE:
				// Percentage from bytes done over file size. For example, 512 of 2048 gives 25.0,
				// formatted by %.0f as " 25" and shown as " 25%".
				float progress = (float)((values[3]*100.0)/values[4]);
				String progressText = String.format(" %.0f",progress);
				message.setText(getResources().getString(R.string.save_status, values[1],values[2],progressText+"%"));		
				break;
			case FINISH:
				// Pre-increments the count. When it reaches the snapshot size, the progress dialog
				// closes and the user is asked whether to delete the originals from the camera.
				message.setText(getResources().getString(R.string.save_status, ++downFinishSize,size," ..."));
				if (downFinishSize == size) {
					utils.downStatus = false;
					saveDialog.dismiss();
					showDeleteSDCardConfirm();
				}
				// The published position is used as an index, which relies on positions matching
				// indexes in mGridList.
				GridItem mGridItem = mGridList.get(values[1]);
				mGridItem.setDownStatus(1);
				mGridItem.setStatus(0);
				String name = mGridItem.getName();
				String itemPath = mGridItem.getPath();
				if (Utils.getMIMEType(name).equals("image")) {
					// Images only need a media-scanner broadcast so they show up in gallery apps.
					context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+Environment.getExternalStorageDirectory().toString()+"/downSnap/" + mGridItem.getName())));	
				}else{
					File savedFile = new File(itemPath+"/downSnap/"+mGridItem.getName());
					if(!savedFile.exists()) {
						final File frameFile = new File(Keys.FileSourceCACHE+"/"+itemPath.hashCode());

						// For videos, the first frame of the cached file is captured as a PNG. On
						// success (status 0), the description holds "pic=<url>" before
						// "duration=<n>", and the URL is the text between them. For example,
						// "pic=/a/b.png duration=5" gives "/a/b.png".
						CaptureFirstFrame mCaptureFirstFrame = new CaptureFirstFrame()
						{
							@Override
							public void getUrlCallBack(int statusCode, String description)
							{
								if (statusCode == 0)
								{
									int durationPosition = description.indexOf("duration=");
									Integer.parseInt(description.substring(durationPosition+9).trim());
									int urlPosition = description.indexOf("pic=");
									description.substring(4,urlPosition).trim();
									String url = description.substring(urlPosition+4,durationPosition).trim();

								    GridItem downloadedItem = mGridList.get(values[1]);
								    String path = Environment.getExternalStorageDirectory().toString();

									// Copies the video into downSnap, then stores a JPEG of the
									// frame with its EXIF DateTime set. The frame is named by the
									// hashCode of the saved file's path inside downSnap/compare,
									// the same key refreshHandler checks for videos.
									CreateFileUtil.copyFile(Keys.FileSourceCACHE+"/"+downloadedItem.getName(), path+"/downSnap/"+downloadedItem.getName());
									File dirFile = new File(path+"/downSnap/compare");
									if (!dirFile.exists()) 
									{
										dirFile.mkdirs();
									}
									CreateFileUtil.png2jpg(url,frameFile.getPath());
						    		       try {
						    		    	     ExifInterface exifInterface = new ExifInterface(frameFile.getPath());
						    		 		     exifInterface.setAttribute(ExifInterface.TAG_DATETIME,mGridList.get(values[1]).getCreateTime());
						    		 		     exifInterface.saveAttributes();
						    		       } catch (IOException e) {
											e.printStackTrace();
						    		       }
						    		       CreateFileUtil.copyFile(frameFile.getPath(), path+"/downSnap/compare/"+(path+"/downSnap/"+downloadedItem.getName()).hashCode());
						    		       context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+path+"/downSnap/" + downloadedItem.getName())));
								}
								Log.d("getUrlCallBack", "statusCode-->"+statusCode+",description"+description);
							}
						};
						// The frame is written next to frameFile with a .png suffix, and png2jpg
						// turns it into frameFile.
						mCaptureFirstFrame.getPicFromUrl(Keys.FileSourceCACHE+"/"+mGridList.get(values[1]).getName(), frameFile.getPath()+".png", 0, 10 * 1000);
					}}
				break;
			case CANCEL:
				// Stops the remaining downloads and, through FINISH, leaves selection mode. The
				// partial cached copy is deleted, and the item's flags are reset only when that
				// file existed.
				utils.downStatus = false;
				updateUI.sendEmptyMessage(FINISH);
				GridItem cancelledItem = mGridList.get(values[1]);
				File cachedFile = new File(Keys.FileSourceCACHE+"/"+cancelledItem.getName());
				if (cachedFile.exists()) {
					cachedFile.delete();
					cancelledItem.setDownStatus(0);
					cancelledItem.setStatus(0);
				}
				break;	
				
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Re-enables the button disabled in its click handler. dismiss also runs when FINISH
			// or cancel already closed the dialog.
			download.setClickable(true);
			saveDialog.dismiss();
		}
	}

	/**
	 * True only for a non-empty name that is neither "." nor ".." and has no '/' or '\'. For
	 * example, "DSC_0001.JPG" passes, while "../x", "a/b" and null fail.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0
				&& !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	/**
	 * Shown after every selected file has been saved. Cancel keeps the camera copies, clears the
	 * selection and redraws the grid. Delete reuses the delete button's handler, which still sees
	 * the just-downloaded items in actionFileHashMap.
	 */
	private void showDeleteSDCardConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_1, null);
		TextView message = (TextView)view.findViewById(R.id.message);
		TextView right_btn = (TextView)view.findViewById(R.id.right_btn);
		right_btn.setText(R.string.cancel);
		TextView left_btn = (TextView)view.findViewById(R.id.left_btn); 
		left_btn.setText(R.string.delete); 
		message.setText(R.string.delete_confirm);
		builder.setView(view);
		final Dialog saveDialog = builder.create();
		saveDialog.setCancelable(false);
		right_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				actionFileHashMap.clear();
				updateUI.sendEmptyMessage(PROGRESS_MAX);
				downFinishSize = 0;
				saveDialog.dismiss();
			}
		});
		left_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				downFinishSize = 0;
				saveDialog.dismiss();
				delete.performClick();
			}
		});
		saveDialog.show();
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Pauses thumbnail loading. It is restarted when a grid is built or scrolling goes idle.
		NativeImageLoader.getInstance().setStop(true);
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

	@SuppressLint("HandlerLeak")
	public Handler refreshHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			// Sent by GetGridDataTask.onPostExecute once mGridList holds the fresh listing.
			case 1:	
				// Sorting comes first so the positions assigned below match the final order.
				Collections.sort(mGridList, new YMComparator());
				ListIterator<GridItem> listIterator = mGridList.listIterator();
				int position = 0;
				files = getDownloadFiles();
				String path = Environment.getExternalStorageDirectory().toString()+"/downSnap/";
				while (listIterator.hasNext())
				{
					GridItem mGridItem = listIterator.next();
					String mDateTime = mGridItem.getTime();
					mGridItem.setPosition(position++);
					// A name in downSnap alone is not enough to count as downloaded. Photos are
					// checked against the saved file and create time; videos are checked against
					// their frame in compare, named by the hashCode of the saved path.
					if (files.get(mGridItem.getName()) != null) {
						if (mGridItem.getType() == 0) {
							boolean isDownload = CreateFileUtil.checkSameFile(path+"/"+mGridItem.getName(),mGridItem.getCreateTime());
							if (isDownload) {
								mGridItem.setDownStatus(1);
							}
						}else{
							boolean isDownload = CreateFileUtil.checkSameFile(path+"compare/"+(path+mGridItem.getName()).hashCode(),mGridItem.getCreateTime());
							if (isDownload) {
								mGridItem.setDownStatus(1);
							}
						}

					}
					// Items sharing a date string share a section. For example, dates [d1, d1, d2]
					// with an empty map and section 1 get sections 1, 1, 2, leaving section at 3.
					if (!sectionMap.containsKey(mDateTime))
					{
						mGridItem.setSection(section);
						sectionMap.put(mDateTime, section);						
						section++;
					}
					else
					{
						mGridItem.setSection(sectionMap.get(mDateTime));
					}
				}

				// A new adapter is built on each refresh, wrapping the current list instance.
				adapter = new StickyIONGridAdapter(context, mGridList,mGridView);
				mGridView.setAdapter(adapter);
				NativeImageLoader.getInstance().setStop(false);
				mGridView.setOnScrollListener(new OnScrollListener(){
					@Override
					public void onScrollStateChanged(AbsListView view,int scrollState) {
						// While flinging or dragging, thumbnail loading stops and the adapter is
						// told the grid is scrolling. On idle, loading resumes and the grid
						// redraws.
						switch (scrollState) {
						case SCROLL_STATE_FLING:
							NativeImageLoader mNativeImageLoader = NativeImageLoader.getInstance();
							mNativeImageLoader.setStop(true);
							adapter.setScrollState(true);
							break;
						case SCROLL_STATE_TOUCH_SCROLL:
							mNativeImageLoader = NativeImageLoader.getInstance();
							mNativeImageLoader.setStop(true);
							adapter.setScrollState(true);
							break;
						case SCROLL_STATE_IDLE:
							adapter.setScrollState(false);
							mNativeImageLoader = NativeImageLoader.getInstance();
							ExecutorService exe = mNativeImageLoader.getmImageThreadPool();
							// wait until the loader has no queued tasks left
							while (!exe.toString().contains("queued tasks = 0")) {
								try {
									Thread.sleep(200);
									Log.e("======","ion sleep=============");
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							Log.e("======","");
							mNativeImageLoader.setStop(false);
							adapter.notifyDataSetChanged();
							break;
						default:
							break;
						}
					}
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					}
				});
				mGridView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position,
							long id) {
						// In selection mode, the item's overlay view is toggled directly, so it
						// updates without redrawing the whole grid.
						if (mode == 1) {
							GridItem mGridInfo = mGridList.get(position);
							String name = mGridInfo.getName();
							LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linearLayout1);
							if (mGridInfo.getStatus() == 1)
							{
								linearLayout.setVisibility(View.GONE);								
								mGridInfo.setStatus(0);
								actionFileHashMap.remove(name);
							}
							else
							{
								linearLayout.setVisibility(View.VISIBLE);
								mGridInfo.setStatus(1);
								actionFileHashMap.put(name, mGridInfo);
							}
							info.setText(getResources().getString(R.string.selected_size,actionFileHashMap.size()));
						}else{
							// In browse mode, the whole list and the tapped position are passed
							// on. Photos (type 0) open StoragePhotoActivity and other items open
							// StorageVideoPlayActivity. The result code 101 they return is handled
							// in onActivityResult.
							GridItem mGridInfo = mGridList.get(position);
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putInt("position", position);
							bundle.putInt("type", 2);
							bundle.putSerializable("list", (Serializable) mGridList);
							if (mGridInfo.getType() == 0)
							{
								intent.putExtras(bundle);
								intent.setClass(mActivity, StoragePhotoActivity.class);
							}
							else
							{
								intent.putExtras(bundle);
								intent.setClass(mActivity, StorageVideoPlayActivity.class);
							} 
							// .MOV names skip the app's viewers and go to any player for the
							// item's path via ACTION_VIEW.
							if(mGridInfo.getName().endsWith(".MOV")){
								Uri uri = Uri.parse(mGridInfo.getPath());
								Intent viewIntent = new Intent(Intent.ACTION_VIEW);
								viewIntent.setType("video/*");
								viewIntent.setDataAndType(uri, "video/*");
								startActivity(viewIntent);
							}else{
								mActivity.startActivityForResult(intent, 101);
							}
						}
					}
				});
				break;
			}
		}
	};

	public class GetGridDataTask extends AsyncTask<Void, Void, Void>
	{
		ProgressDialog pdialog;
		HttpURLConnection conn = null;
		String ssid = "";
		boolean taskStop = false;
		/**
		 * Lets the key listener below refer to this task.
		 */
		GetGridDataTask task = this;
		Context context;

		public GetGridDataTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
			pdialog = new ProgressDialog(context,R.style.CustomProgressDialog);
			pdialog.setMessage(getResources().getString(R.string.wait)+" ...");
			pdialog.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// back key cancels the running task
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN)
					{
						if (pdialog != null && pdialog.isShowing())
						{
							if (task != null 
									&& task.getStatus() == Status.RUNNING)
							{
								// A cancelled AsyncTask calls onCancelled instead of
								// onPostExecute, so refreshHandler never builds the grid for this
								// run.
								task.cancel(true);
								taskStop = true;
								pdialog.dismiss();
							}
						}
					}
					// Returning true consumes every key, so the dialog closes only through
					// back-key cancel or onPostExecute.
					return true;
				}
			});
			pdialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Which setup runs before listing depends on ION.version and ION.hostFlag. When
			// getActionIntMode is not 1, openUSB is attempted first, and its result is only
			// logged.
			ION.displayStart = 0;
			WiFiJNI jni = new WiFiJNI();
			if (ION.hostFlag > 0 && ION.version > 9) {
				if (jni.getActionIntMode() != 1) {
					if (jni.openUSB() < 0) {
					}else{
						System.out.println("grid openUSB success===");
					}
				}
			}else if(ION.version == 15){
				if (jni.getActionIntMode() != 1) {
					if (jni.openUSB() < 0) {
					}else{
						System.out.println("grid openUSB success===");
					}
				}
			}
			ION.initData();
			IonUtil util = new IonUtil();

			// Each branch opens a ConnectState, sets Remote.uvc, assigns mGridList from the DCIM
			// listing and closes the connection. If setup or listing fails, mGridList keeps its
			// previous contents. Versions 10 to 14 with hostFlag > 0 go on only when action mode
			// is 1, or is 2 or 3 and openUSB succeeds.
			if (ION.version > 9) {	
				if (ION.version == 15) {
					try {
						ConnectState connectState = new ConnectState();
						if (connectState.connectionIon()) {
							String url = Const.FTP_FILE_PATH;
							// Version 15 counts files first. It sets isHasImage to 1 and lists
							// only when the count is positive; otherwise it sets 2.
							int size = connectState.countFiles(url);
							Remote.uvc = Remote.OPEN_USB;
							if (size > 0) {
								ION.isHasImage = 1;
								mGridList = connectState.listFiles("/tmp/ftp/SDdisk/DCIM");
							}else{
								ION.isHasImage = 2;
							}
							connectState.closeConnectION();
						}
					} catch (Exception e) {
						System.out.println("");
						e.printStackTrace();
					}
				}else{
					if (ION.hostFlag > 0) {
						boolean usbOpen = false;
						WiFiJNI jni_1 = new WiFiJNI();
						jni_1.getBatteryStatus();
						switch (jni_1.getActionIntMode()) {
						case 1:
							usbOpen = true;
							break;
						case 2:
						case 3:
							if (jni_1.openUSB() < 0) {
							}else{
								usbOpen = true;
							}
							break;
						}
						if (usbOpen) {
							boolean flag = util.getSyncModel();
							if (flag) {
								ConnectState connection = new ConnectState();
								if (connection.connectionIon()) {
									Remote.uvc = Remote.OPEN_USB;
									try {
										mGridList = connection.listFiles("/tmp/ftp/SDdisk/DCIM");
									} catch (IOException e) {
										e.printStackTrace();
									}
									connection.closeConnectION();
								}
							}
						}
					}else{	
						boolean flag = util.getSyncModel();
						if (flag) {
							ConnectState connection = new ConnectState();
							if (connection.connectionIon()) {
								Remote.uvc = Remote.OPEN_USB;
								try {
									mGridList = connection.listFiles("/tmp/ftp/SDdisk/DCIM");
								} catch (IOException e) {
									e.printStackTrace();
								}
								connection.closeConnectION();
							}
						}
					}
				}
			}else if (ION.version >= 7) {	
				// Versions 7 to 9 gate on getSyncModel; versions below 7 gate on startUSB instead.
				boolean flag = util.getSyncModel();
				if (flag) {
					ConnectState connection = new ConnectState();
					if (connection.connectionIon()) {
						Remote.uvc = Remote.OPEN_USB;
						try {
							mGridList = connection.listFiles("/tmp/ftp/SDdisk/DCIM");
						} catch (IOException e) {
							e.printStackTrace();
						}
						connection.closeConnectION();
					}
				}
			}else{
				boolean flag = util.startUSB();
				if (flag) {
					ConnectState connection = new ConnectState();
					if (connection.connectionIon()) {
						Remote.uvc = Remote.OPEN_USB;
						try {
							mGridList = connection.listFiles("/tmp/ftp/SDdisk/DCIM");
						} catch (IOException e) {
							e.printStackTrace();
						}
						connection.closeConnectION();
					}
				}
			}
			return null;
		}


		@Override
		protected void onCancelled()
		{
			Log.e("onCancelled", "onCancelled");
			Toast.makeText(context, "you cancelled this", Toast.LENGTH_LONG).show();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result)
		{
			ION.wifiChangeTo = Const.WIFI_DEFAULT;
			pdialog.dismiss();
			Remote.isAdd = false;
			// Runs on the UI thread after the background assignment to mGridList, so
			// refreshHandler sees the new list.
			refreshHandler.sendEmptyMessage(1);
		}
	}
}
