/*
 * Runs once in the background to detect the camera's protocol version over Wi-Fi and then load its
 * settings and battery data through the WiFiOldOrNew method for that version. It acts only when
 * Wi-Fi is up and the camera is not yet marked connected. It sets the shared
 * ION.isConnectionIONCamera flag once loading succeeds.
 */
package com.melraren.ion.task;

import android.os.AsyncTask;

import com.melraren.ion.utils.Const;
import com.melraren.ion.utils.ION;
import com.melraren.ion.utils.IonUtil;

public class ConnectToCameraTask extends AsyncTask<Void, Void, Void> {
	int temp=0;
	String fileName="";
	boolean existFWFile=false;
	boolean hadCard=true;
	@Override
	protected Void doInBackground(Void... params) {
		IonUtil util = new IonUtil();
		if (ION.isConnectionWifi && !ION.isConnectionIONCamera) {
			try {// 连接IONCamera

				util.getVersion();
				// A version of -1 is reset to 0, so no loading branch runs and the camera stays
				// unconnected; a version of 0 also falls through.
				if(ION.version == -1){
					ION.version = 0;
				}else if(ION.version > 0){//连接camera成功
					if (ION.version > -1) {//连接camera成功并且成功返回版本号
						if(ION.version>9){//10及10版本以上
							if(ION.version==15){
								WiFiOldOrNew.getInfoWithV10();
							}else{
								// Above version 9, the V10 path is used only for version 15 or a
								// positive ION.hostFlag; for example, version 12 with hostFlag 0
								// takes the V9 path.
								if(ION.hostFlag>0){
									WiFiOldOrNew.getInfoWithV10();
								}else{
									WiFiOldOrNew.getInfoWithV9();
								}
							}
						}else if(ION.version==9){//板9
							WiFiOldOrNew.getInfoWithV9();
						}else{//9以下版本
							WiFiOldOrNew.getInfoWithV8();
						}
						ION.isConnectionIONCamera = true;
					} else {//连接camera失败
						ION.isConnectionIONCamera = false;
					}
				}
			} catch (Exception e) {
			}

		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (ION.version > 0) {
			try {
			} catch (Exception e2) {
				
				Const.runConnectToCameraTask = true;
			}
		}
	}

}
