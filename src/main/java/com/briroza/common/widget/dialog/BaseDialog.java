/*
 * Builds a dialog with a title, a message, a list, a custom view and up to two buttons. The
 * Builder's setters collect the parts, and create makes the dialog and applies cancelable.
 * onCreate runs at the first show and reads the builder. If nothing was set, it leaves the window
 * to the caller. Otherwise it inflates common_dialog and bindContent shows only the parts that
 * were set. The window is then sized: full width at the bottom, or four fifths of the screen
 * width. Buttons and list items dismiss first and then call their listener with the dialog.
 */
package com.briroza.common.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bright.common.R;

/**
 * A message / list / custom-view dialog built like AlertDialog. Every button or list item
 * dismisses the dialog before its listener runs. Shown from the bottom it spans the screen
 * width and stacks its buttons.
 */
public class BaseDialog extends Dialog {

    /**
     * The builder is not copied, so setter calls made after create but before the first show still
     * reach this dialog.
     */
    private Builder mBuilder;

    private BaseDialog(Builder builder) {
        super(builder.mContext, builder.mTheme);
        mBuilder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Empty means no title, message, items, view or button (see isEmpty); the theme, the
        // window size and setCancelable still apply.
        if (mBuilder.isEmpty()) {
            // The caller fills the window itself after show().
            return;
        }
        Window window = getWindow();
        // A transparent window background leaves only the layout's own background visible, not the
        // theme's window frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.common_dialog);
        bindContent();

        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams params = window.getAttributes();
        if (mBuilder.mShowFromBottom) {
            params.width = screenWidth;
            params.gravity = Gravity.BOTTOM;
        } else {
            // Example: a 1080 px wide screen gives a dialog 864 px wide.
            params.width = screenWidth * 4 / 5;
        }
        // The changed attributes only reach the window once they are set back.
        window.setAttributes(params);
    }

    private void bindContent() {
        final Builder b = mBuilder;
        // A null title or message leaves that view as the layout has it.
        setText((TextView) findViewById(R.id.common_dialog_title), b.mTitle);
        setText((TextView) findViewById(R.id.common_dialog_message), b.mMessage);

        FrameLayout content = (FrameLayout) findViewById(R.id.common_dialog_content);
        View custom = b.mView;
        // Items take precedence: when both setItems and setView were called, the custom view is
        // dropped.
        if (b.mItems != null) {
            ListView list = new RecycleListView(getContext());
            list.setAdapter(new ArrayAdapter<>(getContext(), R.layout.common_dialog_item, b.mItems));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The dialog is dismissed before the listener runs, so it closes even when
                    // mItemsListener is null. The listener gets the tapped index.
                    dismiss();
                    if (b.mItemsListener != null) {
                        b.mItemsListener.onClick(BaseDialog.this, position);
                    }
                }
            });
            custom = list;
        }
        if (custom != null) {
            // A view can have only one parent, so a view still attached elsewhere, for example
            // from an earlier dialog, is detached first; addView would throw otherwise.
            if (custom.getParent() != null) {
                ((ViewGroup) custom.getParent()).removeView(custom);
            }
            content.addView(custom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            content.setVisibility(View.VISIBLE);
        }

        // A text id of 0 means the button was never set. With no buttons, the divider and the
        // button row are left as the layout has them.
        boolean hasButton = b.mPositiveText != 0 || b.mNegativeText != 0;
        if (!hasButton) {
            return;
        }
        findViewById(R.id.common_dialog_divider).setVisibility(View.VISIBLE);
        LinearLayout buttons = (LinearLayout) findViewById(R.id.common_dialog_buttons);
        buttons.setVisibility(View.VISIBLE);
        TextView positive = (TextView) findViewById(R.id.common_dialog_positive);
        TextView negative = (TextView) findViewById(R.id.common_dialog_negative);
        if (b.mShowFromBottom) {
            // Stacked: the positive action on top, cancel below.
            buttons.setOrientation(LinearLayout.VERTICAL);
            // Removing and re-adding moves the negative button to the end of the row, so it sits
            // below the positive one whatever the layout order is.
            buttons.removeView(negative);
            buttons.addView(negative);
            // New params span the full width and keep each button's height; any weight from the
            // horizontal row is dropped.
            positive.setLayoutParams(verticalParams(positive));
            negative.setLayoutParams(verticalParams(negative));
        }
        bindButton(positive, b.mPositiveText, b.mPositiveListener, DialogInterface.BUTTON_POSITIVE);
        bindButton(negative, b.mNegativeText, b.mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
    }

    private LinearLayout.LayoutParams verticalParams(View view) {
        // The height may be a pixel size or WRAP_CONTENT/MATCH_PARENT, and it is copied as is.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
    }

    private void setText(TextView view, CharSequence text) {
        if (text != null) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, passed back so one listener can
     * serve both buttons.
     */
    private void bindButton(TextView button, int textId, final DialogInterface.OnClickListener listener, final int which) {
        if (textId == 0) {
            return;
        }
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog always closes on a tap; a null listener makes the button a plain
                // close button.
                dismiss();
                if (listener != null) {
                    listener.onClick(BaseDialog.this, which);
                }
            }
        });
    }

    public static class Builder {

        private Context mContext;
        private int mTheme;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private int mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private int mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;
        private String[] mItems;
        private DialogInterface.OnClickListener mItemsListener;
        private View mView;
        /**
         * Cancelable by default; create passes this to the dialog.
         */
        private boolean mCancelable = true;
        private boolean mShowFromBottom;

        public Builder(Context context) {
            // The CommonDialog style is used unless a theme is passed.
            this(context, R.style.CommonDialog);
        }

        public Builder(Context context, @StyleRes int theme) {
            mContext = context;
            mTheme = theme;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(@StringRes int messageId) {
            // The string is resolved right away with the builder's context.
            return setMessage(mContext.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setPositiveButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
            mPositiveText = textId;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
            mNegativeText = textId;
            mNegativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setItems(String[] items, DialogInterface.OnClickListener listener) {
            mItems = items;
            mItemsListener = listener;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder isShowFromBottom(boolean showFromBottom) {
            mShowFromBottom = showFromBottom;
            return this;
        }

        /**
         * Each call makes a new dialog that shares this builder, so later setter calls affect any
         * of them not yet shown.
         */
        public BaseDialog create() {
            BaseDialog dialog = new BaseDialog(this);
            dialog.setCancelable(mCancelable);
            return dialog;
        }

        /**
         * mCancelable and mShowFromBottom are not checked, so a builder with only those set still
         * counts as empty.
         */
        private boolean isEmpty() {
            return mTitle == null && mMessage == null && mItems == null && mView == null
                    && mPositiveText == 0 && mNegativeText == 0;
        }
    }
}
