/*
 * Shows a bottom-anchored list dialog of Area items and reports the tapped one to a caller. The
 * constructor builds the adapter, list view and dialog once. show() displays it. A tap dismisses
 * the dialog and then passes the item to the CallBack registered through setCallBack, if one was
 * set.
 */
package com.briroza.nuskin.ui.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.dialog.RecycleListView;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Area;
import com.briroza.nuskin.ui.adapter.AreaAdapter;

import java.util.List;

public class AreaSelectDialog implements AdapterView.OnItemClickListener {
    private BaseDialog mDialog;
    private AreaAdapter mAdapter;
    private CallBack mCallBack;

    public AreaSelectDialog(Context context, List<Area> list) {
        LayoutInflater inflater = LayoutInflater.from(context);
        mAdapter = new AreaAdapter(context);
        mAdapter.setData(list);
        RecycleListView listView = (RecycleListView) inflater.inflate(R.layout.select_dialog, null);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAdapter);
        mDialog = new BaseDialog.Builder(context, R.style.Dialog_Bottom_NewLine).setView(listView).isShowFromBottom(true).create();
    }

    public void show() {
        mDialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismisses first, so the dialog closes even when no callback is set. The position maps
        // straight to the adapter item, with no offset.
        mDialog.dismiss();
        if (null != mCallBack) {
            Area area = mAdapter.getItem(position);
            mCallBack.select(area);
        }
    }

    public void setCallBack(CallBack callBack) {
        this.mCallBack = callBack;
    }

    public interface CallBack {
        void select(Area area);
    }

}
