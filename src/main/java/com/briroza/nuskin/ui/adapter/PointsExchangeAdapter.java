/*
 * Shows a paged list of gifts that can be bought with points, and opens an exchange dialog for the
 * gift whose button is tapped. Each bound row stores its Gift as the exchange button's tag, and
 * the holder's click handler reads that tag to build the dialog. The adapter keeps the dialog it
 * opened in a shared field and listens for its dismissal to clear that field. As a result,
 * getDialog returns the dialog while it is on screen and null otherwise.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.briroza.common.adapter.ListAdapter;
import com.briroza.common.utils.TextViewUtils;
import com.briroza.common.utils.Utils;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Gift;
import com.briroza.nuskin.ui.widget.dialog.ExchangePointDialog;

public class PointsExchangeAdapter extends ListAdapter<Gift, PointsExchangeAdapter.ViewHolder> implements DialogInterface.OnDismissListener {

    private ExchangePointDialog mDialog;

    public PointsExchangeAdapter(Context context) {
        super(context);
    }

    /**
     * Builds the request body for one page as a JSON string, such as {"pageNo":2,"pageSize":10}.
     * The page number comes from the base adapter's counter and the page size is fixed at 10.
     */
    @Override
    public String getParam() {
        JSONObject json = new JSONObject();
        json.put("pageNo", getPagerNumber());
        json.put("pageSize", 10);
        return json.toString();
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_exchange_points, null);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        Gift gift = getItem(position);

        Glide.with(mContext).load(gift.mediumImgurl).placeholder(R.drawable.about).into(holder.photo);
        holder.title.setText(gift.name);
        holder.number.setText(mContext.getString(R.string.link_no, gift.num));
        holder.date.setText(gift.getExchangePeriod(mContext));

        bindPoint(holder.point, gift.exchangePoint);

        holder.detail.setText(gift.description);

        // The click handler reads the gift from this tag. Because of that, a recycled row always
        // opens the gift it currently shows.
        holder.exchange.setTag(gift);

    }

    /**
     * Appends the point value to the localized prefix and colours only the appended part. The span
     * runs from the prefix length to the end, so a prefix of 8 characters plus "300" colours
     * characters 8 to 11.
     */
    private void bindPoint(TextView view, String data) {
        String tip = mContext.getString(R.string.tip_exchange_point);
        String point = Utils.plusString(tip, data);
        SpannableString span = TextViewUtils.getForegroundColorSpan(point, tip.length(), point.length(), 0XFFEF8936);
        view.setText(span);
    }

    public class ViewHolder extends ListAdapter.Holder implements View.OnClickListener {

        ImageView photo;                                //图片
        TextView title;                                 //标题
        TextView number;                                //编号
        TextView date;                                  //日期
        TextView point;                                 //积分
        TextView detail;                                //详情
        TextView exchange;                              //兑换

        public ViewHolder(View view, int viewType) {
            super(view, viewType);
            photo = (ImageView) view.findViewById(R.id.photo);
            title = (TextView) view.findViewById(R.id.title);
            number = (TextView) view.findViewById(R.id.number);
            date = (TextView) view.findViewById(R.id.date);
            point = (TextView) view.findViewById(R.id.point);
            point = (TextView) view.findViewById(R.id.point);
            detail = (TextView) view.findViewById(R.id.detail);
            exchange = (TextView) view.findViewById(R.id.exchange);

            exchange.setOnClickListener(this);

        }

        /**
         * Each tap builds a new dialog and overwrites mDialog, so only the most recently opened
         * dialog stays reachable through getDialog.
         */
        @Override
        public void onClick(View v) {
            Gift gift = (Gift) v.getTag();
            mDialog = new ExchangePointDialog(mContext);
            mDialog.setGift(gift);
            mDialog.setOnDismissListener(PointsExchangeAdapter.this);
            mDialog.show();

        }
    }

    /**
     * Called when the dialog closes; clearing the field keeps getDialog from returning a dismissed
     * dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        mDialog = null;
    }

    /**
     * Returns the open dialog, or null if no dialog has been shown yet or the last one was
     * dismissed.
     */
    public ExchangePointDialog getDialog() {
        return mDialog;
    }
}
