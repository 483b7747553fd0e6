/*
 * Shows a paged ranking with a podium header on top and plain rows below it. Row 0 is the header
 * and shows the first three entries of the data list. Row n (n ≥ 1) shows entry n+2, so the list
 * has two rows fewer than entries but never fewer than one. mType selects both the value displayed
 * for each person and the value icon. It has to be set before body rows are created, because each
 * holder picks its icon once, in its constructor.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.common.utils.Utils;
import com.briroza.common.utils.glide.GlideUtils;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Ranking;
import com.briroza.nuskin.ui.activity.RankingsActivty;
import com.briroza.nuskin.ui.widget.RankingPeople;

public class RankingAdapter extends ListAdapter<Ranking, RankingAdapter.ViewHolder> {

    /**
     * Ranking category; it is compared with the RankingsActivty type constants and passed to
     * Ranking.getValue.
     */
    private int mType;

    public RankingAdapter(Context context) {
        super(context);
        // Paging starts at 1 here, and resetPagerNumber returns to 1 as well.
        mPagerNumber = 1;
    }

    @Override
    public void resetPagerNumber() {
        mPagerNumber = 1;
    }

    public void setType(int type) {
        mType = type;
    }

    /**
     * Three podium entries share one header row. With 10 entries this gives 8 rows: the header,
     * then entries 3 to 9. With 0 to 3 entries only the header remains.
     */
    @Override
    public int getCount() {
        return Math.max(1, mData.size() - 2);
    }

    public int getRealCount() {
        return mData.size();
    }

    /**
     * Unlike the other adapters, this builds a query string: for page 2 it appends
     * "?pageNo=2&pageSize=10" to getUrl().
     */
    @Override
    public String getParam() {
        return Utils.plusString(getUrl(), "?pageNo=", getPagerNumber(), "&pageSize=10");
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {

        View view;
        if (viewType == 0) {
            view = mLayoutInflater.inflate(R.layout.item_ranking_header, null);
        } else {
            view = mLayoutInflater.inflate(R.layout.item_ranking, null);
        }
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {

        if (viewType == 0) {
            bindHeader(holder);
        } else {
            bindBody(holder, position);
        }
    }

    /**
     * Shows as many podium slots as there are entries and sets every slot either visible or
     * invisible. A recycled header therefore never keeps slots from an earlier bind.
     */
    private void bindHeader(ViewHolder holder) {
        int size = getRealCount();

        if (size >= 3) {
            Ranking number1 = mData.get(0);
            Ranking number2 = mData.get(1);
            Ranking number3 = mData.get(2);
            bindPodiumMember(holder.number1, number1);
            bindPodiumMember(holder.number2, number2);
            bindPodiumMember(holder.number3, number3);
        } else if (size == 2) {
            Ranking number1 = mData.get(0);
            Ranking number2 = mData.get(1);
            bindPodiumMember(holder.number1, number1);
            bindPodiumMember(holder.number2, number2);
            holder.number3.setVisibility(View.INVISIBLE);
        } else if (size == 1) {
            Ranking number1 = mData.get(0);
            bindPodiumMember(holder.number1, number1);
            holder.number2.setVisibility(View.INVISIBLE);
            holder.number3.setVisibility(View.INVISIBLE);
        } else {
            holder.number1.setVisibility(View.INVISIBLE);
            holder.number2.setVisibility(View.INVISIBLE);
            holder.number3.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Makes the slot visible again in case an earlier bind with fewer entries had hidden it.
     */
    private void bindPodiumMember(RankingPeople people, Ranking ranking) {
        people.setVisibility(View.VISIBLE);
        people.setName(ranking.userName);
        people.setValue(ranking.getValue(mType));
        GlideUtils.loadHeader(mContext, ranking.headPic, people.getHeader());
    }

    /**
     * The offset of 2 skips the podium entries; the displayed rank is position+3, so row 1 shows
     * entry 3 as rank 4.
     */
    private void bindBody(ViewHolder holder, int position) {
        Ranking ranking = mData.get(position + 2);
        holder.ranking.setText(String.valueOf(position + 3));
        GlideUtils.loadHeader(mContext, ranking.headPic, holder.header);
        holder.name.setText(ranking.userName);
        holder.value.setText(ranking.getValue(mType));
    }

    // first row shows the top three, the rest are plain rows
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    public class ViewHolder extends ListAdapter.Holder {

        RankingPeople number1;
        RankingPeople number2;
        RankingPeople number3;

        TextView ranking;
        ImageView header;
        TextView name;
        TextView value;

        public ViewHolder(View view, int viewType) {
            super(view, viewType);

            if (viewType == 0) {
                createHeader(view);
            } else {
                createBody(view);
            }
        }

        private void createHeader(View view) {
            number1 = (RankingPeople) view.findViewById(R.id.number_1);
            number2 = (RankingPeople) view.findViewById(R.id.number_2);
            number3 = (RankingPeople) view.findViewById(R.id.number_3);
        }

        private void createBody(View view) {
            ranking = (TextView) view.findViewById(R.id.ranking);
            header = (ImageView) view.findViewById(R.id.header);
            name = (TextView) view.findViewById(R.id.name);
            value = (TextView) view.findViewById(R.id.value);

            value.setCompoundDrawablesWithIntrinsicBounds(getDrawable(), null, null, null);
        }

        /**
         * Picks the value icon from the current type. Any type other than the fat and points types
         * falls back to the step icon.
         */
        private Drawable getDrawable() {
            if (mType == RankingsActivty.TYPE_FAT) {
                return mContext.getResources().getDrawable(R.drawable.icon_jianzhi);
            } else if (mType == RankingsActivty.TYPE_JIFEN) {
                return mContext.getResources().getDrawable(R.drawable.icon_rangking_jifen);
            } else {
                return mContext.getResources().getDrawable(R.drawable.icon_bushu);
            }
        }
    }
}
