/*
 * Shows a list of StoreArea items in a bottom dialog and reports the one tapped. The constructor
 * fills the adapter, inflates the list and builds the BaseDialog. After that, show only displays
 * it, and setCallBack may be called at any time before a tap.
 */
package com.briroza.nuskin.ui.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.dialog.RecycleListView;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.StoreArea;
import com.briroza.nuskin.ui.adapter.StoreAreaAdapter;

import java.util.List;

/**
 * 选择大区弹窗
 * 
 */
public class StoreAreaSelectDialog implements AdapterView.OnItemClickListener {

	private BaseDialog mDialog;
	private StoreAreaAdapter mAdapter;
	private CallBack mCallBack;

	public interface CallBack {

		/** 选中大区 */
		void select(StoreArea storeArea);
	}

	public StoreAreaSelectDialog(Context context, List<StoreArea> dataList) {
		LayoutInflater inflater = LayoutInflater.from(context);

		mAdapter = new StoreAreaAdapter(context);
		mAdapter.setData(dataList);

		RecycleListView select = (RecycleListView) inflater.inflate(R.layout.select_dialog, null);
		select.setOnItemClickListener(this);
		select.setAdapter(mAdapter);

		mDialog = new BaseDialog.Builder(context, R.style.Dialog_Bottom_NewLine).setView(select).isShowFromBottom(true).create();
	}

	public void show() {
		mDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every tap closes the dialog, even with no callback set; the chosen item is then looked
		// up by its position in the adapter.
		mDialog.dismiss();
		if (mCallBack != null) {
			StoreArea storeArea = mAdapter.getItem(position);
			mCallBack.select(storeArea);
		}
	}

	public void setCallBack(CallBack callBack) {
		this.mCallBack = callBack;
	}
}
