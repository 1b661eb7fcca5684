/*
 * Lists the regular files directly inside the downSnap folder on external storage, on a new
 * thread, and hands the result to ScanCompleteCallBack through a Handler. The Handler is built on
 * the calling thread, so scanImages must be called from a thread with a Looper, and the callback
 * runs on that thread. Each entry holds the modification time, a 0/1 type, a readable size from
 * divideFileSize and the file name.
 */
package com.melraren.snapcam.widget.stickygridheaders;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.melraren.ion.utils.Utils;
import com.melraren.snapcam.bean.SdcardFileInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GalleryScanner
{
	private Context mContext;

	public GalleryScanner(Context c)
	{
		mContext = c;
	}

	/**
	 * Integer division truncates at each step, so 1,572,864 bytes becomes 1536 KB and then "1MB".
	 * Values under 1024, including zero and negatives, come back as bare digits with no unit, such
	 * as "512".
	 */
	public static String divideFileSize(long size)
	{
		String postfix = "";
		if (size >= 1024)
		{
			postfix = "KB";
			size /= 1024;
			if (size >= 1024)
			{
				postfix = "MB";
				size /= 1024;
				if (size >= 1024)
				{
					postfix = "GB";
					size /= 1024;
				}
			}
		}
		return size + postfix;
	}

	public interface ScanCompleteCallBack
	{
		void scanComplete(ArrayList<SdcardFileInfo> list);
	}

	public void scanImages(final ScanCompleteCallBack callback)
	{
		final Handler mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);

				callback.scanComplete((ArrayList<SdcardFileInfo>) msg.obj);
			}
		};

		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				ArrayList<SdcardFileInfo> list = new ArrayList<SdcardFileInfo>();

				String path = Environment.getExternalStorageDirectory()
						.toString();
				File file = new File(path + "/downSnap");

				File[] fileList = file.listFiles();
				// listFiles gives null when the folder is missing or unreadable, and an empty list
				// is still sent so the callback fires.
				if (fileList == null)
				{
					Message msg = mHandler.obtainMessage();
					msg.obj = list;
					mHandler.sendMessage(msg);
				}
				else
				{
					int imageFileSize = fileList.length;
					for (int i = 0; i < imageFileSize; i++)
					{
						SdcardFileInfo info = new SdcardFileInfo();
						File temp = fileList[i];
						// Subfolders are skipped, not scanned.
						if (!temp.isDirectory())
						{
							// 修改文件创建时间 格式
							SimpleDateFormat format1 = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							info.setCreateTime(format1.format(new Date(temp
									.lastModified())));

							String name = temp.getName();
							String mime = Utils.getMIMEType(name);
							// A MIME type ending in "image" gives type 0, and anything else,
							// including unknown types, gives 1.
							if (mime.endsWith("image"))
							{
								info.setType(0);
							}
							else
							{
								info.setType(1);
							}
							info.setSize(divideFileSize(temp.length()));
							info.setName(name);

							list.add(info);
						}
					}

					Message msg = mHandler.obtainMessage();
					msg.obj = list;
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

}
