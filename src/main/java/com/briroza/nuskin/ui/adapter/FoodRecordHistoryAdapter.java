/*
 * Shows a paged history of daily food records, one row per day with three meal sections
 * (breakfast, launch and dinner). Each section lists a time, four intake amounts, four cooking
 * types and a signed marker. getParam builds the request URL for the next page, choosing the
 * user's own records or another user's records by mAdapterType and mAuthId. onBindViewHolder
 * copies a record into the row and stores each meal's photo URL as a view tag, showing an arrow
 * only when a URL exists. The holder's click handler reads that tag back to open
 * ShowPhotoActivity, so a section can open a photo only after it has been bound.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.common.widget.ImageTextView;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.FoodRecordHistory;
import com.briroza.nuskin.ui.activity.ShowPhotoActivity;

public class FoodRecordHistoryAdapter extends ListAdapter<FoodRecordHistory, FoodRecordHistoryAdapter.ViewHolder> {

    /**
     * Only compared against 1 in getParam. The default 0, like any other value, selects the friend
     * request, so a screen showing its own records must call setAdapterType(1) before the first
     * page loads.
     */
    private int mAdapterType;

    /**
     * Appended unchanged as moduleUserId in the friend URL, so it must be set before a type other
     * than 1 loads a page.
     */
    private String mAuthId;

    public FoodRecordHistoryAdapter(Context context) {
        super(context);
    }

    public void setAdapterType(int type){
        this.mAdapterType = type;
    }

    public void setAuthId(String authId) {
        this.mAuthId = authId;
    }

    @Override
    public String getParam() {
        String url;
        // type 1: own records, otherwise a friend's records
        if(mAdapterType==1){
            // Example: with mPagerNumber at 3, the own-record request is getFoodRecord() followed
            // by ?pageNo=3&pageSize=10. The page size is fixed at 10 in both branches.
            url = Url.getFoodRecord() +"?pageNo=" + mPagerNumber + "&pageSize=10";
        } else {
            // The friend branch adds moduleUserId after pageSize, giving
            // ...&pageSize=10&moduleUserId= followed by mAuthId verbatim, with no URL encoding.
            url  = Url.getFriendFoodRecord() +"?pageNo=" + mPagerNumber + "&pageSize=10&moduleUserId="+mAuthId;
        }
        return url;
    }

    @Override
    public FoodRecordHistoryAdapter.ViewHolder onCreateViewHolder(int position, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_food_record_history, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FoodRecordHistoryAdapter.ViewHolder holder, int position, int viewType) {
        // getItem(position) is used directly because this adapter adds no header or footer rows,
        // so the list position equals the data index.
        FoodRecordHistory item = getItem(position);
        // Every field comes from item.getFood(). Getters suffixed 1, 2 and 3 feed the breakfast,
        // launch and dinner sections respectively, and the Cook getters fill the type label beside
        // each amount.
        holder.date.setText(item.getDate());
        holder.breakfastTime.setText(item.getFood().getRecordTime1());
        holder.breakfastRiceIntake.setText(item.getFood().getCorn1());
        holder.breakfastFruitIntake.setText(item.getFood().getFruit1());
        holder.breakfastEggIntake.setText(item.getFood().getNonMeat1());
        holder.breakfastMeatIntake.setText(item.getFood().getMeat1());
        holder.beakfastRiceType.setText(item.getFood().getCornCook1());
        holder.breakfastFruitType.setText(item.getFood().getFruitCook1());
        holder.breakfastEggType.setText(item.getFood().getNonMeatCook1());
        holder.breakfastMeatType.setText(item.getFood().getMeatCook1());
        // The getter's int goes straight into setVisibility, so the record must supply one of
        // View.VISIBLE, View.INVISIBLE or View.GONE for the signed marker.
        holder.breakfastSign.setVisibility(item.getFood().getBreakfastSigned());

        holder.launchTime.setText(item.getFood().getRecordTime2());
        holder.launchRiceIntake.setText(item.getFood().getCorn2());
        holder.launchFruitIntake.setText(item.getFood().getFruit2());
        holder.launchEggIntake.setText(item.getFood().getNonMeat2());
        holder.launchMeatIntake.setText(item.getFood().getMeat2());
        holder.launchRiceType.setText(item.getFood().getCornCook2());
        holder.launchFruitType.setText(item.getFood().getFruitCook2());
        holder.launchEggType.setText(item.getFood().getNonMeatCook2());
        holder.launchMeatType.setText(item.getFood().getMeatCook2());
        holder.lunchSign.setVisibility(item.getFood().getLunchSigned());

        holder.dinnerTime.setText(item.getFood().getRecordTime3());
        holder.dinnerRiceIntake.setText(item.getFood().getCorn3());
        holder.dinnerFruitIntake.setText(item.getFood().getFruit3());
        holder.dinnerEggIntake.setText(item.getFood().getNonMeat3());
        holder.dinnerMeatIntake.setText(item.getFood().getMeat3());
        holder.dinnerRiceType.setText(item.getFood().getCornCook3());
        holder.dinnerFruitType.setText(item.getFood().getFruitCook3());
        holder.dinnerEggType.setText(item.getFood().getNonMeatCook3());
        holder.dinnerMeatType.setText(item.getFood().getMeatCook3());
        holder.dinnerSign.setVisibility(item.getFood().getDinnerSigned());

        // Each meal writes its tag on both branches. When a holder is bound again for another
        // record, an empty string then replaces the previous URL instead of leaving a stale photo
        // link. TextUtils.isEmpty treats null and "" alike, so either one hides the arrow.
        if(TextUtils.isEmpty(item.getFood().getImgUrl1())){
            holder.breakfastArrow.setVisibility(View.GONE);
            holder.llBreakfast.setTag(R.id.tag_1,"");
        } else {
            holder.breakfastArrow.setVisibility(View.VISIBLE);
            holder.llBreakfast.setTag(R.id.tag_1,item.getFood().getImgUrl1());
        }

        if(TextUtils.isEmpty(item.getFood().getImgUrl2())){
            holder.launchArrow.setVisibility(View.GONE);
            holder.llLaunch.setTag(R.id.tag_1,"");
        } else {
            holder.launchArrow.setVisibility(View.VISIBLE);
            holder.llLaunch.setTag(R.id.tag_1,item.getFood().getImgUrl2());
        }

        if(TextUtils.isEmpty(item.getFood().getImgUrl3())){
            holder.dinnerArrow.setVisibility(View.GONE);
            holder.llDinner.setTag(R.id.tag_1,"");
        } else {
            holder.dinnerArrow.setVisibility(View.VISIBLE);
            holder.llDinner.setTag(R.id.tag_1,item.getFood().getImgUrl3());
        }
    }

    /**
     * Holds the row's views, looked up once in the constructor, and handles taps on the three meal
     * sections. It uses mContext from the enclosing adapter to start activities.
     */
    public class ViewHolder extends ListAdapter.Holder implements View.OnClickListener {

        ImageTextView date;

        TextView breakfastTime;
        TextView breakfastRiceIntake;
        TextView beakfastRiceType;
        TextView breakfastFruitIntake;
        TextView breakfastFruitType;
        TextView breakfastEggIntake;
        TextView breakfastEggType;
        TextView breakfastMeatIntake;
        TextView breakfastMeatType;

        TextView launchTime;
        TextView launchRiceIntake;
        TextView launchRiceType;
        TextView launchFruitIntake;
        TextView launchFruitType;
        TextView launchEggIntake;
        TextView launchEggType;
        TextView launchMeatIntake;
        TextView launchMeatType;

        TextView dinnerTime;
        TextView dinnerRiceIntake;
        TextView dinnerRiceType;
        TextView dinnerFruitIntake;
        TextView dinnerFruitType;
        TextView dinnerEggIntake;
        TextView dinnerEggType;
        TextView dinnerMeatIntake;
        TextView dinnerMeatType;

        ImageView breakfastArrow;
        ImageView launchArrow;
        ImageView dinnerArrow;

        ImageView breakfastSign;
        ImageView lunchSign;
        ImageView dinnerSign;

        LinearLayout llBreakfast;
        LinearLayout llLaunch;
        LinearLayout llDinner;

        public ViewHolder(View itemView) {
            // The view type is fixed at 1 because every row of this adapter uses the same layout.
            super(itemView, 1);
            date = (ImageTextView) itemView.findViewById(R.id.tv_date);
            breakfastTime = (TextView) itemView.findViewById(R.id.breakfast_time);
            breakfastRiceIntake = (TextView) itemView.findViewById(R.id.tv_breakfast_rice_num);
            beakfastRiceType = (TextView) itemView.findViewById(R.id.tv_breakfast_rice_type);
            breakfastFruitIntake = (TextView) itemView.findViewById(R.id.tv_breakfast_fruit_num);
            breakfastFruitType = (TextView) itemView.findViewById(R.id.tv_breakfast_fruit_type);
            breakfastEggIntake = (TextView) itemView.findViewById(R.id.tv_breakfast_egg_num);
            breakfastEggType = (TextView) itemView.findViewById(R.id.tv_breakfast_egg_type);
            breakfastMeatIntake = (TextView) itemView.findViewById(R.id.tv_breakfast_meat_num);
            breakfastMeatType = (TextView) itemView.findViewById(R.id.tv_breakfast_meat_type);

            launchTime = (TextView) itemView.findViewById(R.id.launch_time);
            launchRiceIntake = (TextView) itemView.findViewById(R.id.tv_launch_rice_num);
            launchRiceType = (TextView) itemView.findViewById(R.id.tv_launch_rice_type);
            launchFruitIntake = (TextView) itemView.findViewById(R.id.tv_launch_fruit_num);
            launchFruitType = (TextView) itemView.findViewById(R.id.tv_launch_fruit_type);
            launchEggIntake = (TextView) itemView.findViewById(R.id.tv_launch_egg_num);
            launchEggType = (TextView) itemView.findViewById(R.id.tv_launch_egg_type);
            launchMeatIntake = (TextView) itemView.findViewById(R.id.tv_launch_meat_num);
            launchMeatType = (TextView) itemView.findViewById(R.id.tv_launch_meat_type);

            dinnerTime = (TextView) itemView.findViewById(R.id.dinner_time);
            dinnerRiceIntake = (TextView) itemView.findViewById(R.id.tv_dinner_rice_num);
            dinnerRiceType = (TextView) itemView.findViewById(R.id.tv_dinner_rice_type);
            dinnerFruitIntake = (TextView) itemView.findViewById(R.id.tv_dinner_fruit_num);
            dinnerFruitType = (TextView) itemView.findViewById(R.id.tv_dinner_fruit_type);
            dinnerEggIntake = (TextView) itemView.findViewById(R.id.tv_dinner_egg_num);
            dinnerEggType = (TextView) itemView.findViewById(R.id.tv_dinner_egg_type);
            dinnerMeatIntake = (TextView) itemView.findViewById(R.id.tv_dinner_meat_num);
            dinnerMeatType = (TextView) itemView.findViewById(R.id.tv_dinner_meat_type);

            breakfastArrow = (ImageView) itemView.findViewById(R.id.iv_breakfast_arrow);
            launchArrow = (ImageView) itemView.findViewById(R.id.iv_launch_arrow);
            dinnerArrow = (ImageView) itemView.findViewById(R.id.iv_dinner_arrow);

            breakfastSign = (ImageView) itemView.findViewById(R.id.breakfast_sign);
            lunchSign = (ImageView) itemView.findViewById(R.id.lunch_sign);
            dinnerSign = (ImageView) itemView.findViewById(R.id.dinner_sign);

            llBreakfast = (LinearLayout) itemView.findViewById(R.id.ll_breakfast);
            llLaunch = (LinearLayout) itemView.findViewById(R.id.ll_launch);
            llDinner = (LinearLayout) itemView.findViewById(R.id.ll_dinner);

            // The holder itself listens to all three sections, and onClick tells them apart by
            // view id.
            llBreakfast.setOnClickListener(this);
            llLaunch.setOnClickListener(this);
            llDinner.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Each section opens a photo only when its arrow isShown(). That is false whenever
            // onBindViewHolder hid the arrow for an empty URL, so sections without a photo ignore
            // taps.
            switch (v.getId()){
                case R.id.ll_breakfast :
                    if(breakfastArrow.isShown()){
                        // The tag set in onBindViewHolder under R.id.tag_1 holds the single URL
                        // for this meal. It is wrapped in a one-element array and sent as
                        // photo_url, with photo_position 0, the only valid index in that array.
                        String path = (String) v.getTag(R.id.tag_1);
                        String[] paths = {path};
                        Intent it = new Intent();
                        it.setClass(mContext, ShowPhotoActivity.class);
                        it.putExtra("photo_position", 0);
                        it.putExtra("photo_url", paths);
                        mContext.startActivity(it);
                    }
                    break;
                case R.id.ll_launch :
                    if(launchArrow.isShown()){
                        // Same steps as the breakfast case, reading the tag stored on the launch
                        // section.
                        String path = (String) v.getTag(R.id.tag_1);
                        String[] paths = {path};
                        Intent it = new Intent();
                        it.setClass(mContext, ShowPhotoActivity.class);
                        it.putExtra("photo_position", 0);
                        it.putExtra("photo_url", paths);
                        mContext.startActivity(it);
                    }
                    break;
                case R.id.ll_dinner :
                    if(dinnerArrow.isShown()){
                        // Same steps again, using the dinner section's tag and arrow.
                        String path = (String) v.getTag(R.id.tag_1);
                        String[] paths = {path};
                        Intent it = new Intent();
                        it.setClass(mContext, ShowPhotoActivity.class);
                        it.putExtra("photo_position", 0);
                        it.putExtra("photo_url", paths);
                        mContext.startActivity(it);
                    }
                    break;
            }
        }
    }
}
