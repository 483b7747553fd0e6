/*
 * Base adapter for list views. getView asks the subclass for a holder only when no recycled view
 * is given, stores the holder on the item view, and then lets the subclass bind the row at that
 * position on every call. The rows live in mData. setData replaces it and notifies unless told not
 * to, while plusData, plusOneData and clear change it in place and always notify. The paging
 * fields are only stored here; callers read and change them between loads.
 */
package com.briroza.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bright.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of T whose rows are built and bound through a Holder. It also keeps the
 * paging state of the list: the page number, the load-more flag, a parameter key and an URL.
 */
public abstract class ListAdapter<T, VH extends ListAdapter.Holder> extends BaseAdapter {

    // getItemViewType may return 0, 1 or 2.
    private static final int VIEW_TYPE_COUNT = 3;

    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    protected List<T> mData;
    /**
     * Starts at 0; resetPagerNumber sets it back to 0 and plusPagerNumber adds one for each page.
     */
    protected int mPagerNumber;

    private boolean mLoadingMoreState;
    private String mParamKey = "";
    private String mUrl;

    public ListAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mData = new ArrayList<>();
    }

    public abstract VH onCreateViewHolder(int position, int viewType);

    public abstract void onBindViewHolder(VH holder, int position, int viewType);

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * The holder is kept under its own tag key, so rows may use the plain tag for their data.
     */
    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView comes from a row of the same view type, so the holder found on it
        // fits the type being bound.
        int viewType = getItemViewType(position);
        VH holder;
        if (convertView == null) {
            holder = onCreateViewHolder(position, viewType);
            holder.getItemView().setTag(R.id.common_list_holder, holder);
        } else {
            // Only views this adapter returned carry a holder under this key, so convertView must
            // be one of them.
            holder = (VH) convertView.getTag(R.id.common_list_holder);
        }
        onBindViewHolder(holder, position, viewType);
        return holder.getItemView();
    }

    public void setData(List<T> data) {
        setData(data, true);
    }

    /**
     * Replaces the rows; a null list empties them.
     */
    public void setData(List<T> data, boolean notify) {
        // The given list is kept as it is, not copied, so later plusData, plusOneData and clear
        // calls also change the caller's list.
        mData = data == null ? new ArrayList<T>() : data;
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public List<T> getData() {
        return mData;
    }

    public void plusData(List<T> data) {
        // A null page adds nothing, yet the list is still notified.
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void plusOneData(T item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void setOnlyOneData(T item) {
        // A fresh one-element list is built rather than clearing mData, so a list handed to
        // setData earlier is left untouched.
        List<T> data = new ArrayList<>();
        data.add(item);
        setData(data);
    }

    public void setOneData(T item) {
        setOnlyOneData(item);
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    /**
     * Request parameters of the next page; subclasses build them.
     */
    public String getParam() {
        return "";
    }

    public void resetPagerNumber() {
        mPagerNumber = 0;
    }

    public void plusPagerNumber() {
        mPagerNumber++;
    }

    public int getPagerNumber() {
        return mPagerNumber;
    }

    public void setLoadingMoreState(boolean loadingMore) {
        mLoadingMoreState = loadingMore;
    }

    public boolean isLoadingMoreState() {
        return mLoadingMoreState;
    }

    public void setParamKey(String paramKey) {
        mParamKey = paramKey;
    }

    public String getParamKey() {
        return mParamKey;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public static class Holder {

        /**
         * The type the holder was created for, as passed in by getView.
         */
        public final int viewType;
        private View mItemView;

        public Holder(View itemView, int viewType) {
            mItemView = itemView;
            this.viewType = viewType;
        }

        public View getItemView() {
            return mItemView;
        }
    }
}
