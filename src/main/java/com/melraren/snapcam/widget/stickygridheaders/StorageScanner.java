/*
 * Fetches a listing of /sdcard/DCIM/ from the host given by Keys.snapHost() over HTTP on a new
 * thread. It delivers the result as SdcardFileInfo entries to ScanCompleteCallBack on the calling
 * thread's Looper. The folder list is fetched first, and the file list is requested only when that
 * is non-null.
 */
package com.melraren.snapcam.widget.stickygridheaders;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melraren.snapcam.bean.SdcardFileInfo;
import com.melraren.snapcam.utils.HttpMultipartRequest;

import java.util.ArrayList;

public class StorageScanner
{
	private Context mContext;
	/**
	 * Set on the background thread at the start of each scan.
	 */
	HttpMultipartRequest utils;

	public StorageScanner(Context c)
	{
		mContext = c;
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
				utils = HttpMultipartRequest.getInstance();
				String url = "http://" + com.melraren.utils.Keys.snapHost() + "/sdcard/DCIM/";
				ArrayList<String> fileDir = utils.getFileDir(url);
				ArrayList<SdcardFileInfo> list = new ArrayList<SdcardFileInfo>();
				// With no folder list, an empty list is delivered, so the callback still runs.
				if (fileDir != null)
				{
					list = utils.getFileList(url, fileDir);
				}

				Message msg = mHandler.obtainMessage();
				msg.obj = list;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

}
