/*
 * Lets the user pick the app language from a radio group and restarts the app on a new choice.
 * onCreate first checks the button that matches the saved language type, and only then attaches
 * the change listener. While no listener is registered, that first check triggers nothing. A real
 * change stores the new type through LanguageManager, reinitialises the areas and relaunches
 * MainActivity in a fresh task.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.manager.LanguageManager;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;

public class LanguageSettings extends NuskinActivity implements RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "LanguageSettings";

    private RadioGroup mLanguageContent;

    private LanguageManager mLanguageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_settings);
        mLanguageManager = LanguageManager.getInstance();
        // This must run before the listener is set on the next line; otherwise checking the saved
        // button would fire onCheckedChanged and restart the app as soon as the screen opens.
        selectSavedLanguage();
        mLanguageContent.setOnCheckedChangeListener(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);
        topBar.setRightVisibility(View.INVISIBLE);
        mLanguageContent = (RadioGroup) findViewById(R.id.language_content);
    }

    /**
     * A checked id outside the switch leaves the language type unchanged, but the areas are still
     * reinitialised and the app is still restarted.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // language types: 1 simplified chinese, 2 traditional (HK), 3 traditional (TW), 4 english
        switch(checkedId){
            case R.id.simplified_chinese:
                mLanguageManager.update(1);
                break;
            case R.id.traditional_chinese_tw:
                mLanguageManager.update(3);
                break;
            case R.id.traditional_chinese_hk:
                mLanguageManager.update(2);
                break;
            case R.id.english:
                mLanguageManager.update(4);
                break;
        }
        // Areas are reinitialised only after the language update. MainActivity is then started
        // with NEW_TASK and CLEAR_TASK, so every existing screen in the task is removed, and
        // finish closes this one.
        AreaManager.getInstance(this).initAreas(true);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void selectSavedLanguage() {
        switch (mLanguageManager.getLanguageType()){
            case 1:
                mLanguageContent.check(R.id.simplified_chinese);
                break;
            case 3:
                mLanguageContent.check(R.id.traditional_chinese_tw);
                break;
            case 2:
                mLanguageContent.check(R.id.traditional_chinese_hk);
                break;
            case 4:
                mLanguageContent.check(R.id.english);
                break;
            // Unknown or unset types fall back to type 1, the same button as simplified Chinese.
            default:
                mLanguageContent.check(R.id.simplified_chinese);
        }
    }

}
