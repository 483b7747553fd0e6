/*
 * Paged history of body measurements, whose getParam builds the history URL with the current page
 * and fixed size 10. Each row fills nine indicator views from one BodyIndicators record and adds
 * status text and level for fat ratio, the organs indicator and BMI. setType decides whether the
 * weighing date is shown, and setClickAble decides whether indicators other than weight open
 * IndicatorInfoActivity. Both are read when a holder is created, so they must be set before rows
 * are built. Each clickable view carries its indicator number as tag, which the click handler
 * passes on.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.common.utils.TimeUtil;
import com.briroza.common.utils.Utils;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.BodyIndicators;
import com.briroza.nuskin.ui.activity.IndicatorInfoActivity;
import com.briroza.nuskin.ui.widget.BodyIndicatorsView;

public class BodyIndicatorsAdapter extends ListAdapter<BodyIndicators, BodyIndicatorsAdapter.ViewHolder> {

    /**
     * Values for setType; only TYPE_NO_DATE is checked, so any other value shows the date.
     */
    public static final int TYPE_NO_DATE = 10001;
    public static final int TYPE_WIDTH_DATE = 10002;

    /**
     * Read in the ViewHolder constructor, so changing it later leaves holders already created
     * unchanged.
     */
    private boolean isClickAble;
    private int mType = TYPE_NO_DATE;

    public BodyIndicatorsAdapter(Context mContext) {
        super(mContext);
    }

    public void setClickAble(boolean b) {
        isClickAble = b;
    }

    public void setType(int type) {
        mType = type;
    }

    @Override
    public String getParam() {
        // e.g. page 1 gives the history URL followed by ?pageNo=1&pageSize=10, using the page
        // counter from the base adapter.
        return Utils.plusString(Url.getHistoryData(), "?", "pageNo", "=", mPagerNumber, "&", "pageSize", "=", 10);
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_body_indicators, null);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        BodyIndicators bean = getItem(position);

        holder.weight.setValue(bean.getCurrentWeightString());

        holder.fatrate.setValue(bean.getFatRatioString());
        holder.fatrate.setStatus(bean.getFatRatioLevelDescription());
        holder.fatrate.setStatusLevel(bean.getFatRatioLevel());

        // The organs view shows the lactone value with its own level description and level.
        holder.organs.setValue(bean.getFormatLactoneString());
        holder.organs.setStatus(bean.getLactoneLevelDescription());
        holder.organs.setStatusLevel(bean.getLactoneLevel());

        holder.bone_rate.setValue(bean.getSkeletalRatioString());

        holder.muscle_rate.setValue(bean.getMuscleRatioString());

        holder.metabolic.setValue(bean.getMetabolism());

        holder.bmi.setValue(bean.getBmiString());
        holder.bmi.setStatus(bean.getBmiLevelDescription());
        holder.bmi.setStatusLevel(bean.getBmiLevel());

        holder.water.setValue(bean.getMoistureString());

        // Body age is a number, so it is turned into text here.
        holder.body_age.setValue(String.valueOf(bean.getBodyAge()));

        // The date is set even when its view is hidden, using the pattern in date_format.
        holder.date.setText(TimeUtil.format(bean.weighingDate, mContext.getString(R.string.date_format)));
    }

    public class ViewHolder extends ListAdapter.Holder implements View.OnClickListener {
        TextView date;
        BodyIndicatorsView weight;
        BodyIndicatorsView fatrate;
        BodyIndicatorsView organs;
        BodyIndicatorsView bone_rate;
        BodyIndicatorsView muscle_rate;
        BodyIndicatorsView metabolic;
        BodyIndicatorsView bmi;
        BodyIndicatorsView water;
        BodyIndicatorsView body_age;

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            date = (TextView) itemView.findViewById(R.id.date);
            // Date visibility is fixed per holder when it is created.
            if (mType == TYPE_NO_DATE) {
                date.setVisibility(View.GONE);
            } else {
                date.setVisibility(View.VISIBLE);
            }
            // each tag is the indicator type passed on to IndicatorInfoActivity
            weight = (BodyIndicatorsView) itemView.findViewById(R.id.weight);
            // Weight is disabled and never gets a listener, so it cannot open the detail screen.
            weight.setTag(1);
            weight.setEnabled(false);
            fatrate = (BodyIndicatorsView) itemView.findViewById(R.id.fatrate);
            fatrate.setTag(2);
            // With isClickAble false the listener is cleared, so these views ignore taps.
            fatrate.setOnClickListener(isClickAble ? this : null);
            organs = (BodyIndicatorsView) itemView.findViewById(R.id.organs);
            organs.setTag(3);
            organs.setOnClickListener(isClickAble ? this : null);
            bone_rate = (BodyIndicatorsView) itemView.findViewById(R.id.bone_rate);
            bone_rate.setTag(4);
            bone_rate.setOnClickListener(isClickAble ? this : null);
            muscle_rate = (BodyIndicatorsView) itemView.findViewById(R.id.muscle_rate);
            muscle_rate.setTag(5);
            muscle_rate.setOnClickListener(isClickAble ? this : null);
            metabolic = (BodyIndicatorsView) itemView.findViewById(R.id.metabolic);
            metabolic.setTag(6);
            metabolic.setOnClickListener(isClickAble ? this : null);
            bmi = (BodyIndicatorsView) itemView.findViewById(R.id.bmi);
            bmi.setTag(7);
            bmi.setOnClickListener(isClickAble ? this : null);
            water = (BodyIndicatorsView) itemView.findViewById(R.id.water);
            water.setTag(8);
            water.setOnClickListener(isClickAble ? this : null);
            body_age = (BodyIndicatorsView) itemView.findViewById(R.id.body_age);
            body_age.setTag(9);
            body_age.setOnClickListener(isClickAble ? this : null);
        }

        @Override
        public void onClick(View v) {
            // The tag set in the constructor, 2 to 9 here since weight has no listener, becomes
            // activity_type.
            int type = (int) v.getTag();
            BodyIndicatorsView view = (BodyIndicatorsView) v;
            Intent skip = new Intent(mContext, IndicatorInfoActivity.class);
            skip.putExtra("activity_type", type);
            // The view's own type string is passed as the title.
            skip.putExtra("key_title", view.getType());
            mContext.startActivity(skip);
        }
    }
}
