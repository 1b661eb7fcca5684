/*
 * Collects a feedback report (a category, a comment of up to 500 characters, a contact email and
 * up to three photos) and posts it to a feedback web service. A dialog lets the user pick a photo
 * from an album or take one with the camera. onActivityResult sends the result to setLocalPhoto or
 * setTakePhoto, and each of these makes a 200x200 thumbnail for the screen and a 500x500 bitmap
 * kept for upload. The shared field position decides which slot receives the image: 1 to 3
 * replaces that slot, and 0 appends to the next slot counted by photoSize. Sending runs on a
 * worker thread that builds JSON from the fields and the three upload bitmaps, then finishes the
 * screen or shows an error dialog through action_tv.post.
 */
package com.melraren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.melraren.snapcam.utils.HttpMultipartRequest;
import com.ion.ioncamera.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackSettingActivity extends Activity {
	ImageView title_bar_back;
	TextView title_big_title;
	EditText email;
	EditText comment;
	TextView save_size;
	TextView photo_size;
	ImageView photo_1;
	ImageView photo_2;
	ImageView photo_3;
	ImageView add_photo;
	/**
	 * Feedback category sent with the report. The radio group sets 1 for question, 2 for
	 * suggestion and 3 for bug, and the field starts at 2, the same value the suggestion button
	 * maps to.
	 */
	private int selector_type = 2;
	private String key = "YOUR_FEEDBACK_KEY";
	private int os_type = 2;
	/**
	 * The host part is whatever CacheDataUtils.vendor returns for the given argument, and the
	 * service path is appended to it.
	 */
	private String feedbackUrl = com.melraren.utils.CacheDataUtils.vendor("http://203.0.113.24") + "/vww01server/webservices/general/sendfeedback";
	Context context;
	Dialog dialog;
	Bundle bundle;
	/**
	 * Target slot for the next picked photo. Slot clicks set 1 to 3 before opening the dialog, the
	 * add button sets 0, and the value is read only when the picker or camera result comes back.
	 */
	int position = 0;
	/**
	 * Number of slots filled in append mode, shown as "n/3". It is increased only when position is
	 * 0.
	 */
	int photoSize = 0;
	Activity mActivity = null;
	private String imageFilePath = null;

	TextView comment_msg;
	TextView contact_msg;
	/**
	 * 500x500 bitmaps passed to dataToFeedbackJson. A slot that was never filled stays null and is
	 * passed as null.
	 */
	private Bitmap photo_1_bitmap;
	private Bitmap photo_2_bitmap;
	private Bitmap photo_3_bitmap;

	/**
	 * The request code when take a photo with a camera
	 */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;
	/**
	 * The request code when choose a picture from local photos.
	 */
	private static final int PHOTO_REQUEST_LOCALPHOTO = 0;
	/**
	 * The name of the file used by the camera as temporary storage
	 */
	private static final String IMAGE_FILE_NAME = "share_temp_image.jpg";

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback_setting);
		context = this;
		mActivity = this;
		// initView looks up views with findViewById, so it must run after the layout is set.
		initView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than a cancel is handled. The camera branch ignores data and rereads
		// the file it asked the camera to write.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case PHOTO_REQUEST_TAKEPHOTO:
				// This path must match the one built in showPhotoDialog, which was passed to the
				// camera as EXTRA_OUTPUT.
				String picPath = Environment.getExternalStorageDirectory() + "/NeptuneData/" + IMAGE_FILE_NAME;
				File file = new File(picPath);
				setTakePhoto(file);
				break;
			case PHOTO_REQUEST_LOCALPHOTO:
				setLocalPhoto(data);
				break;
			default:
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Get real path through URI
	 *
	 * @param context content information
	 * @param uri URI
	 * @return real path
	 */
	public String getRealFilePath(Context context, Uri uri) {
		// Returns the URI's path directly when the URI has no scheme or the file scheme. For the
		// content scheme it queries the DATA column and takes the first row. It returns null for a
		// null URI, any other scheme, an empty result or a missing column.
		String data = null;

		if (null != uri) {
			String scheme = uri.getScheme();
			if (null == scheme) {
				data = uri.getPath();
			} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
				data = uri.getPath();
			} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
				// The source data from the content provider, you need to query the database.
				Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
				if (null != cursor) {
					// Only the first row is read, and an empty cursor leaves data null.
					if (cursor.moveToFirst()) {
						int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
						if (index > -1) {
							data = cursor.getString(index);
						}
					}
					// The cursor is closed whether or not a row matched.
					cursor.close();
				}
			}
		}

		return data;
	}

	/**
	 * Decodes the picked image at full size, scales it into a thumbnail and an upload bitmap, and
	 * stores both in the slot chosen by position.
	 */
	private void setLocalPhoto(Intent data) {
		Uri originalUri = data.getData();
		ContentResolver resolver = getContentResolver();
		// Obtain Photo from ContentProvider using URI
		Bitmap photo = null;
		// try-with-resources closes the stream. An IOException is logged, and the slots and the
		// counter stay as they were.
		try (InputStream in = resolver.openInputStream(originalUri)) {
			photo = BitmapFactory.decodeStream(in);
			imageFilePath = getRealFilePath(this, originalUri);

			// Use the ImageView controls to display picture
			int newWidth = 200;
			int newHeight = 200;

			int uploadWidth = 500;
			int uploadHeight = 500;
			// Both scalings ignore the aspect ratio. For example, a 4000x3000 image becomes
			// 500x500, shrinking the width by 8 and the height by 6.
			Bitmap thumbnail = Bitmap.createScaledBitmap(photo, newWidth, newHeight, true);
			Bitmap uploadBitmap = Bitmap.createScaledBitmap(photo, uploadWidth, uploadHeight, true);
			// Replacing a slot leaves photoSize and the counter text unchanged.
			if (position > 0) {
				switch (position) {
				case 1:
					photo_1.setImageBitmap(thumbnail);
					photo_1.setVisibility(View.VISIBLE);
					photo_1_bitmap = uploadBitmap;
					break;
				case 2:
					photo_2.setImageBitmap(thumbnail);
					photo_2.setVisibility(View.VISIBLE);
					photo_2_bitmap = uploadBitmap;
					break;
				case 3:
					photo_3.setImageBitmap(thumbnail);
					photo_3.setVisibility(View.VISIBLE);
					photo_3_bitmap = uploadBitmap;
					break;
				default:
					break;
				}
			} else {
				// Pre-increment, so the first append shows "1/3" and fills slot 1.
				photo_size.setText((++photoSize) + "/3");
				switch (photoSize) {
				case 1:
					photo_1.setImageBitmap(thumbnail);
					photo_1.setVisibility(View.VISIBLE);
					photo_1_bitmap = uploadBitmap;
					break;
				case 2:
					photo_2.setImageBitmap(thumbnail);
					photo_2.setVisibility(View.VISIBLE);
					photo_2_bitmap = uploadBitmap;
					break;
				case 3:
					photo_3.setImageBitmap(thumbnail);
					photo_3_bitmap = uploadBitmap;
					photo_3.setVisibility(View.VISIBLE);
					// After the third slot the add button is hidden, so appends stop at 3 and
					// later changes come only from clicking a slot.
					add_photo.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A specific picture path.Transform
	 * 
	 * @param takePhotoFile
	 *            picture path
	 */
	public void setTakePhoto(File takePhotoFile) {
		// Reads the camera file in two decode passes: the first gets the size, the second loads a
		// sampled bitmap. It then rotates the bitmap by its EXIF orientation and makes a 500x500
		// upload copy and a 200x200 thumbnail.
		Bitmap bitmap = null;
		Bitmap uploadBitmap = null;
		if (takePhotoFile != null && takePhotoFile.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(takePhotoFile.getPath(), options);
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			// The second pass must decode pixels, so the bounds flag is turned off before it.
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPurgeable = true;
			options.inInputShareable = true;

			int maxLength = 500;

			// Images no larger than 500 on both sides are decoded at full resolution.
			if (maxLength >= outWidth && maxLength >= outHeight) {
				options.inSampleSize = 1;
			} else {
				int widthSample = computeSampleSize(options, maxLength);
				int heightSample = computeSampleSize(options, maxLength);
				if (heightSample < widthSample) {
					options.inSampleSize = widthSample;
				} else {
					options.inSampleSize = heightSample;
				}
			}

			// The decode is sampled by the chosen size. With a 4000x3000 photo, computeSampleSize
			// gives 7.
			bitmap = BitmapFactory.decodeFile(takePhotoFile.getPath(), options);
			imageFilePath = takePhotoFile.getPath();
			try {
				// A missing or empty orientation tag leaves angle at 0. Tag values other than the
				// four listed, such as mirrored ones, also give 0.
				String orientation = new ExifInterface(imageFilePath).getAttribute(ExifInterface.TAG_ORIENTATION);
				int angle = 0;
				if (orientation != null && !"".equals(orientation)) {
					switch (Integer.parseInt(orientation)) {
					case ExifInterface.ORIENTATION_NORMAL:
						angle = 0;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						angle = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						angle = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						angle = 270;
						break;
					}
				}
				if (angle != 0) {
					Matrix m = new Matrix();
					m.setRotate(angle);
					// Applies the rotation to the whole bitmap. createBitmap makes the new bitmap
					// large enough for the rotated image, so 90 and 270 swap width and height.
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				}
				int newWidth = 200;
				int newHeight = 200;
				// The upload copy is made from the rotated bitmap before bitmap is replaced by the
				// thumbnail. The other order would enlarge a 200x200 image to 500x500.
				uploadBitmap = Bitmap.createScaledBitmap(bitmap, 500, 500, true);
				bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// A missing file or an EXIF IOException leaves uploadBitmap null. In that case nothing is
		// shown and photoSize is not increased.
		if (uploadBitmap != null) {
			if (position > 0) {
				switch (position) {
				case 1:
					photo_1.setImageBitmap(bitmap);
					photo_1.setVisibility(View.VISIBLE);
					photo_1_bitmap = uploadBitmap;
					break;
				case 2:
					photo_2.setImageBitmap(bitmap);
					photo_2.setVisibility(View.VISIBLE);
					photo_2_bitmap = uploadBitmap;
					break;
				case 3:
					photo_3.setImageBitmap(bitmap);
					photo_3.setVisibility(View.VISIBLE);
					photo_3_bitmap = uploadBitmap;
					break;
				default:
					break;
				}
			} else {
				photo_size.setText((++photoSize) + "/3");
				switch (photoSize) {
				case 1:
					photo_1.setImageBitmap(bitmap);
					photo_1.setVisibility(View.VISIBLE);
					photo_1_bitmap = uploadBitmap;
					break;
				case 2:
					photo_2.setImageBitmap(bitmap);
					photo_2.setVisibility(View.VISIBLE);
					photo_2_bitmap = uploadBitmap;
					break;
				case 3:
					photo_3.setImageBitmap(bitmap);
					photo_3.setVisibility(View.VISIBLE);
					add_photo.setVisibility(View.GONE);
					photo_3_bitmap = uploadBitmap;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Picks a whole-number sample divisor, starting from the larger of w/target and h/target. It
	 * then lowers the divisor by one for each side that the division would shrink below target.
	 * Trace: 1200x800 with target 500 gives candidate 2. The width check keeps it, since 600 is
	 * not below 500. The height check lowers it to 1, since 400 is below 500.
	 */
	private int computeSampleSize(BitmapFactory.Options options, int target) {
		int w = options.outWidth;
		int h = options.outHeight;
		int candidateW = w / target;
		int candidateH = h / target;
		int candidate = Math.max(candidateW, candidateH);

		// Both sides are smaller than target, so no sampling is needed. This also means the method
		// never returns 0.
		if (candidate == 0) {
			return 1;
		}

		if (candidate > 1) {
			if ((w > target) && (w / candidate) < target) {
				candidate -= 1;
			}
		}

		if (candidate > 1) {
			if ((h > target) && (h / candidate) < target) {
				candidate -= 1;
			}
		}

		return candidate;
	}

	/**
	 * Shows a dialog to choose a photo from the album or take a new one.
	 */
	private void showPhotoDialog() {
		// Item indexes are 0 for the album and 1 for the camera. The switch compares the index
		// with PHOTO_REQUEST_TAKEPHOTO (1), so reordering these items would swap the actions.
		CharSequence[] items = { "Choose from album", "Take photo" };
		AlertDialog dlg = new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The result of the item is selected this time
				switch (item) {
				case PHOTO_REQUEST_TAKEPHOTO:
					// Create a picture of storage
					String picPath = Environment.getExternalStorageDirectory() + "/NeptuneData/" + IMAGE_FILE_NAME;
					File file = new File(picPath);
					// A leftover file from an earlier capture is deleted. If the file is absent,
					// its folder is created when missing. createNewFile then leaves an empty file
					// for the camera to fill.
					if (file.exists()) {
						file.delete();
					} else if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					try {
						file.createNewFile();
					} catch (IOException e) {

						e.printStackTrace();
					}
					Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
					// EXTRA_OUTPUT makes the camera write the full-size image to this file, which
					// onActivityResult reads back.
					getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					((Activity) context).startActivityForResult(getImageByCamera, PHOTO_REQUEST_TAKEPHOTO);
					break;
				default:
					Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
					getImage.setType("image/*");
					((Activity) context).startActivityForResult(getImage, PHOTO_REQUEST_LOCALPHOTO);
				}
			}

		}).create();
		dlg.show();
	}

	/**
	 * Binds the views and wires the category group, the three slots, the add button, the back
	 * button, the send action and the text watchers.
	 */
	private void initView() {

		comment_msg = (TextView) findViewById(R.id.comment_msg);
		contact_msg = (TextView) findViewById(R.id.contact_msg);

		RadioGroup group = (RadioGroup) this.findViewById(R.id.group);
		final RadioButton question = (RadioButton) group.findViewById(R.id.question);
		final RadioButton suggestion = (RadioButton) group.findViewById(R.id.suggestion);
		final RadioButton bug = (RadioButton) group.findViewById(R.id.bug);

		group.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked id is compared with each button's id, and an id that matches none
				// leaves selector_type unchanged.
				if (checkedId == question.getId()) {
					selector_type = 1;
				} else if (checkedId == suggestion.getId()) {
					selector_type = 2;
				} else if (checkedId == bug.getId()) {
					selector_type = 3;
				}
			}
		});

		photo_1 = (ImageView) this.findViewById(R.id.photo_1);
		photo_1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// position is set before the dialog opens so that the later result lands in this
				// slot.
				position = 1;
				showPhotoDialog();
			}
		});

		photo_2 = (ImageView) this.findViewById(R.id.photo_2);
		photo_2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				position = 2;
				showPhotoDialog();
			}
		});

		photo_3 = (ImageView) this.findViewById(R.id.photo_3);
		photo_3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				position = 3;
				showPhotoDialog();

			}
		});

		add_photo = (ImageView) this.findViewById(R.id.add_photo);
		add_photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				position = 0;
				showPhotoDialog();
			}
		});

		title_bar_back = (ImageView) this.findViewById(R.id.title_bar_back);
		title_bar_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		final TextView action_tv = (TextView) this.findViewById(R.id.action_tv);
		action_tv.setText(R.string.send);

		action_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both email and comment must be non-empty. Only emptiness is checked, so text
				// made of spaces passes.
				if (!email.getText().toString().equals("") && !comment.getText().toString().equals("")) {

					// required fields are filled in: send the feedback
					if (comment_msg.getVisibility() == View.VISIBLE) {
						comment_msg.setVisibility(View.GONE);
					}
					if (contact_msg.getVisibility() == View.VISIBLE) {
						contact_msg.setVisibility(View.GONE);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					View popView = getLayoutInflater().inflate(R.layout.product_select_dialog, null);
					TextView message = (TextView) popView.findViewById(R.id.message);
					message.setText(R.string.feedback_update_msg);
					builder.setView(popView);
					dialog = builder.create();
					// This progress dialog cannot be cancelled, so it stays until the worker
					// dismisses it.
					dialog.setCancelable(false);
					dialog.show();

					// The network call runs off the UI thread. SendRequest gets the JSON, the URL
					// and two 60000 arguments, and its reply is parsed as JSON.
					new Thread(new Runnable() {

						@Override
						public void run() {
							HttpMultipartRequest utils = HttpMultipartRequest.getInstance();
							String jsonStr = utils.dataToFeedbackJson(selector_type, os_type, comment.getText().toString(), email.getText().toString(), key,
									photo_1_bitmap, photo_2_bitmap, photo_3_bitmap);

							String retValue = utils.SendRequest(jsonStr, feedbackUrl, 60000, 60000);
							// A null reply, a reply with success set to false, or text that cannot
							// be parsed all lead to the same error dialog.
							if (retValue != null) {
								try {
									JSONObject json = new JSONObject(retValue);
									// getBoolean throws JSONException when the key is missing or
									// not a boolean, which sends the flow to the catch branch.
									final boolean success = json.getBoolean("success");
									if (success) {
										action_tv.post(new Runnable() {

											public void run() {
												dialog.dismiss();
												// On success the dialog is closed and the screen
												// finishes.
												finish();

											}
										});
									} else {
										dialog.dismiss();
										action_tv.post(new Runnable() {

											public void run() {
												AlertDialog.Builder builder = new AlertDialog.Builder(context);
												View popView = getLayoutInflater().inflate(R.layout.dialog_2, null);
												TextView message = (TextView) popView.findViewById(R.id.message);
												message.setText(context.getResources().getString(R.string.net_error_info));
												TextView btn = (TextView) popView.findViewById(R.id.btn);
												btn.setText(context.getResources().getString(R.string.ok));
												btn.setOnClickListener(new OnClickListener() {

													@Override
													public void onClick(View v) {
														dialog.dismiss();

													}
												});
												builder.setView(popView);
												// dialog is reassigned to the error dialog, so the
												// OK button's dismiss closes this dialog and not the
												// progress dialog.
												dialog = builder.create();
												dialog.setCancelable(false);
												dialog.show();
											}
										});
									}
								} catch (JSONException e) {
									e.printStackTrace();
									dialog.dismiss();
									action_tv.post(new Runnable() {

										public void run() {
											AlertDialog.Builder builder = new AlertDialog.Builder(context);
											View popView = getLayoutInflater().inflate(R.layout.dialog_2, null);
											TextView message = (TextView) popView.findViewById(R.id.message);
											message.setText(context.getResources().getString(R.string.net_error_info));
											TextView btn = (TextView) popView.findViewById(R.id.btn);
											btn.setText(context.getResources().getString(R.string.ok));
											btn.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {
													dialog.dismiss();

												}
											});
											builder.setView(popView);
											dialog = builder.create();
											dialog.setCancelable(false);
											dialog.show();
										}
									});
								}
							} else {
								dialog.dismiss();
								action_tv.post(new Runnable() {

									public void run() {
										AlertDialog.Builder builder = new AlertDialog.Builder(context);
										View popView = getLayoutInflater().inflate(R.layout.dialog_2, null);
										TextView message = (TextView) popView.findViewById(R.id.message);
										message.setText(context.getResources().getString(R.string.net_error_info));
										TextView btn = (TextView) popView.findViewById(R.id.btn);
										btn.setText(context.getResources().getString(R.string.ok));
										btn.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												dialog.dismiss();

											}
										});
										builder.setView(popView);
										dialog = builder.create();
										dialog.setCancelable(false);
										dialog.show();
									}
								});
							}
						}
					}).start();
				} else {
					// required fields missing: show the hints
					if (comment.getText().toString().equals("")) {
						// Each empty field shows its own hint, so both hints can be visible at
						// once.
						comment_msg.setVisibility(View.VISIBLE);
					}
					if (email.getText().toString().equals("")) {
						contact_msg.setVisibility(View.VISIBLE);
					}

				}

			}
		});

		title_big_title = (TextView) findViewById(R.id.title_bar_title);
		title_big_title.setText(R.string.feed_back);

		save_size = (TextView) findViewById(R.id.save_size);
		photo_size = (TextView) findViewById(R.id.photo_size);

		// These fields are bound after the send listener is set. The listener reads them only on a
		// click, so this order works.
		comment = (EditText) findViewById(R.id.comment);
		email = (EditText) findViewById(R.id.email);

		// The watchers hide the hints as soon as text appears, and the comment watcher also
		// updates the character counter.
		comment.addTextChangedListener(commentWatcher);
		email.addTextChangedListener(emailWatcher);

	}

	/**
	 * Hides the contact hint once the email field is non-empty. The hint is shown again only by a
	 * failed send attempt.
	 */
	private TextWatcher emailWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Editable editable = email.getText();
			String str = editable.toString();
			int len = str.length();
			if (len > 0 && contact_msg.getVisibility() == View.VISIBLE) {
				contact_msg.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private TextWatcher commentWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Editable editable = comment.getText();
			// temp holds the new text so that afterTextChanged can check its length.
			temp = s;
			String str = editable.toString();
			int len = str.length();
			if (len > 0 && comment_msg.getVisibility() == View.VISIBLE) {
				comment_msg.setVisibility(View.GONE);
			}
			// The counter is only written while the length is 500 or less, so it never shows more
			// than "500/500".
			if (len <= 500) {
				save_size.setText(str.length() + "/500");
			}

		}

		private int editStart;
		private int editEnd;

		private CharSequence temp;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart = comment.getSelectionStart();
			editEnd = comment.getSelectionEnd();
			// When the text grows past 500 characters, the character just before the cursor is
			// removed. The trimmed text is then set back into the field, which runs the watcher
			// again at the shorter length, and the cursor position is restored.
			if (temp.length() > 500) {
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				comment.setText(s);
				comment.setSelection(tempSelection);
			}
		}
	};

	/**
	 * The lifecycle overrides only call the superclass. position, photoSize and the upload bitmaps
	 * live only in fields, so a recreated activity starts with them reset.
	 */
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
}
