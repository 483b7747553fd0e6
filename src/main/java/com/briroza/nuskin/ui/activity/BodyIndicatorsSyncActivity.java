/*
 * Connects to a Bluetooth body-composition scale, makes sure the scale's user slot matches the
 * signed-in app user, runs a measurement and posts the result to the server. Nearly every step
 * moves forward through messages on handler, which initManager gives to MeasureManager;
 * CANCEL_DIALOG is the one message this class sends itself. The boolean fields are shared state
 * that click handlers set and handler branches read to decide what comes next. The scale's UUID,
 * the known device addresses and the last chosen slot are kept in shared preferences under "uuid",
 * "address" and "user_number". The main chain is: connect, IS_CONNECT, SELECT_USER, user info
 * saved, SAVE_USER, then measure, MEASURE_COUNT, MEASURE_FINISH and upload.
 */
package com.briroza.nuskin.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briroza.common.utils.TimeUtil;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.MeasureManager;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.widget.dialog.ContactWeightDeviceDialog;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.synonor.comm.ble.TNTBLEManager;
import jp.co.synonor.comm.ble.TNTBLEPeripheral;
import jp.co.synonor.comm.ble.TNTMeasurementInformation;
import jp.co.synonor.comm.ble.TNTUserInformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tanita同步
 */
public class BodyIndicatorsSyncActivity extends NuskinActivity implements View.OnClickListener{
    private TextView tvUserNumber;
    private TextView tvDeviceNumber;
    public static final int DIS_CONNECT = 0; //断开连接
    public static final int IS_CONNECT = 1; //已经连接
    public static final int SELECT_USER = 2;
    public static final int MEASURE_COUNT = 3; //获取最近的测量位置
    public static final int MEASURE_FINISH = 4; //测量结束
    public static final int SAVE_UUID = 5;//保存UUID
    public static final int SAVE_USER = 6;//保存用户
    public static final int MEASURE_START = 7;
    public static final int SAVE_UUID_FAIL = 8;
    public static final int CONNECT_ERR = 9;//连接失败
    public static final int CANCEL_DIALOG = 10;
    /**
     * How long a scanning connect may go without IS_CONNECT before the CANCEL_DIALOG message
     * fires.
     */
    public static final long PERIOD_TIME = 15 * 1000;//15秒后 如果未成功连接 提示
    /**
     * Request code for WeightDevicePersonInfoActivity. Its result is read in onActivityResult.
     */
    public static final int SAVE_USER_CODE = 12580;
    /**
     * Separator between device addresses stored under the "address" preference.
     */
    private static final String ADDRESS_UNIT = ",";
    public static final String DATE_UNIT = "-";
    private static final int NEAREST_MEASURE = 1;   //最近一次的测量位置

    private TNTBLEManager mTNTBLEMgr;
    /**
     * Device type passed to every connect call on mTNTBLEMgr.
     */
    private int mTargetDeviceType = 0;
    /**
     * Static, so verifyPeripheralReady can check it and it outlives this activity instance. It is
     * set from the manager on IS_CONNECT.
     */
    public static TNTBLEPeripheral mPeripheral;

    private RelativeLayout rlConnect;
    private Button btnConnect;
    private Button btnMeasure;
    private TextView tvOnTheDevice; //正在测量...
    private ImageView ivConnectStatus;
    private TextView tvConnectStatus;
    private ContactWeightDeviceDialog contactDialog;
    private WebView mWebViewTip;
    private boolean isConnect = false;
    private boolean isBack = false;
    /**
     * Stays true unless connectDevice runs. When it is false, the measure button first saves the
     * UUID to the scale.
     */
    private boolean isAutoContact =true;
    /**
     * Set once SAVE_UUID arrives. Back and disconnect read it to decide whether the UUID still has
     * to be saved first.
     */
    private boolean isSaveUUID = false;
    /**
     * Asks the SAVE_UUID branch to disconnect instead of starting a measurement.
     */
    private boolean isDisConnect = false;
    /**
     * True only for a connection the user started with the connect button, not for auto-connect.
     */
    private boolean connectStatus = false;
    private boolean isCancelDevice = false;
    private String address = "";
    /**
     * Static label shown as the device number. It is set from the list label of the chosen
     * address.
     */
    private static String deviceName = "";
    private static final int DEFAULT_USER_NUMBER = 0; //默认用户的Index
    /**
     * Zero-based scale user slot, static and shared across instances. The UI shows it plus one.
     */
    public static int currentUser;
    private static final int REQUEST_BT_ENABLE = 1;
    MeasureManager manager;
    private LoadingDialog mLoadingDialog;
    private BaseDialog mUserDialog;
    /**
     * Maps each label in the device picker back to its stored address.
     */
    private Map<String,String> uuidMap = new HashMap<>();
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_indicators_sync);
        initManager();
        deviceName = getString(R.string.str_weight_select_synonor) + "1";
        user = getNuskinApplication().getCurrentUser();
        contactDialog = new ContactWeightDeviceDialog(this);
        contactDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                disConnectDevice();
                initManager();

            }
        });
        // Creates and stores a UUID only on first use, so the same UUID is sent to the scale on
        // later runs.
        if (TextUtils.isEmpty(getLocalUUID()))
        saveLocalUUID(mTNTBLEMgr.createApplicationUUID());
        initUserNum();
        isFirstConnect();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);

        ivConnectStatus = (ImageView) findViewById(R.id.iv_connect_status);
        tvConnectStatus = (TextView) findViewById(R.id.tv_connect_status);
        tvOnTheDevice = (TextView) findViewById(R.id.tv_on_device);

        rlConnect = (RelativeLayout) findViewById(R.id.rl_number);
        tvDeviceNumber = (TextView) findViewById(R.id.tv_device_id);
        tvUserNumber = (TextView) findViewById(R.id.tv_user_number);
        btnConnect = (Button) findViewById(R.id.btn_connect);
        btnMeasure = (Button) findViewById(R.id.btn_measure);

        rlConnect.setOnClickListener(this);
        btnConnect.setOnClickListener(this);
        btnMeasure.setOnClickListener(this);


        mWebViewTip = (WebView) findViewById(R.id.tip);
        // Shows the HTML tip text from resources inside the WebView.
        mWebViewTip.loadDataWithBaseURL("null", getString(R.string.body_indicators_sync_tip), "text/html", "utf-8", null);

        // A long press asks a ready peripheral for its measurement count. Returning false lets the
        // normal click run as well.
        btnConnect.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                getMeasureCount();
                return false;
            }
        });
    }


    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        if (connectStatus && !isSaveUUID) {
            isBack = true;
            saveUUID();
        }else {
            disConnectDevice();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_connect:
                if (isConnect) {
                    mLoadingDialog = LoadingDialog.show(this);
                    // The measure button is hidden until user info is saved, so here nothing has
                    // to be saved first and the device disconnects at once.
                    if (!btnMeasure.isShown()) {
                        disConnectDevice();
                    }else {
                        if (connectStatus) {
                            isDisConnect = true;
                            saveUUID();
                        }else {
                            disConnectDevice();
                        }
                    }
                }else {
                    // Clears the flags left by an earlier session before a fresh scanning connect.
                    connectStatus = true;
                    isSaveUUID = false;
                    isCancelDevice = false;
                    connectDevice();
                }
                break;
            case R.id.btn_measure:
                // A manual connect has not yet written the UUID to the scale, so the UUID is saved
                // first and the SAVE_UUID branch starts the measurement. After an auto-connect,
                // which used the stored UUID, measurement starts directly.
                if (!isAutoContact) {
                    isBack = false;
                    saveUUID();
                }else {
                    startMeasure();
                }
                break;
            case R.id.rl_number:
                // The slot can only be changed while connected and idle, that is, while the
                // measure button is showing.
                if (btnMeasure.isShown()) {
                    startActivityForResult(new Intent(this, WeightDevicePersonInfoActivity.class), SAVE_USER_CODE);
                }
                break;
        }
    }

    /**
     * Runs on the main thread, so each branch may touch views. The message code picks the next
     * step of the connect, user-check and measure sequence.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Connected: keeps the peripheral and its address from the bundle, stops the no-device
            // timeout, and asks for the selected slot's user info.
            if (msg.what == IS_CONNECT ) {
                isConnect = true;
                mPeripheral =  manager.getPeripheral();
                address = msg.getData().getString("address");
                handler.removeMessages(CANCEL_DIALOG);
                connectSuccess();
            }else if(msg.what == DIS_CONNECT){
                LoadingDialog.dismiss(mLoadingDialog);
                dismessContactDialog();
                initData();
                showDisconnectViews();
            }else if(msg.what == SELECT_USER){
                isDiffUser(msg.getData());
            }else if (msg.what == MEASURE_COUNT){
                getMeasureCount(NEAREST_MEASURE);
            }else if (msg.what == MEASURE_FINISH){
                getInfo((TNTMeasurementInformation) msg.obj);
            }else if (msg.what == SAVE_UUID){
                // The scale now knows this app's UUID. isBack and isDisConnect stop measurement
                // from starting while leaving or disconnecting, and isDisConnect finishes a
                // disconnect that was waiting for the save.
                isSaveUUID = true;
                if (!isBack && !isDisConnect) {
                    startMeasure();
                }
                if (isDisConnect) {
                    disConnectDevice();
                }
            }else if (msg.what == SAVE_USER){
                showConnectViews();
            }else if (msg.what == MEASURE_START){
                getMeasureCount();
            }else if (msg.what == SAVE_UUID_FAIL){
            }else if (msg.what == CONNECT_ERR){
                handler.removeMessages(CANCEL_DIALOG);
                LoadingDialog.dismiss(mLoadingDialog);
                dismessContactDialog();
                if (isCancelDevice) {
                    toast(R.string.str_weight_device_cancel);
                }else {
                    dialog(R.string.str_weight_device_err);
                }
            }else if (msg.what == CANCEL_DIALOG){
                toast(R.string.str_weight_device_no_device);
                dismessContactDialog();
                LoadingDialog.dismiss(mLoadingDialog);
                initManager();
            }
        }
    };

    /**
     * Resets only the connection flags. isBack, isAutoContact and isCancelDevice keep their
     * values.
     */
    private void initData() {
        isConnect = false;
        isDisConnect = false;
        connectStatus = false;
        isSaveUUID = false;
    }

    /**
     * Fetches the shared MeasureManager with this activity's handler, so later device events reach
     * this instance.
     */
    private void initManager() {
        manager = MeasureManager.getInstance(getApplicationContext(), handler);
        mTNTBLEMgr = manager.getManager();
    }

    /**
     * The stored value is the user id followed by a one-digit slot. For example, "u422" gives id
     * "u42" and slot 2, and the slot falls back to 0 if the id is not the current user's. With
     * nothing stored, currentUser keeps its static value.
     */
    private void initUserNum() {
        String lastUserNum = mSharedPreferences.getString("user_number", "");
        if (!TextUtils.isEmpty(lastUserNum)) {
            String id = lastUserNum.substring(0, lastUserNum.length() - 1);
            currentUser = Integer.valueOf(lastUserNum.substring(lastUserNum.length() - 1));
            if (!id.equals(user.id)) {
                currentUser = DEFAULT_USER_NUMBER;
            }
        }
    }

    /**
     * Auto-connect path. It asks for Bluetooth if it is off, then connects straight to a saved
     * address with the local UUID, offers a picker when there are several, or reports that no
     * device was found.
     */
    private void isFirstConnect() {
        if (verifyBtEnabled()) {
            contactDialog.show();
            int state = mTNTBLEMgr.getState();
            // Auto-connect runs only when the manager state is READY. Every failing branch below must
            // dismiss contactDialog, which was shown above.
            if (state == TNTBLEManager.TNTBLEManagerState.READY){
                String[] addresses = getAddresses();
                if (addresses != null) {

                    // With several known scales, each is listed as the Synonor label plus a 1-based
                    // number, e.g. label + "2" maps to addresses[1]. uuidMap resolves the chosen
                    // label back to an address.
                    if (addresses.length > 1) {
                        String[] addressStrings = new String[addresses.length];
                        for (int i = 1; i <= addresses.length; i++) {
                            uuidMap.put(getString(R.string.str_weight_select_synonor) + i, addresses[i - 1]);
                            addressStrings [i-1] = getString(R.string.str_weight_select_synonor) + i;
                        }
                        showUUIDSDialog(addressStrings);
                    }
                    else if(addresses.length == 1) {
                        // A single saved address is connected without asking, and its label ends
                        // in 1.
                        address = addresses[0];
                        UUID uuid = UUID.fromString(getLocalUUID());
                        deviceName =  getString(R.string.str_weight_select_synonor) + 1;
                        if (!TextUtils.isEmpty(address) && uuid != null) {
                            mTNTBLEMgr.connect(address, uuid, mTargetDeviceType, false);
                        }else {
                            dismessContactDialog();
                            toast(R.string.str_weight_device_no_device);
                        }
                    }
                    else {
                        dismessContactDialog();
                        toast(R.string.str_weight_device_no_device);
                    }
                }else{
                    dismessContactDialog();
                    toast(R.string.str_weight_device_no_device);
                }

            }else {
                dismessContactDialog();
            }
        }
    }

    /**
     * Manual connect. It scans by device type when the manager is READY. If the manager is still
     * CONNECTING, it fetches the manager again and falls back to the auto-connect path.
     */
    private void connectDevice() {
        if (verifyBtEnabled()) {
            isAutoContact = false;
            if (mTNTBLEMgr.getState() == TNTBLEManager.TNTBLEManagerState.READY) {
                mLoadingDialog = LoadingDialog.show(this);
                mTNTBLEMgr.connect(mTargetDeviceType);
                // Scanning connect: if IS_CONNECT has not arrived within PERIOD_TIME (and no error
                // or cancel removed it), CANCEL_DIALOG tells the user no device was found and
                // resets the manager.
                handler.sendEmptyMessageDelayed(CANCEL_DIALOG, PERIOD_TIME);
            }else if(mTNTBLEMgr.getState() == TNTBLEManager.TNTBLEManagerState.CONNECTING){
                manager = MeasureManager.getInstance(getApplicationContext(), handler);
                mTNTBLEMgr = manager.getManager();
                isFirstConnect();
            }else {
                dismessContactDialog();
            }
        } else {

            dismessContactDialog();
        }
    }

    private void disConnectDevice () {
        // Marks the next CONNECT_ERR as a user cancel, shown as a toast rather than an error
        // dialog, until the user starts a new connection.
        isCancelDevice = true;
        handler.removeMessages(CANCEL_DIALOG);
        if (mPeripheral != null) {
            BodyIndicatorsSyncActivity.mPeripheral.disconnect();
        }
        mTNTBLEMgr.cancelConnection();
        LoadingDialog.dismiss(mLoadingDialog);
        dismessContactDialog();
        initData();
        showDisconnectViews();
    }

    /**
     * Splits the comma-joined address preference, so "A,B" gives two entries and "A" gives one.
     * Returns null when nothing is stored.
     */
    private String[] getAddresses() {
        String addresses = mSharedPreferences.getString("address", "");
        if (!TextUtils.isEmpty(addresses)) {
            if (addresses.contains(ADDRESS_UNIT)) {
                return addresses.split(ADDRESS_UNIT);
            } else {
                return new String[]{addresses};
            }
        }
        return null;
    }

    /**
     * Creates a local UUID if none exists, writes it to the connected peripheral, and adds the
     * current address to the saved list, so the next auto-connect can find this scale.
     */
    private void saveUUID() {
        if (TextUtils.isEmpty(getLocalUUID())) {
            saveLocalUUID(UUID.fromString(mTNTBLEMgr.createApplicationUUID().toString()));
        }
        UUID uuid = UUID.fromString(getLocalUUID());
        if (mPeripheral != null) {
            mPeripheral.saveUUID(uuid);
        }
        saveADDRESS2Local(address);
    }

    private String getLocalUUID() {
        return mSharedPreferences.getString("uuid", "");
    }

    private void saveLocalUUID(UUID uuid) {
        saveString("uuid", uuid.toString());
    }

    /**
     * Adds an address only when it is not already in the list. A null address clears the stored
     * list.
     */
    private void saveADDRESS2Local(String address) {
        if (address != null) {
            String locakAddress = mSharedPreferences.getString("address", "");
            // The check is a substring match on the joined string, so an address contained in a
            // longer saved one is not appended again.
            if (!(TextUtils.isEmpty(locakAddress)) && !locakAddress.contains(address)) {
                saveString("address", locakAddress + ADDRESS_UNIT + address);
            }else if (TextUtils.isEmpty(locakAddress)){
                saveString("address", address);
            }
        }else {
            saveString("address", "");
        }

    }


    /**
     * Swaps the measure button for the measuring text, then asks the scale to start a measurement.
     */
    private void startMeasure() {
        if(verifyPeripheralReady()){
            btnMeasure.setVisibility(View.GONE);
            tvOnTheDevice.setVisibility(View.VISIBLE);
            mPeripheral.startMeasurement();
        }
    }

    /**
     * Asks for the number of stored measurements.
     */
    private void getMeasureCount() {
        if(verifyPeripheralReady()){
            mPeripheral.retrieveMeasurementCount();
        }
    }

    /**
     * Reads the stored measurement at position pos.
     */
    private void getMeasureCount(int pos) {
        if(verifyPeripheralReady()){
            mPeripheral.retrieveMeasurementInformation(pos);
        }
    }

    /**
     * Uploads the reading. On success it marks the home screen for refresh, stores the weight,
     * opens MainActivity and finishes. On error it disconnects and resets the manager before the
     * base error handling.
     */
    private void getInfo(final TNTMeasurementInformation info) {
        String param = getParam(info);
        if(TextUtils.isEmpty(param))return;

        mLoadingDialog = LoadingDialog.show(this);
        NuskinHttp.post(this, Url.getSaveRecord(), param, new HttpCallBack(this) {
            @Override
            public boolean onError(String result, int status, Exception e) {
                LoadingDialog.dismiss(mLoadingDialog);
                disConnectDevice();
                initManager();
                return super.onError(result, status, e);
            }

            @Override
            public void onSuccess(String obj) {
                LoadingDialog.dismiss(mLoadingDialog);
                disConnectDevice();
                saveBoolean("home_info_need_refresh", true);
                saveString("key_current_weight", info.getWeight());
                Intent intent = new Intent();
                intent.setClass(BodyIndicatorsSyncActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Builds the save-record JSON from the reading. weighingDate is the phone's time at upload,
     * and bodyAge is sent as a string.
     */
    private String getParam(TNTMeasurementInformation info) {
        if(info == null) return null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("weighingDate", System.currentTimeMillis());
            jsonObject.put("currentWeight", info.getWeight());
            jsonObject.put("fatRatio", info.getBodyFat());
            // Visceral fat is sent scaled by ten as an integer.
            jsonObject.put("lactone", getOrgans(info.getVisceralFat()));
            jsonObject.put("skeletalRatio", info.getBoneMass());
            jsonObject.put("muscleRatio", info.getMuscleMass());
            jsonObject.put("metabolism", info.getBasalMetabolicRate());
            jsonObject.put("bmi", info.getBodyMassIndex());
            jsonObject.put("moisture", info.getBodyWater());
            jsonObject.put("bodyAge", Integer.toString(info.getMetabolicAge()));
            jsonObject.put("isAuto", 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Multiplies the decimal string by 10 and truncates, so "12.5" gives "125" and an empty value
     * gives "0".
     */
    private String getOrgans(String info) {
        if(TextUtils.isEmpty(info))return "0";
        return String.valueOf((int) (Double.valueOf(info) * 10));
    }


    /**
     * When Bluetooth is off, this opens the system enable request and returns false.
     * onActivityResult retries auto-connect only when the request comes back with RESULT_OK.
     */
    private boolean verifyBtEnabled() {
        boolean verify = BluetoothAdapter.getDefaultAdapter().isEnabled();
        if (!verify) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_BT_ENABLE);
        }
        return verify;
    }

    /**
     * Ready means a peripheral exists and reports state 2. Every peripheral call in this class
     * checks this first.
     */
    public static boolean verifyPeripheralReady() {
        if (mPeripheral == null ||
                mPeripheral.getState() != 2) {
            return false;
        }
        return true;
    }

    /**
     * Reading the slot's user info leads to SELECT_USER, where isDiffUser compares it with the app
     * user.
     */
    private void connectSuccess() {
        mPeripheral.retrieveUserInformation(currentUser);
    }

    /**
     * Compares the scale's stored profile for the slot with the app user. On a match it writes the
     * user info again; otherwise it asks whether to overwrite the slot or open the person-info
     * screen.
     */
    private void isDiffUser(Bundle bundle) {
        dismessContactDialog();
        LoadingDialog.dismiss(mLoadingDialog);
        String birthday = user.getFormatBirthDay(this);
        String sexString = user.sex;
        float tallFloat = Float.valueOf(user.tall);

        String birthTnti = TimeUtil.format(bundle.getLong("birthday"), getString(R.string.date_format));
        String sexTanit = "" + bundle.getInt("sex");
        float tallTnti = Float.valueOf(bundle.getString("tall"));
        // The match needs equal birthday and height, and the sex values must differ, in line with
        // the inverted gender that editUserInformation writes.
        if (birthday.equals(birthTnti) && !sexString.equals(sexTanit) && tallFloat == tallTnti) {
            if (editUserInformation(manager.getUserList().get(Integer.toString(currentUser)))) {
                if (verifyPeripheralReady()) {
                    mPeripheral.saveUserInformation(manager.getUserList().get(Integer.toString(currentUser)), currentUser);
                }
            }
        }else {
            // The dialog cannot be cancelled, so the user has to pick one of the two buttons.
            mUserDialog = new BaseDialog.Builder(this, R.style.myDialogTheme).create();
            mUserDialog.setCancelable(false);
            mUserDialog.show();
            mUserDialog.getWindow().setContentView(R.layout.dialog_weight_device_user_tip);
            // Both placeholders get the one-based slot number, so slot 0 shows as 1.
            String content = getString(R.string.str_weight_device_user_tip_label, currentUser + 1 + "", currentUser + 1 + "");

            TextView tvYes = (TextView) mUserDialog.getWindow().findViewById(R.id.tv_yes);
            TextView tvNo = (TextView) mUserDialog.getWindow().findViewById(R.id.tv_no);
            TextView tvContent = (TextView) mUserDialog.getWindow().findViewById(R.id.tv_content);
            tvContent.setText(content);
            // Yes overwrites the slot with the app user's data, which leads to SAVE_USER.
            tvYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mUserDialog.dismiss();
                    if (editUserInformation(manager.getUserList().get(Integer.toString(currentUser)))) {
                        if (verifyPeripheralReady()) {
                            mPeripheral.saveUserInformation(manager.getUserList().get(Integer.toString(currentUser)), currentUser);
                        }
                    }
                }
            });
            // No opens the person-info screen in forced mode; its result comes back under
            // SAVE_USER_CODE.
            tvNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mUserDialog.dismiss();
                    Intent intent = new Intent(BodyIndicatorsSyncActivity.this, WeightDevicePersonInfoActivity.class);
                    intent.putExtra("is_force", true);
                    BodyIndicatorsSyncActivity.this.startActivityForResult(intent, SAVE_USER_CODE);
                }
            });
        }
    }

    /**
     * Fills the scale profile from the app user and stores it in the manager's list under the slot
     * key. Returns false if the user's sex cannot be read.
     */
    public boolean editUserInformation(TNTUserInformation information) {
        information.setDate(new Date(System.currentTimeMillis()));
        information.setNickname(currentUser + 1 + "");
        // Splits the birthday on "-" into year, month and day. For example, "1990-05-12" gives
        // 1990, month 4 (Calendar months start at zero) and day 12.
        String[] birthday = user.getFormat4BirthDay().split(DATE_UNIT);
        int year = Integer.parseInt(birthday[0]);
        int month = Integer.parseInt(birthday[1]) - 1;
        int day = Integer.parseInt(birthday[2]);
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        information.setDateOfBirth(calendar.getTime());
        int gender;
        try {
            // the device uses the opposite gender value of the user's sex
            gender = Math.abs(user.getSex() - 1);
        } catch (Exception e) {
            return false;
        }
        information.setGender(gender);
        information.setHeight(user.tall);
        // The caller reads the list back under the same slot key to send it to the scale.
        manager.setUserList(information, Integer.toString(currentUser));
        return true;
    }

    /**
     * Device picker for several saved scales. Choosing a label resolves its address through
     * uuidMap and connects with the local UUID.
     */
    private void showUUIDSDialog(final String[] addresses) {
        dismessContactDialog();
        BaseDialog dialog = new BaseDialog.Builder(BodyIndicatorsSyncActivity.this, R.style.Dialog_Bottom_NewLine)
                .setItems(addresses, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // deviceName takes the chosen label so that showConnectViews displays it.
                        address = uuidMap.get(addresses[which]);
                        UUID uuid = UUID.fromString(getLocalUUID());
                        deviceName = addresses[which];
                        if (!TextUtils.isEmpty(address) && uuid != null) {
                            mLoadingDialog = LoadingDialog.show(BodyIndicatorsSyncActivity.this);
                            mTNTBLEMgr.connect(address, uuid, mTargetDeviceType, false);
                        } else {
                            dismessContactDialog();
                            toast(R.string.str_weight_device_no_device);
                        }

                    }
                })
                .isShowFromBottom(true)
                .create();
        dialog.show();
    }
    /**
     * Dismisses only when the dialog exists and is showing, so it can be called from any path.
     */
    private void dismessContactDialog() {
        if (contactDialog != null && contactDialog.isShowing()) {
            contactDialog.dismiss();
        }
    }

    /**
     * Connected layout: device label, one-based slot, success status and the measure button; the
     * tip is hidden.
     */
    private void showConnectViews(){
        tvDeviceNumber.setText(deviceName);
        tvUserNumber.setText(currentUser + 1 + "");
        ivConnectStatus.setImageResource(R.drawable.connect_cheng_success);
        tvConnectStatus.setText(getString(R.string.str_weight_device_connect_success));
        tvOnTheDevice.setVisibility(View.GONE);
        rlConnect.setVisibility(View.VISIBLE);
        mWebViewTip.setVisibility(View.GONE);
        btnMeasure.setVisibility(View.VISIBLE);
        btnConnect.setText(getString(R.string.str_weight_device_disconnect));
    }
    /**
     * Disconnected layout. It also closes a pending user-mismatch dialog so it cannot act after
     * the link is gone.
     */
    private void showDisconnectViews(){
        if (mUserDialog != null && mUserDialog.isShowing()) {
            mUserDialog.dismiss();
        }

        ivConnectStatus.setImageResource(R.drawable.connect_cheng_fail);
        tvConnectStatus.setText(getString(R.string.str_weight_device_connect_fail));
        tvOnTheDevice.setVisibility(View.GONE);
        rlConnect.setVisibility(View.GONE);
        mWebViewTip.setVisibility(View.VISIBLE);
        btnMeasure.setVisibility(View.GONE);
        btnConnect.setText(getString(R.string.str_weight_device_connect));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SAVE_USER_CODE) {
            // When is_refresh is set, the slot may have changed, so the device is disconnected,
            // the slot is reloaded and auto-connect runs again. Otherwise the handler is attached
            // again and the connected layout returns.
            if (data != null){
                if (data.getBooleanExtra("is_refresh", false)) {
                    disConnectDevice();
                    initManager();
                    initUserNum();
                    isFirstConnect();
                }else {
                    manager.setHandler(handler);
                    showConnectViews();
                }
            }
        }
        // After Bluetooth is turned on, a fresh contact dialog is built,
        // cancelled as the first one, and auto-connect is retried.
        if (resultCode == RESULT_OK) {
            switch(requestCode){
                case REQUEST_BT_ENABLE:
                    contactDialog = new ContactWeightDeviceDialog(this);
                    contactDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            disConnectDevice();
                            initManager();
                        }
                    });
                    isFirstConnect();
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (connectStatus && !isSaveUUID) {
                isBack = true;
                saveUUID();
            }else {
                disConnectDevice();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
