package com.briroza.common.widget.highlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bright.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * First-run guide: darkens the activity's content, leaves holes over the given views and puts a
 * guide layout next to each. A tap anywhere removes the guide and calls the click callback.
 */
public class HighLight {

    private Activity mActivity;
    private boolean mShadow = true;
    private List<ViewInfo> mViewInfos = new ArrayList<>();
    private OnClickCallback mClickCallback;

    public HighLight(Context context) {
        mActivity = (Activity) context;
    }

    /**
     * @param shadow true blurs the edges of the holes
     */
    public HighLight shadow(boolean shadow) {
        mShadow = shadow;
        return this;
    }

    /**
     * @param viewId       the view to uncover
     * @param decorLayout  the guide layout shown beside it
     * @param cornerRadius the corner radius of the hole, in dp
     * @param callback     adjusts the hole and places the guide layout
     */
    public HighLight addHighLight(@IdRes int viewId, @LayoutRes int decorLayout, int cornerRadius, OnPosCallback callback) {
        ViewInfo info = new ViewInfo();
        info.viewId = viewId;
        info.layoutId = decorLayout;
        info.radius = cornerRadius * mActivity.getResources().getDisplayMetrics().density;
        info.callback = callback;
        mViewInfos.add(info);
        return this;
    }

    public HighLight setClickCallback(OnClickCallback callback) {
        mClickCallback = callback;
        return this;
    }

    public void show() {
        final FrameLayout parent = (FrameLayout) mActivity.findViewById(android.R.id.content);
        final HighLightView layer = new HighLightView(mActivity);
        int[] parentLocation = new int[2];
        parent.getLocationInWindow(parentLocation);
        int[] location = new int[2];
        for (ViewInfo info : mViewInfos) {
            View target = mActivity.findViewById(info.viewId);
            if (target == null) {
                continue;
            }
            target.getLocationInWindow(location);
            float left = location[0] - parentLocation[0];
            float top = location[1] - parentLocation[1];
            info.rect = new RectF(left, top, left + target.getWidth(), top + target.getHeight());
            MarginInfo margin = new MarginInfo();
            if (info.callback != null) {
                info.callback.getPos(parent.getWidth() - info.rect.right, parent.getHeight() - info.rect.bottom,
                        info.rect, margin);
            }
            layer.addHole(info);
            View decor = LayoutInflater.from(mActivity).inflate(info.layoutId, layer, false);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) margin.leftMargin;
            params.topMargin = (int) margin.topMargin;
            params.rightMargin = (int) margin.rightMargin;
            params.bottomMargin = (int) margin.bottomMargin;
            params.gravity = (margin.rightMargin != 0 ? Gravity.RIGHT : Gravity.LEFT)
                    | (margin.bottomMargin != 0 ? Gravity.BOTTOM : Gravity.TOP);
            layer.addView(decor, params);
        }
        layer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.removeView(layer);
                if (mClickCallback != null) {
                    mClickCallback.onClick();
                }
            }
        });
        parent.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static class ViewInfo {
        int viewId;
        int layoutId;
        float radius;
        OnPosCallback callback;
        RectF rect;
    }

    private class HighLightView extends FrameLayout {

        private List<ViewInfo> mHoles = new ArrayList<>();
        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        HighLightView(Context context) {
            super(context);
            setWillNotDraw(false);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            if (mShadow) {
                mPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.SOLID));
                // Mask filters are drawn only in software.
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        }

        void addHole(ViewInfo info) {
            mHoles.add(info);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
            canvas.drawColor(getResources().getColor(R.color.common_high_light_shadow));
            for (ViewInfo info : mHoles) {
                canvas.drawRoundRect(info.rect, info.radius, info.radius, mPaint);
            }
            canvas.restoreToCount(saved);
        }
    }

    public interface OnPosCallback {
        /**
         * @param rightMargin  distance from the view's right edge to the content's right edge
         * @param bottomMargin distance from the view's bottom edge to the content's bottom edge
         * @param rectF        the hole, in content coordinates; may be changed
         * @param marginInfo   margins of the guide layout, to be filled in
         */
        void getPos(float rightMargin, float bottomMargin, RectF rectF, MarginInfo marginInfo);
    }

    public interface OnClickCallback {
        void onClick();
    }

    public static class MarginInfo {
        public float leftMargin;
        public float topMargin;
        public float rightMargin;
        public float bottomMargin;
    }
}
