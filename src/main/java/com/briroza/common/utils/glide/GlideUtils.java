package com.briroza.common.utils.glide;

import android.content.Context;
import android.widget.ImageView;

import com.bright.common.R;
import com.briroza.common.utils.glide.transform.GlideCircleTransform;
import com.bumptech.glide.Glide;

public class GlideUtils {

    /**
     * Loads an avatar cut to a circle; the default avatar shows while loading and when the url
     * is empty or fails.
     */
    public static void loadHeader(Context context, String url, ImageView view) {
        Glide.with(context).load(url).transform(new GlideCircleTransform(context))
                .placeholder(R.drawable.default_header).error(R.drawable.default_header).into(view);
    }

    /**
     * Loads an image from an url or a local file path.
     */
    public static void load(Context context, String url, ImageView view) {
        Glide.with(context).load(url).into(view);
    }
}
