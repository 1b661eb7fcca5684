/*
 * Adapter for the saved-camera list. addDeviceAll rebuilds the rows so that the connected camera
 * comes first, the other known cameras follow, and a "New Camera" row comes last. Type 1 entries
 * match the connected name directly, while type 2 entries are matched and shown through
 * CacheDataUtils.selectAP1ConnectName. The connectedFirst flag set during the rebuild tells
 * getView whether row 0 gets the status icon, and each row's type picks its leading icon.
 */
package com.melraren.snapcam.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraren.utils.CacheDataUtils;
import com.melraren.snapcam.utils.IONType;
import com.ion.ioncamera.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter  extends BaseAdapter {
    private final Context mContext;

    private final LayoutInflater mInflater;

    /**
     * Final and returned by getmDevices, so callers see the live list and can change it.
     */
    private final ArrayList<IONType> mDevices;

    // True when addDeviceAll found the connected device and put it first
    private boolean connectedFirst;

    public ArrayList<IONType> getmDevices() {
        return mDevices;
    }

    public DeviceAdapter (Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mDevices = new ArrayList<IONType>();
    }

    /**
     * Appends the entry without addDeviceAll's ordering or trailing row, and leaves connectedFirst
     * unchanged.
     */
    public void addDevice( int type , String name , String mac){
        mDevices.add(new IONType( type , name , mac));
    }

    // The connected device goes first, the others follow, then the "New Camera" entry
    public void addDeviceAll( List<IONType> info,String connectName) {
        mDevices.clear();
        int size = info.size();
        ArrayList<IONType> others = new ArrayList<IONType>();
        for( int i = 0 ; i < size ; i++){
            IONType  bleType = info.get(i);
            String name = bleType.getName();
            // Only types 1 and 2 are kept; an entry of any other type is left out of the list.
            if( bleType.getType() == 1){
                if(name.equals(connectName)){
                    mDevices.add(bleType);
                }else{
                    others.add(bleType);
                }
            }else if( bleType.getType()== 2){
                // Type 2 names are mapped before the comparison, so for these entries connectName
                // must equal the mapped name.
                if(CacheDataUtils.selectAP1ConnectName(mContext,name).equals(connectName)){
                    mDevices.add(bleType);
                }else{
                    others.add(bleType);
                }
            }
        }

        // Several entries can match, and all of them go first, but getView puts the status icon on
        // row 0 only.
        connectedFirst = mDevices.size() > 0;
        if(others.size() > 0 ){
            mDevices.addAll(others);
        }
        // This row is added even when info is empty, so getCount is at least 1 after this call.
        // Its type 0 and null MAC give it the add icon in getView.
        mDevices.add(new IONType(0 , "New Camera" , null));

    }

    public IONType getDevice(int position) {
        return position < mDevices.size() ? mDevices.get(position) : null;
    }

    public int getCount() {
        return mDevices.size();
    }

    public Object getItem(int position) {
        return mDevices.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.product_listitem, null);
            holder = new ViewHolder();
            holder.deviceStatus = (ImageView) convertView.findViewById(R.id.action);
            holder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        IONType product = mDevices.get(position);

        // Type 2 rows show the mapped name, the same value addDeviceAll compared.
        if(product.getType() == 2){
            holder.deviceName.setText(CacheDataUtils.selectAP1ConnectName(mContext,product.getName()));
        }else{
            holder.deviceName.setText(product.getName());
        }

        // Row 0 gets the status icon only when it is the connected device.
        if(position == 0 && connectedFirst){
            holder.deviceStatus.setVisibility(View.VISIBLE);
        }else{
            holder.deviceStatus.setVisibility(View.GONE);
        }

        Drawable productDrawable = null;

        // Case 2 falls into default, which only breaks, so type 2 keeps the airpro drawable. Type
        // 0 and any other type leave the drawable null.
        switch (product.getType()){
            case 1:

                 productDrawable = mContext.getResources()
                        .getDrawable(R.drawable.snapcam);


                break;
            case 2:
                productDrawable = mContext.getResources()
                        .getDrawable(R.drawable.airpro);
            default:

                break;

        }



        // setCompoundDrawables draws using the bounds set here, so each icon is sized to its
        // minimum width and height before it is attached.
        if(productDrawable != null){
            productDrawable.setBounds(0, 0,
                    productDrawable.getMinimumWidth(),
                    productDrawable.getMinimumHeight());
            holder.deviceName.setCompoundDrawables(productDrawable, null, null, null);
        }else{
            // A null drawable means the "New Camera" row or an unknown type, and either one gets
            // the add icon.
            Drawable addDrawable = mContext.getResources()
                    .getDrawable(R.drawable.add_camera);
            addDrawable.setBounds(0, 0,
                    addDrawable.getMinimumWidth(),
                    addDrawable.getMinimumHeight());
            holder.deviceName.setCompoundDrawables(addDrawable, null, null, null);
        }

        return convertView;
    }

    class ViewHolder {
        TextView  deviceName;
        ImageView deviceStatus;
    }

    class Product {
        public Product(String name , int status , String mac){
            this.name = name;
            this.status = status;
            this.mac = mac;
        }
        public String name;
        public int status;
        public String mac;
    }
}
