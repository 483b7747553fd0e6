/*
 * Binds each QuestionAnswer choice into a row with a check box, its text and, for picture choices,
 * an image loaded by Glide. Binding stores the row's position as the item view's tag, and the
 * row's click listener passes that tag on to the caller's handler, so the adapter never changes
 * the selection itself. The row layout comes from getLayout, which a subclass may override.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroza.common.adapter.ListAdapter;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.QuestionAnswer;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Choices of one questionnaire question. The list is the caller's own: a tap sends a message whose
 * what is the tapped position to the handler, which changes isSelect and refreshes the adapter.
 */
public class QuestionSurveyAdapter extends ListAdapter<QuestionAnswer, QuestionSurveyAdapter.ViewHolder> {

    /** optionType of a choice that shows its picture. */
    private static final String IS_PIC = "1";

    private Handler mHandler;

    public QuestionSurveyAdapter(Context context, Handler handler, List<QuestionAnswer> list) {
        super(context);
        mHandler = handler;
        setData(list, false);
    }

    /**
     * onCreateViewHolder inflates through this method, so overriding it swaps the row layout while
     * binding and clicks stay the same; the new layout must still hold the three ids ViewHolder
     * looks up.
     */
    protected int getLayout() {
        return R.layout.item_question_survey;
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        View view = mLayoutInflater.inflate(getLayout(), null);
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int viewType) {
        QuestionAnswer answer = getItem(position);
        // Set on every bind; onClick casts this tag back to Integer and sends it as the message
        // code.
        holder.getItemView().setTag(position);
        holder.text.setText(answer.getChsValue());
        holder.check.setChecked(answer.isSelect());
        // The constant is the receiver of equals, so a null optionType just hides the picture.
        if (IS_PIC.equals(answer.getOptionType())) {
            holder.pic.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(answer.getImgUrl()).into(holder.pic);
        } else {
            holder.pic.setVisibility(View.GONE);
        }
    }

    public class ViewHolder extends ListAdapter.Holder implements View.OnClickListener {
        CheckBox check;
        TextView text;
        ImageView pic;

        public ViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
            itemView.setOnClickListener(this);
            check = (CheckBox) itemView.findViewById(R.id.question_survey_check);
            text = (TextView) itemView.findViewById(R.id.question_survey_text);
            pic = (ImageView) itemView.findViewById(R.id.question_survey_pic);
        }

        @Override
        public void onClick(View v) {
            mHandler.sendEmptyMessage((Integer) v.getTag());
        }
    }
}
