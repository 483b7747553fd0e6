/*
 * Lets the user pick a share range and returns it at once: a radio for public or private finishes
 * with that range, while the groups radio detours through SelectGroupActivity and finishes only
 * when groups come back. mRangeResult carries the incoming choice, is updated in place and is sent
 * back as JSON under the same extra. showRange checks the stored range without it counting as a
 * choice, both at start and when the group pick yields nothing.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Group;
import com.briroza.nuskin.model.exchanged.RangeResult;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;

import java.util.ArrayList;

/**
 * Who can see a new journal: range 0 public, 1 only me, 2 the groups chosen in
 * SelectGroupActivity. Gets and returns the choice as RangeResult JSON in "activity_result".
 */
public class SelectShareRangeActivity extends NuskinActivity implements RadioGroup.OnCheckedChangeListener {

    private static final int REQUEST_CODE_GROUPS = 1;

    private RangeResult mRangeResult;
    private RadioGroup mRangeGroup;

    @Override
    protected void initNecessaryData() {
        super.initNecessaryData();
        // A missing or unreadable extra parses to null, and a fresh RangeResult then stands in, so
        // later code never meets a null result.
        mRangeResult = JSON.parseObject(getIntent().getStringExtra("activity_result"), RangeResult.class);
        if (mRangeResult == null) {
            mRangeResult = new RangeResult();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_share_range);
        // showRange needs mRangeGroup, which initViews assigns.
        showRange();
        mRangeGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setText(R.string.select_share_range);
        topBar.setOnTopBarListener(this);
        mRangeGroup = (RadioGroup) findViewById(R.id.share_range);
    }

    /**
     * Any range other than 1 or 2, unknown values included, maps to the public radio.
     */
    private int getRadioId(int range) {
        switch (range) {
            case 1:
                return R.id.range_private;
            case 2:
                return R.id.range_groups;
            default:
                return R.id.range_public;
        }
    }

    /** Checks the radio of the current range without treating it as a new choice. */
    private void showRange() {
        // RadioGroup.check fires the change listener, which would finish the screen at once, so
        // the listener is detached around it.
        mRangeGroup.setOnCheckedChangeListener(null);
        mRangeGroup.check(getRadioId(mRangeResult.range));
        mRangeGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.range_public:
                finishWithRange(0, getString(R.string.public_range));
                break;
            case R.id.range_private:
                finishWithRange(1, getString(R.string.share_range_private));
                break;
            case R.id.range_groups:
                Intent intent = new Intent(this, SelectGroupActivity.class);
                // The current result, earlier groups included, goes along to SelectGroupActivity
                // in the same extra.
                intent.putExtra("activity_result", JSON.toJSONString(mRangeResult));
                startActivityForResult(intent, REQUEST_CODE_GROUPS);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_GROUPS) {
            return;
        }
        // A cancelled pick can return no Intent, so data is checked before its extra is read.
        RangeResult groups = data == null ? null
                : JSON.parseObject(data.getStringExtra("activity_result"), RangeResult.class);
        // Without any chosen group the earlier range stays checked.
        if (groups == null || groups.getGroups() == null || groups.getGroups().isEmpty()) {
            showRange();
            return;
        }
        mRangeResult.groupids = groups.getGroupids();
        mRangeResult.groups = groups.getGroups();
        // Group titles are joined with a comma and a space, so groups titled A and B give the
        // range name "A, B".
        StringBuilder names = new StringBuilder();
        for (Group group : groups.getGroups()) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(group.title);
        }
        finishWithRange(2, names.toString());
    }

    private void finishWithRange(int range, String rangeName) {
        mRangeResult.range = range;
        mRangeResult.rangeName = rangeName;
        // Ranges 0 and 1 drop the group ids and groups, so no stale group choice is returned with
        // them.
        if (range != 2) {
            mRangeResult.groupids = new ArrayList<String>();
            mRangeResult.groups = new ArrayList<Group>();
        }
        Intent data = new Intent();
        data.putExtra("activity_result", JSON.toJSONString(mRangeResult));
        setResult(RESULT_OK, data);
        finish();
    }
}
