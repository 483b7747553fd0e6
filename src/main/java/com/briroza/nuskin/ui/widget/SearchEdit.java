/*
 * Wraps a search text field and a clear button and reports searches and clears to a CallBack.
 * onFinishInflate inflates the layout and wires up the button, the text watcher and the
 * editor-action listener, so it must run before any input arrives. Pressing the keyboard's search
 * action hides the keyboard and passes the trimmed text to onSearch. A change that leaves the
 * field empty, whether from the clear button or from editing, calls onCancel.
 */
package com.briroza.nuskin.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.briroza.nuskin.R;

/**
 * Widget: Search Edit
 */
public class SearchEdit extends FrameLayout implements View.OnClickListener, TextView.OnEditorActionListener {

    private ImageButton mCancelButton;
    private EditText mInputView;

    private InputMethodManager mInputMethodManager;

    /**
     * Time of the last accepted search action, in milliseconds. It starts at 0, so the first press
     * passes the 500 ms check.
     */
    private long mLastSearchTime;
    private CallBack mCallBack;

    public SearchEdit(Context context) {
        this(context, null);
    }

    public SearchEdit(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.widget_search_edit, this, true);

        int left = getResources().getDimensionPixelSize(R.dimen.gap_grade_3);
        int top = getResources().getDimensionPixelSize(R.dimen.gap_grade_2);
        // Padding is set in code after inflation, which replaces any padding given in XML
        // attributes.
        setPadding(left, top, left, top);

        mCancelButton = (ImageButton) findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(this);

        mInputView = (EditText) findViewById(R.id.input);
        mInputView.addTextChangedListener(new InputWatcher());
        mInputView.setOnEditorActionListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                // Clearing the text goes through the watcher, which calls onCancel unless the
                // field was already empty.
                mInputView.setText("");
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Search presses within 500 ms of the last accepted one are ignored and return false, as
        // are all other actions. For example, after a press accepted at time t, a press at t+300
        // ms is dropped and one at t+600 ms is accepted.
        long elapsedTime = System.currentTimeMillis() - mLastSearchTime;
        if (actionId == EditorInfo.IME_ACTION_SEARCH && elapsedTime > 500) {
            mLastSearchTime = System.currentTimeMillis();
            // Casts the context to an Activity and hides the keyboard from the window of its
            // currently focused view.
            View focusView = ((Activity) getContext()).getCurrentFocus();
            IBinder ibinder = focusView.getWindowToken();
            mInputMethodManager.hideSoftInputFromWindow(ibinder, InputMethodManager.HIDE_NOT_ALWAYS);

            String keyString = v.getText().toString().trim();
            // Returns true even when the text is empty or no callback is set, so the action is
            // consumed either way.
            if (null != mCallBack && !TextUtils.isEmpty(keyString)) {
                mCallBack.onSearch(keyString);
            }
            return true;
        }
        return false;
    }

    /**
     * Hides the keyboard from this field's own window, passing no flags.
     */
    public void hideInput() {
        IBinder binder = mInputView.getWindowToken();
        mInputMethodManager.hideSoftInputFromWindow(binder, 0);
    }

    private class InputWatcher implements TextWatcher {

        /**
         * Text before the latest change. afterTextChanged compares against it to skip edits that
         * leave the string the same.
         */
        private String mTextBefore;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mTextBefore = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.equals(mTextBefore, s.toString())) {
                return;
            }
            // Only a change that leaves the field empty calls onCancel. Setting empty text on an
            // already empty field is filtered out by the check above.
            if ((s == null || s.length() == 0) && (null != mCallBack)) {
                mCallBack.onCancel();
            }
        }
    }

    /**
     * Replaces any earlier callback. With null, neither onSearch nor onCancel is called.
     */
    public void setCallBack(CallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    public interface CallBack {
        /**
         * on cancel
         */
        void onCancel();

        /**
         * on search
         *
         * @param key search text
         */
        void onSearch(String key);
    }
}
