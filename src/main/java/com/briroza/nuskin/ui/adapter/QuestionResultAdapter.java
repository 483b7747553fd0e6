/*
 * Lists question and answer pairs from a finished questionnaire, one row per question. Each row
 * shows the question text and only the first chosen answer. An image is added when that answer is
 * a picture option.
 */
package com.briroza.nuskin.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.briroza.common.adapter.ListAdapter;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.QuestionResult;

public class QuestionResultAdapter extends ListAdapter<QuestionResult.QuestionResultTotal, QuestionResultAdapter.ViewHolder> {
    /**
     * Option type codes compared with the first answer's type: "1" means an image answer and "0" a
     * text answer.
     */
    private final String IS_PIC = "1";
    private final String IS_WORD = "0";
    public QuestionResultAdapter(Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(int position, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_question_result, null);
        return new QuestionResultAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, int type) {
        QuestionResult.QuestionResultTotal questionResult = getItem(position);
        holder.tvQuestion.setText(questionResult.getQuestionName());
        // The answer list must be non-empty, because get(0) is read without checking its size.
        holder.tvAnswer.setText(questionResult.getChsans().get(0).getChsValue());
        if (questionResult.getChsans().get(0).getOptionType().equals(IS_PIC)) {
            holder.ivPic.setVisibility(View.VISIBLE);
            Log.i("nian", "onBindViewHolder: "+"url ="+questionResult.getChsans().get(0).getImgUrl());
            Glide.with(mContext).load(questionResult.getChsans().get(0).getImgUrl()).into(holder.ivPic);
        } else if (questionResult.getChsans().get(0).getOptionType().equals(IS_WORD)) {
            holder.ivPic.setVisibility(View.GONE);
        }
    }

    public class ViewHolder extends Holder {
        TextView tvQuestion;
        TextView tvAnswer;
        ImageView ivPic;

        public ViewHolder(View view) {
            super(view, 1);
            tvQuestion = (TextView) view.findViewById(R.id.tv_question);
            tvAnswer = (TextView) view.findViewById(R.id.tv_answer);
            ivPic = (ImageView) view.findViewById(R.id.iv_pic);
        }
    }
}
