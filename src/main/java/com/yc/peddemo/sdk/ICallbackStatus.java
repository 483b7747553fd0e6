package com.yc.peddemo.sdk;

/**
 * The variables for BLE doing status
 *
 */
public class ICallbackStatus {
	/** 
	 * The device replied with an unknown command
	 */
	public static int OPERATION_FAILE = 18;
	/** The status for BLE disconnected  */
	public static int DISCONNECT_STATUS = 19;
	/** The status for BLE connected */
	public static int CONNECTED_STATUS = 20;
	/** 
	 * Real-time step data was received
	 */
	public static int REAL_TIME_STEP = 0;
	
	/** 
	 * Real-time sleep data was received
	 */
	public static int REAL_TIME_SLEEP = 3; 
	/** 
	 * Offline step syncing has finished
	 */
	public static int OFFLINE_STEP_SYNC_OK = 2; 
	
	/** 
	 * Offline step data is being synced
	 */
	public static int OFFLINE_STEP_SYNCING = 1; 
	/** 
	 * Offline rate syncing has finished
	 */
	public static int OFFLINE_RATE_SYNC_OK = 23; 
	/** 
	 * Offline rate data is being synced
	 */
	public static int OFFLINE_RATE_SYNCING = 22;
	/**
	 * Offline sleep data is being synced
	 */
	public static int OFFLINE_SLEEP_SYNCING = 4; 
	/**
	 * Offline sleep syncing has finished
	 */
	public static int OFFLINE_SLEEP_SYNC_OK = 5;  
	/**
	 * The time sync was acknowledged
	 */
	public static int SYNC_TIME_OK = 6;  
	/**
	 * The BLE version has been read
	 */
	public static int GET_BLE_VERSION_OK = 7; 
	
	/**
	 * Step length and weight have been set
	 */
	public static int SET_STEPLEN_WEIGHT_OK = 8;  

	/**
	 * The step and sleep status has been read; the result flag carries the status
	 */
	public static int GET_SPORT_STATUS_OK = 9; 

	/**
	 * The battery level has been read
	 */
	public static int GET_BLE_BATTERY_OK = 10; 
	/**
	 * A button was pressed on the device
	 */
	public static int PRESS_DEVICE_BUTTON = 11;
	/**
	 * The caller or SMS sender name was acknowledged
	 */
	public static int SEND_INCALL_OR_SMS_NAME_OK = 12; 
	/**
	 * The incoming call number was acknowledged
	 */
	public static int SENG_INCALL_NUMBER_OK = 13; 
	/**
	 * The SMS number was acknowledged
	 */
	public static int SEND_SMS_NUMBER_OK = 14; 
	/**
	 * The off-hook command was acknowledged
	 */
	public static int SENG_OFFHOOK_OK = 15; 
	/**
	 * The QQ command was acknowledged
	 */
	public static int SENG_QQ_COMMAND_OK = 16; 
	/**
	 * The WeChat command was acknowledged
	 */
	public static int SENG_WECHAT_COMMAND_OK = 17; 
	/**
	 * The device reported a shake for discovery
	 */
	public static int DISCOVERY_DEVICE_SHAKE = 21; 
	/**
	 * The rate test failed
	 */
	public static int RATE_TEST_FAILE = 24; 
	/**
	 * The sedentary reminder was opened
	 */
	public static int SEDENTARY_REMIND_OPEN = 25; 
	/**
	 * The sedentary reminder was closed
	 */
	public static int SEDENTARY_REMIND_CLOSE = 26; 

}
