package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.common.utils.glide.GlideUtils;
import com.briroza.nuskin.ui.activity.ShowPhotoActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Square thumbnails of a journal inside a list row. The adapter sets up its GridView: the columns,
 * the gaps and, since a grid inside a list row does not measure its own height, the height of all
 * its rows. A tap opens the photos, large versions when given, at the tapped one.
 */
public class PhotoAdapter extends ListAdapter<String, PhotoAdapter.ViewHolder> {

    private GridView mGridView;
    private int mColumns;
    private int mGap;
    private int mCellSize;
    private String[] mLargePhotosUrls;

    /**
     * @param width   width the grid and its padding share, e.g. the screen width
     * @param gap     space between cells
     * @param padding space on each side of the grid
     */
    public PhotoAdapter(GridView gridView, Context context, int width, int gap, int padding, int columns) {
        super(context);
        mGridView = gridView;
        mColumns = columns;
        mGap = gap;
        mCellSize = (width - padding * 2 - gap * (columns - 1)) / columns;
        gridView.setNumColumns(columns);
        gridView.setHorizontalSpacing(gap);
        gridView.setVerticalSpacing(gap);
        gridView.setAdapter(this);
    }

    /**
     * A null or empty array hides the grid.
     */
    public void setData(String[] urls) {
        if (urls == null || urls.length == 0) {
            mGridView.setVisibility(View.GONE);
            setData(new ArrayList<String>());
            return;
        }
        mGridView.setVisibility(View.VISIBLE);
        int rows = (urls.length + mColumns - 1) / mColumns;
        ViewGroup.LayoutParams params = mGridView.getLayoutParams();
        params.height = rows * mCellSize + (rows - 1) * mGap;
        mGridView.setLayoutParams(params);
        setData(new ArrayList<>(Arrays.asList(urls)));
    }

    public void setLargePhotosUrls(String[] urls) {
        mLargePhotosUrls = urls;
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        ImageView view = new ImageView(mContext);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setLayoutParams(new AbsListView.LayoutParams(mCellSize, mCellSize));
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        holder.getItemView().setTag(position);
        GlideUtils.load(mContext, getItem(position), (ImageView) holder.getItemView());
    }

    public class ViewHolder extends ListAdapter.Holder implements View.OnClickListener {

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            String[] urls = mLargePhotosUrls != null && mLargePhotosUrls.length == mData.size()
                    ? mLargePhotosUrls : mData.toArray(new String[mData.size()]);
            Intent intent = new Intent(mContext, ShowPhotoActivity.class);
            intent.putExtra("photo_url", urls);
            intent.putExtra("photo_position", (Integer) v.getTag());
            mContext.startActivity(intent);
        }
    }
}
