/*
 * Keeps the list of wristbands keyed by address: plusOneData skips addresses already present, and
 * setFirstDate moves a band to the top, replacing its older row. Binding shows the band's display
 * name, or the unknown-device label when it has no name, beside a status text picked from the
 * WristbandManager status constants.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.nuskin.R;
import com.briroza.nuskin.manager.WristbandManager;
import com.briroza.nuskin.model.Wristband;

import java.util.Iterator;

/**
 * Wristbands found by the scan, each once, with its connection status (1 connected, 2
 * connecting, 3 not connected).
 */
public class WristbandListAdapter extends ListAdapter<Wristband, WristbandListAdapter.ViewHolder> {

    public WristbandListAdapter(Context context) {
        super(context);
    }

    /**
     * A scan reports the same band many times; a band already listed is not added again.
     */
    @Override
    public void plusOneData(Wristband wristband) {
        // Linear scan over the current rows; TextUtils.equals also counts two null addresses as
        // equal.
        for (Wristband item : mData) {
            if (TextUtils.equals(item.getAddress(), wristband.getAddress())) {
                return;
            }
        }
        super.plusOneData(wristband);
    }

    /**
     * Puts the band first, in place of any row with the same address.
     */
    public void setFirstDate(Wristband wristband) {
        // The iterator allows removal during the loop, and every row with that address is removed,
        // not only the first.
        Iterator<Wristband> iterator = mData.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(iterator.next().getAddress(), wristband.getAddress())) {
                iterator.remove();
            }
        }
        // Inserted even when nothing was removed, so a new address makes the list one longer.
        mData.add(0, wristband);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_wristband_list, null);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        Wristband wristband = getItem(position);
        // A null or empty name falls back to the label; otherwise getShowName is shown, not the
        // raw name.
        if (TextUtils.isEmpty(wristband.getName())) {
            holder.name.setText(R.string.unknown_device);
        } else {
            holder.name.setText(wristband.getShowName());
        }
        switch (wristband.getStatus()) {
            case WristbandManager.STATUS_CONNECTED:
                holder.status.setText(R.string.ui_wristband_connected);
                break;
            case WristbandManager.STATUS_CONNECTING:
                holder.status.setText(R.string.ui_wristband_connecting);
                break;
            // Not connected and any other status set empty text, so no earlier status stays shown.
            default:
                holder.status.setText("");
                break;
        }
    }

    public class ViewHolder extends ListAdapter.Holder {
        TextView name;
        TextView status;

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            name = (TextView) itemView.findViewById(R.id.wristband_name);
            status = (TextView) itemView.findViewById(R.id.wristband_status);
        }
    }
}
