/*
 * Shows one card photo from a cached copy, and downloads the photo first when the cache file is
 * missing. The cache file is named by the hash of the item's path, so an item always maps to the
 * same file. DownLoad fetches the photo over HTTP for type 1 or over FTP for type 2 behind a
 * progress dialog, and shares the utils.downStatus flag with that dialog's cancel button. The
 * download button copies the photo to the public downSnap folder, and delete asks the camera to
 * remove the file; both set actionStatus.
 */
package com.melraren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melraren.ion.utils.Const;
import com.melraren.ion.utils.FTP;
import com.melraren.snapcam.task.ActionSdcardCallback;
import com.melraren.snapcam.utils.CreateFileUtil;
import com.melraren.snapcam.utils.HttpMultipartRequest;
import com.melraren.snapcam.widget.stickygridheaders.GridItem;
import com.melraren.utils.Keys;
import com.ion.ioncamera.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One photo of a camera's card, the photo twin of StorageVideoPlayActivity: extras "position",
 * "type" (1 Snap, 2 ION) and "list"; returns 101 with "list" when something changed.
 */
public class StoragePhotoActivity extends Activity {

	/**
	 * Holds the caller's list as deserialized from the extras; delete removes from it, and the
	 * whole list is sent back.
	 */
	public ArrayList<GridItem> list;
	HashMap<String, GridItem> actionFileHashMap = new HashMap<String, GridItem>();
	GridItem data;
	int productType = 0;
	/**
	 * Set after a copy or a delete; onBackPressed sets a result only when this is true.
	 */
	boolean actionStatus = false;
	ImageView photo, delete, download, title_bar_back;
	Context context;
	File file;
	HttpMultipartRequest utils;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storage_photo_item);
		context = this;
		utils = HttpMultipartRequest.getInstance();

		Bundle bundle = getIntent().getExtras();
		productType = bundle.getInt("type");
		list = (ArrayList<GridItem>) bundle.getSerializable("list");
		// data is an element of list, so changes made to data show in the list that is sent back.
		data = list.get(bundle.getInt("position"));
		// the same cache file the grid's thumbnails and the download of a photo use
		file = new File(Keys.FileSourceCACHE + "/" + data.getPath().hashCode());

		init();
		if (file.exists()) {
			showPhoto();
		} else {
			new DownLoad().execute();
		}
	}

	private void showPhoto() {
		photo.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
	}

	public void init() {
		photo = (ImageView) findViewById(R.id.photo);
		title_bar_back = (ImageView) findViewById(R.id.title_bar_back);
		title_bar_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		download = (ImageView) findViewById(R.id.download);
		download.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// There is nothing to copy while the photo is still missing, for example during a
				// download or after a failed one.
				if (!file.exists()) {
					return;
				}
				String path = Environment.getExternalStorageDirectory().toString();
				File copy = new File(path + "/downSnap/" + data.getName());
				// An existing copy is never overwritten and only gets the finished toast, but it
				// is still scanned below.
				if (copy.exists()) {
					Toast.makeText(context, getResources().getString(R.string.copy_finished),
							Toast.LENGTH_SHORT).show();
				} else {
					CreateFileUtil.copyFile(file.getPath(), copy.getPath());
					try {
						ExifInterface exifInterface = new ExifInterface(copy.getPath());
						// The copy gets the camera's creation time as its EXIF DateTime; if
						// writing fails, the error is logged and the copy is kept.
						exifInterface.setAttribute(ExifInterface.TAG_DATETIME, data.getCreateTime());
						exifInterface.saveAttributes();
					} catch (IOException e) {
						e.printStackTrace();
					}
					data.setDownStatus(1);
					data.setStatus(0);
					actionStatus = true;
					Toast.makeText(context, getResources().getString(R.string.copy_succ),
							Toast.LENGTH_SHORT).show();
				}
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://" + copy.getPath())));
			}
		});

		delete = (ImageView) findViewById(R.id.delete);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The map is cleared first so that deleteFile receives only this item.
						actionFileHashMap.clear();
						actionFileHashMap.put(data.getName(), data);
						utils.deleteFile(actionFileHashMap, new ActionSdcardCallback() {

							@Override
							public void updateData(long downSize, int fileSize) {
							}

							@Override
							public void updateData(int position) {
							}

							@Override
							public void updateData() {
								// Runs when deleteFile reports every file gone: the cached copy
								// and the list entry are removed, then positions are renumbered to
								// match indexes, so deleting position 2 of 5 turns 3 and 4 into 2
								// and 3.
								file.delete();
								list.remove(data);
								int count = 0;
								for (GridItem item : list) {
									item.setPosition(count++);
								}
								actionStatus = true;
								// Posting through a view makes the toast and the closing run on
								// the UI thread, whatever thread the callback uses.
								delete.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context, getResources().getString(R.string.delete_succ),
												Toast.LENGTH_SHORT).show();
										onBackPressed();
									}
								});
							}

							@Override
							public void cancel(int position) {
							}
						}, productType);
					}
				}).start();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Without a change no result is set, so the caller sees the default cancelled result.
		if (actionStatus) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("list", list);
			intent.putExtras(bundle);
			setResult(101, intent);
		}
		finish();
	}

	class DownLoad extends AsyncTask<String, Integer, String> {
		TextView message;
		Dialog saveDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			View layout = getLayoutInflater().inflate(R.layout.save_progressbar_dialog, null);
			message = (TextView) layout.findViewById(R.id.message);
			TextView cancel = (TextView) layout.findViewById(R.id.cancel);
			TextView title = (TextView) layout.findViewById(R.id.title);
			title.setText(R.string.down_file);
			message.setText("0%");
			builder.setView(layout);
			saveDialog = builder.create();
			// Back cannot dismiss the dialog; only the cancel text does, and it clears the shared
			// flag first.
			saveDialog.setCancelable(false);
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Once this flag is false, the type 2 progress listener stops the FTP read,
					// and the check after the fetch deletes the partial file.
					utils.downStatus = false;
					saveDialog.dismiss();
				}
			});
			saveDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			utils.downStatus = true;
			if (productType == 1) {
				utils.downloadCacheImageFile(data, data.getPath());
			} else if (productType == 2) {
				// A new FTP object is made for each download, because a stopped FTP object stays
				// stopped. The file is saved under the same cache name as file.
				final FTP ftp = new FTP(Const.ionHost(), "root", "root");
				try {
					ftp.downloadSingleFile("/tmp/ftp/SDdisk/DCIM/" + data.getFolderName() + "/" + data.getName(),
							Keys.FileSourceCACHE + "/", file.getName(),
							new StorageVideoPlayActivity.DownLoadProgressListener() {
								@Override
								public void onDownLoadProgress(long downSize, long fileSize, File f) {
									if (fileSize > 0) {
										// fileSize is -1 when the size is unknown, and then no
										// percent is published; 4096 of 16384 bytes publishes 25.
										publishProgress((int) (downSize * 100 / fileSize));
									}
									if (!utils.downStatus) {
										ftp.setDownStatus(false);
									}
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A cancelled or empty fetch leaves no file, so the next open downloads again; a
			// missing file has length 0, and deleting it does nothing.
			if (!utils.downStatus || file.length() == 0) {
				file.delete();
			}
			utils.downStatus = false;
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			message.setText(values[0] + "%");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			saveDialog.dismiss();
			// The photo appears only if a non-empty file survived the check above.
			if (file.exists()) {
				showPhoto();
			}
		}
	}
}
