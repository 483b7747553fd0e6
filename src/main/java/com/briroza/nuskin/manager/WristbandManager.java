/*
 * Keeps one shared manager that drives a wristband through a vendor BLE SDK. It scans for devices,
 * connects to a given or stored address, and turns the band's step and sleep callbacks into HTTP
 * uploads. Timed work runs through one Handler keyed by message codes. A connect result schedules
 * a find command, which schedules a sleep sync. The sleep listener schedules a step sync ten
 * seconds later, and both data listeners debounce the uploads by one second. Uploads wait until
 * both listeners have fired since the last connect, and a CallBack receives scan, connection and
 * sync status changes.
 */
package com.briroza.nuskin.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.Utils;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.ListWristbandData;
import com.briroza.nuskin.model.WristbandData;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.yc.peddemo.sdk.BLEServiceOperate;
import com.yc.peddemo.sdk.BluetoothLeService;
import com.yc.peddemo.sdk.DataProcessing;
import com.yc.peddemo.sdk.DeviceScanInterfacer;
import com.yc.peddemo.sdk.ICallback;
import com.yc.peddemo.sdk.ICallbackStatus;
import com.yc.peddemo.sdk.SleepChangeListener;
import com.yc.peddemo.sdk.StepChangeListener;
import com.yc.peddemo.sdk.UTESQLOperate;
import com.yc.peddemo.sdk.WriteCommandToBLE;
import com.yc.peddemo.utils.CalendarUtils;
import com.yc.peddemo.utils.GlobalVariable;
import com.yc.pedometer.info.SleepTimeInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets scan results through LeScanCallback and connection results through OnResult, which is
 * registered only once the Handler has obtained the BLE service.
 */
public class WristbandManager implements DeviceScanInterfacer, ICallback{

    private static final String TAG = "WristbandManager";

    /**
     * Created at most once, by init or getInstance, using a check, then the class lock, then a
     * second check.
     */
    private static WristbandManager sInstance;

    /**
     * Latest count from the step listener, sent as stepNum; it is reset to 0 on every connect and
     * every disconnect result.
     */
    private int mSteps;

    private CallBack mCallBack;

    /**
     * Milliseconds a scan started by startScan() runs before it stops itself.
     */
    private static final int SCAN_PERIOD = 15*1000;
    /**
     * Token attached to the pending auto-stop so that a new scan can cancel only that runnable.
     */
    private static final Object SCAN_STOP = new Object();

    private Context mContext;
    /**
     * Handed to HttpCallBack by both uploads; it stays null if the manager was only ever built
     * through init.
     */
    private static  Context mActivityContext;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_CONNECTING = 2;
    public static final int STATUS_DISCONNECT = 3;
    /**
     * Holds one of the three STATUS_ values; it is set by connectWristband, disconnectWristband
     * and OnResult, and reported to the CallBack.
     */
    private int mStatus;

    private SharedPreferences mSharedPreferences;

    /**
     * Gate for the six-day upload; it is true after construction and after every connect, and
     * false after a successful multi upload, so that upload succeeds once per connection unless
     * setCanUploadMultiData reopens it.
     */
    private boolean canUploadMultiData;

    /**
     * True from the start of a sleep sync until a disconnect or a successful sport upload;
     * isSyncing() exposes it.
     */
    private boolean isSyncing;

    /**
     * Blocks a second syncAllStepData call; only a connect result clears it again.
     */
    private boolean isSyncingStep;

   private BLEServiceOperate mBLEServiceOperate;
   private WriteCommandToBLE mWriteCommand;
   private UTESQLOperate mUTESQLOperate;
   private BluetoothLeService mBluetoothLeService;

    /**
     * Last address passed to connectWristband; it is reported with every status change, including
     * disconnects.
     */
    private String mConnectingAddress;

    /**
     * Both flags are cleared on connect and set by the step and sleep listeners; both uploads
     * return early until each is true.
     */
    private boolean isStepDataReady;
    private boolean isSleepDataReady;

    private static final String DEBUG = "debug";

    /**
     * Debounce in milliseconds applied by both data listeners before uploading.
     */
    private static final int UPLOAD_DELAY = 1000;
    private static final int HANDLER_GET_SERVICE = 10000;
    private static final int HANDLER_SAVE_DATA = 10001;
    private static final int HANDLER_SYNC_STEP_DATA = 10002;
    private static final int HANDLER_SYNC_SLEEP_DATA = 10003;
    private static final int HANDLER_UPLOAD_DATA = 10004;
    private static final int HANDLER_VIBRATION_BAND = 10005;
    private static final int HANDLER_UPLOAD_MULTI_DATA = 10006;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the manager, so it
     * must be built on a thread with a looper, normally the main thread.
     */
    private  Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case HANDLER_GET_SERVICE:
                    // Polls once a second until the SDK service exists, then registers this
                    // manager for connection results; removeMessages drops any extra polls queued
                    // by connectWristband or disconnectWristband.
                    mBluetoothLeService =  mBLEServiceOperate.getBleService();
                    if(mBluetoothLeService==null){
                        mHandler.sendEmptyMessageDelayed(HANDLER_GET_SERVICE , 1000);
                        return;
                    }
                    mHandler.removeMessages(HANDLER_GET_SERVICE);
                    mBluetoothLeService.setICallback(WristbandManager.this);
                    break;
                case HANDLER_SAVE_DATA:

                    mHandler.sendEmptyMessage(HANDLER_UPLOAD_DATA);

                    break;
                case HANDLER_SYNC_STEP_DATA:
                    Log.i(TAG, " handleMessage: sync step data");
                    // The guard keeps repeated sleep callbacks from restarting a step sync that is
                    // already running.
                    if(isSyncingStep){
                        Log.i(TAG, "handleMessage: already sync step");
                        return;
                    }
                    mWriteCommand.syncAllStepData();
                    isSyncingStep = true;

                    break;
                case HANDLER_SYNC_SLEEP_DATA:
                    Log.i(TAG, " handleMessage: sync sleep data");
                    // Marks the sync as started before the command, so the CallBack hears true
                    // before any data arrives.
                    isSyncing = true;
                    if(mCallBack !=null){
                        mCallBack.onSyncStatusChanged(true);
                    }

                    mWriteCommand.syncAllSleepData();
                    break;
                case HANDLER_UPLOAD_DATA:
                    uploadSportData();
                    break;
                case HANDLER_VIBRATION_BAND:
                    Log.i(TAG, "handleMessage: 振动了");
                    // One vibration, then the sleep sync 500 ms later; with the 500 ms delay in
                    // OnResult, the sleep sync starts about one second after connecting.
                    mWriteCommand.findBand(1);
                    mHandler.sendEmptyMessageDelayed(HANDLER_SYNC_SLEEP_DATA ,500);
                    break;

                case HANDLER_UPLOAD_MULTI_DATA:
                    uploadMultiData();
                    break;
            }
        }
    };

    /**
     * Registers the scan listener only when BLE 4.0 is supported; the step and sleep listeners go
     * on the shared DataProcessing instance. The first service poll runs one second later.
     */
    private WristbandManager(Context ctx){
        mContext = ctx;
        mBLEServiceOperate = BLEServiceOperate.getInstance(mContext);

        if(mBLEServiceOperate.isSupportBle4_0() == true){
            mBLEServiceOperate.setDeviceScanListener(this);
        }

        mWriteCommand = new WriteCommandToBLE(mContext);
        mUTESQLOperate = new UTESQLOperate(mContext);
        DataProcessing dataProcessing = DataProcessing.getInstance(mContext);
        dataProcessing.setOnStepChangeListener(mStepChangeListener);

       dataProcessing.setOnSleepChangeListener(mSleepChangeListener);


        mHandler.sendEmptyMessageDelayed(HANDLER_GET_SERVICE , 1000);

        mSharedPreferences = mContext.getSharedPreferences(GlobalVariable.SettingSP , Context.MODE_PRIVATE);
        canUploadMultiData = true;
        isSyncingStep = false;

    }


    /**
     * Same creation as getInstance, but leaves mActivityContext untouched.
     */
    public static void init(Context ctx){
        if(null == sInstance){
            synchronized (WristbandManager.class){
                if(null == sInstance){
                    sInstance = new WristbandManager(ctx.getApplicationContext());
                }

            }
        }
    }
    public static WristbandManager getInstance(Context ctx){
        // Replaced on every call with the caller's application context, which the HTTP callbacks
        // in both upload methods use, so this static field keeps no finished activity reachable.
        mActivityContext = ctx.getApplicationContext();
        if(null == sInstance){
            synchronized (WristbandManager.class){
                if(null == sInstance){
                    sInstance = new WristbandManager(ctx.getApplicationContext());
                }

            }
        }
        return sInstance;
    }

    /**
     * The existing manager, or null when none was created; unlike getInstance it creates none.
     */
    public static WristbandManager getCurrentWristbandManager() {
        return sInstance;
    }

    /**
     * Makes the band vibrate the given number of times, with the same find command sent after a
     * connect.
     */
    public void beep(int times) {
        mWriteCommand.findBand(times);
    }

    public void startScan(){
        Log.i(TAG , "startScan");
        // Each call replaces the stop of an earlier call with its own after SCAN_PERIOD (15 s).
        mHandler.removeCallbacksAndMessages(SCAN_STOP);
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        } , SCAN_STOP, SystemClock.uptimeMillis() + SCAN_PERIOD);
        // The CallBack hears true only after the scan has been started.
        mBLEServiceOperate.startLeScan();
        if(null != mCallBack){
            mCallBack.onScanStatusChanged(true);
        }

    }


    /**
     * The runnable is posted without a token, so neither stopScan nor a later startScan cancels
     * it.
     */
    public void startScan(int delay){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        } , delay);
    }

    /**
     * Leaves the SCAN_STOP runnable queued, so a later auto-stop still calls this method and
     * reports false again.
     */
    public void stopScan(){

        mBLEServiceOperate.stopLeScan();
        if(null != mCallBack){
            mCallBack.onScanStatusChanged(false);
        }
    }


    public String getLastAddress(){
       // Returns an empty string when no address is stored, which makes connectWristband return
       // without acting.
       return mSharedPreferences.getString("last_connect_device_address" , "");
    }

    public void removeAddress(){
        mSharedPreferences.edit()
                .remove("last_connect_device_address")
                .commit();

    }


    public boolean isConnected(){
        // Reads the stored flag rather than mStatus, so the result can differ from the last status
        // reported to the CallBack.
        return mSharedPreferences.getBoolean("ble_connected" , false);

    }

    public void connectWristband(){
        if(!isConnected()){
            connectWristband(getLastAddress());
        }
    }


    /**
     * An empty address does nothing. Without the service, the address is kept and a service poll
     * is scheduled, but the poll does not connect; the caller must call again. Otherwise the
     * connect is requested, and CONNECTING is reported before any result arrives.
     */
    public void connectWristband(String address){
        Log.i(TAG, "connectWristband address = "+address);
        if(TextUtils.isEmpty(address)){
            return;
        }
        mConnectingAddress = address;
        if(mBluetoothLeService==null){
            Log.i(TAG, "mBluetoothLeService is null ");
            mHandler.sendEmptyMessageDelayed(HANDLER_GET_SERVICE , 1000);
            return;
        }
        mBluetoothLeService.connect(mConnectingAddress);
        mStatus = STATUS_CONNECTING;
        if(mCallBack != null) {
            mCallBack.onConnectStatusChanged(mConnectingAddress , mStatus);
        }
    }

    /**
     * DISCONNECT is reported at once; OnResult reports it a second time when the SDK confirms.
     */
    public void disConnectWristband(){

        if(mBluetoothLeService==null){
            Log.i(TAG, "mBluetoothLeService is null ");
            mHandler.sendEmptyMessageDelayed(HANDLER_GET_SERVICE , 1000);
            return;
        }

        mBluetoothLeService.disconnect();
        mStatus = STATUS_DISCONNECT;
        if(mCallBack != null) {
            mCallBack.onConnectStatusChanged(mConnectingAddress , mStatus);
        }
    }

    @Override
    public void LeScanCallback(BluetoothDevice device, int rssi) {
        Log.i(TAG, Utils.plusString("LeScanCallback, device name= ",  device.getName() , "  ,device address = " ,  device.getAddress()) );
        if(null != mCallBack){
            mCallBack.onScanChanged(device , rssi);
        }

    }

    public void setCallBack(CallBack callBack){
        mCallBack = callBack;
    }

    @Override
    public void OnResult(boolean isSuc, int type) {
        // On disconnect, the CallBack hears sync false and then the new status.
        if(type == ICallbackStatus.DISCONNECT_STATUS){
            Log.i(TAG, "OnResult , DISCONNECT_STATUS");
            mSteps =0;
            mStatus = STATUS_DISCONNECT;
            isSyncing = false;

            if(null != mCallBack){
                mCallBack.onSyncStatusChanged(false);
            }
            if(mCallBack != null){
                mCallBack.onConnectStatusChanged(mConnectingAddress , mStatus);
            }

        }else if(type == ICallbackStatus.CONNECTED_STATUS){
            Log.i(TAG, "OnResult ,CONNECTED_STATUS");
            mSteps =0;
            mStatus = STATUS_CONNECTED;
            // Clearing the ready flags makes both uploads wait for fresh step and sleep data from
            // this connection.
            isSyncingStep = false;
            isSleepDataReady = false;
            isStepDataReady = false;
            canUploadMultiData = true;
            if(mCallBack != null){
                mCallBack.onConnectStatusChanged(mConnectingAddress , mStatus);
            }
            mHandler.sendEmptyMessageDelayed(HANDLER_VIBRATION_BAND , 500);

        }


        Log.i(DEBUG , "OnResult ,status = " + type);
    }

    public BLEServiceOperate getBLEServiceOperate(){
        return mBLEServiceOperate;

    }

    /**
     * Each update cancels the pending uploads and reschedules them, so only the last update of a
     * burst uploads. For example, updates at 0, 400 and 800 ms lead to both uploads at 1800 ms.
     */
    public StepChangeListener mStepChangeListener = new StepChangeListener() {
        @Override
        public void onStepChange(int steps, float distance, int calories) {
            Log.i(TAG, "==============================================");
            Log.i(TAG, "+++++ StepChangeListener: steps = "+steps);
            mSteps = steps;
            isStepDataReady = true;
            mHandler.removeMessages(HANDLER_UPLOAD_DATA);
            mHandler.removeMessages(HANDLER_UPLOAD_MULTI_DATA);
            mHandler.sendEmptyMessageDelayed(HANDLER_UPLOAD_DATA , UPLOAD_DELAY);
            mHandler.sendEmptyMessageDelayed(HANDLER_UPLOAD_MULTI_DATA , UPLOAD_DELAY);

        }
    };

    /**
     * Besides the same upload debounce, it pushes the step sync back to ten seconds after the last
     * sleep callback.
     */
    public SleepChangeListener mSleepChangeListener = new SleepChangeListener() {
        @Override
        public void onSleepChange() {
            Log.i(TAG, "==============================================");
            Log.i(TAG, "***** SleepChangeListener ");
            isSleepDataReady = true;
            mHandler.removeMessages(HANDLER_SYNC_STEP_DATA);
            mHandler.sendEmptyMessageDelayed(HANDLER_SYNC_STEP_DATA, 10 * 1000);
            mHandler.removeMessages(HANDLER_UPLOAD_DATA);
            mHandler.removeMessages(HANDLER_UPLOAD_MULTI_DATA);
            mHandler.sendEmptyMessageDelayed(HANDLER_UPLOAD_DATA , UPLOAD_DELAY);
            mHandler.sendEmptyMessageDelayed(HANDLER_UPLOAD_MULTI_DATA , UPLOAD_DELAY);
        }
    };


    /**
     * Needs the stored connected flag and both ready flags. Offset 0 reads sleep between
     * CalendarUtils.getCalendar(-1) and getCalendar(0).
     */
    public void uploadSportData(){ if(!isConnected()){
        Log.i(TAG, "uploadSportData: device un connected");
        return;
    }
        if(!isSleepDataReady||!isStepDataReady){
            Log.d(TAG, "uploadSportData data is not ready");
            return;
        }

        JSONObject json = new JSONObject();

        try{
            json.put("stepNum" , mSteps);
            json.put("lightTime" , getLightTime(0));
            json.put("deepTime" , getDeepTime(0));
            json.put("synchroDate" , System.currentTimeMillis());
        }catch (JSONException e){
            e.printStackTrace();
        }

        Log.i(TAG, "uploadSportData: json = "+json);
        NuskinHttp.post(Url.uploadSportRecord(), json.toString() , new HttpCallBack(mActivityContext) {

            @Override
            public boolean onError(String error, int errorCode, Exception e) {
                Log.i(TAG, "upload sport record failed.");
                // Error code 1 calls dialogTogoLogin without a retry; any other error retries
                // after 15 s through the Handler, which checks every gate again.
                if(errorCode == 1) {
                    dialogTogoLogin();
                } else {
                    mHandler.sendEmptyMessageDelayed(HANDLER_UPLOAD_DATA, 15*1000);
                }

                return true;
            }

            @Override
            public void onSuccess(String json) {
                // Only a successful upload ends the syncing state started by the sleep sync.
                isSyncing = false;
                if(mCallBack != null){
                    mCallBack.onSyncStatusChanged(false);
                }
                Log.i(TAG, "upload sport record success.");
            }

        });
    }


    public boolean isSyncing(){
        return isSyncing;
    }


    /**
     * Unlike uploadSportData, it does not read the connected flag; it depends only on the ready
     * flags and canUploadMultiData.
     */
    public void uploadMultiData(){

        if(!isSleepDataReady||!isStepDataReady){
            Log.d(TAG, "data is not ready");
            return;
        }
        if(!canUploadMultiData){
            Log.d(TAG, "uploadMultiData: canUploadMultiData is false");
            return;
        }

        List<WristbandData> list = new ArrayList<>();
        // Offsets -1 through -6 cover yesterday back to six days ago; today is left to
        // uploadSportData.
        list.add(makeData(-1));
        list.add(makeData(-2));
        list.add(makeData(-3));
        list.add(makeData(-4));
        list.add(makeData(-5));
        list.add(makeData(-6));

        ListWristbandData listData = new ListWristbandData();
        listData.list = list;

        String json = JSON.toJSONString(listData);
        NuskinHttp.post(Url.uploadMultiSportRecord() , json , new HttpCallBack(mActivityContext) {
            @Override
            public boolean onError(String error, int errorCode, Exception e) {
                Log.i(TAG, "upload  multi sport record failed.");
                if(errorCode == 1) {
                    dialogTogoLogin();
                } else {
                    mHandler.sendEmptyMessageDelayed(HANDLER_UPLOAD_MULTI_DATA, 15*1000);
                }

                return true;
            }

            @Override
            public void onSuccess(String json) {
                Log.i(TAG, "upload multi sport record success.");
                // If a reconnect cleared the flags while the request was in flight, the gate stays
                // open so the new connection uploads again.
                if(isSleepDataReady&&isStepDataReady){
                    canUploadMultiData = false;
                }
            }
        });


    }


    /**
     * Shifts today's date by off days; for off -1, dateStr is yesterday in yyyyMMdd form and
     * synchroDate is yesterday at the current time of day. Steps are looked up in the local SDK
     * database by that string.
     */
    public WristbandData makeData(int off){
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DAY_OF_MONTH, off);
        Date d = c.getTime();
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        String dateStr = df.format(d);

        WristbandData data = new WristbandData();
        data.debugTime = dateStr;
        data.synchroDate = d.getTime();
        data.stepNum = mUTESQLOperate.queryStepDate(dateStr);
        data.lightTime = getLightTime(off);
        data.deepTime = getDeepTime(off);


        return data;
    }

    /**
     * Setting true lets the next debounced or retried multi upload go through again.
     */
    public void setCanUploadMultiData(boolean canUploadMultiData) {
        this.canUploadMultiData = canUploadMultiData;
    }

    /**
     * Returns 0 when the window from getCalendar(off-1) to getCalendar(off) holds no sleep record;
     * getLightTime runs the same query separately.
     */
    private int getDeepTime(int off){
        SleepTimeInfo sleepInfo = mUTESQLOperate.querySleepInfo(CalendarUtils.getCalendar(off-1),CalendarUtils.getCalendar(off));
        if(sleepInfo==null)
            return 0;

        return sleepInfo.getDeepTime();
    }

    private int getLightTime(int off){
        SleepTimeInfo sleepInfo = mUTESQLOperate.querySleepInfo(CalendarUtils.getCalendar(off-1),CalendarUtils.getCalendar(off));

        if(sleepInfo==null)
            return 0;

        return sleepInfo.getLightTime();
    }




    /**
     * One listener at a time; setCallBack replaces it, and null is allowed because every call site
     * checks for it.
     */
    public interface CallBack{

        void onScanChanged(BluetoothDevice device, int rssi);
        void onConnectStatusChanged(String deviceAddress, int status);
        void onScanStatusChanged(boolean isScanning);
        void onSyncStatusChanged(boolean isSyncing);

    }

}
