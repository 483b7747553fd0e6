/*
 * Binds Sport entries into rows of title, duration and calorie text, formatting the last two
 * through string resources.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Sport;

/**
 * Sport entries: name, minutes and kcal. The step entry (type 100) comes from the wristband and
 * shows its kcal only.
 */
public class SportRecordAdapter extends ListAdapter<Sport, SportRecordAdapter.ViewHolder> {

    public SportRecordAdapter(Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_sport_record, null);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        Sport sport = getItem(position);
        // The Sport builds its own title, given this view's text size in pixels.
        holder.title.setText(sport.getFormatTitle(holder.title.getTextSize()));
        if (sport.sportsType == Sport.Configure.TYPE_STEP) {
            // INVISIBLE, not GONE, so the time view still takes its space in the row.
            holder.time.setVisibility(View.INVISIBLE);
        } else {
            // Visibility is set in both branches, so a holder bound earlier to a step entry does
            // not keep its time hidden.
            holder.time.setVisibility(View.VISIBLE);
            // The minutes go in boxed as an Integer format argument.
            holder.time.setText(mContext.getString(R.string.link_to_min,
                    Integer.valueOf(sport.getTimeContinued())));
        }
        holder.kcal.setText(mContext.getString(R.string.link_to_kcal, sport.getCalorie()));
    }

    public class ViewHolder extends ListAdapter.Holder {
        TextView title;
        TextView time;
        TextView kcal;

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            title = (TextView) itemView.findViewById(R.id.sport_record_title);
            time = (TextView) itemView.findViewById(R.id.sport_record_time);
            kcal = (TextView) itemView.findViewById(R.id.sport_record_kcal);
        }
    }
}
