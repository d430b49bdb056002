/*
 * Collects device and app identifiers and sends tracking events as HTTP GET query strings to one
 * of several regional collector endpoints. Static facade methods forward to one shared instance
 * that initTracker creates, and they expect it to exist. Each event writes actionTime and
 * actionType, computes an MD5 hex signature from them, appends the fields to a base URL and hands
 * the result to an AsyncTask posted on the UI thread. The response's "Result" field drives flags
 * saved in the activity's preferences (first open done, source logged) and, after a login
 * response, starts a repeating alive ping whose timing the setters control.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-session device data and per-event request state. The fields actionTime, actionType and
 * signature are overwritten by every URL builder, so a signature must be computed right before it
 * is appended to its own query.
 */
public class GSNTracker {
	/**
	 * Supplies the preferences file through getPreferences and the UI thread through
	 * runOnUiThread, so most methods do nothing or fail while it is null.
	 */
	protected Activity _activity;
	/**
	 * Application context from initApp, used for system services, the ANDROID_ID lookup and the
	 * advertising id query.
	 */
	protected Context _context;
	
	/**
	 * Read only by clearCache, which does nothing unless this is true. setTestSDK sets it, and
	 * changeLocalURL sets it only for LOCAL_TEST.
	 */
	protected boolean _testSDK;
	/**
	 * Base URL, ending in "?", for install, login, active, alive and source events. Builders
	 * append their query to it directly.
	 */
	protected String urlRequest;
	protected String partnerId;
	protected String appName;
	protected String appOS;
	protected String appVersion;
	/**
	 * ANDROID_ID after formatString, so signatures hash the URL-encoded form, not the raw id.
	 */
	protected String uniqueId;
	protected String deviceIP;
	protected String zName;
	protected String zId;
	/**
	 * Millisecond timestamp as a decimal string. Builders set it before signing because
	 * generateActionTime reads its last digits.
	 */
	protected String actionTime;
	/**
	 * Also part of every signature input, so it must be set before the init*Signature call.
	 */
	protected String actionType;
	/**
	 * JSON of IP, model, device id, MAC and OS version, built once in initApp, then filtered and
	 * URL-encoded so it can go into a query unchanged.
	 */
	protected String deviceInfo;
	/**
	 * URL-encoded JSON naming the install source. It is written to preferences by saveSource and
	 * restored by loadCache.
	 */
	protected String sourceInfo;
	/**
	 * Last hex digest written by initSignature, initSignatureLog, initSignatureDirect or
	 * generateAliveURL.
	 */
	protected String signature;
	
	/**
	 * Created on the UI thread when the first login response arrives, so the alive runnable runs
	 * on the main looper.
	 */
	protected Handler _handlerAlive;
	protected Runnable _runnableAlive;
	/**
	 * Set once the alive loop is scheduled, so later login responses do not start a second loop.
	 */
	protected boolean _isStartAliveLog;
	/**
	 * Checked on every alive tick. When false the loop keeps rescheduling but sends nothing.
	 */
	protected boolean _isEnableAliveLog;
	
	/**
	 * URL-encoded account JSON built by login and sent only in the login query.
	 */
	protected String accountInfo;
	protected String networkOperator;
	protected String networkName;
	/**
	 * Advertising id after formatString. It stays "" until the cached value or the background
	 * lookup in getAAID reaches setAAID, so early events carry it empty.
	 */
	protected String AAIDorIDFV;
	
	/**
	 * urlLog is the base for the LOAD_START to LOGIN_FAIL logs. urlDirect is the base for the
	 * GAME_STEP, SCREEN_VIEW and CUSTOM_LOG logs.
	 */
	protected String urlLog,urlDirect;
	/**
	 * Gate for every send*Log debug or direct event and for sendLogDebug itself. clear() sets it
	 * false, so these logs are off until setEnableLog(true).
	 */
	protected boolean isEnableLog;
	protected String sessionStartTime,osVersion,deviceModel,packageName;
	/**
	 * True when a saved source was found in preferences at load time, meaning no success response
	 * removed it yet. sendTracking then tries to resend it.
	 */
	protected boolean _isCacheSource;
	
	/**
	 * The previous screen name and the time it was reported, used to fill LastScreen and
	 * TimeLastScreen in the next screen view.
	 */
	protected String lastScreenView;
	protected long lastTimeScreenView;
	
	//========================
	private IGSNListener listener;
	
	/**
	 * Single shared instance. initTracker assigns it before initApp runs, so code reached from
	 * initApp, such as getAAID, already sees the new instance through it.
	 */
	private static GSNTracker _inst;
	/**
	 * Default alive interval of 30 000 ms, applied by clear().
	 */
	private static final int TIME_REPEAT_LOG_ALIVE_SHORT = 30*1000;
	private static final int TIME_REPEAT_LOG_ALIVE_LONG = 120*1000;
	protected int _timeAliveInterval;
	
	/**
	 * Action names sent as actiontype and passed as the second AsyncTask argument.
	 * onResponseService compares them case-insensitively to choose the follow-up.
	 */
	private static final String ACTION_SOURCE = "SOURCE"; 
	private static final String ACTION_INSTALL = "INSTALL"; 
	private static final String ACTION_LOGIN = "LOGIN"; 
	private static final String ACTION_ACTIVE_APP = "ACTIVE"; 
	private static final String ACTION_ALIVE = "ALIVE"; 
	
	/**
	 * Keys in the activity's private preferences. KEY_FIRST_OPEN reads as true while absent, and
	 * KEY_SOURCE_LOG reads as false while absent.
	 */
	private static final String KEY_SAVE_AAID = "gsn_tracker_key_aaid";
	private static final String KEY_SOURCE = "gsn_tracker_source_download";
	private static final String KEY_SOURCE_LOG = "gsn_tracker_source_send_log";
	private static final String KEY_FIRST_OPEN =  "gsn_tracker_first_time_open";

	
	public static final String SDK_VERSION = "GSNTracker 3.7.3";
	public static final String SDK_VERSION_SHORT = "3.7.3";
	
	/**
	 * Partner id used until setPartnerID replaces it. It is part of most signatures.
	 */
	private static final String DEFAULT_PARTNER = "GSN";
	private static final String APP_OS = "Android";
	
	/**
	 * Three endpoint families per region (request, debug, direct). Each URL ends in "?", so the
	 * builders append "partnerid=..." with no separator.
	 */
	private static final String URL_TEST = "https://203.0.113.10/TrackClickInstall/log_directclient.php?";
	private static final String URL_PRODUCT = "https://collector-vn.example/TrackClickInstall/log_directclient.php?";
	private static final String URL_SEA = "https://collector-sea.example/TrackClickInstall/log_directclient.php?";
	private static final String URL_INDIA = "https://collector-in.example/TrackClickInstall/log_directclient.php?";
	private static final String URL_DEBUG_TEST = "https://203.0.113.10/TrackClickInstall/log_direct_debug.php?";
	private static final String URL_DEBUG_PRODUCT= "https://collector-vn.example/TrackClickInstall/log_direct_debug.php?";
	private static final String URL_DEBUG_SEA = "https://collector-sea.example/TrackClickInstall/log_direct_debug.php?";
	private static final String URL_DEBUG_INDIA = "https://collector-in.example/TrackClickInstall/log_direct_debug.php?";
	private static final String URL_DIRECT_TEST = "https://203.0.113.10/TrackClickInstall/log_directstep.php?";
	private static final String URL_DIRECT_PRODUCT = "https://collector-vn.example/TrackClickInstall/log_directstep.php?";
	private static final String URL_DIRECT_SEA = "https://collector-sea.example/TrackClickInstall/log_directstep.php?";
	private static final String URL_DIRECT_INDIA = "https://collector-in.example/TrackClickInstall/log_directstep.php?";
	
	/**
	 * Matches are removed, not replaced with another character.
	 */
	private static final String FILTER_REPLACE = "";
	/**
	 * Carriage return, line feed and the pipe, plus their percent-encoded forms (%5C is a
	 * backslash and %7C is "|"), so both raw and already-encoded occurrences are stripped.
	 */
	private static final String[] FILTER_STRING = {"\r", "\n","|","%5Cr","%5Cn","%7C"};
	
	/**
	 * Number of trailing digits of actionTime that go into signatures.
	 */
	private static final int LENGHT_SIGNATURE_SPLIT = 6;
	
	//Ids Source
	public static final String SOURCE_FACEBOOK = "FB"; 
	public static final String SOURCE_GOOGLE = "GG"; 
	
	//Client Log
	public static final String LOG_LOAD_START = "LOAD_START";
	public static final String LOG_LOAD_SUCCESS = "LOAD_SUCCESS";
	public static final String LOG_UPDATE_ERROR = "UPDATE_ERROR";
	public static final String LOG_JS_ERROR = "JS_ERROR";
	public static final String LOG_IMAGE_LOADFAIL = "IMAGE_LOADFAIL";
	public static final String LOG_LOGIN_FAIL = "LOGIN_FAIL";
	public static final String LOG_GAME_STEP = "GAME_STEP";
	public static final String LOG_SCREEN_VIEW = "SCREEN_VIEW";
	public static final String LOG_CUSTOM = "CUSTOM_LOG";
	
	//Constant Local Debug - Config
	public static final int LOCAL_TEST = 0;
	public static final int LOCAL_VIETNAM = 1;
	public static final int LOCAL_SEA = 2;
	public static final int LOCAL_INDIA = 3;
	
	
	/**
	 * Starts from the clear() defaults. No activity is attached until initApp.
	 */
	public GSNTracker() {
		clear();
	}
	
	/*****************************************************
	 * PUBLIC STATIC FUNCTION 
	 *****************************************************/
	public static void initTracker(Activity activity) {
		try {
			Log.i(SDK_VERSION, SDK_VERSION);
			// Each call replaces the instance and resets every setting to the clear() defaults.
			// Setters must be called after initTracker. The old instance's alive loop stops here.
			if (_inst != null && _inst._handlerAlive != null)
				_inst._handlerAlive.removeCallbacks(_inst._runnableAlive);
			// A fresh instance also means a fresh alive state, so a later login response can start
			// a new loop.
			_inst = new GSNTracker();
			// initApp must come before loadCache, because loadCache reads preferences through the
			// _activity that initApp sets.
			_inst.initApp(activity);
			_inst.loadCache();
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "initTracker error " + ex.getMessage());
		}
	}
	
	/**
	 * true selects the test set and false the product set for all three base URLs, replacing any
	 * region chosen earlier with changeLocalURL.
	 */
	public static void setTestSDK(boolean isTestSDK) {
		try {
			_inst._testSDK = isTestSDK;
			_inst.urlRequest = isTestSDK ? URL_TEST : URL_PRODUCT;
			_inst.urlLog = isTestSDK ? URL_DEBUG_TEST : URL_DEBUG_PRODUCT;
			_inst.urlDirect = isTestSDK ? URL_DIRECT_TEST : URL_DIRECT_PRODUCT;
			
			Log.i(SDK_VERSION, "setTestSDK " + _inst.urlRequest);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "setTestSDK Error");
		}
	}
	
	/**
	 * _testSDK is set before the switch, so an unknown localType still clears test mode while
	 * keeping the current URLs.
	 */
	public static void changeLocalURL(int localType) {
		try {
			_inst._testSDK = localType ==  LOCAL_TEST;
			switch (localType) {
				case LOCAL_TEST:
					_inst.urlRequest = URL_TEST;
					_inst.urlLog = URL_DEBUG_TEST;
					_inst.urlDirect = URL_DIRECT_TEST;
				break;
				
				case LOCAL_VIETNAM:
					_inst.urlRequest = URL_PRODUCT;
					_inst.urlLog = URL_DEBUG_PRODUCT;
					_inst.urlDirect = URL_DIRECT_PRODUCT;
				break;
				
				case LOCAL_SEA:
					_inst.urlRequest = URL_SEA;
					_inst.urlLog = URL_DEBUG_SEA;
					_inst.urlDirect = URL_DIRECT_SEA;
				break;
					
				case LOCAL_INDIA:
					_inst.urlRequest = URL_INDIA;
					_inst.urlLog = URL_DEBUG_INDIA;
					_inst.urlDirect = URL_DIRECT_INDIA;
				break;
				
				default:
				break;
			}
			Log.i(SDK_VERSION, "changeLocalURL " + localType + " : " + _inst.urlRequest);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "changeLocalURL Error");
		}
	}
	
	
	/**
	 * The value is not checked. It is read each time the alive runnable reschedules, so a change
	 * takes effect from the next scheduling.
	 */
	public static void setTimeAliveInterval(int milisecond) {
		try {
			_inst._timeAliveInterval = milisecond;
			Log.i(SDK_VERSION, "setTimeAliveInterval " + _inst._timeAliveInterval);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "setTimeAliveInterval Error");
		}
	}
	
	public static void setEnableLog(boolean isEnable) {
		try {
			_inst.isEnableLog = isEnable;
			Log.i(SDK_VERSION, "setEnableLog " + _inst.isEnableLog);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "setEnableLog Error");
		}
	}
	
	public static void setListener(IGSNListener listener) {
		try {
			_inst.listener = listener;
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "setListener Error");
		}
	}
	
	/**
	 * Stored raw. It is appended to queries without encoding and is hashed into signatures.
	 */
	public static void setPartnerID(String partnerId) {
		try {
			_inst.partnerId = partnerId;
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "setPartnerId Error");
		}
	}
	
	/**
	 * appOS becomes "Android" only here (and through activeGame), so events sent earlier carry an
	 * empty appOS.
	 */
	public static void setAppInfo(String appName, String appVersion) {
		try {
			_inst.appName = appName;
			_inst.appVersion = appVersion;
			_inst.appOS = APP_OS;
			
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "setAppInfo Error");
		}
	}
	
	/**
	 * Does not stop the scheduled loop. It only makes each tick skip the request.
	 */
	public static void setEnableAlive(boolean isEnable) {
		try {
			_inst._isEnableAliveLog = isEnable;
			Log.i(SDK_VERSION, "setEnableAlive " + _inst._isEnableAliveLog);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "setEnableAlive Error");
		}
	}
	
	/**
	 * Sends install on first open, otherwise active. It then retries a source that was cached but
	 * not yet confirmed; sendLogSource skips it if the logged flag is already set.
	 */
	public static void sendTracking() {
		try {
			// Must run after setAppInfo and setPartnerID, because the query and signature read
			// those fields when the posted runnable runs.
			_inst.sendLogOpenApp();
			
			if (_inst._isCacheSource == true)
				_inst.sendLogSource();
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "SendTracking Error " + ex.getMessage());
		}
	}
	
	public static Activity getActivity() {
		return _inst.getCurrentActivity();
	}
	
	/**
	 * Null arguments become "". zName is kept URL-encoded for the alive query and zId is kept raw.
	 * The account JSON is JSON-quoted, filtered, URL-encoded and then sent as a login event.
	 */
	public static void login(String zID, String accountType, String openAccount, String zName) {
		try {
			if (zID == null)
				zID = "";
			if (accountType == null)
				accountType = "";
			if (openAccount == null)
				openAccount = "";
			if (zName == null)
				zName = "";
			
			// Encoded separately from the JSON below, because the alive query sends it as its own
			// parameter.
			_inst.zName = URLEncoder.encode(zName, "utf-8");
			_inst.zId = zID;
			
			String str = "";
			str += "{";
			str += "\"AccountID\":" + JSONObject.quote(zID) + ",";
			str += "\"AccountType\":" + JSONObject.quote(accountType) + ",";
			str += "\"OpenAccount\":" + JSONObject.quote(openAccount) + ",";
			str += "\"ZingName\":" + JSONObject.quote(zName);
			str += "}";
			
			// Line breaks and pipes are removed from the assembled JSON before encoding. Values
			// are JSON-escaped.
			str = filterString(str);
			try {
				_inst.accountInfo = URLEncoder.encode(str, "utf-8");
			} catch (UnsupportedEncodingException e3) {
				_inst.accountInfo = "";
			}
			
			// A response with a parseable Result starts the alive loop in onResponseService.
			_inst.sendLogLogin();
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "Send Login Error " + ex.getMessage());
		}
	}
	
	/**
	 * Empty or null sources are ignored. The listener is notified before the logged check in
	 * sendLogSource, so it fires even when the source will not be sent.
	 */
	public static void install(String source) {
		try {
			if (source == null || source.equals(""))
				return;

			// ===========notify================
			_inst.callListener(source);
			
			String strSourceLog = "";
			strSourceLog += "{";
			// Builds {"Source":"<source>"} with no Type field, unlike the two installSource
			// variants below.
			strSourceLog += "\"Source\":\"" + source + "\"";
			strSourceLog += "}";
			strSourceLog = filterString(strSourceLog);
			try {
				_inst.sourceInfo = URLEncoder.encode(strSourceLog, "utf-8");
			} catch (UnsupportedEncodingException e3) {
				_inst.sourceInfo = "";
			}
			// Replaces sourceInfo, saves it, then sends, unless a source was already confirmed
			// earlier.
			_inst.sendLogSource();
				
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "Send LogSource Error " + ex.getMessage());
		}
	}
	
	/**
	 * Same flow as install, but the JSON carries Type "GG" ahead of Source.
	 */
	public static void installSource(String source) {
		try {
			if (source == null || source.equals(""))
				return;
			// ===========notify================
			_inst.callListener(source);
			
			String str = "";
			str += "{";
			str += "\"Type\":\"" + GSNTracker.SOURCE_GOOGLE + "\",";
			str += "\"Source\":\"" + source + "\"";
			str += "}";
			
			str = filterString(str);
			try {
				_inst.sourceInfo = URLEncoder.encode(str, "utf-8");
			} catch (UnsupportedEncodingException e3) {
				_inst.sourceInfo = "";
			}
			_inst.sendLogSource();
			
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "Send LogSource Error " + ex.getMessage());
		}
	}
	
	/**
	 * Same flow as installSource, with Type "FB".
	 */
	public static void installSourceFB(String source) {
		try {
			if (source == null || source.equals(""))
				return;
			// ===========notify================
			_inst.callListener(source);
			
			String str = "";
			str += "{";
			str += "\"Type\":\"" + GSNTracker.SOURCE_FACEBOOK + "\",";
			str += "\"Source\":\"" + source + "\"";
			str += "}";
			
			str = filterString(str);
			try {
				_inst.sourceInfo = URLEncoder.encode(str, "utf-8");
			} catch (UnsupportedEncodingException e3) {
				_inst.sourceInfo = "";
			}
			_inst.sendLogSource();
			
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "Send LogSource Error " + ex.getMessage());
		}
	}
	
	/**
	 * Overwrites the app name and version for all later events, then sends an active event. It has
	 * no try block, so an exception reaches the caller.
	 */
	public static void activeGame(String gameId, String gameVersion) {
		GSNTracker.setAppInfo(gameId, gameVersion);
		
		_inst.sendLogActiveApp();
	}
	
	/**
	 * Sends an install event for another partner, app and version without changing the stored
	 * fields. Its response also uses the INSTALL action, so Result 1 marks first open done as
	 * well.
	 */
	public static void installGame(String pid, String gid, String gv) {
		_inst.sendLogInstallGame(pid, gid, gv);
	}
	
	/**
	 * This method and the logging methods below forward to send* methods that do nothing while
	 * isEnableLog is false.
	 */
	public static void logLoadStart() {
		try {
			_inst.sendLoadStart();
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "logLoadStartError");
		}
	}
	
	public static void logLoadSuccess(boolean isSkipUpdate) {
		try {
			_inst.sendLoadSuccess(isSkipUpdate);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	
	public static void logUpdateError(String error) {
		try {
			_inst.sendUpdateError(error);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	
	public static void logJSError(String fileName, String lineNumber, String info, String script) {
		try {
			_inst.sendLogJSError(fileName, lineNumber, info, script);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	
	public static void logImageLoadFail(String info) {
		try {
			_inst.sendLogImageLoadFail(info);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	
	public static void logLoginFail(String loginMethod, String errorType, String username, String errorMsg) {
		try {
			_inst.sendLogLoginFail(loginMethod, errorType, username, errorMsg);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	
	public static void logGameStep(String stepName, String startEnd, String status, String duration, String extraData) {
		try {
			_inst.sendLogGameStep(stepName, startEnd, status, duration, extraData);
		} catch (Exception ex) {
			Log.e(SDK_VERSION, "logGameStep "+ ex.getMessage());
		}
	}
	
	public static void logScreenView(String screenName, String extraData) {
		try {
			_inst.sendLogScreenView(screenName, extraData);
		} catch (Exception ex) {
			Log.e(SDK_VERSION, "logScreenView "+ ex.getMessage());
		}
	}
	
	public static void logCustom(String logName, String extraData) {
		try {
			_inst.sendLogCustom(logName, extraData);
		} catch (Exception ex) {
			Log.e(SDK_VERSION, "logCustom "+ ex.getMessage());
		}
	}
	/*****************************************************
	 * PUBLIC FUNCTION 
	 *****************************************************/
	public Activity getCurrentActivity() {
		return _activity;
	}
	
	/**
	 * Restores defaults: product URLs, alive enabled at 30 s, logs disabled, empty identity
	 * strings and the default partner.
	 */
	protected void clear() {
		_activity = null;
		_context = null;
		
		_testSDK = false;
		isEnableLog = false;
		_isEnableAliveLog = true;
		_isStartAliveLog = false;
		
		urlRequest = URL_PRODUCT;
		urlLog = URL_DEBUG_PRODUCT;
		urlDirect = URL_DIRECT_PRODUCT;
		
		partnerId = DEFAULT_PARTNER;
		appName = "";
		appOS = "";
		appVersion = "";
		uniqueId = "";
		zName = "";
		zId = "";
		
		actionTime = "";
		actionType = "";
		deviceInfo = "";
		sourceInfo = "";
		accountInfo = "";
		signature = "";
		
		_timeAliveInterval = TIME_REPEAT_LOG_ALIVE_SHORT;
		
		// Baseline for the first screen view: its TimeLastScreen counts from construction, under
		// the placeholder name.
		lastScreenView = "SCREEN_DEFAULT";
		lastTimeScreenView = System.currentTimeMillis();
	}
	
	/**
	 * A KEY_SOURCE entry left over means a source was saved but no Result 1 response removed it.
	 */
	protected void loadCache() {
		SharedPreferences prefs = _activity.getPreferences(android.content.Context.MODE_PRIVATE);
		
		_isCacheSource = prefs.contains(KEY_SOURCE);
		if (_isCacheSource == true) {
			sourceInfo = prefs.getString(KEY_SOURCE, "");
		}
	}
	
	/*****************************************************
	 * PROTECTED FUNCTION 
	 *****************************************************/
	protected void initApp(Activity activity) {
		_activity = activity;
		_context =  activity.getApplicationContext();
		
		//Init Information
		sessionStartTime = String.valueOf(System.currentTimeMillis());
		AAIDorIDFV = "";
		// Asynchronous when no id is cached. Events built before it finishes carry an empty
		// AAIDorIDFV.
		getAAID();
		
		// These locals shadow the fields of the same names, which receive formatted copies further
		// down.
		String uniqueId = "uniqueId_error";
		String deviceModel = "model_error";
		String ipAddr = "ip_error";
		
		try {
			uniqueId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		} catch (Exception ex) {}
		
		//Init Device Model
		try {
			String manufacturer = android.os.Build.MANUFACTURER;    
			String modelName = android.os.Build.MODEL;
			deviceModel = manufacturer + "_" + modelName;
		} catch (Exception ex) {}
		
		//Init Device IP
		try {
			WifiManager wifiManager = (WifiManager) _context.getSystemService(android.content.Context.WIFI_SERVICE);
			int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
			// The WiFi int holds the first octet in its low byte. For example 0x0100A8C0 gives
			// 192, 168, 0 and 1 from low to high byte, so it reads 192.168.0.1.
			ipAddr = (ipAddress & 0xFF) + "." +((ipAddress >> 8 ) & 0xFF) 
					+"." +((ipAddress >> 16 ) & 0xFF) + "."
					+((ipAddress >> 24 ) & 0xFF);
		} catch (Exception e) {
			Log.e("GSNTracker", "Network Error " + e.getMessage());
		}
		
		//Init os version
		String  strOSVersion = Build.VERSION.RELEASE;
		
		//Init Device Info
		String strDeviceInfo = "";
		strDeviceInfo += "{";
		strDeviceInfo += "\"IP\":\"" + ipAddr + "\",";
		strDeviceInfo += "\"DeviceModel\":\"" + deviceModel + "\",";
		strDeviceInfo += "\"DeviceID\":\"" + uniqueId + "\",";
		// MAC is always sent as an empty string.
		strDeviceInfo += "\"MAC\":\"" + "" + "\",";
		strDeviceInfo += "\"OSVersion\":\"" + strOSVersion + "\"";
		strDeviceInfo += "}";
		
		// Operator code and name come from the telephony service. formatString turns a null from
		// either into "".
		TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		this.networkOperator = formatString(tm.getNetworkOperator());
		this.networkName = formatString(tm.getNetworkOperatorName());
		this.osVersion = formatString(strOSVersion);
		this.deviceModel = formatString(deviceModel);
		this.uniqueId = formatString(uniqueId);
		this.packageName = formatString(_context.getPackageName());
		
		//Init info
		deviceIP = formatString(ipAddr);
		// The whole JSON is URL-encoded once here, so builders append it without further encoding.
		deviceInfo = formatString(strDeviceInfo);
	}
	
	/**
	 * Hashes partnerId, appName, uniqueId, the last six digits of actionTime and actionType, in
	 * that order, into lowercase hex, and stores the result in signature. On failure it stores a
	 * fixed error marker instead.
	 */
	protected void initSignature() {
		String strTime = generateActionTime();

		String strCurrent = partnerId + appName + uniqueId + strTime + actionType;
		try {
		  MessageDigest md5 = MessageDigest.getInstance("MD5");
		  md5.update(strCurrent.getBytes(), 0, strCurrent.length());
		  byte[] md5hash = md5.digest();
		  StringBuilder hex = new StringBuilder();
		  {   
		      for (byte b : md5hash) {
		       // Masking with 0xFF turns the signed byte into 0 to 255. For example byte -1 gives
		       // "ff", and byte 5 gives "5", which the loop pads to "05", so the digest is always
		       // 32 hex characters.
		       String strHEX =  Integer.toHexString(0x00FF & b);
		       while (strHEX.length() < 2)
		       	strHEX = "0" + strHEX;
		 
		       hex.append(strHEX);
		      }
		  }
		  
		  signature = hex.toString();
		} catch (Exception e) {
			signature = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
	}
	
	/**
	 * A null is ignored. The formatted value is used in URLs while the raw value is saved. An
	 * empty result is saved too, but getAAID treats an empty entry as missing and looks it up
	 * again at the next init.
	 */
	protected void setAAID(String aaid) {
		if (aaid == null)
			return;
		
		try {
			AAIDorIDFV = formatString(aaid);
			
			SharedPreferences.Editor editor = _activity.getPreferences(Context.MODE_PRIVATE).edit();
			editor.putString(KEY_SAVE_AAID, aaid);
			editor.commit();
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "setAAID Error");
		}
	}
	
	/**
	 * Same hash as initSignature, but with the given partner id and name. It returns the hex
	 * instead of storing it, so the signature field is left as it was.
	 */
	protected String generateSignature(String pID, String pName) {
		String strCurrent = generateActionTime();
		String str = pID + pName + uniqueId + strCurrent + actionType;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(str.getBytes(), 0, str.length());
			byte[] md5hash = md5.digest();
			StringBuilder hex = new StringBuilder();
			{
				for (byte b : md5hash) {
					String strHEX = Integer.toHexString(0x00FF & b);
					while (strHEX.length() < 2)
						strHEX = "0" + strHEX;
					
					hex.append(strHEX);
				}
			}
			return hex.toString();
		} catch (Exception e) {
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
			return "md5_error_encrypt";
		}
	}
	
	/**
	 * Signature for the urlLog events: like initSignature but without partnerId at the front.
	 */
	protected void initSignatureLog() {
		String strTime = generateActionTime();

		String strCurrent = appName + uniqueId + strTime + actionType;
		try {
		  MessageDigest md5 = MessageDigest.getInstance("MD5");
		  md5.update(strCurrent.getBytes(), 0, strCurrent.length());
		  byte[] md5hash = md5.digest();
		  StringBuilder hex = new StringBuilder();
		  {   
		      for (byte b : md5hash) {
		       String strHEX =  Integer.toHexString(0x00FF & b);
		       while (strHEX.length() < 2)
		       	strHEX = "0" + strHEX;
		 
		       hex.append(strHEX);
		      }
		  }
		  
		  signature = hex.toString();
		} catch (Exception e) {
			signature = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
	}
	
	/**
	 * Same input as initSignature. It is used by the urlDirect events.
	 */
	protected void initSignatureDirect() {
		String strTime = generateActionTime();

		String strCurrent = partnerId + appName + uniqueId + strTime + actionType;
		try {
		  MessageDigest md5 = MessageDigest.getInstance("MD5");
		  md5.update(strCurrent.getBytes(), 0, strCurrent.length());
		  byte[] md5hash = md5.digest();
		  StringBuilder hex = new StringBuilder();
		  {   
		      for (byte b : md5hash) {
		       String strHEX =  Integer.toHexString(0x00FF & b);
		       while (strHEX.length() < 2)
		       	strHEX = "0" + strHEX;
		 
		       hex.append(strHEX);
		      }
		  }
		  
		  signature = hex.toString();
		} catch (Exception e) {
			signature = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
	}
	
	/**
	 * Called with the raw source string before any encoding.
	 */
	protected void callListener(String source) {
		if (listener != null) {
			listener.onInstallReferrer(source);
		}
	}
	
	/*****************************************************
	 * PROTECTED SERVICE 
	 *****************************************************/
	protected void sendLogOpenApp() {
		if (checkFirstOpenApp() == true)
			sendLogInstall();
		else
			sendLogActiveApp();
	}
	
	protected void sendLogInstall() {
		try {
			// Checked again because this method can be reached without going through
			// sendLogOpenApp.
			if (checkFirstOpenApp() == false)
				return;
			
			if (_activity != null) {
				// The AsyncTask is created and started on the UI thread. The URL is built inside
				// run, so its timestamp and signature reflect the moment the runnable executes.
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							TrackerServices channel = new TrackerServices();
							channel.execute(generateInstallURL(), ACTION_INSTALL);
						} catch (Exception ex) {
							Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + ex.getMessage());
						}
					}
				});
			}
			
		} catch (Exception e) {
			Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
		}
	}
	
	/**
	 * Once KEY_SOURCE_LOG is set by a Result 1 response, every later source is dropped until
	 * clearCache removes the flag.
	 */
	protected void sendLogSource() {
		try {
			if (checkSoureLogged() == true)
				return;
			
			// Saved before sending, so a source survives an app restart if no success arrives.
			// loadCache and sendTracking then retry it.
			saveSource();
			
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							TrackerServices channel = new TrackerServices();
							channel.execute(generateSourceURL(), ACTION_SOURCE);
						} catch (Exception ex) {
							Log.i(SDK_VERSION, "SendLogSource Thread Exception " + ex.getMessage());
						}
					}
				});
			}
			
		} catch (Exception e) {
			Log.i(SDK_VERSION, "SendLogSource Exception " + e.getMessage());
		}
	}
	
	/**
	 * Sent without any first-time check. Each call produces a request.
	 */
	protected void sendLogLogin() {
		try {
			
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							TrackerServices channel = new TrackerServices();
							channel.execute(generateLoginURL(), ACTION_LOGIN);
						} catch (Exception ex) {
							Log.i(SDK_VERSION, "SendLogLogin Thread Exception " + ex.getMessage());
						}
					}
				});
			}
			
		} catch (Exception e) {
			Log.i(SDK_VERSION, "SendLogLogin Exception " + e.getMessage());
		}
	}
	 
	protected void sendLogActiveApp() {
		try {
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							TrackerServices channel = new TrackerServices();
							channel.execute(generateActiveAppURL(), ACTION_ACTIVE_APP);
						} catch (Exception ex) {
							Log.i(SDK_VERSION, "sendLogActiveApp Thread Exception " + ex.getMessage());
						}
					}
				});
			}
		} catch (Exception e) {
			Log.i(SDK_VERSION, "sendLogActiveApp Exception " + e.getMessage());
		}
	}
	
	/**
	 * Called by the alive runnable on every tick. Returns early while alive logging is disabled.
	 */
	protected void sendLogAlive() {	
		if (_isEnableAliveLog == false)
			return;
		
		try {
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							TrackerServices channel = new TrackerServices();
							channel.execute(generateAliveURL(), ACTION_ALIVE);
						} catch (Exception ex) {
							Log.i(SDK_VERSION, "sendLogAlive Thread Exception " + ex.getMessage());
						}
					}
				});
			}
			
		} catch (Exception e) {
			Log.i(SDK_VERSION, "sendLogAlive Exception " + e.getMessage());
		}
	}
	
	/**
	 * The arguments are final so the posted runnable can pass them to generateInstallGameURL.
	 */
	protected void sendLogInstallGame(final String pID, final String pName, final String pVersion) {
		try {
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							TrackerServices channel = new TrackerServices();
							channel.execute(generateInstallGameURL(pID, pName, pVersion), ACTION_INSTALL);
						} catch (Exception ex) {
							Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + ex.getMessage());
						}
					}
				});
			}
			
		} catch (Exception e) {
			Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
		}
	}
	
	/**
	 * Builds a LOAD_START query on urlLog; the local urlRequest shadows the field of the same
	 * name. actionTime and actionType must be set before initSignatureLog, which reads both.
	 */
	protected void sendLoadStart() {
		if (isEnableLog == false)
			return;
		
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
	  	actionType = LOG_LOAD_START;
	  	initSignatureLog();
	  	 	
	  	String urlRequest = urlLog;
	  	urlRequest += "partnerid=" + partnerId; 
	  	urlRequest += "&appname=" + appName;
	  	urlRequest += "&appOS=" + appOS;
	  	urlRequest += "&appVersion=" + appVersion;
	  	urlRequest += "&uniqueid=" + uniqueId;
	  	
	  	urlRequest += "&actiontype=" + actionType;
	  	urlRequest += "&actiontime=" +  actionTime;
	  	urlRequest += "&OSVersion=" +  osVersion; 
	  	urlRequest += "&DeviceModel=" + deviceModel;

	  	urlRequest += "&NetworkOperator=" +  networkOperator;
	  	urlRequest += "&NetworkName=" +  networkName;
	  	urlRequest += "&AAIDorIDFV=" +  AAIDorIDFV;
	  	
	  	urlRequest += "&SDKVersion=" + SDK_VERSION_SHORT;
	  	urlRequest += "&IP=" +  deviceIP;
	  	urlRequest += "&PackageName=" +  packageName;
	  	urlRequest += "&SessionStartTime=" + sessionStartTime;
	  	
	  	urlRequest += "&sig=" + signature;

	  	sendLogDebug(actionType, urlRequest);

		} catch (Exception ex) {
			Log.i(SDK_VERSION, "sendLoadStart Exception " + ex.getMessage());
		}
	}
	
	/**
	 * Message is "SKIP_UPDATE" when the update was skipped and empty otherwise. It is URL-encoded
	 * like the other caller-supplied values.
	 */
	protected void sendLoadSuccess(boolean isSkipUpdate) {
		if (isEnableLog == false)
			return;
		
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
	  	actionType = LOG_LOAD_SUCCESS;
	  	initSignatureLog();
	  	 	
	  	String urlRequest = urlLog;
	  	urlRequest += "partnerid=" + partnerId; 
	  	urlRequest += "&appname=" + appName;
	  	urlRequest += "&appOS=" + appOS;
	  	urlRequest += "&appVersion=" + appVersion;
	  	urlRequest += "&uniqueid=" + uniqueId;
	  	
	  	urlRequest += "&actiontype=" + actionType;
	  	urlRequest += "&actiontime=" + actionTime;
	  	urlRequest += "&OSVersion=" +  osVersion; 
	  	urlRequest += "&DeviceModel=" + deviceModel;
	  	
	  	urlRequest += "&NetworkOperator=" +  networkOperator;
	  	urlRequest += "&NetworkName=" +  networkName;
	  	
	  	urlRequest += "&SDKVersion=" + SDK_VERSION_SHORT;
	  	urlRequest += "&IP=" +  deviceIP;
	  	urlRequest += "&AAIDorIDFV=" + AAIDorIDFV;
	  	urlRequest += "&PackageName=" + packageName;
	  	urlRequest += "&SessionStartTime=" + sessionStartTime;
	  	
	  	String note = "";
	  	if (isSkipUpdate == true)
	  		note += "SKIP_UPDATE";
	  	else
	  		note += "";
	  	urlRequest += "&Message=" + formatString(note);
	  	
	  	urlRequest += "&sig=" + signature;
	
	  	sendLogDebug(actionType, urlRequest);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "sendLoadSuccess Exception " + ex.getMessage());
		}
	}
	
	
	/**
	 * The error text passes through formatString, so line breaks and pipes are stripped before URL
	 * encoding.
	 */
	protected void sendUpdateError(String error) {
		if (isEnableLog == false)
			return;
		
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
	  	actionType = LOG_UPDATE_ERROR;
	  	initSignatureLog();
	  	 	
	  	String urlRequest = urlLog;
	  	urlRequest += "partnerid=" + partnerId; 
	  	urlRequest += "&appname=" + appName;
	  	urlRequest += "&appOS=" + appOS;
	  	urlRequest += "&appVersion=" + appVersion;
	  	urlRequest += "&uniqueid=" + uniqueId;
	  	
	  	urlRequest += "&actiontype=" + actionType;
	  	urlRequest += "&actiontime=" + actionTime;
	  	urlRequest += "&OSVersion=" +  osVersion; 
	  	urlRequest += "&DeviceModel=" + deviceModel;
	  	
	  	urlRequest += "&NetworkOperator=" +  networkOperator;
	  	urlRequest += "&NetworkName=" +  networkName;
	  	
	  	urlRequest += "&SDKVersion=" + SDK_VERSION_SHORT;
	  	urlRequest += "&IP=" +  deviceIP;
	  	urlRequest += "&AAIDorIDFV=" + AAIDorIDFV;
	  	urlRequest += "&PackageName=" + packageName;
	  	urlRequest += "&SessionStartTime=" + sessionStartTime;
	  	
	  	urlRequest += "&ErrorMessage=" + formatString(error);
	  	
	  	urlRequest += "&sig=" + signature;
	
	  	sendLogDebug(actionType, urlRequest);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "sendUpdateError Exception " + ex.getMessage());
		}
	}
	
	/**
	 * The script argument is sent under the versionCode parameter, and info under ErrorMessage.
	 */
	protected void sendLogJSError(String fileName, String lineNumber, String info, String script) {
		if (isEnableLog == false)
			return;
		
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
	  	actionType = LOG_JS_ERROR;
	  	initSignatureLog();
	  	 	
	  	String urlRequest = urlLog;
	  	urlRequest += "partnerid=" + partnerId; 
	  	urlRequest += "&appname=" + appName;
	  	urlRequest += "&appOS=" + appOS;
	  	urlRequest += "&appVersion=" + appVersion;
	  	urlRequest += "&uniqueid=" + uniqueId;
	  	
	  	urlRequest += "&actiontype=" + actionType;
	  	urlRequest += "&actiontime=" + actionTime;
	  	urlRequest += "&OSVersion=" +  osVersion; 
	  	urlRequest += "&DeviceModel=" + deviceModel;
	  	
	  	urlRequest += "&NetworkOperator=" +  networkOperator;
	  	urlRequest += "&NetworkName=" +  networkName;
	  	urlRequest += "&AAIDorIDFV=" +  AAIDorIDFV;
	  	
	  	urlRequest += "&SDKVersion=" + SDK_VERSION_SHORT;
	  	urlRequest += "&IP=" +  deviceIP;
	  	urlRequest += "&PackageName=" + packageName;
	  	urlRequest += "&SessionStartTime=" + sessionStartTime;
	  	
	  	urlRequest += "&FileName=" + formatString(fileName);
	  	urlRequest += "&LineNo=" + formatString(lineNumber);
	  	urlRequest += "&versionCode=" + formatString(script);
	  	urlRequest += "&ErrorMessage=" + formatString(info);

	  	urlRequest += "&sig=" + signature;	  	
	  	sendLogDebug(actionType, urlRequest);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "sendLogJSError Exception " + ex.getMessage());
		}
	}
	
	/**
	 * Same query layout as the other urlLog events, with the caller's text as ErrorMessage.
	 */
	protected void sendLogImageLoadFail(String info) {
		if (isEnableLog == false)
			return;
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
	  	actionType = LOG_IMAGE_LOADFAIL;
	  	initSignatureLog();
	  	 	
	  	String urlRequest = urlLog;
	  	urlRequest += "partnerid=" + partnerId; 
	  	urlRequest += "&appname=" + appName;
	  	urlRequest += "&appOS=" + appOS;
	  	urlRequest += "&appVersion=" + appVersion;
	  	urlRequest += "&uniqueid=" + uniqueId;
	  	
	  	urlRequest += "&actiontype=" + actionType;
	  	urlRequest += "&actiontime=" + actionTime;
	  	urlRequest += "&OSVersion=" +  osVersion; 
	  	urlRequest += "&DeviceModel=" + deviceModel;
	  	
	  	urlRequest += "&NetworkOperator=" +  networkOperator;
	  	urlRequest += "&NetworkName=" +  networkName;
	  	urlRequest += "&AAIDorIDFV=" +  AAIDorIDFV;
	  	
	  	urlRequest += "&SDKVersion=" + SDK_VERSION_SHORT;
	  	urlRequest += "&IP=" +  deviceIP;
	  	urlRequest += "&PackageName=" + packageName;
	  	urlRequest += "&SessionStartTime=" + sessionStartTime;
	  	
	  	urlRequest += "&ErrorMessage=" + formatString(info);
  		urlRequest += "&sig=" + signature;
  		sendLogDebug(actionType, urlRequest);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "sendLogLoadFail Exception " + ex.getMessage());
		}
	}
	
	/**
	 * The username is sent as AccountName, after filtering and URL encoding like the other
	 * arguments.
	 */
	protected void sendLogLoginFail(String loginMethod, String errorType, String username, String errorMsg) {
		if (isEnableLog == false)
			return;
		
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
	  	actionType = LOG_LOGIN_FAIL;
	  	initSignatureLog();
	  	 	
	  	String urlRequest = urlLog;
	  	urlRequest += "partnerid=" + partnerId; 
	  	urlRequest += "&appname=" + appName;
	  	urlRequest += "&appOS=" + appOS;
	  	urlRequest += "&appVersion=" + appVersion;
	  	urlRequest += "&uniqueid=" + uniqueId;
	  	
	  	urlRequest += "&actiontype=" + actionType;
	  	urlRequest += "&actiontime=" + actionTime;
	  	urlRequest += "&OSVersion=" +  osVersion; 
	  	urlRequest += "&DeviceModel=" + deviceModel;
	  	
	  	urlRequest += "&NetworkOperator=" +  networkOperator;
	  	urlRequest += "&NetworkName=" +  networkName;
	  	urlRequest += "&AAIDorIDFV=" +  AAIDorIDFV;
	  	
	  	urlRequest += "&SDKVersion=" + SDK_VERSION_SHORT;
	  	urlRequest += "&IP=" +  deviceIP;
	  	urlRequest += "&PackageName=" + packageName;
	  	urlRequest += "&SessionStartTime=" + sessionStartTime;
	  	
	  	urlRequest += "&LoginType=" + formatString(loginMethod);
	  	urlRequest += "&ErrorType=" + formatString(errorType);
	  	urlRequest += "&AccountName=" + formatString(username);
	  	urlRequest += "&ErrorMessage=" + formatString(errorMsg);

	  	urlRequest += "&sig=" + signature;	  	
	  	sendLogDebug(actionType, urlRequest);
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "sendLogLoginFail Exception " + ex.getMessage());
		}
	}
	
	/**
	 * Uses the urlDirect base and initSignatureDirect, so partnerId is part of the hash, unlike
	 * the urlLog events.
	 */
	protected void sendLogGameStep(String stepName, String startEnd, String status, String duration, String extraData) {
		if (isEnableLog  == false )
			return;
		
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
	  	actionType = LOG_GAME_STEP;
	  	initSignatureDirect();
	  	
	  	String urlRequest = urlDirect;
	  	urlRequest += "partnerid=" + partnerId; 
	  	urlRequest += "&appname=" + appName;
	  	urlRequest += "&appOS=" + appOS;
	  	urlRequest += "&appVersion=" + appVersion;
	  	urlRequest += "&uniqueid=" + uniqueId;
	  	
	  	urlRequest += "&actiontype=" + actionType;
	  	urlRequest += "&actiontime=" +  actionTime;
	  	
	  	urlRequest += "&SDKVersion=" + SDK_VERSION_SHORT;
	  	urlRequest += "&IP=" +  deviceIP;
	  	urlRequest += "&OSVersion=" +  osVersion; 
	  	urlRequest += "&DeviceModel=" + deviceModel;

	  	urlRequest += "&NetworkOperator=" +  networkOperator;
	  	urlRequest += "&NetworkName=" +  networkName;
	  	urlRequest += "&AAIDorIDFV=" +  AAIDorIDFV;
	  	
	  	urlRequest += "&SessionStartTime=" + sessionStartTime;
	  	urlRequest += "&PackageName=" +  packageName;
	  	
	  	//info
	  	urlRequest += "&StepName=" + formatString(stepName);
	  	urlRequest += "&StartOrEnd=" + formatString(startEnd);
	  	urlRequest += "&StepStatus=" + formatString(status);
	  	urlRequest += "&Duration=" + formatString(duration);
	  	urlRequest += "&ExtraData=" + formatString(extraData);

	  	urlRequest += "&sig=" + signature;
	  	sendLogDebug(actionType, urlRequest);
		} catch (Exception ex) {
			Log.e(SDK_VERSION, "sendLogStepGame Exception " + ex.getMessage());
		}
	}

	/**
	 * TimeLastScreen is the time since the previous screen view. For example, previous at 10 000
	 * ms and now 12 500 ms gives 2500.
	 */
	protected void sendLogScreenView(String currentScreen, String extraData) {
		if (isEnableLog  == false )
			return;
		
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
	  	actionType = LOG_SCREEN_VIEW;
	  	initSignatureDirect();
	  	String urlRequest;
	  	// Read once and used both for the duration and as the new baseline, so the two agree.
	  	long currentTime = System.currentTimeMillis();
	  	
	  	urlRequest = urlDirect;
	  	urlRequest += "partnerid=" + partnerId; 
	  	urlRequest += "&appname=" + appName;
	  	urlRequest += "&appOS=" + appOS;
	  	urlRequest += "&appVersion=" + appVersion;
	  	urlRequest += "&uniqueid=" + uniqueId;
	  	
	  	urlRequest += "&actiontype=" + actionType;
	  	urlRequest += "&actiontime=" +  actionTime;
	  	
	  	urlRequest += "&SDKVersion=" + SDK_VERSION_SHORT;
	  	urlRequest += "&IP=" +  deviceIP;
	  	urlRequest += "&OSVersion=" +  osVersion; 
	  	urlRequest += "&DeviceModel=" + deviceModel;

	  	urlRequest += "&NetworkOperator=" +  networkOperator;
	  	urlRequest += "&NetworkName=" +  networkName;
	  	urlRequest += "&AAIDorIDFV=" +  AAIDorIDFV;
	  	
  		urlRequest += "&PackageName=" + packageName;
  		urlRequest += "&SessionStartTime=" + sessionStartTime;
  		urlRequest += "&ScreenName=" + formatString(currentScreen);
  		urlRequest += "&LastScreen=" + formatString(lastScreenView);
  		urlRequest += "&TimeLastScreen=" + String.valueOf((currentTime - lastTimeScreenView));
  		urlRequest += "&ExtraData=" + formatString(extraData);
  		
  		urlRequest += "&sig=" + signature;
  		
  		// Updated before the request is posted, so the baseline moves even if the send later
  		// fails.
  		lastScreenView = currentScreen;
  		lastTimeScreenView = currentTime;
  		sendLogDebug(actionType, urlRequest);
		} catch (Exception ex) {
			Log.e(SDK_VERSION, "sendLogScreenView Exception " + ex.getMessage());
		}
	}
	
	/**
	 * Custom event on urlDirect carrying the caller's log name and extra data.
	 */
	protected void sendLogCustom(String logName, String extraData) {
		if (isEnableLog  == false )
			return;
		
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
	  	actionType = LOG_CUSTOM;
	  	initSignatureDirect();
	  	
	  	String urlRequest = urlDirect;
	  	urlRequest += "partnerid=" + partnerId; 
	  	urlRequest += "&appname=" + appName;
	  	urlRequest += "&appOS=" + appOS;
	  	urlRequest += "&appVersion=" + appVersion;
	  	urlRequest += "&uniqueid=" + uniqueId;
	  	
	  	urlRequest += "&actiontype=" + actionType;
	  	urlRequest += "&actiontime=" +  actionTime;
	  	
	  	urlRequest += "&SDKVersion=" + SDK_VERSION_SHORT;
	  	urlRequest += "&IP=" +  deviceIP;
	  	urlRequest += "&OSVersion=" +  osVersion; 
	  	urlRequest += "&DeviceModel=" + deviceModel;

	  	urlRequest += "&NetworkOperator=" +  networkOperator;
	  	urlRequest += "&NetworkName=" +  networkName;
	  	urlRequest += "&AAIDorIDFV=" +  AAIDorIDFV;
	  	
	  	urlRequest += "&PackageName=" + packageName;
	  	urlRequest += "&SessionStartTime=" + sessionStartTime;
	  	urlRequest += "&LogName=" + formatString(logName);
	  	urlRequest += "&ExtraData=" + formatString(extraData);
	  	
  		urlRequest += "&sig=" + signature;
  		sendLogDebug(actionType, urlRequest);
		} catch (Exception ex) {
			Log.e(SDK_VERSION, "sendLogScreenView Exception " + ex.getMessage());
		}
	}
	
	/**
	 * Checks isEnableLog again, then starts the request from the UI thread with the already-built
	 * URL and its action type.
	 */
	protected void sendLogDebug(final String atype, final String url) {
		if (isEnableLog  == false )
			return;
		try {
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							TrackerServices channel = new TrackerServices();
							channel.execute(url, atype);
						} catch (Exception ex) {
							Log.i(SDK_VERSION, "sendLogDebug Thread Exception " + ex.getMessage());
						}
					}
				});
			}
			
		} catch (Exception e) {
			Log.i(SDK_VERSION, "sendLogDebug Exception " + e.getMessage());
		}
	}
	
	/*****************************************************
	 * PROTECTED URL GENERATE 
	 *****************************************************/
	//Generate Source URL
	protected String generateSourceURL() {
		actionTime = String.valueOf(System.currentTimeMillis());
  	actionType = ACTION_SOURCE;
  	initSignature();
  	 	
  	String urlSource = "";
  	urlSource += "partnerid=" + partnerId; 
  	urlSource += "&appname=" + appName;
  	urlSource += "&appOS=" + appOS;
  	urlSource += "&appVersion=" + appVersion;
  	urlSource += "&uniqueid=" + uniqueId;
  	
  	urlSource += "&NetworkOperator=" +  networkOperator;
  	urlSource += "&NetworkName=" +  networkName;
  	urlSource += "&AAIDorIDFV=" +  AAIDorIDFV;

  	urlSource += "&PackageName=" +  packageName;
  	urlSource += "&SDKVersion=" +  SDK_VERSION_SHORT;
  	urlSource += "&IP=" +  deviceIP;
  	urlSource += "&SessionStartTime=" + sessionStartTime;
  	
  	urlSource += "&actiontype=" + actionType;
  	urlSource += "&actiontime=" + actionTime;
  	urlSource += "&sourceinfo=" + sourceInfo;
  	urlSource += "&sig=" + signature;
  	
  	return urlRequest + urlSource;
	}
	
	//Generate Install URL
	protected String generateInstallURL() {
		actionTime = String.valueOf(System.currentTimeMillis());
  	actionType = ACTION_INSTALL;
  	initSignature();
  	 	
  	String url = "";
  	url += "partnerid=" + partnerId; 
  	url += "&appname=" + appName;
  	url += "&appOS=" + appOS;
  	url += "&appVersion=" + appVersion;
  	url += "&uniqueid=" + uniqueId;
  	
  	url += "&actiontype=" + actionType;
  	url += "&actiontime=" +  actionTime;
  	url += "&deviceinfo=" + deviceInfo;
  	
  	url += "&NetworkOperator=" +  networkOperator;
  	url += "&NetworkName=" +  networkName;
  	url += "&AAIDorIDFV=" +  AAIDorIDFV;
  	
  	url += "&PackageName=" +  packageName;
  	url += "&SDKVersion=" +  SDK_VERSION_SHORT;
  	url += "&IP=" +  deviceIP;
  	url += "&SessionStartTime=" + sessionStartTime;
  	
  	url += "&sig=" + signature;
  	
  	url = urlRequest + url;
  	
  	return url;
	}
	
	//Generate Install Game URL
	protected String generateInstallGameURL(String pID, String pName, String pVersion) {
		actionTime = String.valueOf(System.currentTimeMillis());
  	actionType = ACTION_INSTALL;
  	
  	String url = "";
  	url += "partnerid=" + pID; 
  	url += "&appname=" + pName;
  	url += "&appOS=" + appOS;
  	url += "&appVersion=" + pVersion;
  	url += "&uniqueid=" + uniqueId;
  	
  	url += "&actiontype=" + actionType;
  	url += "&actiontime=" +  actionTime;
  	url += "&deviceinfo=" + deviceInfo;
  
  	url += "&NetworkOperator=" +  networkOperator;
  	url += "&NetworkName=" +  networkName;
  	url += "&AAIDorIDFV=" +  AAIDorIDFV;
  	
  	url += "&PackageName=" +  packageName;
  	url += "&SDKVersion=" +  SDK_VERSION_SHORT;
  	url += "&IP=" +  deviceIP;
  	url += "&SessionStartTime=" + sessionStartTime;
  	
  	// generateSignature reads actionTime and actionType, which were set at the top of this method.
  	url += "&sig=" + generateSignature(pID, pName);
  	
  	url = urlRequest + url;
  	
  	return url;
	}
	
	//Generate ActiveApp URL
	protected String generateActiveAppURL() {
		actionTime = String.valueOf(System.currentTimeMillis());
  	actionType = ACTION_ACTIVE_APP;
  	initSignature();
  	 	
  	String url = "";
  	url += "partnerid=" + partnerId; 
  	url += "&appname=" + appName;
  	url += "&appOS=" + appOS;
  	url += "&appVersion=" + appVersion;
  	url += "&uniqueid=" + uniqueId;
  	
  	url += "&actiontype=" + actionType;
  	url += "&actiontime=" +  actionTime;
  	url += "&deviceinfo=" + deviceInfo;

  	url += "&NetworkOperator=" +  networkOperator;
  	url += "&NetworkName=" +  networkName;
  	url += "&AAIDorIDFV=" +  AAIDorIDFV;
  	
  	url += "&PackageName=" +  packageName;
  	url += "&SDKVersion=" +  SDK_VERSION_SHORT;
  	url += "&IP=" +  deviceIP;
  	url += "&SessionStartTime=" + sessionStartTime;
  	
  	url += "&sig=" + signature;
  	
  	url = urlRequest + url;
  	
  	return url;
	}
	
	//Generate Alive URL
	protected String generateAliveURL() {
		actionTime = String.valueOf(System.currentTimeMillis());
  	actionType = ACTION_ALIVE;
  	
  	String strTime = generateActionTime();
  	
  	String strForMD5 = partnerId + appName + strTime + actionType;
		
		try {
		  MessageDigest md5 = MessageDigest.getInstance("MD5");
		  md5.update(strForMD5.getBytes(), 0, strForMD5.length());
		  byte[] md5hash = md5.digest();
		  StringBuilder hex = new StringBuilder();
		  {   
		      for (byte b : md5hash) {
		       String strHEX =  Integer.toHexString(0x00FF & b);
		       while (strHEX.length() < 2)
		       	strHEX = "0" + strHEX;
		 
		       hex.append(strHEX);
		      }
		  }
		  
		  signature = hex.toString();
		} catch (Exception e) {
			signature = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
  	
  	String url = ""; 
  	url += "partnerid=" + partnerId; 
  	url += "&appname=" + appName;
  	url += "&appOS=" + appOS;
  	url += "&appVersion=" + appVersion;
  	url += "&uniqueid=" + uniqueId;
  	
  	url += "&NetworkOperator=" +  networkOperator;
  	url += "&NetworkName=" +  networkName;
  	url += "&AAIDorIDFV=" +  AAIDorIDFV;
  	
  	url += "&PackageName=" +  packageName;
  	url += "&SDKVersion=" +  SDK_VERSION_SHORT;
  	url += "&IP=" +  deviceIP;
  	url += "&SessionStartTime=" + sessionStartTime;

  	url += "&actiontype=" + actionType;
  	url += "&actiontime=" +  actionTime;
  	
  	// zName was URL-encoded in login and zId is raw. Both are "" until login has run.
  	url += "&ZingName=" + zName;
  	url += "&ZingID=" + zId;
  	
  	//Fixed FPS value
  	url += "&fps=" + "60";
  	
  	url += "&sig=" + signature;
  	
  	return urlRequest + url;
	}
	
	//Generate Login URL
	protected String generateLoginURL() {
		actionTime = String.valueOf(System.currentTimeMillis());
  	actionType = ACTION_LOGIN;
  	initSignature();
  	
  	String url = "";
  	url += "partnerid=" + partnerId; 
  	url += "&appname=" + appName;
  	url += "&appOS=" + appOS;
  	url += "&appVersion=" + appVersion;
  	url += "&uniqueid=" + uniqueId;
  	
  	url += "&actiontype=" + actionType;
  	url += "&actiontime=" +  actionTime;
  	url += "&deviceinfo=" + deviceInfo;
  	url += "&accountinfo=" + accountInfo;

  	url += "&NetworkOperator=" +  networkOperator;
  	url += "&NetworkName=" +  networkName;
  	url += "&AAIDorIDFV=" +  AAIDorIDFV;
  	
  	url += "&PackageName=" +  packageName;
  	url += "&SDKVersion=" +  SDK_VERSION_SHORT;
  	url += "&IP=" +  deviceIP;
  	url += "&SessionStartTime=" + sessionStartTime;
  	
  	url += "&sig=" + signature;
  	
  	url = urlRequest + url;
  	
  	return url;
	}
	
	
	/*****************************************************
	 * PROTECTED SUPPORT FUNCTION 
	 *****************************************************/
	//Last digits of the action time, used in signatures
	protected String generateActionTime() {
		if (actionTime.length() > LENGHT_SIGNATURE_SPLIT) {
			return actionTime.substring(actionTime.length() - LENGHT_SIGNATURE_SPLIT, actionTime.length());
		}
		else
			return actionTime;
	}
	
	//Filter some special character
	protected static String filterString(String str) {
		if (str == null)
			return str;
	
		try {
			String filtered = str;
			int i = 0;
			for (i = 0; i < FILTER_STRING.length; ++i) {
				String filterStr = FILTER_STRING[i];
				// String.replace already removes all occurrences, so this loop normally runs once
				// per filter string.
				while (filtered.indexOf(filterStr) > -1) {
					filtered = filtered.replace(filterStr, FILTER_REPLACE);
				}
			}
			return filtered;
		} catch (Exception ex) {
			Log.i(SDK_VERSION, "FilterString error !");
		}
		
		return str;	
	}
	
	//Combine filter string and url encoded
	protected static String formatString(String str) {
		String strReturn = "";
		if (str == null)
			str = "";
		
		try {
			strReturn = filterString(str);
		} catch (Exception e) {
			strReturn = "filter_" + str; 
		}
		
		try {
			strReturn =  URLEncoder.encode(strReturn, "utf-8");
		} catch (Exception e) {
			strReturn = "exception_" + strReturn;
		}
		
		return strReturn;
	}
	
	//Cache source
	protected void saveSource() {
		SharedPreferences.Editor editor = _activity.getPreferences(Context.MODE_PRIVATE).edit();
		editor.putString(KEY_SOURCE, sourceInfo);
		editor.commit();
	}
	
	//Remove cache source
	protected void removeSource() {
		SharedPreferences.Editor editor = _activity.getPreferences(Context.MODE_PRIVATE).edit();
		editor.remove(KEY_SOURCE);
		editor.putBoolean(KEY_SOURCE_LOG, true);
		editor.commit();
	}
	
	//Check source log success
	protected boolean checkSoureLogged() {
		SharedPreferences prefs = _activity.getPreferences(android.content.Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_SOURCE_LOG, false);
	}
	
	/**
	 * Defaults to true, so a fresh install or cleared preferences count as a first open.
	 */
	protected boolean checkFirstOpenApp() {
		SharedPreferences prefs = _activity.getPreferences(android.content.Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_FIRST_OPEN, true);
	}
	
	/**
	 * Set only when an INSTALL response carries Result 1, whether from sendLogInstall or
	 * installGame.
	 */
	protected void firstOpenSuccess() {
		SharedPreferences.Editor editor = _activity.getPreferences(Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_FIRST_OPEN, false);
		editor.commit();
	}
	
	/*****************************************************
	 * PROTECTED COMMON FUNCTION 
	 *****************************************************/
	protected void onResponseService(String action, String result) {
		Log.i(SDK_VERSION, "onResponseService with action " + action + " : " + result);
		
		JSONObject json = null;
		int rs = 999;
		try {
			json = new JSONObject(result);
			rs = Integer.valueOf(json.getString("Result"));
		} catch (JSONException e) {}
		
		if (json == null || rs == 999)
			return;
	
		// Only Result 1 ends the first-open state. Any other code leaves it so the next open sends
		// install again.
		if (action.equalsIgnoreCase(ACTION_INSTALL)) {
			if (rs == 1)
				firstOpenSuccess();
		
		} else if (action.equalsIgnoreCase(ACTION_LOGIN)) {
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					if (_isStartAliveLog == false) {
						Log.i(SDK_VERSION, "start log alive");
						// Each tick sends an alive event and reschedules itself with the current
						// interval, so the first ping comes one interval after login.
						_runnableAlive = new Runnable() {
							public void run() {
								sendLogAlive();
								_handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
							}
						};
						
						_handlerAlive = new Handler();
						_isStartAliveLog = true;
						_handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
					}
				}
			});
			
		} else if (action.equalsIgnoreCase(ACTION_SOURCE)) { 
			if (rs == 1)
				removeSource();
		}
	}
	
	/**
	 * Returns the integer Result, or 0 when the response is not JSON or has no Result.
	 */
	protected int resultCodeResponse(String response) {
		int code = 0;
		try {
			JSONObject json = new JSONObject(response);
			if (json.has("Result")) {
				code = Integer.valueOf(json.getString("Result"));
			}
		} catch (JSONException e) {}
		
		return code;
	}
	
	//Services call
	private class TrackerServices extends AsyncTask<String, Void, String> {
		private String actionType = "";
		
		@Override
		protected String doInBackground(String... params) {
			String url = "";
			try {
				url = params[0];
			} catch (Exception ex) {}
			
			try {
				actionType = params[1];
			} catch (Exception ex) {actionType = "";}
			

			Log.i(SDK_VERSION, "TrackerService URL : " + url);
			
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("GET");
				conn.connect();
				InputStreamReader is = new InputStreamReader(conn.getInputStream());
				BufferedReader br = new BufferedReader(is);
				
				String read;
				StringBuilder sb=new StringBuilder();
				
				// readLine drops line breaks, so a multi-line body is joined into one string
				// before JSON parsing.
				while((read = br.readLine()) != null) {
					sb.append(read);
				}
				
				br.close();
				is.close();
				
				return sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
				// Any network or read failure yields "", which onResponseService ignores.
				return "";
			}
		}
		 
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Delivers the response to the current shared instance, which after a later
			// initTracker is the new one, not the one that sent the request.
			_inst.onResponseService(actionType, result);
		}
	}
	
	/*****************************************************
	 * PRIVATE ID,NAME FUNCTION 
	 *****************************************************/
	private void getAAID() {
    SharedPreferences prefs = _activity.getPreferences(android.content.Context.MODE_PRIVATE);
    String aaid = prefs.getString(KEY_SAVE_AAID, "");
    if (aaid != null && aaid.equals("") == false) {
    	_inst.setAAID(aaid);
    	return;
    }
    
    new AsyncTask<String, Void, String>() {
			@Override
			public String doInBackground(String... params) {
				String advertId;
		    AdvertisingIdClient.Info adInfo = null;
		    try {
		        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		    try {
			    try {
			        // If the lookup failed, adInfo is null and the caught exception turns the
			        // result into "".
			        advertId = adInfo.getId();
			    } catch (NullPointerException exception) {
			        exception.printStackTrace();
			        advertId = "";
			    } 
		    } catch (Exception ex) {
		    	return "";
		    }
		      
		    return advertId;
			}
			
			@Override
			protected void onPostExecute(String result) {
				Log.i(SDK_VERSION, "AAID : " + result);
				_inst.setAAID(result);
			}
    }.execute();
	}
	
	
	/*****************************************************
	 * DEBUG FUNCTION 
	 *****************************************************/
	public static void clearCache() {
		if (_inst._testSDK == false)
			return;
		
		SharedPreferences.Editor editor = _inst._activity.getPreferences(Context.MODE_PRIVATE).edit();
		editor.remove(KEY_SOURCE);
		editor.remove(KEY_FIRST_OPEN);
		editor.remove(KEY_SOURCE_LOG);
		editor.commit();
	}
	
}
