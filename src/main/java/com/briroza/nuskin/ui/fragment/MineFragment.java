/*
 * Shows the signed-in user's profile page: avatar, name, friend count, points, and a set of
 * entries that each open another screen. On every resume, if the device is online, it posts the
 * stored token to the login URL, caches the raw response, rebuilds the User, hands it to the
 * application and refreshes the views. Offline, it shows the application's current user instead.
 * It also asks the server about unread messages and combines that with the unread-friend-request
 * flag to light a prompt on a control button set from outside. A first-run guide highlights the
 * friend and avatar views until it is dismissed.
 */
package com.briroza.nuskin.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.briroza.common.utils.AndroidInfo;
import com.briroza.common.utils.IntentUtils;
import com.briroza.common.utils.Utils;
import com.briroza.common.utils.glide.transform.GlideCircleTransform;
import com.briroza.common.utils.http.HttpUtils;
import com.briroza.common.widget.ImageTextView;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.highlight.HighLight;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.manager.CouponManager;
import com.briroza.nuskin.model.MessageCenterHasRemind;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.model.UserMaker;
import com.briroza.nuskin.ui.NuskinApplication;
import com.briroza.nuskin.ui.activity.AdvisoryCateActivity;
import com.briroza.nuskin.ui.activity.CateListDailyRecordActivity;
import com.briroza.nuskin.ui.activity.FriendListActivity;
import com.briroza.nuskin.ui.activity.MainActivity;
import com.briroza.nuskin.ui.activity.MessageCenterActivity;
import com.briroza.nuskin.ui.activity.MineShoppingActivity;
import com.briroza.nuskin.ui.activity.MineSportActivity;
import com.briroza.nuskin.ui.activity.MyFoodRecordActivity;
import com.briroza.nuskin.ui.activity.MyQuestionActivity;
import com.briroza.nuskin.ui.activity.PersonInfoActivity;
import com.briroza.nuskin.ui.activity.RankingsActivty;
import com.briroza.nuskin.ui.activity.SettingsActivity;
import com.briroza.nuskin.ui.fragment.base.NuskinFragment;
import com.briroza.nuskin.ui.widget.MineButton;
import com.briroza.nuskin.ui.widget.TipEditText;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends NuskinFragment implements View.OnClickListener {

    private static final String TAG = "MineFragment";

    /**
     * Button outside this fragment's view that gets the combined unread prompt; it stays null
     * until setControlButton is called, so every use checks it first.
     */
    private ImageTextView mControlButton;

    private View mRootView;
    private View mBanner;
    private ImageView mHeader;
    private TextView mName;
    private MineButton mFriend;
    private MineButton mJifen;
    /**
     * Placeholder for avatar loads: it starts as the default header and is replaced by each
     * successfully loaded image, so a reload shows the previous avatar rather than the default.
     */
    private Drawable mCacheHeaderDrawable;
    /**
     * URL of the avatar last loaded successfully, compared in updateHeader to skip identical
     * reloads; "" means nothing has loaded yet.
     */
    private String mCacheHeaderPic;
    private TipEditText mMessageCenter;
    private TipEditText mShop;
    TipEditText mCoupon;
    /**
     * 是否有未读的系统消息
     */
    private boolean hasNewMessage;
    /**
     * 是否有未读的好友申请
     */
    private boolean hasUnReadFriends;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once per fragment instance, not per view, so a successfully loaded avatar kept in
        // this field survives view recreation.
        mCacheHeaderDrawable = getResources().getDrawable(R.drawable.default_header);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first inflated view is reused; it must be detached from its old parent first,
        // because adding a view that still has a parent throws IllegalStateException. This early
        // return also skips resetting mCacheHeaderPic, so the reused view keeps its avatar.
        if (mRootView != null) {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) parent.removeView(mRootView);
            return mRootView;
        }

        mRootView = inflater.inflate(R.layout.fragment_mine, null);
        final TopBar top_bar = (TopBar) mRootView.findViewById(R.id.top_bar);
        // The top bar reports its clicks to this fragment; onRightClick opens settings.
        top_bar.setOnTopBarListener(this);
        mBanner = mRootView.findViewById(R.id.banner);

        TipEditText mineInfo = (TipEditText) mRootView.findViewById(R.id.mine_info);
        mineInfo.setOnClickListener(this);

        TipEditText mineQa = (TipEditText) mRootView.findViewById(R.id.mine_qa);
        mineQa.setOnClickListener(this);

        TipEditText mineMeal = (TipEditText) mRootView.findViewById(R.id.mine_meal);
        mineMeal.setOnClickListener(this);

        mMessageCenter = (TipEditText) mRootView.findViewById(R.id.mine_message);
        mMessageCenter.setOnClickListener(this);

        TipEditText mineNews = (TipEditText) mRootView.findViewById(R.id.mine_news);
        mineNews.setOnClickListener(this);

        TipEditText mineSport = (TipEditText) mRootView.findViewById(R.id.mine_sport);
        mineSport.setOnClickListener(this);

        mShop = (TipEditText) mRootView.findViewById(R.id.mine_shop);
        mShop.setOnClickListener(this);

        mCoupon = (TipEditText) mRootView.findViewById(R.id.mine_coupon);
        mCoupon.setOnClickListener(this);

        mHeader = (ImageView) mRootView.findViewById(R.id.header);
        mHeader.setOnClickListener(this);

        mName = (TextView) mRootView.findViewById(R.id.name);

        mFriend = (MineButton) mRootView.findViewById(R.id.friend);
        mFriend.setOnClickListener(this);

        mJifen = (MineButton) mRootView.findViewById(R.id.jifen);
        mJifen.setOnClickListener(this);
        // Cleared on each fresh inflation so the first updateUI loads the avatar into the new
        // ImageView.
        mCacheHeaderPic = "";
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // adjust the banner size
        int width = Utils.getScreenSize(getContext())[0];
        // Gives the banner a 16:9 height; the multiply comes before the divide, so 1080 wide gives
        // 9720 / 16 = 607 after integer truncation.
        int height = width * 9 / 16;
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, height);
        mBanner.setLayoutParams(linearParams);
        // Every branch sets the same shop label; only coupon visibility depends on the area: areas
        // 2 and 4 hide it, while 1, 3 and any other id show it.
        int i = AreaManager.getInstance(getContext()).getAreaId();
        switch (i) {
            case 1:
                mShop.setTipText(R.string.mine_shopping_cart);
                mCoupon .setVisibility(View.VISIBLE);
                break;
            case 2:
                mShop.setTipText(R.string.mine_shopping_cart);
                mCoupon .setVisibility(View.GONE);
                break;
            case 3:
                mShop.setTipText(R.string.mine_shopping_cart);
                mCoupon .setVisibility(View.VISIBLE);
                break;
            case 4:
                mShop.setTipText(R.string.mine_shopping_cart);
                mCoupon .setVisibility(View.GONE);
                break;
            default:
                mShop.setTipText(R.string.mine_shopping_cart);
                mCoupon .setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        startActivity(new Intent(getActivity(), SettingsActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume fires two network requests (profile and messages), then offers the guide.
        needVerifyToken();
        hasNewMessage();
        showHighLight();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mine_info:
                startActivity(new Intent(getActivity(), PersonInfoActivity.class));
                break;
            case R.id.mine_qa:
                startActivity(new Intent(getActivity(), MyQuestionActivity.class));
                break;
            case R.id.mine_coupon:
                // The coupon URL is looked up by the area id as a string and opened in the
                // browser.
                String areaIdString = String.valueOf(AreaManager.getInstance(getActivity()).getAreaId());
                String couponAddress = CouponManager.getInstance(getActivity()).getCouponAddress(areaIdString);
                IntentUtils.goToBrowser(getActivity(), couponAddress);
                break;
            case R.id.mine_meal:
                startActivity(new Intent(getActivity(), MyFoodRecordActivity.class));
                break;
            case R.id.mine_sport:
                startActivity(new Intent(getActivity(), MineSportActivity.class));
                break;
            case R.id.friend:
                startActivity(new Intent(getActivity(), FriendListActivity.class));
                break;
            case R.id.jifen:
                User user = getNuskinApplication().getCurrentUser();
                Intent intent = new Intent(getActivity(), RankingsActivty.class);
                // Rankings always opens; the user's picture, name and sex are added only when a
                // current user exists.
                intent.putExtra("activity_type", 10);
                if (user != null) {
                    intent.putExtra("headPic", user.headPic);
                    intent.putExtra("userName", user.username);
                    intent.putExtra("sex", user.getSex());
                }
                startActivity(intent);
                break;
            case R.id.header:
                User currentUser = getNuskinApplication().getCurrentUser();

                // Without a current user, tapping the avatar does nothing.
                if (currentUser == null) {
                    return;
                }

                Intent i = new Intent(getActivity(), CateListDailyRecordActivity.class);
                i.putExtra("headPic", currentUser.headPic);
                i.putExtra("userName", currentUser.username);
                i.putExtra("sex", currentUser.getSex());
                i.putExtra("friendUserId", currentUser.id);
                startActivity(i);
                break;
            case R.id.mine_message:
                startActivity(new Intent(getActivity(), MessageCenterActivity.class));
                break;
            case R.id.mine_news:
                startActivity(new Intent(getActivity(), AdvisoryCateActivity.class));
                break;
            case R.id.mine_shop:
                Intent intent_shop_cart = new Intent();
                // An explicit class is set, so the VIEW action does not change which activity
                // opens.
                intent_shop_cart.setAction("android.intent.action.VIEW");
                intent_shop_cart.setClass(getActivity(), MineShoppingActivity.class);
                startActivity(intent_shop_cart);
                break;


        }

    }

    private void needVerifyToken() {
        Log.i(TAG, "isAdded = " + isAdded());
        // Returns before getActivity() is used when the fragment is detached.
        if (!isAdded()) return;
        boolean hasConnect = HttpUtils.hasNetWorkConection(getActivity());
        if (hasConnect) {
            // The token may be null if none was ever stored; it is sent as is.
            String token = mSharedPreferences.getString("token", null);
            getMineInfo(getActivity(), token);
        } else {
            // Offline fallback; the application's user can be null, which updateUI ignores.
            updateUI(getNuskinApplication().getCurrentUser());
        }
    }

    public void getMineInfo(Context cx, String token) {
        JSONObject jsonObject = new JSONObject();
        // A JSONException is only printed, and the request still goes out with whatever fields
        // were added.
        try {
            jsonObject.put("token", token);
            jsonObject.put("deviceId", AndroidInfo.deviceId(cx));
            jsonObject.put("deviceType", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null checks let this public method run before the view exists; the buttons show loading
        // until updateUI sets their counts.
        if (mJifen != null) mJifen.showLoading();
        if (mFriend != null) mFriend.showLoading();
        NuskinHttp.post(this, Url.getLoginUrl(), jsonObject.toString(), new HttpCallBack(cx) {
            @Override
            public void onSuccess(String result) {
                // The raw response is cached before parsing, so it is saved even if building the
                // User fails afterwards.
                saveString("key_user_cache", result);
                UserMaker userMaker = JSON.parseObject(result, UserMaker.class);
                NuskinApplication nuskinApplication = getNuskinApplication();
                User user = userMaker.maker();
                // The user is stored in the application only when one is available, but the views
                // are updated either way.
                if (nuskinApplication != null) {
                    getNuskinApplication().setUser(user);
                }
                updateUI(user);
            }
        });
    }

    private void updateUI(User user) {
        // Offline with no user cached yet there is nothing to show.
        if (user == null) return;
        // Any positive count of pending friend requests sets the flag (0 gives false, 3 gives
        // true), and it is persisted under key_has_new_friends.
        hasUnReadFriends = user.unReadFriendsApply >= 1;
        saveBoolean("key_has_new_friends", hasUnReadFriends);
        // The control button lives outside this fragment's view, so it is refreshed before the
        // isAdded check that guards this fragment's own views.
        if (mControlButton != null) {
            mControlButton.showPromt(hasUnReadFriends || hasNewMessage);
        }

        // fragment is not added
        if (!isAdded()) return;
        updateHeader(user.headPic);
        mName.setText(user.username);
        mFriend.setCount(user.getFriendsCountString());
        mFriend.showTips(hasUnReadFriends);
        mJifen.setCount(user.getPointString());
    }

    private void updateHeader(final String newHeaderPic) {

        // TextUtils.equals also treats two nulls as equal, so a repeated URL, or a repeated null,
        // skips the Glide request.
        if (TextUtils.equals(mCacheHeaderPic, newHeaderPic)) {
            Log.d(TAG, "updateHeader: has loaded");
            return;
        }
        // Glide is bound to the application context, so the request is not tied to this fragment's
        // lifecycle. The last good avatar is the placeholder and the image is cropped to a circle.
        Glide.with(getContext().getApplicationContext()).load(newHeaderPic).placeholder(mCacheHeaderDrawable)
                .transform(new GlideCircleTransform(getActivity())).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                // Clearing the cached URL on failure makes the next updateUI retry the same
                // picture.
                mCacheHeaderPic = "";
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Both fields are set only on success, so the placeholder and the skip check
                // always refer to the last picture actually shown.
                mCacheHeaderDrawable = resource;
                mCacheHeaderPic = newHeaderPic;
                // Returning false lets Glide still put the resource into mHeader itself.
                return false;
            }
        }).diskCacheStrategy(DiskCacheStrategy.ALL).into(mHeader);
    }

    public void hasNewMessage() {
        NuskinHttp.get(this, Url.getHasNewMessage(), new HttpCallBack(getActivity()) {
            @Override
            public void onSuccess(String result) {
                final MessageCenterHasRemind msg = JSON.parseObject(result, MessageCenterHasRemind.class);
                // The message flag is true when either the investigation or the noactive value of
                // the response is true.
                hasNewMessage = Boolean.valueOf(msg.getInvestigation()) || Boolean.valueOf(msg.getNoactive());
                if (mControlButton != null) {
                    // The same combined rule as updateUI: the prompt shows if there are unread
                    // friend requests or unread messages, whichever response arrived last.
                    mControlButton.showPromt(hasUnReadFriends || hasNewMessage);
                }

                // fragment is not added
                if (!isAdded()) return;
                if (hasNewMessage) {
                    mMessageCenter.showTips(true);
                } else {
                    mMessageCenter.showTips(false);
                }

            }
        });
    }

    /**
     * May be called at any time; the button's prompt is refreshed on the next profile or message
     * response.
     */
    public void setControlButton(ImageTextView controlButton) {
        this.mControlButton = controlButton;
    }

    /**
     * 显示新手指导
     */
    private void showHighLight() {
        // The flag defaults to true, so the guide appears on every resume until its click callback
        // stores false.
        if (mSharedPreferences.getBoolean("show_new_guide", true)) {
            // Deferred by 200 ms through the banner's queue instead of running inside onResume.
            mBanner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hightLight();
                }
            }, 200);
        } else {
            Log.i(TAG, "showHighLight: is false");
        }

    }

    private void hightLight() {
        HighLight highLight = new HighLight(getActivity()).shadow(false);
        highLight.addHighLight(R.id.friend, R.layout.hight_light_mine_friend, 7, new HighLight.OnPosCallback() {
            @Override
            public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
                // Places the friend tip right of the friend view at its vertical centre; a rect
                // with top 100 and height 60 gives topMargin 130.
                marginInfo.leftMargin = rectF.right;
                marginInfo.topMargin = rectF.top + rectF.height() / 2;
            }
        }).addHighLight(R.id.header, R.layout.hight_light_start, 0, new HighLight.OnPosCallback() {
            @Override
            public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
                int[] size = Utils.getScreenSize(getContext());
                marginInfo.leftMargin = 0;
                // The avatar tip is placed at the left edge, two fifths down the screen; a screen
                // 1920 high gives 3840 / 5 = 768.
                marginInfo.topMargin = 2 * size[1] / 5;
            }
        }).setClickCallback(new HighLight.OnClickCallback() {
            @Override
            public void onClick() {
                // Dismissing stores the flag so the guide never shows again, then switches the
                // host to the home tab; the cast requires the host to be MainActivity.
                saveBoolean("show_new_guide", false);
                // jump to home fragment
                ((MainActivity)getActivity()).setSelectedFragment(R.id.home);
            }
        }).show();
    }


}
