/*
 * Wraps a comment EditText inflated from widget_comment_edit and reports to a CallBack. A send
 * action from the keyboard hides the keyboard and passes the trimmed text to onSend; send actions
 * closer than 600 ms to the last accepted one are ignored. Whenever the text becomes empty,
 * including through clear(), onCancel fires. setVisibility also shows or hides the soft keyboard.
 * The type and reply comment id are plain state kept for the caller.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briroza.nuskin.R;

public class CommentEdit extends FrameLayout implements TextView.OnEditorActionListener{
    private EditText mInputView;
    private CallBack mCallBack;
    private InputMethodManager mInputMethodManager;
    private String mReplyCommentId;
    private int mType;

    public void setCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    public interface CallBack{
        void onSend(String comment);
        void onCancel();
    }

    public CommentEdit(Context context) {
        this(context, null);
    }

    public CommentEdit(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The input view exists only after XML inflation finishes, so the methods that use it
        // depend on this having run.
        LayoutInflater.from(getContext()).inflate(R.layout.widget_comment_edit, this, true);
        mInputView = (EditText) findViewById(R.id.input);
        mInputView.addTextChangedListener(mTextWatcher);
        mInputView.setOnEditorActionListener(this);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // This fires on every change that leaves the text empty, such as deleting the last
            // character or calling clear().
            if(s == null || s.length() == 0){
                if(mCallBack != null)
                    mCallBack.onCancel();
            }
        }
    };

    private long mLastCommentTime;
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        long currentTimeMillis = System.currentTimeMillis();
        long delay = currentTimeMillis - mLastCommentTime;
        // Example: an accepted send at 1000 ms makes a send at 1400 ms fail with delay 400. The
        // first send always passes because mLastCommentTime starts at 0.
        if(actionId == EditorInfo.IME_ACTION_SEND && delay > 600) {//仅在第一次回车发送有效
            mLastCommentTime = currentTimeMillis;
            mInputMethodManager.hideSoftInputFromWindow(mInputView.getWindowToken(), 0);
            if(mCallBack != null)
                mCallBack.onSend(v.getText().toString().trim());
            return true;
        }

        // Returning false leaves the action to the default editor handling.
        return false;
    }

    public boolean isVisible(){
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setVisibility(int visibility) {
        if(visibility == VISIBLE){
            mInputView.requestFocus();
            // Focus is taken first so that the forced keyboard attaches to this input.
            mInputMethodManager.showSoftInput(mInputView, InputMethodManager.SHOW_FORCED);
        }else{
            mInputMethodManager.hideSoftInputFromWindow(mInputView.getWindowToken(), 0);
            mInputView.clearFocus();
        }
        // The keyboard is handled before the visibility actually changes.
        super.setVisibility(visibility);
    }

    public void clear(){
        // Setting empty text triggers the watcher, so the callback's onCancel runs.
        mInputView.setText("");
    }

    public void setHint(String hint) {
        mInputView.setHint(hint);
    }

    public void setType(int type){
        // Stored only for the caller; the widget itself does not act on it.
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public void setReplyCommentId(String commentId){
        mReplyCommentId = commentId;
    }

    public String getReplyCommentId() {
        return mReplyCommentId;
    }

}
