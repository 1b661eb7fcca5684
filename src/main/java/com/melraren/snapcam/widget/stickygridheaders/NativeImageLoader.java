/*
 * Singleton that loads thumbnails from a local cache folder or an HTTP URL and keeps decoded
 * bitmaps in one LruCache sized to a quarter of the heap. Each load method first returns any
 * bitmap it can get at once. Otherwise it decodes or downloads on a single-thread executor and
 * posts the result to a Handler made on the calling thread, which passes it to NativeImageCallBack
 * with the original path. Downloaded copies are named by the source path's hash code inside
 * Keys.FileSourceCACHE, and those file paths are the memory cache keys. While the stop flag is
 * set, decodes return null and queued downloads are skipped.
 */
package com.melraren.snapcam.widget.stickygridheaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.melraren.ion.utils.Utils;
import com.melraren.snapcam.utils.HttpMultipartRequest;
import com.melraren.utils.Keys;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeImageLoader
{

	/**
	 * Static and assigned in the constructor, which runs once at class load for mInstance.
	 */
	private static LruCache<String, Bitmap> mMemoryCache;
	private static final String TAG = NativeImageLoader.class.getSimpleName();
	private static NativeImageLoader mInstance = new NativeImageLoader();
	/**
	 * One worker thread, so downloads and decodes run one at a time in the order they are
	 * submitted.
	 */
	private ExecutorService mImageThreadPool = Executors.newFixedThreadPool(1);
	/**
	 * Read by decodeThumbBitmapForFile and by the background tasks; setting it true makes decodes
	 * return null and makes downloads log and skip.
	 */
	private boolean stop = false;

	public ExecutorService getmImageThreadPool()
	{
		return mImageThreadPool;
	}

	public void setmImageThreadPool(ExecutorService mImageThreadPool)
	{
		this.mImageThreadPool = mImageThreadPool;
	}

	public boolean isStop()
	{
		return stop;
	}

	public void setStop(boolean stop)
	{
		this.stop = stop;
	}

	public static NativeImageLoader getInstance()
	{
		return mInstance;
	}

	@SuppressWarnings("deprecation")
	NativeImageLoader()
	{

		// The budget is in bytes, matching sizeOf. A 256 MB heap gives 64 MB, and a 200x100
		// ARGB_8888 bitmap counts as 800 row bytes × 100 = 80,000.
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		int cacheSize = maxMemory / 4;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
		{
			protected int sizeOf(String key, Bitmap bitmap)
			{
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * The handlers send what 0 to the two-argument form and what 1 to the form that also takes
	 * msg.arg1 as a position.
	 */
	public interface NativeImageCallBack
	{
		public void onImageLoader(Bitmap bitmap, String path);

		public void onImageLoader(Bitmap bitmap, String path, int position);
	}

	/**
	 * A null Point means no target size, so the image decodes at full size.
	 */
	public Bitmap loadNativeImage(final String path,
			final NativeImageCallBack mCallBack)
	{
		return this.loadNativeImage(path, null, mCallBack);
	}

	/**
	 * Looks in memory under the cache file path. If the cache file exists, it decodes it on the
	 * calling thread, posts it to the callback and returns it. If not, it returns the memory hit
	 * or, for an http image URL with no hit, starts a download and returns null.
	 */
	public Bitmap loadNativeImage(final String path, final Point mPoint,
			final NativeImageCallBack mCallBack)
	{
		// The name is path.hashCode(), which can be negative, e.g. "-12345".
		final File file = new File(Keys.FileSourceCACHE + "/" + path.hashCode());
		Bitmap bitmap = getBitmapFromMemCache(file.getPath());
		final Handler mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 0:
						mCallBack.onImageLoader((Bitmap) msg.obj, path);
						break;
					case 1:
						mCallBack.onImageLoader((Bitmap) msg.obj, path,
								msg.arg1);
						break;
				}
				super.handleMessage(msg);
			}
		};

		// When the file exists it is decoded again here even after a memory hit. The callback gets
		// the result too, and addBitmapToMemoryCache keeps any entry already there.
		if (file.exists())
		{
			if (stop == true)
			{
				Log.e("stop load===", path);
				bitmap = null;
			}
			else
			{
				bitmap = decodeThumbBitmapForFile(file.getPath(),
						mPoint == null ? 0 : mPoint.x,
						mPoint == null ? 0 : mPoint.y);
				
				Message msg = mHandler.obtainMessage();
	            msg.obj = bitmap;
                mHandler.sendMessage(msg);
                
		
			addBitmapToMemoryCache(file.getPath(), bitmap);
			}
		}
		else
		{
			if (bitmap == null)
			{
				// Only http URLs are fetched, and other schemes return null with no callback.
				if (path.startsWith("http://"))
				{

					mImageThreadPool.execute(new Runnable()
					{
						@Override
						public void run()
						{
							if (stop == true)
							{
								Log.e("stop load===", path);
							}
							else
							{
								String mime = Utils
										.getMIMEType(path);
								// Non-image MIME types are neither downloaded nor reported to the
								// callback.
								if (mime.endsWith("image"))
								{
									// 下面这句执行下载缓存
									HttpMultipartRequest utils = HttpMultipartRequest
											.getInstance();
									utils.downloadCacheImageFile(file, path);
									Bitmap mBitmap = decodeThumbBitmapForFile(
											file.getPath(),
											mPoint == null ? 0 : mPoint.x,
											mPoint == null ? 0 : mPoint.y);

									Message msg = mHandler.obtainMessage();
									msg.obj = mBitmap;
									mHandler.sendMessage(msg);
									
									msg.what = 0;
									addBitmapToMemoryCache(file.getPath(),
											mBitmap);
								}
							}
						}
					});
				}
				else if (path.startsWith("ftp://"))
				{

				}

			}
		}

		return bitmap;
	}

	/**
	 * Checks a cached copy against the item before using it. If the EXIF DateTime of the cached
	 * file differs from item.getCreateTime(), the memory entry and file are dropped, and for type
	 * 1 items so is the file named after the item. Then it decodes the file if it still exists, or
	 * downloads it when the path is http.
	 */
	public Bitmap loadNativeImage(final GridItem item, final Point mPoint,
			final NativeImageCallBack mCallBack)
	{
		final String path = item.getPath();
		final File file = new File(Keys.FileSourceCACHE + "/"
				+ path.hashCode());
		Bitmap bitmap = null;

		if (file.exists())
		{
			ExifInterface ei;
			try
			{
				ei = new ExifInterface(file.getPath());
				// getAttribute returns null when the tag is absent, which never equals the create
				// time, so such a file is treated as stale.
				String createTime = ei.getAttribute(ExifInterface.TAG_DATETIME);
				if (item.getCreateTime().equals(createTime))
				{
					bitmap = getBitmapFromMemCache(file.getPath());
				}
				else
				{
					clearBitmapFromMemCache(file.getPath());
					// The entry was just removed, so this leaves bitmap null and the reload below
					// runs.
					bitmap = getBitmapFromMemCache(file.getPath());
					// Deleting the file makes file.exists() below false, so an http item is
					// fetched again.
					file.delete();
					if (item.getType() == 1)
					{
						new File(Keys.FileSourceCACHE + "/" + item.getName())
								.delete();
					}

				}

			}
			catch (Exception e)
			{
				e.printStackTrace();

			}
		}

		if (bitmap == null)
		{
			final Handler mHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					switch (msg.what)
					{
						case 0:
							mCallBack.onImageLoader((Bitmap) msg.obj, path);
							break;
						case 1:
							mCallBack.onImageLoader((Bitmap) msg.obj, path,
									msg.arg1);
							break;
					}
					super.handleMessage(msg);
				}
			};

			// A valid file with no memory entry is decoded on the calling thread and also reported
			// to the callback.
			if (file.exists())
			{
				Bitmap mBitmap = decodeThumbBitmapForFile(file.getPath(),
						mPoint == null ? 0 : mPoint.x,
						mPoint == null ? 0 : mPoint.y);

				Message msg = mHandler.obtainMessage();
				msg.obj = mBitmap;
				mHandler.sendMessage(msg);
				addBitmapToMemoryCache(file.getPath(), mBitmap);
				bitmap = mBitmap;
			}
			else
			{
				if (bitmap == null)
				{
					if (path.startsWith("http://"))
					{
						mImageThreadPool.execute(new Runnable()
						{
							@Override
							public void run()
							{
								Log.d("storage path", path);
								if (stop == true)
								{
									Log.e("stop load===", path);
								}
								else
								{
									// The MIME type comes from the item name, not the URL.
									String mime = Utils.getMIMEType(item
											.getName());
									if (mime.endsWith("image"))
									{
										HttpMultipartRequest utils = HttpMultipartRequest
												.getInstance();
										utils.downloadCacheImageFile(item, path);
										// Decodes from the hash-named cache file, not from the
										// item name.
										Bitmap mBitmap = decodeThumbBitmapForFile(
												file.getPath(),
												mPoint == null ? 0 : mPoint.x,
												mPoint == null ? 0 : mPoint.y);

										Message msg = mHandler.obtainMessage();
										msg.obj = mBitmap;
										mHandler.sendMessage(msg);
										
										msg.what = 0;
										addBitmapToMemoryCache(file.getPath(),
												mBitmap);
									}
								}
							}
						});
					}
				}
			}

		}

		return bitmap;
	}

	/**
	 * Loads a local file by its own path. A memory hit is returned with no callback. Otherwise the
	 * method returns null and the decode runs on the pool and reports through the callback.
	 */
	public Bitmap loadFileBitmap(final String path, final Point mPoint,
			final NativeImageCallBack mCallBack)
	{

		final File file = new File(path);

		Bitmap bitmap = getBitmapFromMemCache(file.getPath());
		final Handler mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 0:
						mCallBack.onImageLoader((Bitmap) msg.obj, path);
						break;
					case 1:
						mCallBack.onImageLoader((Bitmap) msg.obj, path,
								msg.arg1);
						break;
				}
				super.handleMessage(msg);
			}
		};
		if (bitmap == null)
		{
			mImageThreadPool.execute(new Runnable()
			{

				@Override
				public void run()
				{
					
					// With no target width it waits one second first, which also holds back every
					// task queued behind it on the single thread.
					if(mPoint == null || mPoint.x == 0)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					
					Bitmap mBitmap;
					String mime = Utils.getMIMEType(file.getName());
					// Any name whose MIME type does not end in "image" is treated as a video.
					if (mime.endsWith("image"))
					{
						mBitmap = decodeThumbBitmapForFile(file.getPath(),
								mPoint == null ? 0 : mPoint.x, mPoint == null ? 0
										: mPoint.y);
					}
					else
					{
						mBitmap = decodeThumbBitmapForVideoFile(file.getPath(),
								mPoint == null ? 0 : mPoint.x, mPoint == null ? 0
										: mPoint.y);
					}

					Message msg = mHandler.obtainMessage();
					msg.obj = mBitmap;
					mHandler.sendMessage(msg);
					
					msg.what = 0;
					addBitmapToMemoryCache(file.getPath(), mBitmap);
				}

			});
		}

		return bitmap;

	}

	/**
	 * An existing entry for the key is kept and a null bitmap is ignored, since LruCache.put
	 * rejects nulls.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap)
	{
		if (getBitmapFromMemCache(key) == null)
		{
			if (bitmap != null)
				mMemoryCache.put(key, bitmap);
		}
	}

	private Bitmap getBitmapFromMemCache(String key)
	{
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap != null)
			Log.i(TAG, "get image for MemCache , path = " + key);

		return bitmap;
	}

	private void clearBitmapFromMemCache(String key)
	{
		mMemoryCache.remove(key);
	}

	public Bitmap decodeThumbBitmapForFile(String path, int viewWidth,
			int viewHeight)
	{
		if (stop == true)
		{
			return null;
		}
		else
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size, which computeScale uses before the second
			// pass decodes the scaled pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = computeScale(options, viewWidth, viewHeight);
			options.inJustDecodeBounds = false;
			Log.e(TAG, "get Iamge form file,  path = " + path);
			return BitmapFactory.decodeFile(path, options);
		}
	}

	private Bitmap decodeThumbBitmapForVideoFile(String videoPath, int width,
			int height)
	{
		// A zero size means full size, as for pictures (computeScale).
		Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
		if (width == 0 || height == 0)
		{
			return thumbnail;
		}
		// extractThumbnail scales and center-crops to exactly width×height, and
		// OPTIONS_RECYCLE_INPUT recycles the micro thumbnail.
		return ThumbnailUtils.extractThumbnail(thumbnail, width,
				height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

	}

	/**
	 * A zero width or height gives 1, a full-size decode, and also avoids dividing by zero. For a
	 * 4000x3000 image and a 400x400 view, the ratios round to 10 and 8. The smaller one, 8, is
	 * kept, so the side that shrinks least sets the scale.
	 */
	private int computeScale(BitmapFactory.Options options, int viewWidth, int viewHeight)
	{
		int inSampleSize = 1;
		if (viewWidth == 0 || viewHeight == 0)
		{
			return inSampleSize;
		}
		int bitmapWidth = options.outWidth;
		int bitmapHeight = options.outHeight;

		if (bitmapWidth > viewWidth || bitmapHeight > viewHeight)
		{
			int widthScale = Math.round((float) bitmapWidth / viewWidth);
			int heightScale = Math.round((float) bitmapHeight / viewHeight);
			inSampleSize = widthScale < heightScale ? widthScale : heightScale;

		}
		return inSampleSize;
	}
}
