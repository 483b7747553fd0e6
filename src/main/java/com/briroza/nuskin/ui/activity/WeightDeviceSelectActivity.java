/*
 * Device picker for body-composition scales. The region decides whether the Synonor row or the TW
 * row is shown, and a tap on the visible row opens that device's sync screen. The top bar's right
 * button leads to manual data entry instead.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;

public class WeightDeviceSelectActivity extends NuskinActivity implements View.OnClickListener {

    private RelativeLayout rlSynonor;
    private RelativeLayout rl642;
    private RelativeLayout rlTW;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight_device_select);
        // area 3 uses the TW device
        if (AreaManager.getInstance(this).getAreaId() == 3) {
            rlTW.setVisibility(View.VISIBLE);
            rlSynonor.setVisibility(View.GONE);
        } else {
            rlTW.setVisibility(View.GONE);
            rlSynonor.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);
        rlSynonor = (RelativeLayout) findViewById(R.id.rl_synonor);
        rl642 = (RelativeLayout) findViewById(R.id.rl_642);
        rlTW = (RelativeLayout) findViewById(R.id.rl_tw);
        rlSynonor.setOnClickListener(this);
        rl642.setOnClickListener(this);
        rlTW.setOnClickListener(this);
    }

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        // Opens manual entry of health data, bypassing any device.
        startActivity(new Intent(this, InputHealthDataActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_synonor:
                // Only the Synonor and TW rows open a screen. Any other click falls through.
                startActivity(new Intent(this, BodyIndicatorsSyncActivity.class));
                break;
            case R.id.rl_tw:
                startActivity(new Intent(this, TwBodyIndicatorsSyncActivity.class));
                break;
            default:
                break;
        }
    }
}
