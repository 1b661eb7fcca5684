/*
 * Shows and edits a connected camera's settings: two video resolutions, TV system, auto power off,
 * auto rotate and the camera's name. It also links to Wi-Fi settings and firmware update, and can
 * remove the camera. init picks the label arrays and seeds a WantSaveSetting from
 * Dashboard.settingInfo strings when ION.version is 15, or from the static Setting integers
 * otherwise; initView fills the labels from the same source and wires the controls. Picks in
 * showRepeatDialog and the toggle change only wantSave. Nothing reaches the camera until
 * onBackPressed, which, when wantSave.isSave() is true, sends the settings on a background thread
 * through JNI or a TCP socket and reports the outcome on the main thread, while updateName applies
 * a name change in onDestroy.
 */
package com.melraren.ion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.action.wifi.RemoteSpi;
import com.action.wifi.RemoteUtil;
import com.action.wifi.WiFiJNI;
import com.melraren.ion.task.Dashboard;
import com.melraren.ion.utils.Const;
import com.melraren.ion.utils.ION;
import com.melraren.ion.utils.IonContext;
import com.melraren.ion.utils.IonUtil;
import com.melraren.ion.utils.Setting;
import com.melraren.ion.utils.WantSaveSetting;
import com.melraren.utils.CacheDataUtils;
import com.ion.ioncamera.R;
import com.raltania.wifi.WiFiConst;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

/**
 * Every read and write of a setting branches on ION.version into three code schemes: version 15
 * uses strings, below 9 uses 0-based integers, and 9 or above uses 1-based integers.
 */
public class IONSettingActivity extends Activity {
    RelativeLayout wifi_password_layout;
    RelativeLayout update_firmware;
    RelativeLayout delete_camera;
    RelativeLayout fhd_resolution_layout;
    RelativeLayout hd_resolution_layout;
    RelativeLayout tv_type_layout;
    RelativeLayout auto_power_off_layout;
    TextView fhd_resolution_info;
    TextView hd_resolution_info;
    TextView tv_type_info;
    TextView auto_power_off_info;
    TextView version_info;
    /**
     * A list position indexes these arrays and also decides the value written into wantSave, so
     * reordering an array changes what is sent to the camera.
     */
    String[] fhd_resolution_values;
    String[] hd_resolution_values;
    String[] tv_type_values;
    String[] auto_power_off_values;
    ToggleButton toggleBtn;
    TextView title_big_title;
    ImageView title_bar_back;
    Context context;
    EditText name;
    Bundle bundle;
    public Toast toast;
    int lastVersion;
    /**
     * Read only in settingchangesuccess under version 15, where any true flag adds
     * IonContext.ion3_msg on a second line of the success toast; being static, their values
     * outlive this activity.
     */
    public static boolean fhdFlag=false;
    public static boolean hdFlag=false;
    public static boolean photoFlag=false;
    /**
     * Must run before initView, which indexes these arrays to fill the labels. Seeding wantSave
     * from the current values makes an untouched screen start equal to the camera's last known
     * state.
     */
    private void init(){
	    if (ION.version == 15) {
			// With its spaces removed each label must equal the string the camera reports, e.g.
			// "1080P 60" becomes "1080P60", the case initView checks.
			fhd_resolution_values = new String[] {"1080P 60", "1080P 30"};
			hd_resolution_values = new String[] {"720P 120", "720P 60", "720P 30"};
			tv_type_values = new String[] {"PAL", "NTSC"};
			auto_power_off_values = new String[] {"Off", "1min", "3min"};
			wantSave = new WantSaveSetting(Dashboard.settingInfo.videoFhdResolution, Dashboard.settingInfo.videoHdResolution, Dashboard.settingInfo.tvSystem, 
	                		Dashboard.settingInfo.autoPowerDown, Dashboard.settingInfo.autoRotate, Dashboard.settingInfo.photoMode,3);
		} else {
			fhd_resolution_values = new String[] {"1080P", "960P 30"};
			hd_resolution_values = new String[] {"720P 60", "720P 30"};
			tv_type_values = new String[] {"PAL", "NTSC"};
			auto_power_off_values = new String[] {"Off", "1min", "3min"};
			wantSave = new WantSaveSetting(Setting.video_fhd_resolution, Setting.video_hd_resolution, Setting.general_tv_type, Setting.auto_power_down, Setting.auto_rotate);
		}
	}
    /**
     * Binds views and attaches handlers, then shows each setting by mapping its stored code back
     * to an index into the label arrays; a code that matches no case leaves the label as laid out.
     * Each toggle listener is attached only after setChecked, so setting the initial state does
     * not write into wantSave.
     */
    private void initView(){
    	toggleBtn = (ToggleButton) findViewById(R.id.toggleBtn);
    	
    	wifi_password_layout = (RelativeLayout) findViewById(R.id.wifi_password_layout);
	    wifi_password_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity( new Intent(context, WiFiSettings.class));
			}
		});
	    
	    fhd_resolution_layout = (RelativeLayout) findViewById(R.id.fhd_resolution_layout);
	    fhd_resolution_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// setType picks the field the chosen row updates: 3 FHD, 4 HD, 5 TV system, 6 auto
				// power off. The TextView passed in only supplies the window the popup is shown
				// in.
				showRepeatDialog(context, hd_resolution_info,fhd_resolution_values,3);
			}
		});
	    
	    hd_resolution_layout = (RelativeLayout) findViewById(R.id.hd_resolution_layout);
	    hd_resolution_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRepeatDialog(context, hd_resolution_info,hd_resolution_values,4);
			}
		});
	    
	    tv_type_layout = (RelativeLayout) findViewById(R.id.tv_type_layout);
	    tv_type_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRepeatDialog(context, hd_resolution_info,tv_type_values,5);
			}
		});
	    
	    
	    auto_power_off_layout = (RelativeLayout) findViewById(R.id.auto_power_off_layout);
	    auto_power_off_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRepeatDialog(context, hd_resolution_info,auto_power_off_values,6);
			}
		});
	    
	    title_bar_back = (ImageView) findViewById(R.id.title_bar_back);
	    title_bar_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going through onBackPressed makes the title-bar arrow save pending changes just
				// like the system back key.
				onBackPressed();
			}
		});
	    
	    version_info = (TextView) findViewById(R.id.version_info);
	    version_info.setText(ION.versionNumber);
	    
	    update_firmware = (RelativeLayout) findViewById(R.id.update_firmware);
	    update_firmware.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, IONFirmwareUpdateActivity.class);
				startActivity(intent);
			}
		});
	    
	    
	    delete_camera = (RelativeLayout) findViewById(R.id.delete_camera);
	    delete_camera.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
		    	// Removal takes two steps: a non-cancelable confirmation, then a non-cancelable
		    	// waiting dialog while the "deleteConnectBLE" broadcast goes out; the screen
		    	// closes itself about 5 seconds later from a worker thread.
		    	final Dialog saveDialog;
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				LayoutInflater inflater = mActivity.getLayoutInflater();
				View view = inflater.inflate(R.layout.dialog_1, null);
				TextView title = (TextView) view.findViewById(R.id.title);
				TextView message = (TextView) view.findViewById(R.id.message);
				title.setText(R.string.delete_camera);
				title.setVisibility(View.VISIBLE);
				message.setText(getResources().getString(
						R.string.delete_camera_msg, productName));
				TextView ok_tv = (TextView) view.findViewById(R.id.right_btn);
				ok_tv.setText(R.string.delete);
				TextView cancel = (TextView) view.findViewById(R.id.left_btn);
				cancel.setText(R.string.cancel);
				builder.setView(view);

				saveDialog = builder.create();

				saveDialog.setCancelable(false);
				cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						saveDialog.dismiss();
					}
				});
				ok_tv.setOnClickListener(new OnClickListener() {

					@SuppressLint("InflateParams")
					@Override
					public void onClick(View v) {
						// The confirmation is dismissed before the waiting dialog is built, so
						// only one dialog is on screen at a time.
						saveDialog.dismiss();
						
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						LayoutInflater inflater = mActivity.getLayoutInflater();
						View view = inflater.inflate(R.layout.product_select_dialog, null);
						builder.setView(view);
						Dialog dialog = builder.create();

						dialog.setCancelable(false);
						dialog.show();
						// Waiting on a separate thread keeps the main thread free while the dialog
						// shows; an interrupt only cuts the wait short before finish().
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								sendBroadcast(new Intent("deleteConnectBLE"));
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								finish();
							}
						}).start();
					}
				});
				saveDialog.show();
			}
		});
        
	    title_big_title = (TextView) findViewById(R.id.title_bar_title);
	    title_big_title.setText(R.string.setting_big_title);
	    
	    // Starts with the name from the launching intent; edits are compared and applied only in
	    // updateName when the activity is destroyed.
	    name = (EditText) findViewById(R.id.name);
	    
	    name.setText(productName);
	    
        
	    fhd_resolution_info=(TextView) findViewById(R.id.fhd_resolution_info);
	    hd_resolution_info=(TextView) findViewById(R.id.hd_resolution_info);
	    tv_type_info=(TextView) findViewById(R.id.tv_type_info);
	    auto_power_off_info=(TextView) findViewById(R.id.auto_power_off_info);
	    
	    if (ION.version == 15) {
		    // Under version 15 all labels and the toggle are set inside this check, so when
		    // videoFhdResolution is null no label is filled and the toggle gets no listener.
		    if (Dashboard.settingInfo.videoFhdResolution != null) {
		    switch (Dashboard.settingInfo.videoFhdResolution) {
			case "1080P60":
				fhd_resolution_info.setText( fhd_resolution_values[0] );
				break;
			case "1080P30":
				fhd_resolution_info.setText( fhd_resolution_values[1] );
				break;
			default:
				break;
			}
		    
		    
		    
		    switch (Dashboard.settingInfo.videoHdResolution) {
			case "720P120":
				hd_resolution_info.setText( hd_resolution_values[0] );
				break;
			case "720P60":
				hd_resolution_info.setText( hd_resolution_values[1] );
				break;
			case "720P30":
				hd_resolution_info.setText( hd_resolution_values[2] );
				break;
			default:
				break;
			}

		    switch (Dashboard.settingInfo.tvSystem) {
			case "PAL":
				tv_type_info.setText( tv_type_values[0] );
				break;
			case "NTSC":
				tv_type_info.setText( tv_type_values[1] );
				break;
			default:
				break;
			}
				    
		    
		    
		    	// Auto power down is held as "Off", "1" or "3", the forms showRepeatDialog
		    	// produces by stripping "min" from the labels.
		    	switch (Dashboard.settingInfo.autoPowerDown) {
				case "Off":
					auto_power_off_info.setText( auto_power_off_values[0] );
					break;
				case "1":
					auto_power_off_info.setText( auto_power_off_values[1] );
					break;
				case "3":
					auto_power_off_info.setText( auto_power_off_values[2] );
					break;
				default:
					break;
				}
			
			// autoRotate holds "enable" or "disable"; any other value shows the toggle off.
			if (Dashboard.settingInfo.autoRotate.equals( "enable" )) {
				toggleBtn.setChecked(true);
			} else {
				toggleBtn.setChecked(false);
			}
				
			toggleBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged( CompoundButton buttonView,
								boolean isChecked) {
							String value;
							if (isChecked) {
								value="enable";
							} else {
								value="disable";
							}
							wantSave.ap3_auto_rotate = value;
						}
					});
				
			
		    }
		}else if (ION.version < 9) {
			// Below version 9 each setting is stored as the 0-based list position, so code 0 shows
			// the first label.
			switch (Setting.video_fhd_resolution) {
			case 0:
					fhd_resolution_info.setText( fhd_resolution_values[0] );
					break;
					
				case 1:
					fhd_resolution_info.setText( fhd_resolution_values[1] );
					break;
				    
				default:
					break;
				}
			    
			    
			    
			    switch (Setting.video_hd_resolution) {
				case 0:
						hd_resolution_info.setText( hd_resolution_values[0] );
						break;
						
					case 1:
						
						hd_resolution_info.setText( hd_resolution_values[1] );
						break;
					    
					default:
						break;
				}
			    
			    
			    
			    switch (Setting.general_tv_type) {
				case 0:
						tv_type_info.setText( tv_type_values[0] );
						break;
						
					case 1:
						
						tv_type_info.setText( tv_type_values[1] );
						break;
					    
					default:
						break;
				}
			    
			
			    // Codes follow list order directly here: 0 is Off, 1 is one minute, 2 is three
			    // minutes.
			    switch (Setting.auto_power_down) {
				case 0:
						auto_power_off_info.setText( auto_power_off_values[0] );
						break;
						
					case 1:
						
						auto_power_off_info.setText( auto_power_off_values[1] );
						break;
						
					case 2:
						
						auto_power_off_info.setText( auto_power_off_values[2] );
						break;
					default:
						break;
				}
				
				
				
				// In this scheme auto rotate is 1 for on and 0 for off.
				if (1==Setting.auto_rotate) {
				toggleBtn.setChecked(true);
			} else {
				toggleBtn.setChecked(false);
			}
				
			toggleBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged( CompoundButton buttonView,
						boolean isChecked) {
					int value;
					if (isChecked) {
						value=1;
					} else {
						value=0;
					}
					wantSave.auto_rotate = value;
				}
			});
		
			
		}else if (ION.version >= 9){
			// Newer firmware uses 1-based setting codes; auto power off "Off" is 3
			switch (Setting.video_fhd_resolution) {
		    case 1:
		    		fhd_resolution_info.setText( fhd_resolution_values[0] );
		    		break;
		    		
	    		case 2:
	    			fhd_resolution_info.setText( fhd_resolution_values[1] );
	    			break;
	    		    
		    	default:
		    		break;
		    	}
		    
		    
		    
		    switch (Setting.video_hd_resolution) {
			case 1:
					hd_resolution_info.setText( hd_resolution_values[0] );
					break;
					
				case 2:
					hd_resolution_info.setText( hd_resolution_values[1] );
					break;
				    
				default:
					break;
			}
		    
		    
		    
		    switch (Setting.general_tv_type) {
			case 1:
					tv_type_info.setText( tv_type_values[0] );
					break;
					
				case 2:
					tv_type_info.setText( tv_type_values[1] );
					break;
				    
				default:
					break;
			}
		    
		
		    // Codes 1 and 2 land on the 1min and 3min labels at indices 1 and 2, while 3 maps back
		    // to index 0.
		    switch (Setting.auto_power_down) {
			case 1:
					auto_power_off_info.setText( auto_power_off_values[1] );
					break;
					
				case 2:
					auto_power_off_info.setText( auto_power_off_values[2] );
					break;
					
				case 3:
					auto_power_off_info.setText( auto_power_off_values[0] );
					break;
				default:
					break;
			}
		
			
			
			// In this scheme auto rotate is 2 for on and 1 for off; 0 or any other value shows the
			// toggle off.
			if (2==Setting.auto_rotate) {
			toggleBtn.setChecked(true);
		} else {
			toggleBtn.setChecked(false);
		}
			
		toggleBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged( CompoundButton buttonView,
					boolean isChecked) {
				int value;
				if (isChecked) {
					value=2;
				} else {
					value=1;
				}
				wantSave.auto_rotate = value;
			}
		});
		
		}
	}
    
    /**
     * If the text is unchanged nothing happens. If CacheDataUtils already holds that name, the
     * field is reset and nothing is saved. Otherwise the name is cached with the current
     * WiFiConst.ssid and broadcast as "updateBleName" with the new name under the "name" extra.
     * Any exception is printed and swallowed so destruction carries on.
     */
    private void updateName(){
    	try {
			String value = name.getText().toString();
			if (!value.equals(productName)) {
				if (CacheDataUtils.getInstance().checkAP1SameNameCache(mActivity, value)) {
					name.setText(productName);
				} else {
					CacheDataUtils.addAP1ConnectInfo(mActivity, value, WiFiConst.ssid);
					Intent intent = new Intent("updateBleName");
					Bundle bundle = new Bundle();
					bundle.putString("name", value);
					intent.putExtras(bundle);
					mActivity.sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    String productName;
    Activity mActivity = null;
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ion_setting);
        context = this;
        mActivity = this;
        bundle =getIntent().getExtras();
        productName = bundle.getString("name");
        lastVersion = bundle.getInt("version");
        init();
        initView();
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
    // Runs before super.onDestroy so the EditText and mActivity are still usable for the rename.
    updateName();
    
    	super.onDestroy();
    }
    /**
     * Pending settings shared by init, the pickers, the toggle listeners, onBackPressed and both
     * save methods; which of its fields are used depends on ION.version.
     */
    private WantSaveSetting wantSave = null;
    /**
     * Opens a focusable popup listing values at the bottom of the anchor's window. Tapping a row
     * writes a code into wantSave, updates the label and dismisses. Version 15 stores the label
     * text, below 9 the position, and 9 or above the position plus one, except auto power off.
     */
    public void showRepeatDialog(Context context,
    		TextView textView,String[] values,final int setType) {
    	
        View view = LayoutInflater.from(context).inflate(
                R.layout.select_value_dialog, null);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        final PopupWindow popupWindow = new PopupWindow(view,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

        ListView listView = (ListView) view.findViewById(R.id.lv_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                R.layout.value_item, Arrays.asList(values));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	
        		if (ION.version == 15) {
        			switch (setType) {
	               	  case 3:
		          		  // Spaces are removed so the stored string matches the camera's form,
		          		  // e.g. "1080P 30" becomes "1080P30".
		          		  wantSave.ap3_video_fhd_resolution = fhd_resolution_values[position].replace(" ", "");
		          		  fhd_resolution_info.setText( fhd_resolution_values[position] );
	               		  break;
	               	  case 4:
	               			wantSave.ap3_video_hd_resolution = hd_resolution_values[position].replace(" ", "");
	               			hd_resolution_info.setText( hd_resolution_values[position] );
	               		  break;
	               	  case 5:
	               			wantSave.ap3_general_tv_type = tv_type_values[position].replace(" ", "");
	               			tv_type_info.setText( tv_type_values[position] );
	               		  break;
	               	  case 6:
	               			// Only "min" is stripped: "1min" becomes "1", "3min" becomes "3", and
	               			// "Off" stays "Off", matching the cases initView reads.
	               			wantSave.ap3_auto_power_down = auto_power_off_values[position].replace("min", "");
	               			auto_power_off_info.setText( auto_power_off_values[position] );
	               		  break;
	               		  default:
	               			  
	               			  break;
	               		  }
			} else if (ION.version < 9) {
        			switch (setType) {
    	               	  case 3:
    	               			wantSave.video_fhd_resolution = position;
    	               			fhd_resolution_info.setText( fhd_resolution_values[position] );
    	               		  break;
    	               	  case 4:
    		          		  wantSave.video_hd_resolution = position;
    		          		  hd_resolution_info.setText( hd_resolution_values[position] );
    	               		  break;
    	               	  case 5:
    		          		  wantSave.general_tv_type = position;
    		          		  tv_type_info.setText( tv_type_values[position] );
    	               		  break;
    	               	  case 6:
    		          		  wantSave.auto_power_down = position;
    		          		  auto_power_off_info.setText( auto_power_off_values[position] );
    	               		  break;
    	               		  default:
    	               			  
    	               			  break;
    	               		  }
        			}else if (ION.version >= 9){
        				switch (setType) {
    	               	  case 3:
    	               		  // For example position 1, "960P 30", is stored as code 2.
    	               		  wantSave.video_fhd_resolution = position+1;
    	               		  fhd_resolution_info.setText( fhd_resolution_values[position] );
    	               		  break;
    	               	  case 4:
    	               		  wantSave.video_hd_resolution = position+1;
    	               		  hd_resolution_info.setText( hd_resolution_values[position] );
    	               		  break;
    	               	  case 5:
    	               		  wantSave.general_tv_type = position+1;
    	               		  tv_type_info.setText( tv_type_values[position] );
    	               		  break;
    	               	  case 6:
    	               		  // Off at position 0 is sent as 3, while positions 1 and 2 keep their
    	               		  // own numbers, so only this setting departs from position plus one.
    	               		  switch (position) {
							case 0:
								 wantSave.auto_power_down = 3;
								break;

								case 1:
							wantSave.auto_power_down = 1;
								break;
								case 2:
									wantSave.auto_power_down = 2;
									break;
							default:
								break;
							}
    	               		  auto_power_off_info.setText( auto_power_off_values[position] );
    	               		  break;
    	               		  default:
    	               			  
    	               			  break;
    	               		  }
        			}
            	
                popupWindow.dismiss();
            }
        });
        // A non-null background together with outside touch lets a tap outside the popup dismiss
        // it; the interceptor returns false, so touches are handled normally.
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setTouchInterceptor(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.showAtLocation(textView, Gravity.BOTTOM, 0, 0);
    }
    @Override
    public void onBackPressed() {
    	// Saving happens only when wantSave.isSave() is true. The network work runs on a new
    	// thread and super.onBackPressed runs at once without waiting, so the result appears
    	// through myHandler or a posted Runnable while the screen may already be closing.
    	if (wantSave.isSave()) {
    		if (ION.version == 15) {
                new Thread(new Runnable() {
                  public void run() {
                	  WiFiJNI jni = new WiFiJNI();
                    	// Unless Const.batteryName matches one particular model name, the split
                    	// time and sensitivity fields are cleared before sending.
                    	if (!Const.batteryName.equals("iON Adventure")) {
                    		WantSaveSetting.submitinfo.setVideoSplitTime("");
                    		WantSaveSetting.submitinfo.setSensitivity("");
                    	} 
                    	int result;
                    	if (ION.version == 15) {
                    		result=jni.getION3SetSettings(WantSaveSetting.submitinfo);
                    	} else {
                    		result=jni.getActionSetSettings(WantSaveSetting.submitinfo);
                    	}
              	  // A non-negative JNI result counts as success and replaces Dashboard.settingInfo
              	  // with the submitted info, so the next visit starts from it.
              	  if (result>=0) {
        	  		  Dashboard.settingInfo=WantSaveSetting.submitinfo;
        	  			  myHandler.sendEmptyMessage( 1 );
        	  		  } else {
        	  			myHandler.sendEmptyMessage( 2 );
        	  		  }
                    	
                  }
                }).start();
			} else {
		        new Thread(new Runnable() {
		            public void run() {
		            if (ION.version >= 9) {
				  // The static Setting values change only on "1". Any other result leaves them as
				  // they were and shows the failure.
				  if (cameraSettingsSaveSPI().equals("1")) {
		        	  Setting.video_fhd_resolution=wantSave.video_fhd_resolution;
		        	  Setting.video_hd_resolution=wantSave.video_hd_resolution;
		        	  Setting.general_tv_type=wantSave.general_tv_type;
		        	  Setting.auto_power_down=wantSave.auto_power_down;
		        	  Setting.auto_rotate=wantSave.auto_rotate;
		        	  
		        	  // Posting through a view runs the toast on the main thread; this path shows
		        	  // R.string.set_suc rather than the handler's success toast.
		        	  tv_type_info.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(context, R.string.set_suc, Toast.LENGTH_SHORT).show();
							
						}
					});
		        	  
		          } else {
		        	  myHandler.sendEmptyMessage( 2 );
		          }
			} else {
				if (cameraSettingsSave().equals("1")) {
					Setting.video_fhd_resolution=wantSave.video_fhd_resolution;
					Setting.video_hd_resolution=wantSave.video_hd_resolution;
					Setting.general_tv_type=wantSave.general_tv_type;
					Setting.auto_power_down=wantSave.auto_power_down;
					Setting.auto_rotate=wantSave.auto_rotate;
					
					tv_type_info.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(context, R.string.set_suc, Toast.LENGTH_SHORT).show();
							
						}
					});
					
				} else {
					myHandler.sendEmptyMessage( 2 );
				}
			}
		             
		            	
		            } 
		        }).start();
			}
    	}
    	super.onBackPressed();
    }
    /**
     * Message 1 is sent only by the version 15 save path, so the two-line text appears only after
     * that path succeeds with one of the flags set.
     */
    private void settingchangesuccess() {
    	if (ION.version == 15) {
    		if (fhdFlag||hdFlag||photoFlag) {

        		toast = Toast.makeText(getApplicationContext(), IonContext.remote_setting_success+"\n"+IonContext.ion3_msg, Toast.LENGTH_LONG);
        		toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
        	} else {
        		toast = Toast.makeText(getApplicationContext(), IonContext.remote_setting_success, Toast.LENGTH_LONG);
        		toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
        	}
		} else {
        	toast = Toast.makeText(getApplicationContext(), IonContext.remote_setting_success, Toast.LENGTH_LONG);
        	toast.setGravity(Gravity.CENTER, 0, 0);
        	toast.show();
		}
    	

    }
    private void settingchangefail() {
    	    	toast = Toast.makeText(getApplicationContext(), IonContext.remote_setting_failed, Toast.LENGTH_LONG);
    	    	toast.setGravity(Gravity.CENTER, 0, 0);
    	        toast.show();
    }
    /**
     * Created with the activity on the main thread, so the no-argument constructor binds it to the
     * main looper and handleMessage can touch the UI for messages sent from save threads.
     */
    protected MyHandler myHandler = new MyHandler();

    class MyHandler extends Handler {
        public MyHandler() {
        }

        public MyHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // 1 shows the success toast and 2 the failure toast; other codes are ignored.
            switch (msg.what) {
                case 1: {
                	settingchangesuccess();
                	
    		  		break;
                }
                case 2: {
                	settingchangefail();
                	
                	break;
                }
                
          }
       }
    
    }
    /**
     * Sends wantSave to the camera at Const.ionHost() on TCP port 6667 and returns a status
     * string. It gives "0" when the socket is unusable, "1" when remote_spi_set_settings_ret
     * returns 0, "2" for any other reply and "3" if anything throws, such as a connect timeout
     * after 2000 ms. It blocks, so it runs off the main thread.
     */
    public String cameraSettingsSaveSPI() {
	     Socket sock=null;
	     DataOutputStream dos = null;
	     DataInputStream dis =null;
	     String result="0";
			try {
				// Waits 200 ms before connecting; an interrupt lands in the catch and yields "3".
				Thread.sleep(200);
		     sock=new Socket();
	         SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(),6667);
	         sock.connect(remoteAddr, 2000);
	         if (!sock.isConnected() ) {
	             return "0";
	         }
	         if (sock.isOutputShutdown()) {
	        	 return "0";
			}
	          dos= new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
	          RemoteUtil remoteUtil = new RemoteUtil();
	          // The packet is a start byte, then the value payload.length + 6 encoded by
	          // int2ByteArray with 32, then a command byte, then the payload; a 10-byte payload
	          // passes 16.
	          byte[] payload =RemoteSpi.remote_spi_set_settings(RemoteSpi.ConvertSetting(wantSave));
	          dos.writeByte(0x5A);
	          dos.write(remoteUtil.int2ByteArray(payload.length+6, 32));
	  		  dos.writeByte(0x43);
	  		  dos.write(payload);
	  	      dos.flush();
	  		  if (sock.isInputShutdown()) {
	  	      		return "0";
	  	      }
	  		  dis = new DataInputStream(sock.getInputStream());
	  		  
	  		  byte[] reply = new byte[1024];
	  		  // One read into a 1024-byte buffer; its count, which is -1 at end of stream, goes
	  		  // with the buffer to remote_spi_set_settings_ret.
	  		  int length= dis.read(reply);
	  			System.out.println("length===" + length);
	  			int ret = RemoteSpi.remote_spi_set_settings_ret(length, reply);
	  			if (ret==0) {
	  				result = "1";
				} else {
					result = "2";
				}
	  	    } catch (Exception e) {

	  	        e.printStackTrace();
	  	        result = "3";
	  	    } finally {
	  	        // Running in finally, this closing also covers the early "0" returns inside the
	  	        // try.
	  	        try {
	  	        	if(dos != null)
	  	        		dos.close();
	  	        	if (dis!=null) {
	  	        		dis.close();
					}
	  	        	if(sock != null)
	  	        		sock.close();
	  	        } catch (IOException e) {
	  	            e.printStackTrace();
	  	        }
	  	    }
	    return result;
	}
    /**
     * Does the same exchange for firmware below version 9 and returns the same status strings. It
     * builds a 20-byte packet itself: 6 header bytes, 8 setting bytes and 6 date and time bytes
     * from wantSave. Success rests only on the first reply byte.
     */
    public String cameraSettingsSave() {
	     Socket sock=null;
	     DataOutputStream dos = null;
	     DataInputStream dis =null;
	     String result="0";
			try {
				Thread.sleep(200);
		     sock=new Socket();
	         SocketAddress remoteAddr = new InetSocketAddress(Const.ionHost(),6667);
	         sock.connect(remoteAddr, 2000);
	         if (!sock.isConnected() ) {
	             return "0";
	         }
	         if (sock.isOutputShutdown()) {
	        	 return "0";
			}
	          dos= new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));

	          // Packet header followed by the full settings payload
	          dos.writeByte(0x5A);
	  		  dos.writeByte(0x14);
	  		  dos.writeByte(0x00);
	  		  dos.writeByte(0x00);
	  		  dos.writeByte(0x00);
	  		  dos.writeByte(0x52);

			  // Photo resolution and mode come from Setting, not wantSave, because this screen has
			  // no control for them; the byte after auto_rotate is always 0.
			  dos.writeByte(Setting.photo_resolution);	
			  dos.writeByte(Setting.photo_mode);	
			  dos.writeByte(wantSave.video_fhd_resolution);
			  dos.writeByte(wantSave.video_hd_resolution);
			  dos.writeByte(wantSave.general_tv_type);
			  dos.writeByte(wantSave.auto_power_down);
			  dos.writeByte(wantSave.auto_rotate);
			  dos.writeByte(0);	

			  // writeByte sends only the low 8 bits of each int, so any value above 255 is cut
			  // down.
			  dos.writeByte(wantSave.year);
			  dos.writeByte(wantSave.month);
			  dos.writeByte(wantSave.day);
			  dos.writeByte(wantSave.hour);
			  dos.writeByte(wantSave.min);
			  dos.writeByte(wantSave.sec);

	  	      dos.flush();
	  		  if (sock.isInputShutdown()) {
	  	      		return "0";
	  	      }
	  		  dis = new DataInputStream(sock.getInputStream());
	  		  
	  		  // Only the first byte is examined; if fewer than 15 bytes arrive the rest stay zero,
	  		  // and a read of -1 leaves reply[0] at 0.
	  		  byte[] reply = new byte[15];
	  		  dis.read(reply);
	  		  
	  		  String data[] = IonUtil.bytes2HexString(reply);
	  		  System.out.println("result[0]==" + data[0]);
	  		  if (data[0].equals("e1")) {
	  				result = "1";
	  			} else {
	  				result = "2";
	  			}
	  	    } catch (Exception e) {

	  	        e.printStackTrace();
	  	        result = "3";
	  	    } finally {
	  	        try {
	  	        	if(dos != null)
	  	        		dos.close();
	  	        	if (dis!=null) {
	  	        		dis.close();
					}
	  	        	if(sock != null)
	  	        		sock.close();
	  	        } catch (IOException e) {
	  	            e.printStackTrace();
	  	        }
	  	    }
	    return result;
	}
}
