/*
 * Sets up its content in the constructor, so setDate and setTitle work before show is called. The
 * type, fixed at construction and TYPE_DATE by default, is passed to the picker and also decides
 * how format turns the chosen time into text. Either button dismisses the dialog; only OK calls
 * the listener, and only when one is set.
 */
package com.briroza.nuskin.ui.widget.pickview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.briroza.common.utils.TimeUtil;
import com.briroza.nuskin.R;

/**
 * Bottom sheet with a DateTimePicker and cancel / OK buttons. OK reports the picked moment as text
 * (date_format, time_format or both, after the type) and as epoch milliseconds.
 */
public class DateTimePickerDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "DateTimePickerDialog";

    private int mType;
    private DateTimePicker mPicker;
    private TextView mTitle;
    private OnSelectDateListener mSelectDateListener;

    public interface OnSelectDateListener {
        void onSelected(String value, long time);
    }

    public DateTimePickerDialog(Context context) {
        this(context, DateTimePicker.TYPE_DATE);
    }

    public DateTimePickerDialog(Context context, int type) {
        super(context, R.style.Dialog_Bottom);
        mType = type;
        // Done here rather than in onCreate, so the picker and title views exist as soon as the
        // dialog is built.
        setContentView(R.layout.dialog_date_time_picker);
        mTitle = (TextView) findViewById(R.id.date_time_picker_title);
        mPicker = (DateTimePicker) findViewById(R.id.date_time_picker);
        mPicker.setType(type);
        Button cancel = (Button) findViewById(R.id.date_time_picker_cancel);
        cancel.setOnClickListener(this);
        Button ok = (Button) findViewById(R.id.date_time_picker_ok);
        ok.setOnClickListener(this);
    }

    public void setDate(long time) {
        mPicker.setDate(time);
    }

    public void setSelectDateListener(OnSelectDateListener listener) {
        mSelectDateListener = listener;
    }

    /**
     * Writes to the layout's own title view and makes it visible; the window title is not set.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
        mTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        // Cancel, and OK with no listener, only close the dialog.
        if (v.getId() == R.id.date_time_picker_ok && mSelectDateListener != null) {
            long time = mPicker.getDateLong();
            mSelectDateListener.onSelected(format(time), time);
        }
        dismiss();
    }

    private String format(long time) {
        Context context = getContext();
        switch (mType) {
            case DateTimePicker.TYPE_DATE:
                // A date is taken as the picker's own date text, not formatted from time.
                return mPicker.getDate();
            case DateTimePicker.TYPE_TIME:
                return TimeUtil.format(time, context.getString(R.string.time_format));
            // Any other type joins the date and time formats with a space.
            default:
                return TimeUtil.format(time, context.getString(R.string.date_format) + " "
                        + context.getString(R.string.time_format));
        }
    }
}
