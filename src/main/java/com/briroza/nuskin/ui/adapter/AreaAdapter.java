/*
 * Adapter for a list of areas in which each row is a single TextView showing the area name. In
 * register mode the text is left aligned and vertically centred; otherwise the layout's own
 * gravity stays.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Area;

public class AreaAdapter extends ListAdapter<Area, AreaAdapter.ViewHolder> {

    public static int TYPE_LOGIN = 1;
    /**
     * Left at the default 0, which is what sets it apart from TYPE_LOGIN (1).
     */
    public static int TYPE_REGISTER;

    private int mType;

    public AreaAdapter(Context context) {
        // Defaults to login mode.
        this(context, TYPE_LOGIN);
    }

    public AreaAdapter(Context context, int type) {
        super(context);
        mType = type;
    }

	@Override
	public ViewHolder onCreateViewHolder(int position, int viewType) {
        TextView textView = (TextView) mLayoutInflater.inflate(R.layout.select_dialog_item, null);
        // Mode is applied at inflation, so it is fixed per row view.
        if (mType == TYPE_REGISTER) {
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        return new ViewHolder(textView, viewType);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        Area area = mData.get(position);
        // The inflated row itself is the TextView, so the holder needs no child lookups.
        TextView textView = (TextView) holder.getItemView();
        textView.setText(area.name);
    }

    public class ViewHolder extends ListAdapter.Holder {

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

}
