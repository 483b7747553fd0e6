// Stand-in for ShareSDK 2.x's cn.sharesdk.line.Line platform.
package cn.sharesdk.line;

import cn.sharesdk.framework.Platform;

public class Line extends Platform {
    public static final String NAME = "Line";

    @Override
    public String getName() {
        return NAME;
    }
}
