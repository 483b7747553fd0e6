/*
 * Hosts the bottom-bar tabs (home, friends circle, mine and record) and swaps one fragment at a
 * time into the content container. onCreate creates the three fragments that are kept, wires the
 * friends and mine fragments to their bottom-bar buttons, starts their unread and profile checks,
 * shows home and connects the wristband. Taps on the bar reach selectFragment through the
 * listener. setSelectedFragment, onNewIntent and restored state instead set the bar's selected id.
 * selectFragment refreshes the data of the tabs not being shown before replacing the fragment.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ViewGroup;

import cn.sharesdk.framework.ShareSDK;

import com.briroza.common.widget.BottomBar;
import com.briroza.common.widget.ImageTextView;
import com.briroza.nuskin.R;
import com.briroza.nuskin.manager.AdvisoryManager;
import com.briroza.nuskin.manager.ShareManager;
import com.briroza.nuskin.manager.WristbandManager;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.fragment.FriendsCircleFragment;
import com.briroza.nuskin.ui.fragment.HomeFragment;
import com.briroza.nuskin.ui.fragment.MineFragment;
import com.briroza.nuskin.ui.fragment.RecordFragment;

public class MainActivity extends NuskinActivity{

	private static final String TAG = "MainActivity";
	
	/**
	 * View id of the home tab, which is also the default for incoming intents and restored state.
	 */
	public static final int TYPE_HOME = R.id.home;
	public static final String KEY_SHOW_GUIDE = "show_new_guide";
	
	/**
	 * Time of the last back press that only showed the toast; it is zero until the first press.
	 */
	private long mLastTime;

	private BottomBar mBottomBar;

    private HomeFragment mHomeFragment;

	private ImageTextView mFriendBottom;
	private FriendsCircleFragment mFriendsCircleFragment;
	
	private ImageTextView mMineBottom;
	private MineFragment mMineFragment;
	
	private BottomBar.OnSelectedChangedListener mSelectedChangedListener = new BottomBar.OnSelectedChangedListener() {

        @Override
        public void onSelectedChanged(ViewGroup group, @IdRes int resId, int index) {
            selectFragment(resId);
        }
    };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        ShareManager.initPlatformDevInfo(this);

        AdvisoryManager.getInstance(this);
        mHomeFragment = new HomeFragment();

        mFriendsCircleFragment = new FriendsCircleFragment();
        // The bottom buttons are looked up in initViews, so this relies on initViews having run
        // during setContentView; each fragment receives the button it controls.
        mFriendsCircleFragment.setControlButton(mFriendBottom);
        mFriendsCircleFragment.getUnReadMessageCount();

        String token = mSharedPreferences.getString("token", null);
        mMineFragment = new MineFragment();
        mMineFragment.setControlButton(mMineBottom);
        mMineFragment.getMineInfo(this, token);
        mMineFragment.hasNewMessage();

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        
        transaction.add(R.id.content, mHomeFragment);
        
        // commitAllowingStateLoss lets the commit go through even after state has been saved, at
        // the cost of losing the change if the activity is then recreated.
        transaction.commitAllowingStateLoss();

	    WristbandManager.getInstance(this).connectWristband();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null)
            return;
        // The "activity_type" extra carries the view id of the tab to select; without it, home is
        // chosen.
        int type = intent.getIntExtra("activity_type", R.id.home);
        Log.i(TAG, "type = " + type + " , mBottomBar.getSelectedId() = " + mBottomBar.getSelectedId());

        mBottomBar.setSelectedId(type);

    }

	@Override
    protected void initViews() {
        super.initViews();
        
        mFriendBottom = (ImageTextView) findViewById(R.id.friends_circle);
        mMineBottom = (ImageTextView) findViewById(R.id.mine);
        
        mBottomBar = (BottomBar) findViewById(R.id.bottom_bar);
        mBottomBar.setOnSelectedChangedListener(mSelectedChangedListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public void setSelectedFragment(int resId){
	    mBottomBar.setSelectedId(resId);
    }

    /**
     * Home, friends and mine reuse their fragment instances, while record gets a new
     * RecordFragment on every selection. Each case refreshes only the tabs not being shown.
     * Picking mine refreshes just the friends unread count, whereas picking home refreshes both
     * the friends count and the mine data. Unknown ids do nothing and leave the transaction
     * uncommitted.
     */
    public void selectFragment(int resId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        String token = mSharedPreferences.getString("token", null);
        
        switch (resId) {
        case R.id.home:
        	
        	mFriendsCircleFragment.getUnReadMessageCount();

            mMineFragment.getMineInfo(this, token);
            mMineFragment.hasNewMessage();

    		transaction.replace(R.id.content, mHomeFragment);
    		transaction.commitAllowingStateLoss();
            break;
            
        case R.id.mine:
        	
        	mFriendsCircleFragment.getUnReadMessageCount();
        	
    		transaction.replace(R.id.content, mMineFragment);
    		transaction.commitAllowingStateLoss();
            break;
            
        case R.id.friends_circle:

            mMineFragment.getMineInfo(this, token);
            mMineFragment.hasNewMessage();

            transaction.replace(R.id.content, mFriendsCircleFragment);
            transaction.commitAllowingStateLoss();
            break;

        case R.id.record:

            mMineFragment.getMineInfo(this, token);
            mMineFragment.hasNewMessage();

            mFriendsCircleFragment.getUnReadMessageCount();

            RecordFragment fragment = new RecordFragment();
            transaction.replace(R.id.content, fragment);
            transaction.commitAllowingStateLoss();
            break;

        default:
            break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the bar's selected id so that onRestoreInstanceState can select it again; if the
        // key is absent, home is used.
        outState.putInt("key_selected_id", mBottomBar.getSelectedId());
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState == null)
            return;
        int selectedId = savedInstanceState.getInt("key_selected_id", R.id.home);
        mBottomBar.setSelectedId(selectedId);

    }

    @Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();
		// Two presses within 2000 ms exit. A press at 10000 ms toasts and records that time; a
		// press at 11500 ms gives 1500 < 2000, so ShareSDK is stopped and the default back
		// handling runs. Because mLastTime starts at 0, the first press always only toasts.
		if ((now - mLastTime) < 2000) {
			ShareSDK.stopSDK(this);
			super.onBackPressed();
		}
		else{
			toast(R.string.click_again_exit);
			mLastTime = now;
		}
	}
}
