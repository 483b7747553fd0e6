/*
 * Lists Bluetooth devices, showing each by its name followed by a short suffix built from its
 * hardware address. A device with an empty name shows an unknown-device label instead. getShowName
 * joins the name with getFlag's suffix through Utils.plusString.
 */
package com.briroza.nuskin.ui.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.common.utils.Utils;
import com.briroza.nuskin.R;

public class LeDeviceListAdapter extends ListAdapter<BluetoothDevice, LeDeviceListAdapter.ViewHolder> {

    public LeDeviceListAdapter(Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_device,null);
        return new ViewHolder(view,viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        // Only the name is checked for emptiness, and a nameless device shows the fixed label
        // without the address suffix.
        BluetoothDevice item = getItem(position);
        if(TextUtils.isEmpty(item.getName())){
            holder.name.setText(R.string.unknown_device);
        } else {
            holder.name.setText(getShowName(item));
        }
    }

    /**
     * Returns "" when the device reports no address.
     */
    public String getFlag(BluetoothDevice device){
        String address = device.getAddress();
        if(TextUtils.isEmpty(address)){
            return "";
        }
        // last two octets of the address, e.g. "(EEFF)"
        String[] splt = address.split(":");
        // Any address containing at least one colon takes its last two parts. One with no colon
        // splits into a single part and goes to Utils.plusString with the brackets instead.
        int length = splt.length;
        String sub;
        if(length>=2){
            sub = "(" + splt[length - 2] + splt[length - 1] + ")";
        } else {
            sub = Utils.plusString("(", splt, ")");
        }
        return sub;
    }

    public String getShowName(BluetoothDevice device){
        return Utils.plusString(device.getName(),getFlag(device));
    }

    public class ViewHolder extends ListAdapter.Holder {

        TextView name;

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            name = (TextView) itemView.findViewById(R.id.txt_device_name);
        }
    }
}
