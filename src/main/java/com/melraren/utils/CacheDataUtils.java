/*
 * Keeps the app's record of connected cameras and the status of the current device. The list of
 * connected cameras and the last-connected entry live in static fields. Each is mirrored to the
 * Reservoir disk cache under Keys.CONNECTED and Keys.LASTCONNECTED, and every write replaces the
 * whole stored entry. AP1 and AP3 name mappings and product settings go to separate
 * SharedPreferences files, each committed synchronously. Instance methods are reached through
 * getInstance, but they touch only static state, so every caller shares one list. The two position
 * lookups reload the list from the cache when it is null.
 */
package com.melraren.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.anupcowkur.reservoir.Reservoir;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CacheDataUtils {
	private static CacheDataUtils instance=null;
	private CacheDataUtils(){}
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards; it has no
	 * fields of its own.
	 */
	public static CacheDataUtils getInstance(){
		return instance==null?instance=new CacheDataUtils():instance;
	}
	
	/**
	 * The vendor's web server (version, firmware, feedback): system property "vendor.url", a base
	 * URL such as http://127.0.0.1:8080, else the base the caller names.
	 */
	public static String vendor(String base) {
		return System.getProperty("vendor.url", base);
	}

	public static int battery;
	public static int storage;
	public static String productVersion;
	public static int selectModel=1;

	/**
	 * Built once when the class loads, so the vendor.url property must be set before
	 * CacheDataUtils is first used for it to change this address.
	 */
	public static final String versionAddressHttp = vendor("http://203.0.113.10") + "/vww01server/webservices/general/getversion"; 
	public static final String versionKey = "YOUR_VERSION_KEY";
	public static final int storageCompareVersion=1000033;
	public static int useStorage=-1;

	/**
	 * Clears the per-device status before a new connection; selectModel, lastConnect and
	 * connectList are left as they are.
	 */
	public static void init(){
		battery=0;
		storage=0;
		useStorage=-1;
		productVersion=null;
		productVersionInt=0;
		updateFirmwareFinish=false;
	}
	
	
	public static int productVersionInt;
	public static boolean updateFirmwareFinish=false;

	public static int liveStreamCompareVersion=1000033;
	public static IONType lastConnect;
	
	
	/**
	 * Loads the last-connected camera into lastConnect; if init or the read throws, the exception
	 * is only printed and lastConnect keeps its previous value. Reservoir.init is given a
	 * 102400-byte (1024*100) size before each cache access in this class, except the reloads in
	 * the two position lookups.
	 */
	public void getLastConnectedCacheData(Context context){
		Type cacheLastJSON = new TypeToken<IONType>(){}.getType();  
		try {  
			Reservoir.init(context, 1024*100);
			lastConnect=Reservoir.get(Keys.LASTCONNECTED,cacheLastJSON);
        } catch (Exception e) {  
        	e.printStackTrace();  
        }       
	}
	public static  List<IONType> connectList;

	/**
	 * Loads the stored list into connectList; on any exception the list keeps whatever it held
	 * before, possibly null.
	 */
	public void getConnectedCacheData(Context context){
		Type cacheConnectJSON = new TypeToken<List<IONType>>(){}.getType();  
		try {  
			Reservoir.init(context, 1024*100);
			connectList = Reservoir.get(Keys.CONNECTED,cacheConnectJSON);
        } catch (Exception e) {  
        	e.printStackTrace();  
        }       
	}
	
	/**
	 * Returns the index of the first entry named cameraName, or -1 when none matches or the list
	 * was never loaded; e.g. names [A, B, B] with "B" gives 1.
	 */
	public  int checkSameNameCache(String cameraName) {
		if (connectList != null) {
			int loc = -1;
			int size = connectList.size();
			for (int i = 0; i < size; i++) {
				IONType type = connectList.get(i);
				if (type.getName().equals(cameraName)) {
					loc = i;
					break;
				}
			}
			return loc;
		} else {
			return -1;
		}
	}
	
	/**
	 * Appends with no duplicate check, creating the list if needed, then writes the whole list
	 * back; the in-memory append stays even if the write fails. An empty bleMac is never set, so
	 * it stays null.
	 */
	public void cacheConnectData(Context context,int type,String name,String bleMac){
		IONType data=new IONType();
		data.setType(type);
		data.setName(name);
		if(!TextUtils.isEmpty(bleMac)){
			data.setBleMac(bleMac);
		}
		if(connectList==null){
			connectList=new ArrayList<IONType>();
		}
		connectList.add(data);
		try {  
			Reservoir.init(context, 1024*100);
			Reservoir.put(Keys.CONNECTED,connectList);
        } catch (Exception e) {  
        	e.printStackTrace();  
        }       
	}
	
		
	
	/**
	 * Replaces lastConnect in memory before persisting it, so a failed write still leaves the new
	 * value in use; connectList is not changed.
	 */
	public void cacheLastConnectData(Context context,int type,String name,String bleMac){
		lastConnect=new IONType();
		lastConnect.setType(type);
		lastConnect.setName(name);
		if(!TextUtils.isEmpty(bleMac)){
			lastConnect.setBleMac(bleMac);
		}
		try {  
			Reservoir.init(context, 1024*100);
			Reservoir.put(Keys.LASTCONNECTED,lastConnect);
        } catch (Exception e) {  
        	e.printStackTrace();  
        }       
	}
	
	/**
	 * Deletes the key from the AP1 file and commits at once; removeAP3ConnectInfo does the same in
	 * the AP3 file.
	 */
	public static void removeAP1ConnectInfo(Context context,String productName){
		SharedPreferences mPrefs = context.getSharedPreferences(Keys.AP1INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=mPrefs.edit();
		editor.remove(productName);
		editor.commit();
	}
	
	public static void removeAP3ConnectInfo(Context context,String productName){
		SharedPreferences mPrefs = context.getSharedPreferences(Keys.AP3INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=mPrefs.edit();
		editor.remove(productName);
		editor.commit();
	}
	
	/**
	 * Returns the value stored under productName in the AP1 file, or null when there is none.
	 */
	public static String selectAP1ConnectName(Context context,String productName){
		SharedPreferences mPrefs = context.getSharedPreferences(Keys.AP1INFO, Context.MODE_PRIVATE);
		HashMap<String, String> map=(HashMap<String, String>) mPrefs.getAll();
		return map.get(productName);
	}
	
	public static String selectAP3ConnectName(Context context,String productName){
		SharedPreferences mPrefs = context.getSharedPreferences(Keys.AP3INFO, Context.MODE_PRIVATE);
		HashMap<String, String> map=(HashMap<String, String>) mPrefs.getAll();
		return map.get(productName);
	}
	
	/**
	 * True only when a non-empty string is stored under productName; a missing key falls back to
	 * the default and gives false.
	 */
	public boolean checkAP1SameNameCache(Context context,String productName) {
		SharedPreferences mPrefs = context.getSharedPreferences(Keys.AP1INFO, Context.MODE_PRIVATE);
		String value=mPrefs.getString(productName, "");
		if(value.equals("")){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * The ssid argument becomes the preference key and productName the value, so
	 * selectAP1ConnectName and removeAP1ConnectInfo find this entry by the string passed here as
	 * ssid.
	 */
	public static void addAP1ConnectInfo(Context context, String productName,
			String ssid) {
		SharedPreferences mPrefs = context.getSharedPreferences(Keys.AP1INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=mPrefs.edit();
		editor.putString(ssid, productName);
		editor.commit();
	}
	
	public static void addAP3ConnectInfo(Context context, String productName,
			String ssid) {
		SharedPreferences mPrefs = context.getSharedPreferences(Keys.AP3INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=mPrefs.edit();
		editor.putString(ssid, productName);
		editor.commit();
	}
	
	/**
	 * Only snapType entries are compared, and each needs a non-null MAC. If connectList is null,
	 * it is reloaded from the cache. If that read throws IOException, size stays 0 and -1 is
	 * returned.
	 */
	public synchronized int checkDataPositionByMac(String mac){
		IONType type;
		int loc = -1;
		int size = 0;
		// A null connectList throws on size(), which sends control to the reload below; that
		// reload does not call Reservoir.init first.
		try {
			size = connectList.size();
		} catch (Exception e) {
			// in-memory list missing, reload it from the cache
			Type cacheConnectJSON = new TypeToken<List<IONType>>(){}.getType();  
			try {  
				connectList = Reservoir.get(Keys.CONNECTED,cacheConnectJSON);
				size = connectList.size();
				Log.d("checkdataposition", connectList.toString()+" size "+size);
	        } catch (IOException e1) {  
	        	e1.printStackTrace();  
	        }       
		}
		
		for (int i = 0; i < size; i++) {
			type = connectList.get(i);
			// Entries of other types are skipped, so a MAC stored on an AP1 entry never matches.
			if (type.getType() == Keys.snapType) {
				if (type.getBleMac().equals(mac)) {
					loc = i;
					break;
				}
			}
		}
		
		return loc;
	}
	
	/**
	 * pos must lie in 0..size-1, or remove throws before anything is saved. After saving the list,
	 * the first remaining entry becomes the last-connected one; e.g. [A, B, C] with pos 0 leaves
	 * [B, C] and lastConnect B. Emptying the list clears lastConnect. The two saves sit in
	 * separate try blocks, so a failed list write still lets this update run.
	 */
	public synchronized void removeConnectedCache(int pos, Context mContext){
		connectList.remove(pos);
		try {  
			Reservoir.init(mContext, 1024*100);
			Reservoir.put(Keys.CONNECTED,connectList);
        } catch (Exception e) {  
        	e.printStackTrace();  
        }   
		try {
			if (connectList.size() > 0) {
				IONType ionType = connectList.get(0);
				Log.d("@@@@CacheDataUtil", ionType.toString());
				Reservoir.put(Keys.LASTCONNECTED, ionType); 
				lastConnect = ionType;
			} else {
				lastConnect=null;
				Reservoir.put(Keys.LASTCONNECTED,null); 
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Same reload path as checkDataPositionByMac, but matches on name across all types and returns
	 * the first index or -1.
	 */
	public synchronized int checkDataPositionByName(String productName){
		IONType type;
		int loc = -1;
		int size = 0;
		try {
			size = connectList.size();
		} catch (Exception e) {
			// in-memory list missing, reload it from the cache
			Type cacheConnectJSON = new TypeToken<List<IONType>>(){}.getType();  
			try {  
				connectList = Reservoir.get(Keys.CONNECTED,cacheConnectJSON);
				size = connectList.size();
				Log.d("checkdataposition", connectList.toString()+" size "+size);
	        } catch (IOException e1) {  
	        	e1.printStackTrace();  
	        }       
		}
		
		for (int i = 0; i < size; i++) {
			type = connectList.get(i);
			if (type.getName().equals(productName)) {
				loc = i;
				break;
			}
		}
		
		return loc;
	}

	
	/**
	 * Writes five default settings in one commit, overwriting any current values under those keys.
	 */
	public static void initProductInfo(Context context){
		SharedPreferences mPrefs = context.getSharedPreferences(Keys.PRODUCTINFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=mPrefs.edit();
		editor.putString("auto_rotation", "On");
		editor.putString("video_resolution", "720P");
		editor.putString("photo_resolution", "2MP");
		editor.putString("video_duration", "-1");
		editor.putString("photo_duration", "10");
		editor.commit();
	}
	
	public static void changeProductInfo(Context context,String key,String info){
		SharedPreferences mPrefs = context.getSharedPreferences(Keys.PRODUCTINFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=mPrefs.edit();
		editor.putString(key, info);
		editor.commit();
	}
	
	/**
	 * Returns an empty string when the key has never been stored.
	 */
	public static String getProductInfo(Context context,String key){
		SharedPreferences mPrefs = context.getSharedPreferences(Keys.PRODUCTINFO, Context.MODE_PRIVATE);
		return mPrefs.getString(key, "");
	}
	
}
