/*
 * Shows report reasons as check boxes and keeps a list of the ids of the reasons the user has
 * checked. The checked state lives on each Report. The listener updates the model and the id list
 * only when the new state differs from the model's. getIds returns the live list, which keeps
 * changing as the user checks and unchecks reasons.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Report;

import java.util.ArrayList;
import java.util.List;

public class ReportAdapter extends ListAdapter<Report, ReportAdapter.ViewHolder> {
    /**
     * Ids in the order they were checked; an id is added on check and removed on uncheck.
     */
    private List<String> ids = new ArrayList<>();

    public ReportAdapter(Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_report_dialog, null);
        return new ReportAdapter.ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int type) {
        Report info = getItem(position);
        holder.cate.setText(info.remarks);
        // The tag has to be set before setChecked, because setChecked can fire the listener, and
        // the listener reads the Report from this tag.
        holder.cate.setTag(info);
        holder.cate.setChecked(info.isChecked);
    }

    public class ViewHolder extends ListAdapter.Holder implements CompoundButton.OnCheckedChangeListener {

        CheckBox cate;

        public ViewHolder(View view, int viewType) {
            super(view, viewType);
            cate = (CheckBox) view.findViewById(R.id.cate);
            cate.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Report info = (Report) buttonView.getTag();
            // A recycled row rebinding an item restores the item's own state, already counted.
            if (info.isChecked == isChecked) {
                return;
            }
            info.isChecked = isChecked;

            if (isChecked) {
                ids.add(info.id);
            } else {
                ids.remove(info.id);
            }
        }
    }

    public List<String> getIds() {
        return ids;
    }
}
