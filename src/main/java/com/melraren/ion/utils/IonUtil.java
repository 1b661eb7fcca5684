/*
 * Drives a device at Const.ionHost(), mostly by opening a TCP connection to port 6667 for each
 * request, writing one framed command, doing a single read of the reply into a fixed buffer and
 * closing the socket. Replies are returned, decoded by RemoteSpi helpers, or stored in shared
 * static fields of ION, Const, Setting and CacheDataUtils that other code reads later. A few
 * methods send HTTP requests to the same host instead. The rest are local helpers for deleting
 * directories, copying raw resources to storage, reading EXIF rotation and stopping download
 * threads through Const flags. cameraSettingsSave sends whatever the Setting fields hold, so
 * cameraSettingsInfo, which fills them, normally runs first. Most failures are caught and printed,
 * which leaves the method's default return value in place.
 */
package com.melraren.ion.utils;

import android.content.Context;
import android.media.ExifInterface;
import android.util.Log;

import com.action.wifi.RemoteSpi;
import com.action.wifi.RemoteUtil;
import com.melraren.utils.CacheDataUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;

/**
 * Has no fields of its own, so instance and static methods alike depend only on their arguments
 * and the shared static fields they read or write; concurrent calls each use their own local
 * socket.
 */
public class IonUtil {
	/* 连接ION获取版本信息，失败时最多重试3次 */
	public void getVersion() throws SocketTimeoutException {
		// Makes up to three attempts: i only advances in the catch blocks, and a completed
		// exchange leaves through break, so a success on any attempt ends the loop.
		Socket sip_cmd = null;
		for (int i = 0; i < 3;) {
			try {
				// Each attempt waits 200 ms and then opens a fresh socket, which the finally block
				// closes, so no connection is reused between attempts.
				Thread.sleep(200);
				sip_cmd = new Socket();
				SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
				sip_cmd.connect(remoteAddr, 1000);
				DataOutputStream ds_name = new DataOutputStream(
						new BufferedOutputStream(sip_cmd.getOutputStream()));

				if (sip_cmd.isConnected()) {
					if (!sip_cmd.isOutputShutdown()) {
						// The six-byte request has 0x5a first and 6 as its second byte, matching
						// the six bytes written. Three zero bytes follow, then a last byte that
						// differs from method to method.
						ds_name.writeByte((byte) 0x5a);
						ds_name.writeByte((byte) 6);
						ds_name.writeByte((byte) 0);
						ds_name.writeByte((byte) 0);
						ds_name.writeByte((byte) 0);
						ds_name.writeByte((byte) 65);
						ds_name.flush();
					}
					DataInputStream ds_input = new DataInputStream(
							sip_cmd.getInputStream());
					// Only five reply bytes are examined; a short read leaves the remaining buffer
					// bytes at 0.
					byte[] buffer_ip = new byte[5];
					ds_input.read(buffer_ip);
					// Byte 0 becomes the version and byte 1 the host flag, each as an unsigned
					// value: reply bytes 0x0a 0x01 give version 10 and hostFlag 1. The round trip
					// through hex text and radix 16 gives the same result as b & 0xFF.
					String hex = bytes2HexString(buffer_ip)[0];
					int version = Integer.parseInt(hex, 16);// 获取之后要刷新界面上的版本信息.
					hex = bytes2HexString(buffer_ip)[1];
					int hostFlag = Integer.parseInt(hex, 16);
					ds_name.close();
					// Results go into static ION fields rather than a return value, so callers
					// read ION.version after this returns.
					ION.version = version;
					ION.hostFlag = hostFlag;
					break;
				}

			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				// Every failed attempt sets ION.version to -1, so after three failures it stays
				// -1; a later successful call overwrites it.
				ION.version = -1;
				i++;
			} catch (Exception e) {
				ION.version = -1;
				e.printStackTrace();
				i++;
			} finally {
				if (sip_cmd != null) {
					try {
						sip_cmd.close();
						// Clearing the reference means that if the next attempt fails during its
						// sleep, finally does not close this socket a second time.
						sip_cmd = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// 获取摄像机默认的旋转方向
	public static int getCameraRotate() {
		Socket sip_cmd = null;
		// Stays 0 unless the whole exchange completes and the decoder returns a value, so any
		// connection, write or read failure yields 0.
		int angle = 0;
		try {
			Thread.sleep(200);
			sip_cmd = new Socket();
			SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
			sip_cmd.connect(remoteAddr, 5000);
			DataOutputStream ds_new = new DataOutputStream(
					new BufferedOutputStream(sip_cmd.getOutputStream()));
			if (!sip_cmd.isConnected()) {

			} else {

				if (!sip_cmd.isOutputShutdown()) {
					ds_new.writeByte((byte) 0x5a);
					// This header has 0x36 as its second byte and 67 as its last, and the
					// RemoteSpi.remote_spi_rotate() payload follows it. The other RemoteSpi
					// requests below keep this shape, with 67 last and a varying second byte, and
					// pair each payload builder with its matching ..._ret decoder.
					ds_new.writeByte((byte) 0x36);
					ds_new.writeByte((byte) 0);
					ds_new.writeByte((byte) 0);
					ds_new.writeByte((byte) 0);
					ds_new.writeByte((byte) 67);
					ds_new.write(RemoteSpi.remote_spi_rotate());
					ds_new.flush();
				}
				// Only one read follows, so it sees just what has arrived by then; the 200 ms
				// pause gives the reply time to arrive.
				Thread.sleep(200);
				DataInputStream ds_input = new DataInputStream(
						sip_cmd.getInputStream());
				byte[] buffer_ip = new byte[1024];
				// length is the byte count actually read, or -1 at end of stream, and it is passed
				// to the decoder together with the 1024-byte buffer.
				int length = ds_input.read(buffer_ip);
				if (ds_new != null) {
					ds_new.close();
				}
				if (ds_input != null) {
					ds_input.close();
				}
				angle = RemoteSpi.remote_spi_get_rotate_ret(length,
						buffer_ip);// 返回的角度值
			}

		} catch (Exception e) {
			System.out.println("");
			e.printStackTrace();
		} finally {
			if (sip_cmd != null) {
				try {
					sip_cmd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return angle;
	}

	/**
	 * 字符数据转字符串数组
	 * */
	public static String[] bytes2HexString(byte[] b) {
		// Produces one two-character lowercase hex string per byte, in order. Byte -1 becomes "ff"
		// because -1 & 0xFF = 255, and byte 5 becomes "5", which is padded to "05". An empty array
		// gives an empty result.
		String[] receive = new String[b.length];
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			receive[i] = hex;
		}
		return receive;
	}

	// 打开ION-WIFI
	public void getOpenCameraWifi(String url) {
		// The outcome is only printed; this method returns nothing and sets no shared field.
		Socket sip_cmd = null;
		try {
			// The outer try catches an interrupted sleep and the IOException that the inner
			// finally's close can throw.
			Thread.sleep(200);
			try {
				sip_cmd = new Socket();
				SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
				sip_cmd.connect(remoteAddr, 1000);
				DataOutputStream ds_wifi = new DataOutputStream(
						new BufferedOutputStream(sip_cmd.getOutputStream()));
				if (!sip_cmd.isConnected()) {

				} else {
					if (!sip_cmd.isOutputShutdown()) {
						ds_wifi.writeByte((byte) 0x5a);
						// The second byte is the total frame size: 6 header bytes, the string and
						// the terminating zero, so an 8-character url gives 15. writeByte keeps
						// only the low 8 bits, so the value wraps for strings of 249 characters or
						// more.
						ds_wifi.writeByte(url.length() + 7);// 7到通知返回消息码包含ssid消息得长度.
						ds_wifi.writeByte((byte) 0);// 参数1-参数4
						ds_wifi.writeByte((byte) 0);// 参数1-参数4
						ds_wifi.writeByte((byte) 0);// 参数1-参数4
						ds_wifi.writeByte((byte) 36);
						// writeBytes sends only the low byte of each char, so characters above
						// 0xFF are not carried over intact.
						ds_wifi.writeBytes(url);
						ds_wifi.writeByte(0x00);
						ds_wifi.flush();
					}
					DataInputStream ds_input_wifi = new DataInputStream(
							sip_cmd.getInputStream());
					byte[] buffer_ip_wifi = new byte[5];
					ds_input_wifi.read(buffer_ip_wifi);

					String[] wifi_status = bytes2HexString(buffer_ip_wifi);

					int size = wifi_status.length;
					if (size > 0 && size == 5) {
						// A first reply byte of e1 is the only reply the code treats as accepted.
						if (wifi_status[0].toLowerCase().equals("e1")) {
							System.out.println("");
						} else {
							System.out.println("");
						}
					} else {
						System.out.println("");
					}
					ds_wifi.close();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sip_cmd != null) {
					sip_cmd.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 同步摄像机软件功能(旧接口)
	public static boolean getSyncCamera() {
		Socket sip_cmd = null;
		// Becomes true only when the device answers with e1 as its first byte; connection or I/O
		// errors leave it false.
		boolean status = false;
		try {
			Thread.sleep(200);
			try {
				sip_cmd = new Socket();
				SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
				sip_cmd.connect(remoteAddr, 5000);
				DataOutputStream ds_wifi = new DataOutputStream(
						new BufferedOutputStream(sip_cmd.getOutputStream()));
				if (!sip_cmd.isConnected()) {

				} else {
					if (!sip_cmd.isOutputShutdown()) {
						String sync = "sync";
						ds_wifi.writeByte((byte) 0x5a);
						// With the four-character "sync" payload the second byte is 4 + 7 = 11,
						// the full frame size including the trailing zero.
						ds_wifi.writeByte(sync.length() + 7);// 7到通知返回消息码包含ssid消息得长度.
						ds_wifi.writeByte((byte) 0);// 参数1-参数4
						ds_wifi.writeByte((byte) 0);// 参数1-参数4
						ds_wifi.writeByte((byte) 0);// 参数1-参数4
						// Last header byte 66 is shared with setWifiFW, getSyncUVCModel and
						// getSyncModel, which differ only in their text payload.
						ds_wifi.writeByte((byte) 66);
						ds_wifi.writeBytes(sync);
						ds_wifi.writeByte((byte) 0);
						ds_wifi.flush();
					}
					DataInputStream ds_input = new DataInputStream(
							sip_cmd.getInputStream());
					byte[] buffer = new byte[5];
					ds_input.read(buffer);
					String[] wifi_status = bytes2HexString(buffer);
					int size = wifi_status.length;
					if (size > 0 && size == 5) {
						if (wifi_status[0].toLowerCase().equals("e1")) {
							status = true;
						} else {
							status = false;
						}
					} else {
						status = false;
					}
					ds_wifi.close();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sip_cmd != null) {
					try {
						sip_cmd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	// 通知ION升级wifi的固件
	public boolean setWifiFW() {
		Socket sip_cmd = null;
		boolean success = false;
		try {
			Thread.sleep(200);
			try {
				sip_cmd = new Socket();
				SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
				sip_cmd.connect(remoteAddr, 5000);
				DataOutputStream ds_wifi = new DataOutputStream(
						new BufferedOutputStream(sip_cmd.getOutputStream()));
				if (!sip_cmd.isConnected()) {

				} else {
					if (!sip_cmd.isOutputShutdown()) {
						// This 34-character string makes the second byte 34 + 7 = 41.
						String cpstring = "do_update /tmp/ftp/SDdisk/burn.bin";
						ds_wifi.writeByte((byte) 0x5a);
						ds_wifi.writeByte(cpstring.length() + 7);
						ds_wifi.writeByte((byte) 0);// 参数1-参数4
						ds_wifi.writeByte((byte) 0);// 参数1-参数4
						ds_wifi.writeByte((byte) 0);// 参数1-参数4
						ds_wifi.writeByte((byte) 66);
						ds_wifi.writeBytes(cpstring);
						ds_wifi.writeByte((byte) 0);
						ds_wifi.flush();
					}
					DataInputStream ds_input = new DataInputStream(
							sip_cmd.getInputStream());
					byte[] buffer = new byte[5];
					ds_input.read(buffer);
					String[] wifi_status = bytes2HexString(buffer);
					int size = wifi_status.length;
					if (size > 0 && size == 5) {
						if (wifi_status[0].toLowerCase().equals("e1")) {
							System.out.println("");
							// Only an e1 first byte counts as success; any other reply and any
							// exception leave false.
							success = true;
						} else {
							System.out.println("");
							success = false;
						}
					} else {
						System.out.println("");
						success = false;
					}
					ds_wifi.close();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sip_cmd != null) {
					try {
						sip_cmd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	// 端口:6667,查找州态:获取电池电量信息(旧接口)
	public void getBattery() {
		// Stores a coarse level in CacheDataUtils.battery instead of returning it. A reply not
		// starting with e1 sets 0, while a connection or read failure leaves the previous value
		// unchanged.
		Socket sip_cmd = null;
		try {
			Thread.sleep(200);
			try {
				sip_cmd = new Socket();
				SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
				sip_cmd.connect(remoteAddr, 5000);
				DataOutputStream ds_name = new DataOutputStream(
						new BufferedOutputStream(sip_cmd.getOutputStream()));
				if (!sip_cmd.isConnected()) {

				} else {
					if (!sip_cmd.isOutputShutdown()) {
						ds_name.writeByte((byte) 0x5a);
						ds_name.writeByte((byte) 6);
						ds_name.writeByte((byte) 0);
						ds_name.writeByte((byte) 0);
						ds_name.writeByte((byte) 0);
						ds_name.writeByte((byte) 36);
						ds_name.flush();
					}
					DataInputStream ds_input_battery = new DataInputStream(
							sip_cmd.getInputStream());
					byte[] buffer_bt = new byte[5];
					ds_input_battery.read(buffer_bt);
					String[] reply = bytes2HexString(buffer_bt);
					int size = reply.length;
					if (size > 0 && size == 5) {
						if (reply[0].toLowerCase().equals("e1")) {
							// Bytes 1 to 4 form a big-endian 32-bit value: the reply e1 00 00 03
							// a0 gives 0x3a0 = 928.
							int data = Integer.parseInt(reply[1], 16) << 24
									| Integer.parseInt(reply[2], 16) << 16
									| Integer.parseInt(reply[3], 16) << 8
									| Integer.parseInt(reply[4], 16);
							// 928 falls in (918, 1024] and maps to 5. (878, 918] maps to 4 and
							// (828, 878] maps to 2; anything else, including values above 1024,
							// maps to 0.
							if (data > 918
									&& data <= 1024) {
								CacheDataUtils.battery = 5;
							} else if (data > 878
									&& data <= 918) {
								CacheDataUtils.battery = 4;
							} else if (data > 828
									&& data <= 878) {
								CacheDataUtils.battery = 2;
							} else {
								CacheDataUtils.battery = 0;
							}
						} else {
							CacheDataUtils.battery = 0;
						}
					} else {
						System.out.println("");
					}
					ds_name.close();
				}

			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sip_cmd != null) {
					try {
						sip_cmd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 端口:6667,查找州态:获取电池电量信息(应用层和spi统一)
	public void getBatterySPI() {
		// Reports only through shared state: ION.BatteryThreadState becomes success or fail, and
		// ION.updateBattery is raised when the level changed.
		Socket sip_cmd = null;
		try {
			Thread.sleep(200);
			try {
				sip_cmd = new Socket();
				SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
				sip_cmd.connect(remoteAddr, 5000);
				DataOutputStream ds_name = new DataOutputStream(
						new BufferedOutputStream(sip_cmd.getOutputStream()));
				if (!sip_cmd.isConnected()) {

				} else {
					if (!sip_cmd.isOutputShutdown()) {
						ds_name.writeByte((byte) 0x5a);
						ds_name.writeByte((byte) 0x36);
						ds_name.writeByte((byte) 0);
						ds_name.writeByte((byte) 0);
						ds_name.writeByte((byte) 0);
						ds_name.writeByte((byte) 67);
						// The header is the same as in getCameraRotate; only the payload from
						// RemoteSpi.getBatteryData() differs.
						ds_name.write(RemoteSpi.getBatteryData());
						ds_name.flush();
					}
					DataInputStream ds_input_battery = new DataInputStream(
							sip_cmd.getInputStream());
					byte[] buffer_bt = new byte[1024];
					int length = ds_input_battery.read(buffer_bt);
					System.out.println("length==="+length);

					// This snapshot is taken before decoding so it can be compared with
					// Const.battery_level as it stands after remote_spi_get_battery_ret.
					int battery_level = Const.battery_level;
					boolean syn_battery_status = RemoteSpi
							.remote_spi_get_battery_ret(length, buffer_bt);
					if (syn_battery_status) {// 获取到了电池电量
						ION.BatteryThreadState = Const.BATTERYTHREAD_SUCCESS;
						System.out.println("Thread battery=="
								+ Const.battery_level);
						if (battery_level != Const.battery_level) {// 电量有变化
							// This method only ever sets the flag to true; it never clears it.
							ION.updateBattery = true;
						}
					} else {// 没有获取到电池量.
						// Exceptions thrown before this point skip both state updates, so
						// BatteryThreadState keeps its earlier value unless the socket close in
						// finally fails.
						ION.BatteryThreadState = Const.BATTERYTHREAD_FAIL;
						System.out.println("");
					}
					ds_input_battery.close();
					ds_name.close();
				}

			} catch (UnknownHostException e) {
				e.printStackTrace();
			}catch (ConnectException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sip_cmd != null) {
					try {
						sip_cmd.close();
					} catch (IOException e) {
						e.printStackTrace();
						ION.BatteryThreadState = Const.BATTERYTHREAD_FAIL;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches /ver.html over HTTP with a 1 s connect timeout and scans it line by line, filling
	 * Const.batteryName and Const.wifiVersion. A non-200 response or any exception leaves both
	 * unchanged.
	 */
	public void getWifiVersion() {
		URL versionUrl;
		HttpURLConnection conn = null;// 声明连接对象
		try {
			versionUrl = new URL("http://" + Const.ionHost() + "/ver.html");
			conn = (HttpURLConnection) versionUrl.openConnection();
			conn.setConnectTimeout(1000);// 设置连接超时时间
			conn.setDoInput(true);// 打开输入流，以便从服务器获取数据
			conn.setUseCaches(false);// 不使用缓存
			// 连接特定的资源

			conn.connect();
			System.out.println("");
			if (conn.getResponseCode() == 200) {
				System.out.println("start223================");
				BufferedReader ds = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				String str = null;
				// 逐行解析
				while ((str = ds.readLine()) != null) {
					// The prefix check ignores case through toUpperCase, but the token checks are
					// case-sensitive and tried in order, so a line holding both 5A1 and AP takes
					// the first branch. When several matching lines appear, the last one wins.
					if (str.toUpperCase().startsWith("CARD UPDATE:")) {
						if (str.contains("5A1")) {
							Const.batteryName = "iON The Game";
						} else if (str.contains("3CG")) {
							Const.batteryName = "iON Adventure";
						}else if(str.contains("EBN")){
							Const.batteryName = "iON Air Pro2";
						}else if (str.contains("AP")) {
							Const.batteryName = "iON Air Pro";
						}
					}
					// The prefix match is case-sensitive. The value is the trimmed text after the
					// last colon, so "FW version: abc" yields "abc".
					if (str.startsWith("FW version")) {
						Const.wifiVersion = str
								.substring(str.lastIndexOf(":") + 1).trim()
								.replace("", "");
						System.out.println("wifiversion:" + Const.wifiVersion);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/* 获取设置 */
	public boolean cameraSettingsInfo() {
		Socket sip_cmd = null;
		// True only when the reply starts with e1; in that case cameraSettingbytes2HexString has
		// refreshed the Setting fields from the reply.
		boolean settingsIsSuccess = false;
		try {
			Thread.sleep(200);
			try {
				sip_cmd = new Socket();
				SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
				sip_cmd.connect(remoteAddr, 5000);
				DataOutputStream ds = new DataOutputStream(
						new BufferedOutputStream(sip_cmd.getOutputStream()));

				if (!sip_cmd.isConnected()) {
					// 未连接。.
				} else {
					if (!sip_cmd.isOutputShutdown()) {
						ds.writeByte((byte) 0x5a);
						ds.writeByte((byte) 6);
						ds.writeByte((byte) 0);
						ds.writeByte((byte) 0);
						ds.writeByte((byte) 0);
						ds.writeByte((byte) 81);
						ds.flush();
					}
					DataInputStream ds_ip = new DataInputStream(
							sip_cmd.getInputStream());
					// The pause comes before the single read so more of the 15-byte reply has
					// arrived; only bytes 0 to 8 of it are used.
					Thread.sleep(200);
					byte[] settingsInfo = new byte[15];
					ds_ip.read(settingsInfo);// 只发指令，只返回响应。
					settingsIsSuccess = cameraSettingbytes2HexString(settingsInfo);
					ds.close();
				}
			} catch (UnknownHostException e) {
				// Only checked exceptions are caught in this method, so a runtime exception
				// reaches the caller.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				if (sip_cmd != null) {
					try {
						sip_cmd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return settingsIsSuccess;
	}

	/* 保存设置 */
	public String cameraSettingsSave() {
		Socket sip_cmd = null;
		DataOutputStream ds = null;
		DataInputStream ds_ip = null;
		// Status codes: "1" when the reply starts with e1, "2" for any other reply, "3" when an
		// exception occurs, and "0" when the socket reports not connected, output shut down, or
		// input shut down before reading.
		String saveSetBack = "0";
		/* 获取手机的时间 */
		Calendar c = Calendar.getInstance();
		// Each clock field is sent as one byte: the year as an offset from 1970, the month already
		// zero-based from Calendar, the day made zero-based by subtracting 1, and the hour in
		// 24-hour form.
		int year = c.get(Calendar.YEAR) - 1970;
		int month = c.get(Calendar.MONTH);
		int date = c.get(Calendar.DATE) - 1;
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		try {
			Thread.sleep(200);
			sip_cmd = new Socket();
			SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
			sip_cmd.connect(remoteAddr, 2000);
			if (!sip_cmd.isConnected() || sip_cmd.isOutputShutdown()) {
				// 未连接或输出已关闭
			} else {
				ds = new DataOutputStream(new BufferedOutputStream(
						sip_cmd.getOutputStream()));
				ds.writeByte((byte) 0x5a);
				// The second byte, 20, matches the frame size: 6 header bytes plus 14 setting and
				// clock bytes.
				ds.writeByte((byte) 20);
				ds.writeByte((byte) 0);
				ds.writeByte((byte) 0);
				ds.writeByte((byte) 0);
				ds.writeByte((byte) 82);
				// The Setting fields are sent as they stand, so they must already hold the values
				// to keep; writeByte sends only the low 8 bits of each.
				ds.writeByte(Setting.photo_resolution);
				ds.writeByte(Setting.photo_mode);
				ds.writeByte(Setting.video_fhd_resolution);
				ds.writeByte(Setting.video_hd_resolution);
				ds.writeByte(Setting.general_tv_type);
				ds.writeByte(Setting.auto_power_down);
				ds.writeByte(Setting.auto_rotate);
				// This zero sits at the position where cameraSettingbytes2HexString reads
				// Setting.other, so that value is not sent back.
				ds.writeByte((byte) 0);
				ds.writeByte(year);
				ds.writeByte(month);
				ds.writeByte(date);
				ds.writeByte(hour);
				ds.writeByte(minute);
				ds.writeByte(second);
				ds.flush();
				if (!sip_cmd.isInputShutdown()) {
					ds_ip = new DataInputStream(
							sip_cmd.getInputStream());
					byte[] settingsReply = new byte[15];
					ds_ip.read(settingsReply);// 只发指令，只返回响应。
					String[] result = bytes2HexString(settingsReply);
					System.out.println("result[0]=="+result[0]);
					// The comparison is done without lowercasing, which still works because
					// Integer.toHexString produces lowercase digits.
					if (result[0].equals("e1")) {
						saveSetBack = "1";
					} else {
						saveSetBack = "2";
					}
				}
			}
		} catch (Exception e) {
			saveSetBack = "3";
			e.printStackTrace();
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (ds_ip != null) {
					ds_ip.close();
				}
				if (sip_cmd != null) {
					sip_cmd.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return saveSetBack;
	}

	/* 保存设置 应用层逻辑*/
	public String cameraSettingsSaveSPI() {
		Socket sip_cmd = null;
		DataOutputStream ds = null;
		DataInputStream ds_ip = null;
		// Uses the same status codes as cameraSettingsSave. Here the payload comes from
		// RemoteSpi.remote_spi_set_settings(), and success is a decoder result of 0 rather than an
		// e1 byte.
		String saveSetBack = "0";
		try {
			Thread.sleep(200);
			sip_cmd = new Socket();
			SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
			sip_cmd.connect(remoteAddr, 2000);
			if (!sip_cmd.isConnected() || sip_cmd.isOutputShutdown()) {
				// 未连接或输出已关闭
			} else {
				ds = new DataOutputStream(new BufferedOutputStream(
						sip_cmd.getOutputStream()));
				RemoteUtil util = new RemoteUtil();
				/* 获取arraybyte数据 */
				byte[] byteArray = RemoteSpi.remote_spi_set_settings();
				ds.writeByte((byte) 0x5a);
				// Instead of three fixed zero bytes, the value payload length + 6 goes through
				// RemoteUtil.int2ByteArray and sits between the 0x5a byte and the 67 byte.
				ds.write(util.int2ByteArray(byteArray.length + 6, 32));
				ds.writeByte((byte) 67);
				ds.write(byteArray);
				ds.flush();
				if (!sip_cmd.isInputShutdown()) {
					ds_ip = new DataInputStream(sip_cmd.getInputStream());
					byte[] settingsReply = new byte[1024];
					int length = ds_ip.read(settingsReply);// 只发指令，只返回响应。
					System.out.println("length==="+length);
					int result = RemoteSpi.remote_spi_set_settings_ret(length,settingsReply);
					if (result == 0) {
						saveSetBack = "1";//保存成功
					} else {
						saveSetBack = "2";//保存失败
					}
				}
			}
		} catch (Exception e) {
			saveSetBack = "3"; // 连接异常。
			e.printStackTrace();
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (ds_ip != null) {
					ds_ip.close();
				}
				if (sip_cmd != null) {
					sip_cmd.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return saveSetBack;
	}

	/**
	 * 解析摄像机返回的设置信息
	 * */
	public static boolean cameraSettingbytes2HexString(byte[] b) {
		// Parses a settings reply into Setting rather than building strings. Byte 0 must be e1,
		// bytes 1 to 8 go in order to eight Setting fields as unsigned values, and bytes from 9 on
		// are ignored. For example, a second byte 02 sets photo_resolution to 2.
		String hex = null;
		boolean status = false;
		for (int i = 0; i < b.length; i++) {
			hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			switch (i) {
			case 0:
				if (hex.equals("e1")) {
					status = true;// 获取成功。
					Setting.flag = status;// 设置flag;
				} else {
					Setting.flag = false;
					// Returning here clears only Setting.flag; every other Setting field keeps its
					// previous value.
					return false;
				}
				break;
			case 1:
				Setting.photo_resolution = Integer.parseInt(hex, 16);
				break;
			case 2:
				Setting.photo_mode = Integer.parseInt(hex, 16);
				break;
			case 3:
				Setting.video_fhd_resolution = Integer.parseInt(hex, 16);
				break;
			case 4:
				Setting.video_hd_resolution = Integer.parseInt(hex, 16);
				break;
			case 5:
				Setting.general_tv_type = Integer.parseInt(hex, 16);
				break;
			case 6:
				Setting.auto_power_down = Integer.parseInt(hex, 16);
				break;
			case 7:
				Setting.auto_rotate = Integer.parseInt(hex, 16);
				break;
			case 8:
				Setting.other = Integer.parseInt(hex, 16);
				break;
			default:
				break;
			}
		}
		return status;
	}
	
	/* 获取设置 应用层逻辑*/
	public void cameraSettingsInfoSPI() {
		// Waits longer than the other requests: 500 ms before connecting, 500 ms after sending and
		// a 10 s connect timeout. It only prints the decoder's result, so any effect on stored
		// settings depends on RemoteSpi.remote_spi_get_settings_ret.
		Socket sip_cmd = null;
		try {
			Thread.sleep(500);
			sip_cmd = new Socket();
			SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
			sip_cmd.connect(remoteAddr, 10000);
			DataOutputStream ds = new DataOutputStream(
					new BufferedOutputStream(sip_cmd.getOutputStream()));

			if (!sip_cmd.isConnected()) {
				// 未连接。.
			} else {
				if (!sip_cmd.isOutputShutdown()) {
					ds.writeByte((byte) 0x5a);
					ds.writeByte((byte) 0x76);
					ds.writeByte((byte) 0);
					ds.writeByte((byte) 0);
					ds.writeByte((byte) 0);
					ds.writeByte((byte) 67);
					ds.write(RemoteSpi.remote_spi_get_settings());
					ds.flush();
				}
				Thread.sleep(500);
				DataInputStream ds_ip = new DataInputStream(
						sip_cmd.getInputStream());
				byte[] buffer_ip = new byte[1024];
				int length = ds_ip.read(buffer_ip);
				System.out.println("get settings  length = " + length);
				System.out.println(RemoteSpi.remote_spi_get_settings_ret(length,
						buffer_ip));// 只为打印日志：获取的情况

				ds_ip.close();
				ds.close();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("","");
			e.printStackTrace();
		} finally {
			if (sip_cmd != null) {
				try {
					sip_cmd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 同步UVC Model
	public boolean getSyncUVCModel() {
		Socket sip_cmd = null;
		boolean status = false;
		try {
			Thread.sleep(200);
			try {
				sip_cmd = new Socket();
				SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
				sip_cmd.connect(remoteAddr, 5000);
				DataOutputStream ds_wifi = new DataOutputStream(
						new BufferedOutputStream(sip_cmd.getOutputStream()));
				if (!sip_cmd.isConnected()) {

				} else {
					if (!sip_cmd.isOutputShutdown()) {
						// With an empty payload the frame is just the header and the trailing
						// zero, so the second byte is 0 + 7 = 7.
						String model = "";
						ds_wifi.writeByte((byte) 0x5a);
						ds_wifi.writeByte(model.length() + 7);
						ds_wifi.writeByte((byte) 0);
						ds_wifi.writeByte((byte) 0);
						ds_wifi.writeByte((byte) 0);
						ds_wifi.writeByte((byte) 66);
						ds_wifi.writeBytes(model);
						ds_wifi.writeByte((byte) 0);
						ds_wifi.flush();
					}
					DataInputStream ds_input = new DataInputStream(
							sip_cmd.getInputStream());
					byte[] buffer = new byte[5];
					ds_input.read(buffer);
					String[] wifi_status = bytes2HexString(buffer);
					int size = wifi_status.length;
					if (size > 0 && size == 5) {
						if (wifi_status[0].toLowerCase().equals("e1")) {
							status = true;
							System.out.println("");
						} else {
							status = false;
							System.out.println("");
						}
					} else {
						status = false;
						System.out.println("");
					}
					ds_wifi.close();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sip_cmd != null) {
					try {
						sip_cmd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	
	// 同步Model
	public boolean getSyncModel(){
		Socket sip_cmd = null;
		boolean status = false;
		// getCameraModel ignores its argument, so the payload is always "/cgi-bin/USB" and the
		// second byte is 12 + 7 = 19.
		String model = getCameraModel(Const.batteryName);
		try {
			Thread.sleep(200);
			try {
				sip_cmd = new Socket();
				SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
				sip_cmd.connect(remoteAddr, 5000);
				DataOutputStream ds_wifi = new DataOutputStream(
						new BufferedOutputStream(sip_cmd.getOutputStream()));
				if (!sip_cmd.isConnected()) {

				} else {
					if (!sip_cmd.isOutputShutdown()) {
						ds_wifi.writeByte((byte) 0x5a);
						ds_wifi.writeByte(model.length() + 7);
						ds_wifi.writeByte((byte) 0);
						ds_wifi.writeByte((byte) 0);
						ds_wifi.writeByte((byte) 0);
						ds_wifi.writeByte((byte) 66);
						ds_wifi.writeBytes(model);
						ds_wifi.writeByte((byte) 0);
						ds_wifi.flush();
					}
					DataInputStream ds_input = new DataInputStream(
							sip_cmd.getInputStream());
					byte[] buffer = new byte[5];
					ds_input.read(buffer);
					String[] wifi_status = bytes2HexString(buffer);
					int size = wifi_status.length;
					if (size > 0 && size == 5) {
						if (wifi_status[0].toLowerCase().equals("e1")) {
							status = true;
							System.out.println("");
						} else {
							status = false;
							System.out.println("");
						}
					} else {
						status = false;
						System.out.println("");
					}
					ds_wifi.close();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sip_cmd != null) {
					try {
						sip_cmd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	
	// 启动USB
	public boolean startUSB() {
		// Returns true on a 200 response after holding the caller for 8 s. It also returns true
		// for any other response code and for an EOFException; only other exceptions give false.
		HttpURLConnection urlconn = null;
		URL url;
		try {
			url = new URL(getCameraUrl(Const.batteryName));
			System.out.println("startUsb  url=="+url);
			urlconn = (HttpURLConnection) url.openConnection();
			urlconn.setConnectTimeout(10000);
			urlconn.setRequestMethod("GET");
			// getResponseCode is what actually sends the GET and waits for the status line.
			if (urlconn.getResponseCode() == 200) {
				Thread.sleep(8000);
				return true;
			} else {// 请求不成功
				Log.e("", "===============");
				return true;
			}
		} catch (EOFException e) {
			e.printStackTrace();
			System.out.println("");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally{
			if (urlconn != null) {
				urlconn.disconnect();
			}
		}
	}

	// 关闭时，重启udisk模式，不关闭
	public void reStartUSB() {
		// Sends the same request as startUSB, but with a 1 s connect timeout and no wait
		// afterwards. The response code is read only to trigger the request and is then discarded.
		HttpURLConnection urlconn = null;
		URL url;
		try {
			url = new URL(getCameraUrl(Const.batteryName));
			System.out.println("startUsb  url=="+url);
			urlconn = (HttpURLConnection) url.openConnection();
			urlconn.setConnectTimeout(1000);
			urlconn.setRequestMethod("GET");
			System.out.println("startUSB===========");
			urlconn.getResponseCode();
		} catch (EOFException e) {
			e.printStackTrace();
			System.out.println("");
		} catch (Exception e) {
			System.out.println("");
			e.printStackTrace();
		} finally {
			if (urlconn != null) {
				urlconn.disconnect();
			}
		}
	}

	// 启动UVC
	public static void startUVC() {
		// Sends a POST to /uvc without writing a body. On a 200 reply the caller is held for 8 s;
		// any other outcome is only printed.
		HttpURLConnection urlconn = null;
		try {
			URL url = new URL("http://" + Const.ionHost() + "/uvc");
			urlconn = (HttpURLConnection) url.openConnection();
			urlconn.setConnectTimeout(10000);
			urlconn.setDoInput(true);
			urlconn.setRequestMethod("POST");
			urlconn.setRequestProperty("Connection", "Keep-Alive");
			urlconn.setRequestProperty("Content-type",
					"application/x-java-serialized-object");
			urlconn.setUseCaches(false);
			if (urlconn.getResponseCode() == 200) {
				System.out.println("conn21111.getResponseCode()123==200");
				Thread.sleep(8000);
			} else {
				System.out.println("");
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("");
		} finally {
			if (urlconn != null) {
				urlconn.disconnect();
			}
		}
	}

	public String getCameraUrl(String camera) {
		// Returns the same URL for any camera name, including null, since the argument is unused.
		return "http://" + Const.ionHost() + "/cgi-bin/USB";
	}

	public String getCameraModel(String camera) {
		// Returns a fixed path whatever the argument is; getSyncModel sends it as its text
		// payload.
		return "/cgi-bin/USB";
	}

	/**
	 * 删除文件夹里面的文件
	 */
	public void del(File f) {
		// Empties f but keeps f itself: plain files are deleted directly, and subdirectories are
		// removed whole by deleteDirectFiles.
		File[] files = f.listFiles();
		if (files.length == 0) {
		} else {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectFiles(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
	}

	/**
	 * 删除文件夹及其里面的文件
	 */
	public void deleteDirectFiles(File f) {
		// Works depth-first, removing the contents before f itself, because File.delete removes
		// only empty directories.
		File[] files = f.listFiles();
		if (files.length == 0) {
			f.delete();
		} else {
			for (int i = 0; i < files.length; i++) {
				if (!files[i].isDirectory()) {
					files[i].delete();
				} else {
					deleteDirectFiles(files[i]);
				}
			}
			f.delete();
		}
	}

	/**
	 * 方法描述：删除单个文件
	 */
	public boolean deleteFile(String sPath) {
		// Returns true whenever sPath named an existing regular file at the check, and false for
		// directories and missing paths.
		boolean flag = false;
		File file = new File(sPath);
		// 路径为文件且不为空则进行删除
		if (file.isFile() && file.exists()) {
			file.delete();
			flag = true;
		}
		return flag;
	}

	/**
	 * 方法描述：删除目录（文件夹）以及目录下的文件
	 */
	public boolean deleteDirectory(String sPath) {
		// 如果sPath不以文件分隔符结尾，自动添加文件分隔符
		if (!sPath.endsWith(File.separator)) {
			sPath = sPath + File.separator;
		}
		File dirFile = new File(sPath);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		// flag holds the result of the latest child deletion. The first failure stops the loop,
		// and the method returns false with part of the tree already removed.
		boolean flag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			} // 删除子目录
			else {
				// An entry that is neither a regular file nor a directory lands here, and
				// deleteDirectory returns false for it, which stops the walk.
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}
		if (!flag)
			return false;
		// 删除当前目录
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * 方法描述：复制文件夹（文件夹内文件）
	 */
	public void copyPhotoFolder(final android.content.Context context,
			String folder) {
		// Copies a fixed list of raw resources into folder. Each resource is looked up by the file
		// name up to its first dot, so skier1.jpg is read from raw resource skier1. An exception
		// on any file stops the loop, so later files are not copied.
		InputStream inputStream = null;
		String strResName = "";
		FileOutputStream out = null;
		String[] fileName = { "whitewater.jpg", "biking.jpg", "clouds.jpg",
				"greenroom.jpg", "hilltrack.jpg", "rollwave.jpg", "skier.jpg",
				"skier1.jpg", "skier2.jpg", "skiing.jpg", "skydivers.jpg",
				"snowboard.jpg", "undersurfer.jpg", "snowscape.jpg" };
		try {
			String package_name = context.getPackageName();
			for (int i = 0; i < fileName.length; i++) {
				strResName = fileName[i].substring(0,
						fileName[i].indexOf("."));
				// getIdentifier returns 0 when no raw resource has that name; openRawResource then
				// throws, which ends the copy.
				int id = context.getResources().getIdentifier(strResName,
						"raw", package_name);
				inputStream = context.getResources().openRawResource(id);
				out = new FileOutputStream(folder + "/" + fileName[i]);
				// A new 200 KB buffer is allocated for each file, and only count bytes are written
				// each pass, so the final partial chunk is copied exactly.
				byte[] buffer = new byte[200 * 1024];
				int count = 0;
				while ((count = inputStream.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				out.flush();
				// Closing inside the loop matters because inputStream and out are reassigned for
				// the next file; the finally block only reaches the last pair.
				out.close();
				inputStream.close();
			}
		} catch (Exception e) {
			System.out.println("");
			e.printStackTrace();
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	// 复制视频文件
	public static void copyVideoFolder(final Context context, String folder) {
		InputStream inputStream = null;
		// Works like copyPhotoFolder for one resource: raw resource videosample is written to
		// folder/videosample.mp4.
		String strResName = "videosample";
		FileOutputStream out = null;
		try {
			String package_name = context.getPackageName();
			int id = context.getResources().getIdentifier(strResName, "raw",
					package_name);
			inputStream = context.getResources().openRawResource(id);
			out = new FileOutputStream(folder + "/" + strResName + ".mp4");
			byte[] buffer = new byte[200 * 1024];
			int count = 0;
			while ((count = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.flush();
			out.close();
			inputStream.close();
		} catch (Exception e) {
			System.out.println("");
			e.printStackTrace();
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	// 控制发送开始拍摄视频命令
	public int cameraStartVideoSPI() {
		Socket sip_cmd = null;
		// Holds the value from RemoteSpi.remote_spi_video_start_ret, or 0 when connecting, sending
		// or reading fails before the decoder runs.
		int resultRet = 0;
		try {
			Thread.sleep(200);
			try {
				sip_cmd = new Socket();
				SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
				sip_cmd.connect(remoteAddr, 1000);
				DataOutputStream ds = new DataOutputStream(
						new BufferedOutputStream(sip_cmd.getOutputStream()));
				if (!sip_cmd.isConnected()) {
				} else {
					if (!sip_cmd.isOutputShutdown()) {
						ds.writeByte((byte) 0x5a);
						ds.writeByte((byte) 86);
						ds.writeByte((byte) 0);
						ds.writeByte((byte) 0);
						ds.writeByte((byte) 0);
						ds.writeByte((byte) 67);
						ds.write(RemoteSpi.remote_spi_video_start());
						ds.flush();
					}
					Thread.sleep(200);
					DataInputStream ds_ip = new DataInputStream(
							sip_cmd.getInputStream());
					byte[] buffer_ip = new byte[1024];
					int length = ds_ip.read(buffer_ip);
					resultRet = RemoteSpi.remote_spi_video_start_ret(length,buffer_ip);
					ds_ip.close();
					ds.close();
				}

			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sip_cmd != null) {
					try {
						sip_cmd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultRet;
	}

	// 控制停止录像命令
	public int cameraStopVideoSPI() {
		Socket sip_cmd = null;
		// Holds the value from remote_spi_video_stop_ret, or 0 when the exchange fails before the
		// decoder runs.
		int resultRet = 0;
		try {
			Thread.sleep(200);
			try {
				sip_cmd = new Socket();
				SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
				sip_cmd.connect(remoteAddr, 1000);
				DataOutputStream ds = new DataOutputStream(
						new BufferedOutputStream(sip_cmd.getOutputStream()));
				if (!sip_cmd.isConnected()) {
				} else {
					if (!sip_cmd.isOutputShutdown()) {
						ds.writeByte((byte) 0x5a);
						ds.writeByte((byte) 86);
						ds.writeByte((byte) 0);
						ds.writeByte((byte) 0);
						ds.writeByte((byte) 0);
						ds.writeByte((byte) 67);
						ds.write(RemoteSpi.remote_spi_video_stop());
						ds.flush();
					}
					Thread.sleep(200);
					DataInputStream ds_ip = new DataInputStream(
							sip_cmd.getInputStream());
					byte[] buffer_ip = new byte[1024];
					int length = ds_ip.read(buffer_ip);
					resultRet = RemoteSpi.remote_spi_video_stop_ret(length,buffer_ip);
					ds_ip.close();
					ds.close();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}  catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sip_cmd != null) {
					try {
						sip_cmd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultRet;
	}

	// 控制发送开始拍照命令
	public int[] cameraShotSPI() {
		Socket sip_cmd = null;
		// On failure this preallocated array of two zeros is returned unchanged; otherwise the
		// decoder's array replaces it.
		int[] resultRet = new int[2];
		try {
			Thread.sleep(200);
			try {
				sip_cmd = new Socket();
				SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
				sip_cmd.connect(remoteAddr, 1000);
				DataOutputStream ds_new = new DataOutputStream(
						new BufferedOutputStream(sip_cmd.getOutputStream()));
				if (!sip_cmd.isConnected()) {

				} else {
					if (!sip_cmd.isOutputShutdown()) {
						ds_new.writeByte((byte) 0x5a);
						ds_new.writeByte(150);
						ds_new.writeByte((byte) 0);
						ds_new.writeByte((byte) 0);
						ds_new.writeByte((byte) 0);
						ds_new.writeByte((byte) 67);
						ds_new.write(RemoteSpi.remote_spi_shot());
						ds_new.flush();
					}
					Thread.sleep(200);
					DataInputStream ds_ip = new DataInputStream(
							sip_cmd.getInputStream());
					byte[] buffer_ip = new byte[1024];
					int length = ds_ip.read(buffer_ip);
					resultRet = RemoteSpi.remote_spi_shot_ret(length, buffer_ip);
					ds_ip.close();
					ds_new.close();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sip_cmd != null) {
					try {
						sip_cmd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultRet;
	}

	// 与ION交互状态
	public String[] connectionIONUVC(int cmd) {
		// Sends a six-byte frame whose last byte is cmd and returns the five reply bytes as hex
		// strings. It returns null when connecting or reading throws an IOException. An
		// interrupted initial sleep is only printed, and the request still goes ahead.
		Socket sip_cmd = null;
		DataOutputStream ds_uvc = null;
		DataInputStream ds_ip = null;
		String[] reply = null;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try {
			sip_cmd = new Socket();
			SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
			sip_cmd.connect(remoteAddr, 1000);
			ds_uvc = new DataOutputStream(new BufferedOutputStream(
					sip_cmd.getOutputStream()));
			if (!sip_cmd.isConnected()) {

			} else {
				if (!sip_cmd.isOutputShutdown()) {
					ds_uvc.writeByte((byte) 0x5a);
					ds_uvc.writeByte((byte) 6);
					ds_uvc.writeByte((byte) 0);
					ds_uvc.writeByte((byte) 0);
					ds_uvc.writeByte((byte) 0);
					// Only the low 8 bits of cmd are sent.
					ds_uvc.writeByte(cmd);
					ds_uvc.flush();
				}
				ds_ip = new DataInputStream(sip_cmd.getInputStream());
				byte[] buffer_ip = new byte[5];
				ds_ip.read(buffer_ip);
				reply = bytes2HexString(buffer_ip);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ds_uvc != null) {
				try {
					ds_uvc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (ds_ip != null) {
				try {
					ds_ip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (sip_cmd != null) {
				try {
					sip_cmd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return reply;
	}

	// 发送开启UVC状态或者SD状态
	public String openIONState(int state) {
		// States 1 and 2 select the payload; any other value sends only the six header bytes.
		// Status is "0" when not connected or input is shut down, "1" when exactly 32 bytes come
		// back in one read, "2" for any other count including -1, and "3" on an exception.
		String uvcStatus = "0";
		Socket sip_cmd = null;
		DataOutputStream ds = null;
		DataInputStream ds_ip = null;
		try {
			Thread.sleep(200);
			sip_cmd = new Socket();
			SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
			sip_cmd.connect(remoteAddr, 2000);
			if (!sip_cmd.isConnected() || sip_cmd.isOutputShutdown()) {
				// 未连接或输出已关闭
			} else {
				ds = new DataOutputStream(new BufferedOutputStream(
						sip_cmd.getOutputStream()));
				ds.writeByte((byte) 0x5a);
				ds.writeByte((byte) 38);
				ds.writeByte((byte) 0);
				ds.writeByte((byte) 0);
				ds.writeByte((byte) 0);
				ds.writeByte((byte) 67);
				if (state == 1) {
					ds.write(RemoteSpi.remote_spi_enter_uvc());
				} else if (state == 2) {
					ds.write(RemoteSpi.remote_spi_enter_udisk());
				}
				ds.flush();
				if (!sip_cmd.isInputShutdown()) {
					ds_ip = new DataInputStream(
							sip_cmd.getInputStream());
					byte[] buffer = new byte[1024];
					int length = ds_ip.read(buffer);// 只发指令，只返回响应。
					// A reply counts as successful by its size alone; its contents are not
					// inspected.
					if (length == 32) {
						uvcStatus = "1";// SP修改成功
					} else{
						uvcStatus = "2";// SP修改失败
					}
				}
			}
		} catch (Exception e) {
			uvcStatus = "3"; // 连接异常。
			e.printStackTrace();
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (ds_ip != null) {
					ds_ip.close();
				}
				if (sip_cmd != null) {
					sip_cmd.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return uvcStatus;
	}

	public static String toHexString(String s) {
		// Concatenates each char's hex code without padding or separators. "A" gives "41" but "\n"
		// gives just "a", so "A\n" becomes "41a".
		String str = "";
		for (int i = 0; i < s.length(); i++) {
			int ch = s.charAt(i);
			String hex = Integer.toHexString(ch);
			str = str + hex;
		}
		return str;
	}

	/**
	 * 通知下载线程停止下载，并等待其停止
	 */
	public  static void sendStopDownCommand(int which) {
		// A which of 1 uses the Const car flags and 2 uses the Const ion flags; any other value
		// does nothing. A stop is requested only when the matching ION init flag equals
		// Const.SYNANDINITED_INIT.
		switch (which) {
		case 1:
			if (ION.isCarSynandInited == Const.SYNANDINITED_INIT) {
				// Raises the stop request, then waits in 100 ms steps until Const.ftp_car_downing
				// equals FTP_DOWN_STOP. The loop has no timeout and an interrupt is only printed,
				// so the caller blocks until another thread sets that value.
				Const.sent_car_down = Const.DOWN_STOP;
				while (Const.ftp_car_downing != Const.FTP_DOWN_STOP) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Resets the request only after the stop has been observed, so it does not stay
				// raised.
				Const.sent_car_down = Const.DOWN_DEFAULT;
			}
			break;
		case 2:
			if (ION.isSynandInited == Const.SYNANDINITED_INIT) {
				Const.sent_ion_down = Const.DOWN_STOP;
				while (Const.ftp_ion_downing != Const.FTP_DOWN_STOP) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Does the same reset for the ion download once Const.ftp_ion_downing has reached
				// FTP_DOWN_STOP.
				Const.sent_ion_down = Const.DOWN_DEFAULT;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 读取照片旋转角度
	 * 
	 * @param path
	 *            照片路径
	 * @return 角度
	 */
	public static int readPictureDegree(String path) {
		// Maps the EXIF orientation to 0, 90, 180 or 270 degrees. Flipped or transposed
		// orientations, a missing tag and an unreadable file all give 0.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
	
	// 查询ION的型号
	public static int spi3CGModel() throws ConnectException {
		Socket sip_cmd = null;
		// Uses the same exchange as getBatterySPI with RemoteSpi.get3CGModelData() as the payload,
		// and returns the decoder's value or 0 when the exchange fails. A failed socket close also
		// sets ION.BatteryThreadState to fail.
		int model = 0;
		try {
			Thread.sleep(200);
			try {
				sip_cmd = new Socket();
				SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(), 6667);
				sip_cmd.connect(remoteAddr, 5000);
				DataOutputStream ds_name = new DataOutputStream(
						new BufferedOutputStream(sip_cmd.getOutputStream()));
				if (!sip_cmd.isConnected()) {

				} else {
					if (!sip_cmd.isOutputShutdown()) {
						ds_name.writeByte((byte) 0x5a);
						ds_name.writeByte((byte) 0x36);
						ds_name.writeByte((byte) 0);
						ds_name.writeByte((byte) 0);
						ds_name.writeByte((byte) 0);
						ds_name.writeByte((byte) 67);
						ds_name.write(RemoteSpi.get3CGModelData());
						ds_name.flush();
					}
					DataInputStream ds_input = new DataInputStream( sip_cmd.getInputStream());
					byte[] buffer = new byte[1024];
					int length = ds_input.read(buffer);
					model = RemoteSpi.remote_spi_get_3cgmodel_ret(length,buffer);
					ds_input.close();
					ds_name.close();
				}

			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (ConnectException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sip_cmd != null) {
					try {
						sip_cmd.close();
					} catch (IOException e) {
						e.printStackTrace();
						ION.BatteryThreadState = Const.BATTERYTHREAD_FAIL;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}
	
}
