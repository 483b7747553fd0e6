/*
 * Shows two device kinds under a titled top bar and opens the matching setup screen: the scale
 * choice goes to WeightDeviceSelectActivity and the wristband choice to
 * WristbandDeviceScanActivity.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;

/**
 * Chooses the kind of device to connect: the body scale or the wristband.
 */
public class DevicesCateActivity extends NuskinActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_cate);
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setText(R.string.devices_cate);
        topBar.setOnTopBarListener(this);
        findViewById(R.id.devices_cate_scale).setOnClickListener(this);
        findViewById(R.id.devices_cate_wristband).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both choices share this one listener, so the view id picks the target. This screen is
        // not finished, so back returns to the choice, and any other id is ignored.
        switch (v.getId()) {
            case R.id.devices_cate_scale:
                startActivity(new Intent(this, WeightDeviceSelectActivity.class));
                break;
            case R.id.devices_cate_wristband:
                startActivity(new Intent(this, WristbandDeviceScanActivity.class));
                break;
            default:
                break;
        }
    }
}
