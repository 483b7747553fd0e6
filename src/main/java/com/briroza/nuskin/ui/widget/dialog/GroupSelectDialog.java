/*
 * Shows a bottom-anchored list of Group items for picking one, with position 0 standing for an
 * "all" choice. The constructor builds the adapter, list and dialog once. A tap dismisses the
 * dialog. If a CallBack was set, it then receives either a fresh all-Group or the matching adapter
 * item.
 */
package com.briroza.nuskin.ui.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.dialog.RecycleListView;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Group;
import com.briroza.nuskin.ui.adapter.GroupAdapter;

import java.util.List;

public class GroupSelectDialog implements AdapterView.OnItemClickListener {

    private BaseDialog mDialog;
    private GroupAdapter mAdapter;
    private Context mContext;
    private CallBack mCallBack;

    public GroupSelectDialog(Context context, List<Group> list) {
        this.mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        mAdapter = new GroupAdapter(context);
        mAdapter.setData(list);
        RecycleListView listView = (RecycleListView) inflater.inflate(R.layout.select_dialog, null);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAdapter);
        mDialog = new BaseDialog.Builder(context, R.style.Dialog_Bottom_NewLine).setView(listView).isShowFromBottom(true).create();
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mDialog.dismiss();
        if (null != mCallBack) {
            // Positions are shifted by one against the adapter data. Tapping position 0 yields
            // getAll(), and position 3 yields adapter item 2.
            if (position == 0) {
                mCallBack.select(getAll());
            } else {
                Group group = mAdapter.getItem(position - 1);
                mCallBack.select(group);
            }
        }
    }

    public void setCallBack(CallBack callBack) {
        this.mCallBack = callBack;
    }

    public interface CallBack {
        void select(Group group);
    }

    /**
     * Builds a new Group on every call, with only its title set, from the "all" string resource.
     * Its other fields keep whatever a new Group starts with.
     */
    public Group getAll() {
        Group group = new Group();
        group.title = mContext.getResources().getString(R.string.all);
        return group;
    }
}
