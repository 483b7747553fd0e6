/*
 * Shows the app's version on an about screen. When the top bar's secret listener reports a count
 * of 5, it opens a dialog with device and build details: Android version, model, screen size,
 * smallest width, version name and code, package name and the request base URL.
 */
package com.briroza.nuskin.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.briroza.common.utils.AndroidInfo;
import com.briroza.common.utils.PackagesUtils;
import com.briroza.common.utils.Utils;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;

public class AboutActivity extends NuskinActivity {

    private TextView mVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        String s = getString(R.string.link_version, PackagesUtils.getVersionName(this));
        // mVersion is bound in initViews, so initViews must already have run by this point.
        mVersion.setText(s);
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);

        topBar.setOnSecretListener(mSecretListener);
        topBar.setOnTopBarListener(this);

        mVersion = (TextView) findViewById(R.id.version);
    }

    private TopBar.OnSecretListener mSecretListener = new TopBar.OnSecretListener() {
        @Override
        public void onSecretClick(View view, int count) {
            // Acts only at a count of exactly 5; every other count does nothing.
            if (count == 5) {
                int[] phoneSize = Utils.getScreenSize(AboutActivity.this);
                int smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
                // The resolution line prints index 1 of the Utils.getScreenSize array before index
                // 0.
                String appInfo = Utils.plusString(
                        "========Android信息======= \n",
                        "版本: ", AndroidInfo.version(), "\n",
                        "手机型号: ", AndroidInfo.modom(), "\n",
                        "分辨率: ", phoneSize[1], "*", phoneSize[0], "\n",
                        "最小宽度: ", smallestScreenWidthDp, "\n",
                        "====", getAppName(), "信息=== \n",
                        "版本：", PackagesUtils.getVersionName(AboutActivity.this), "\n",
                        "版本编号：", PackagesUtils.getVersion(AboutActivity.this), "\n",
                        "版本类型：", "正式版本", "\n",
                        "包名：", getPackageName(), "\n",
                        "请求地址：", "\n", "  ", Url.getBaseUrl()
                );
                dialog(appInfo);
            }
        }
    };

}
