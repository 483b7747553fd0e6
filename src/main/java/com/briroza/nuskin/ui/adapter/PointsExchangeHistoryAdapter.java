/*
 * Lists the user's past gift exchanges one page at a time. Each row shows the gift, whether it has
 * been collected, and a breakdown of points before, spent and after. In a row, the receive button
 * opens a confirmation dialog, and the cancel button asks for confirmation and then posts a cancel
 * request. A successful cancel removes that record from the adapter's data. Whether the cancel
 * button can appear at all depends on the area, which is read once in the constructor. Changing
 * the area later therefore has no effect on an adapter that already exists.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.briroza.common.adapter.ListAdapter;
import com.briroza.common.utils.TextViewUtils;
import com.briroza.common.utils.Utils;
import com.briroza.common.widget.YToast;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.model.Area;
import com.briroza.nuskin.model.Gift;
import com.briroza.nuskin.ui.widget.dialog.EnsureReceiveDialog;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

public class PointsExchangeHistoryAdapter extends ListAdapter<Gift, PointsExchangeHistoryAdapter.ViewHolder> {

    /**
     * Shared by every row; it holds the spinner of the cancel request that was started most
     * recently.
     */
    private LoadingDialog mLoadingDialog;
    private boolean isMainland;

    public PointsExchangeHistoryAdapter(Context context) {
        super(context);
        // area id 1 is mainland
        isMainland = AreaManager.getInstance(context).getAreaId() == Area.Key.MAINLAND;
    }

    /**
     * Same paging body as the exchange list: the current page number and a fixed page size of 10,
     * serialized as JSON.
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
        View view = mLayoutInflater.inflate(R.layout.item_exchange_points_history, null);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        Gift gift = getItem(position);

        Glide.with(mContext).load(gift.mediumImgurl).placeholder(R.drawable.about).into(holder.photo);
        holder.title.setText(gift.goodname);
        holder.number.setText(mContext.getString(R.string.link_no, gift.goodnum));
        bindState(holder, gift);

        bindPoint(holder, gift);
        holder.date.setText(gift.getExchangeDate(mContext));
        holder.count.setText(mContext.getString(R.string.link_gift_count, gift.goodsNum));
        holder.store.setText(gift.storename);
        holder.address.setText(gift.address);

        // The receive click handler takes its gift from this tag; the cancel button gets its tag
        // inside bindState.
        holder.getGift.setTag(gift);

    }

    private void bindPoint(ViewHolder holder, Gift gift) {
        String tip = mContext.getString(R.string.tip_exchange_point);
        String point = Utils.plusString(tip, gift.exchangePoint);
        SpannableString span = TextViewUtils.getForegroundColorSpan(point, tip.length(), point.length(), 0XFFEF8936);
        holder.point.setText(span);

        // Both getters must return decimal integer strings, otherwise Integer.valueOf throws.
        // Example: exchange point "200", quantity "3" and a surplus of 1000 give consume 600 and
        // old 1600, so the balance before the exchange is rebuilt from the balance after it.
        int consume = Integer.valueOf(gift.getExchangePoint())*Integer.valueOf(gift.getGoodsNum());
        int old = gift.getSurplusPoint()+consume;

        holder.oldPoint.setText(mContext.getString(R.string.link_old_point, old));
        holder.consumePoint.setText(mContext.getString(R.string.link_consume_point, consume));
        holder.surplusPoint.setText(mContext.getString(R.string.link_surplus_point, gift.surplusPoint));

    }

    /**
     * Sets the visibility of both pickDate and cancelExchange in both branches. A recycled row
     * would otherwise keep these states from a gift it showed earlier.
     */
    private void bindState(ViewHolder holder, Gift gift) {
        holder.getGift.setText(gift.remarks);

        holder.cancelExchange.setTag(gift);

        String state;
        // Status 1 counts as collected: it shows the pick-up date and hides cancel. Every other
        // status, including unexpected values, counts as not yet collected.
        if (gift.status == 1) {
            state = mContext.getString(R.string.receive_gift);
            holder.pickDate.setVisibility(View.VISIBLE);
            holder.pickDate.setText(gift.getFormatPickDate());

            holder.cancelExchange.setVisibility(View.GONE);
        } else {
            holder.pickDate.setVisibility(View.GONE);
            state = mContext.getString(R.string.not_receive_gift);
            // Uncollected exchanges can only be cancelled outside the mainland area.
            int visible = isMainland ? View.GONE : View.VISIBLE;
            holder.cancelExchange.setVisibility(visible);
        }
        holder.state.setText(mContext.getString(R.string.link_state, state));
    }

    public class ViewHolder extends ListAdapter.Holder implements View.OnClickListener {

        ImageView photo;
        TextView title;
        TextView number;
        TextView state;
        TextView date;
        TextView pickDate;
        TextView point;
        TextView count;
        TextView oldPoint;
        TextView consumePoint;
        TextView surplusPoint;
        TextView store;
        TextView address;
        TextView getGift;
        TextView cancelExchange;

        public ViewHolder(View view, int viewType) {
            super(view, viewType);
            photo = (ImageView) view.findViewById(R.id.photo);
            title = (TextView) view.findViewById(R.id.title);
            number = (TextView) view.findViewById(R.id.number);
            state = (TextView) view.findViewById(R.id.state);

            date = (TextView) view.findViewById(R.id.date);
            pickDate = (TextView) view.findViewById(R.id.pick_date);
            point = (TextView) view.findViewById(R.id.point);
            point = (TextView) view.findViewById(R.id.point);
            count = (TextView) view.findViewById(R.id.count);

            oldPoint = (TextView) view.findViewById(R.id.old_point);
            consumePoint = (TextView) view.findViewById(R.id.consume_point);
            surplusPoint = (TextView) view.findViewById(R.id.surplus_point);

            store = (TextView) view.findViewById(R.id.store);
            address = (TextView) view.findViewById(R.id.address);
            getGift = (TextView) view.findViewById(R.id.get_gift);
            cancelExchange = (TextView) view.findViewById(R.id.cancel_exchange);

            getGift.setOnClickListener(this);
            cancelExchange.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getGift asks to confirm receipt; cancelExchange goes to the else branch.
            if (v.getId() != R.id.cancel_exchange) {
                Gift gift = (Gift) v.getTag();

                EnsureReceiveDialog dialog = new EnsureReceiveDialog(mContext);
                dialog.setGift(gift);
                dialog.show();
            } else {
                Gift gift = (Gift) v.getTag();
                ensureCancel(gift);
            }
        }

        /**
         * Only the dialog's positive button starts the cancel request; the negative button just
         * closes the dialog.
         */
        private void ensureCancel(final Gift gift) {

            new BaseDialog.Builder(mContext)
                    .setMessage(R.string.ensure_cancel_exchane)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelExchane(gift);
                        }
                    })
                    .create()
                    .show();
        }

        /**
         * Shows a loading dialog first, then posts the record id of the gift. Both callbacks
         * dismiss that same dialog through the shared field before doing anything else.
         */
        private void cancelExchane(final Gift gift) {

            mLoadingDialog = LoadingDialog.show(mContext);

            JSONObject json = new JSONObject();
            json.put("recordId", gift.id);
            NuskinHttp.post(Url.cancelExchange(), json.toJSONString(), new HttpCallBack(mContext) {
                @Override
                public boolean onError(String error, int code, Exception e) {
                    LoadingDialog.dismiss(mLoadingDialog);
                    if (!super.onError(error, code, e)) {
                        YToast.makeText(mContext, R.string.cancel_exchange_fail, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }

                @Override
                public void onSuccess(String t) {
                    LoadingDialog.dismiss(mLoadingDialog);
                    mData.remove(gift);
                    notifyDataSetChanged();
                }

            });
        }
    }
}
