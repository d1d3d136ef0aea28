/*
 * Connects a Unity game to Android and Google Play services. Unity calls the public methods here,
 * and most answers come back later through UnityPlayer.UnitySendMessage to the "AndroidManager" or
 * "BillingManager" objects, as plain strings with fields joined by "|". onCreate builds an overlay
 * WebView, plays a startup sound, builds a Games/Drive client without connecting it, hides the
 * system bars and starts a service and a background thread. Billing is a chain of asynchronous
 * listeners that share mHelper, mlstPurchases and the non-consumable SKU list. Permissions,
 * sign-in and cloud snapshots each pair a request with a callback, tied together by request codes
 * and shared flags.
 */
package com.fenrotor.battlesquad;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.fenrotor.billing.IabException;
import com.fenrotor.billing.IabHelper;
import com.fenrotor.billing.IabResult;
import com.fenrotor.billing.Inventory;
import com.fenrotor.billing.Purchase;
import com.fenrotor.common.CDefine;
import com.rak24.androidimmersivemode.Main;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.SynchronousQueue;

/**
 * The activity is the Unity player and also the listener for its own GoogleApiClient, so
 * connection events arrive in onConnected, onConnectionSuspended and onConnectionFailed below.
 */
@TargetApi(Build.VERSION_CODES.P)
public class MainActivity extends UnityPlayerActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * These codes tell onRequestPermissionsResult which flow has finished. ACCOUNT and CLOUD both
	 * ask for GET_ACCOUNTS but report to different Unity methods, so they must stay distinct.
	 */
	private final int MY_PERMISSION_REQUEST_ALL = 100;
	private final int MY_PERMISSION_REQUEST_MOVIE = 101;
	private final int MY_PERMISSION_REQUEST_ACCOUNT = 102;
	private final int MY_PERMISSION_REQUEST_CLOUD = 103;
	private final int MY_PERMISSION_REQUEST_STORAGE = 104;
	
	public static String apiKey;
	public static String gameObjectName;
	
	/**
	 * This is the key under which the sound setting is stored in the default SharedPreferences.
	 * requestSetFX writes it and IsSoundOn reads it, treating a missing value as "true".
	 */
	public static final String SetFX = "SetFX";

	/**
	 * Both are fields so the checker and its callback stay reachable after requestCheckLVL
	 * returns.
	 */
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0
	};

	public static final String ROOT_PATH = Environment.getExternalStorageDirectory() + "";
	public static final String ROOTING_PATH_1 = "/system/bin/su";
	public static final String ROOTING_PATH_2 = "/system/xbin/su";
	public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
	public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";
	
	/**
	 * Each entry is ROOT_PATH joined directly to one fixed path. checkRootingFiles tests these
	 * joined strings exactly as built here.
	 */
	public static String[] RootFilesPath = new String[] { 
		ROOT_PATH + ROOTING_PATH_1,
		ROOT_PATH + ROOTING_PATH_2, 
		ROOT_PATH + ROOTING_PATH_3, 
		ROOT_PATH + ROOTING_PATH_4,
		};
    static final String TAG = "demonghunter";
    
    /**
     * This stays null until InitBilling runs, and onDestroy sets it back to null. Every billing
     * listener checks for null first, so callbacks that arrive after disposal do nothing.
     */
    IabHelper mHelper;
	/**
	 * doPurchase sets this, and verifyDeveloperPayload compares the returned payload against it.
	 * Only the most recent purchase's value is kept.
	 */
	private String TID;
	
	/**
	 * Each inventory result replaces this list, and so does doCheckPurchase. The consume listener
	 * removes finished purchases so doCheckPurchase does not offer them again.
	 */
	List<Purchase> mlstPurchases = null;
	String m_strAllSkuDetails = "";
	/**
	 * Purchases whose SKU is in this list are reported to Unity as they are and never consumed.
	 * InitBilling refills it on every call.
	 */
	ArrayList<String> m_lstNoneConsumeSkus = new ArrayList<String>();
	
	/**
	 * These values drive the step-by-step checkPermission flow. bInitCheckPermission makes the
	 * counting run once. bExternalStorage and bReadPhoneState mark each step as started, so every
	 * later call moves on to the next step. The two counts form the "n/total" prefix of each
	 * toast.
	 */
	boolean bInitCheckPermission = false;
	boolean bExternalStorage = false;
	boolean bReadPhoneState = false;
	int iCheckPermissionCount = 0;
	int iCheckPermissionTotalCount = 0;
	
    private WebView mWebView;
    private ProgressBar mProgress;
    private int mLeftMargin, mTopMargin, mRightMargin, mBottomMargin;
	private JSInterface mJSInterface;
	/**
	 * This becomes true once any URL has been loaded. After that, updateWebView reloads only when
	 * loadRequest is set.
	 */
	private boolean mInitialLoad;
	private CheckTimeThread mCheckTimeThread;
	private SoundPool mSoundPool;
	
    /**
     * Web pages see this object as "UnityInterface". Their messages reach Unity only when it calls
     * pollWebViewMessage.
     */
    private class JSInterface {
    	/**
    	 * A SynchronousQueue holds nothing. put blocks the WebView's JavaScript bridge thread
    	 * until poll takes the message, and poll returns null when no put is waiting at that
    	 * moment.
    	 */
    	public SynchronousQueue<String> mMessageQueue = new SynchronousQueue<String>();
    	
    	JSInterface() { }
    	
    	@JavascriptInterface
    	public void pushMessage(final String message) {
    		// If the waiting thread is interrupted, the message is dropped without any signal.
    		try {
				mMessageQueue.put(message);
			} catch (InterruptedException e) {}
    	}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// The WebView layer is added on top of the Unity content view and stays hidden until
		// updateWebView makes it visible.
		InitWebView();
		
        LogoSound();
        
        // The client is only built here. No connection starts until Unity calls
        // SetGoogleApiClientLogin.
        InitGoogleApiClient();
        
		EnableImmersiveMode();
		
		startService(new Intent(this, AlarmManagerService.class));
		// The thread is kept in a field so onDestroy can call Enable(false) on it.
		mCheckTimeThread = new CheckTimeThread();
		mCheckTimeThread.start();
    }
    void InitGoogleApiClient()
    {
    	// Asking for the Drive app-folder scope alongside Games is what lets savedGamesLoad and
    	// savedGamesUpdate open snapshots with this client.
    	mGoogleApiClient = new GoogleApiClient.Builder(this)
	            .addConnectionCallbacks(this)
	            .addOnConnectionFailedListener(this)
	            .addApi(Games.API).addScope(Games.SCOPE_GAMES)
	            .addScope(Drive.SCOPE_APPFOLDER)
	            .build();
    }
    
    // 안드로이드 버튼 잠수 함 
	public void EnableImmersiveMode() 
	{
		// Unity calls this from its own thread, and window views may only be touched on the UI
		// thread, so the change is posted there.
		runOnUiThread(new Runnable(){
			public void run() { 
				Main.ImmersiveMode(UnityPlayer.currentActivity.getWindow().getDecorView());
			}

		});
	}
	
	public void checkPermission()
	{
		// Below API 23 permissions are granted at install time, so the whole method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			 // On the first call only, this counts the prompts that may appear. A missing
			 // permission counts when it has never been requested (stored count 0) or when the
			 // system allows a rationale. For example, if both are missing and were never asked
			 // for, the total is 2 and the toasts read "1/2" and then "2/2".
			 if (!bInitCheckPermission)
			 {
				bInitCheckPermission = true;
				
				boolean bNeedStorage = false;
				boolean bNeedPhoneState = false;
		        if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
		        		this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		        	bNeedStorage = true;
		        }
		        
		        if (this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
		        	bNeedPhoneState = true;	
		        }
				 
				 if (bNeedStorage)
				 {
					 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					 int iRequestCount = prefs.getInt("WRITE_EXTERNAL_STORAGE", 0);
					 if (iRequestCount == 0
							 || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
					 {
						 iCheckPermissionTotalCount += 1;
					 } 
				 }
				 
				 if (bNeedPhoneState)
				 {
					 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					 int iRequestCount = prefs.getInt("READ_PHONE_STATE", 0);
					 if (iRequestCount == 0
							 || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
					 {
						 iCheckPermissionTotalCount += 1;
					 }
				 }
			 }
			 
			 // This is the storage step, and it runs only once. If storage is already granted, the
			 // method calls itself to reach the phone-state step. If it is missing but was
			 // requested before and no rationale is allowed, no request is made and no result is
			 // sent.
			 if (!bExternalStorage)
			 {
				 bExternalStorage = true;
	        	if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
			        		this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					int iRequestCount = prefs.getInt("WRITE_EXTERNAL_STORAGE", 0);
					if (iRequestCount == 0
							|| shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						SharedPreferences.Editor editor = prefs.edit();
						// The pre-increment stores 1 after the first prompt. From then on, a new
						// prompt happens only when shouldShowRequestPermissionRationale is true.
						editor.putInt("WRITE_EXTERNAL_STORAGE", ++iRequestCount);
						editor.commit();
							 
						iCheckPermissionCount += 1;
						String strPermissions = iCheckPermissionCount + "/" + iCheckPermissionTotalCount
								+ "\n"
								+ getResources().getString(getResources().getIdentifier("txt_check_permission_storage", "string", getPackageName()));
						
						showMessage(strPermissions);
						String[] strPermission =
							new String[] {
								Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE
		                			};
						// The request uses MY_PERMISSION_REQUEST_ALL, so
						// onRequestPermissionsResult calls checkPermission again and the flow
						// moves on to the phone-state step.
						requestPermissions(strPermission, MY_PERMISSION_REQUEST_ALL);
					}
		        }
	        	else
        		{
	        		// The recursion ends because bExternalStorage was set before this call. The
	        		// next pass goes to the phone-state branch, and once both flags are set, calls
	        		// do nothing.
	        		checkPermission();
        		}
			 }
			 else if (!bReadPhoneState)
			 {
				 bReadPhoneState = true;
			 	if (this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			 		
			 		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					int iRequestCount = prefs.getInt("READ_PHONE_STATE", 0);
					if (iRequestCount == 0
							|| shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
					{
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("READ_PHONE_STATE", ++iRequestCount);
						editor.commit();
						
						iCheckPermissionCount += 1;
						String strPermissions = iCheckPermissionCount + "/" + iCheckPermissionTotalCount
								+ "\n"
								+ getResources().getString(getResources().getIdentifier("txt_check_permission_phone_state", "string", getPackageName()));
						
						showMessage(strPermissions);
						String[] strPermission =
							new String[] {
								Manifest.permission.READ_PHONE_STATE
		                			};
						// This is the last prompt in the sequence. Its result arrives under the
						// same ALL code, where the next checkPermission call finds both flags set
						// and stops.
						requestPermissions(strPermission, MY_PERMISSION_REQUEST_ALL);
					}
	        	}
			 	else
		 		{
			 		checkPermission();
		 		}
			 }
		}
	}
	
	public void checkPermissionAccount()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// If the permission is missing, the answer is not sent here. It arrives later from the
			// MY_PERMISSION_REQUEST_ACCOUNT case of onRequestPermissionsResult as "YES" or "NO".
			if (this.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				String strPermissions = getResources().getString(getResources().getIdentifier("txt_check_permission_account", "string", getPackageName()));
				showMessageLong(strPermissions);
				String[] strPermission =
					new String[] {
						Manifest.permission.GET_ACCOUNTS
            			};
				requestPermissions(strPermission, MY_PERMISSION_REQUEST_ACCOUNT);
			}
			else
			{
				UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionAccount", "YES");
			}
		}
		else
		{
			UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionAccount", "YES");
		}
	}
	
	public void checkPermissionCloud()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// This has the same shape as the account check, but when permission is granted, Unity
			// receives the account name from Games.getCurrentAccountName on the shared client
			// instead of "YES".
			if (this.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				String strPermissions = getResources().getString(getResources().getIdentifier("txt_check_permission_cloud", "string", getPackageName()));
				showMessageLong(strPermissions);
				String[] strPermission =
					new String[] {
						Manifest.permission.GET_ACCOUNTS
            			};
				requestPermissions(strPermission, MY_PERMISSION_REQUEST_CLOUD);
			}
			else
			{
				String strEmail = Games.getCurrentAccountName(mGoogleApiClient);
				UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionCloud", strEmail);
			}
		}
		else
		{
			String strEmail = Games.getCurrentAccountName(mGoogleApiClient);
			UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionCloud", strEmail);
		}
	}
	
	public void checkPermissionMovie()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Both storage permissions must be granted for the immediate "YES". Otherwise the
			// MOVIE case of onRequestPermissionsResult answers with "YES_STORAGE" or "NO".
			if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
	        		this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				
				String strPermissions = getResources().getString(getResources().getIdentifier("txt_check_permission_storage_movie", "string", getPackageName()));
				showMessageLong(strPermissions);
				String[] strPermission =
					new String[] {
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
                			};
				requestPermissions(strPermission, MY_PERMISSION_REQUEST_MOVIE);
			}
			else
			{
				UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionMovie", "YES");
			}
		}
		else
		{
			UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionMovie", "YES");
		}
	}
	
	public void checkPermissionStorage()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// When permission is missing, the answer comes from the STORAGE case of
			// onRequestPermissionsResult. A denial there also bumps the "onCheckPermissionStorage"
			// counter that IsPermissionStorage reads.
			if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
	        		this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				
				String strPermissions = getResources().getString(getResources().getIdentifier("txt_check_permission_storage", "string", getPackageName()));
				showMessageLong(strPermissions);
				String[] strPermission =
					new String[] {
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
            			};
				requestPermissions(strPermission, MY_PERMISSION_REQUEST_STORAGE);
			}
			else
			{
				UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionStorage", "YES");
			}
		}
		else
		{
			UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionStorage", "YES");
		}
	}
	
	/**
	 * This returns synchronously without prompting, so Unity can choose between asking again and
	 * sending the user to settings. It returns "YES" when granted, "NO" when a prompt may still
	 * appear, and "NO_RATIONALE" when no rationale is allowed and at least one storage denial has
	 * been recorded.
	 */
	public String IsPermissionStorage()
	{
		String strPermission = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
	        		this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				boolean bRetry = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (bRetry)
				{
					strPermission = "NO";
				}
				else
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					// Example: the counter is 0 before any denial, so the answer is "NO". After a
					// denial from checkPermissionStorage where the system no longer allows a
					// rationale, the counter is 1 and the answer becomes "NO_RATIONALE". Unity can
					// then call requestGotoSetting.
					int iRequestCount = prefs.getInt("onCheckPermissionStorage", 0);
					if (iRequestCount == 0)
						strPermission = "NO";
					else
						strPermission = "NO_RATIONALE";
				}
			}
			else
			{
				strPermission = "YES";
			}
		}
		else
		{
			strPermission =  "YES";
		}
		return strPermission;
	}
	
    /**
     * Opens this app's system details screen, built from a "package:" URI with this app's package
     * name, where the user can grant permissions by hand.
     */
    public void requestGotoSetting()
    {
    	Intent intent = new Intent();
    	intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    	Uri uri = Uri.fromParts("package", getPackageName(), null);
    	intent.setData(uri);
    	startActivity(intent);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch(requestCode) {
    	case MY_PERMISSION_REQUEST_ALL:
    		// checkPermission runs before the result is reported, so the next step's prompt is
    		// requested before Unity handles this step's answer.
    		checkPermission();
    		{
    			// 모든 요청이 승인되었으면
    			boolean bSuccess = true;
    			// bSuccess is false if any result is not granted. An empty grantResults array
    			// leaves it true, because the loop body never runs. The same rule applies in every
    			// case below.
    			for (int i = 0; i < grantResults.length; i++) {
    				// 요청한 권한 목록 중 하나라도 승인되지 않았을 때
    				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
    					bSuccess = false;
    					break;
    				}
    			}
    			if (bSuccess) {
    				// This message is sent after every step of the sequence, so Unity may receive
    				// onCheckPermissionAll once per prompt.
    				UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionAll", "YES_STORAGE");
    			}
    			else
    			{
    				UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionAll", "NO");
    			}
    		}
    		break;
    	case MY_PERMISSION_REQUEST_MOVIE:
    		{
    			// 모든 요청이 승인되었으면
    			boolean bSuccess = true;
    			for (int i = 0; i < grantResults.length; i++) {
    				// 요청한 권한 목록 중 하나라도 승인되지 않았을 때
    				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
    					bSuccess = false;
    					break;
    				}
    			}
    			if (bSuccess) {
    				UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionMovie", "YES_STORAGE");
    			}
    			else
    			{
    				UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionMovie", "NO");
    			}
    		}
    		break;
    	case MY_PERMISSION_REQUEST_ACCOUNT:
    		{
    			// 모든 요청이 승인되었으면
    			boolean bSuccess = true;
    			for (int i = 0; i < grantResults.length; i++) {
    				// 요청한 권한 목록 중 하나라도 승인되지 않았을 때
    				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
    					bSuccess = false;
    					break;
    				}
    			}
    			if (bSuccess) {
    				UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionAccount", "YES");
    			}
    			else
    			{
    				UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionAccount", "NO");
    			}
    		}
    		break;
    	case MY_PERMISSION_REQUEST_CLOUD:
    		{
    			// 모든 요청이 승인되었으면
    			boolean bSuccess = true;
    			for (int i = 0; i < grantResults.length; i++) {
    				// 요청한 권한 목록 중 하나라도 승인되지 않았을 때
    				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
    					bSuccess = false;
    					break;
    				}
    			}
    			if (bSuccess) {
            	    // A successful cloud request answers with the account name rather than a fixed
            	    // word, just as checkPermissionCloud does when permission is already granted.
            	    String strEmail = Games.getCurrentAccountName(mGoogleApiClient);
            	    UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionCloud", strEmail);
    			}
    			else
    			{
    				UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionCloud", "NO");
    			}
    		}
    		break;
    		
    	case MY_PERMISSION_REQUEST_STORAGE:
    		{
    			// 모든 요청이 승인되었으면
    			boolean bSuccess = true;
    			for (int i = 0; i < grantResults.length; i++) {
    				// 요청한 권한 목록 중 하나라도 승인되지 않았을 때
    				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
    					bSuccess = false;
    					break;
    				}
    			}
    			if (bSuccess) {
    				UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionStorage", "YES_STORAGE");
    			}
    			else
    			{
    				UnityPlayer.UnitySendMessage("AndroidManager", "onCheckPermissionStorage", "NO");
    				
    				// Only denials of this request are counted. IsPermissionStorage uses a nonzero
    				// count to tell "NO_RATIONALE" apart from "NO".
    				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    				int iRequestCount = prefs.getInt("onCheckPermissionStorage", 0);
					iRequestCount++;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("onCheckPermissionStorage", iRequestCount);
					editor.commit();
    			}
    		}
    		break;
    	}
    }
    
    void InitEarPhoneManager() {
    }
    
    void InitRingerManager() {
    }
    
    void InitTelephonyManager() {
    }
    
    /**
     * Stores the string as given. IsSoundOn later treats any value containing "true" as sound on.
     */
    public void requestSetFX(String strValue)
    {
    	SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		String value =prefs.getString(SetFX, null);
		if (value != null) editor.remove(SetFX);
		editor.putString(SetFX, strValue);
		editor.commit();
    }
    
    boolean IsSoundOn()
    {
    	SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(this);
		String strSetFX =prefs.getString(SetFX, "true");
		
		// The check uses contains, not equals. So "true" turns sound on, "false" turns it off, and
		// a missing key falls back to the default "true".
		if (strSetFX.contains("true"))
		{
			return true;
		}
		return false;
    }
    
    void LogoSound()
    {
    	if (IsSoundOn())
    	{
	    	// The pool is kept in mSoundPool so onDestroy can release it. When sound is off, no
	    	// pool is created and onDestroy skips the release.
	    	SoundPool soundpool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	    	mSoundPool = soundpool;
	    	try
			{
		    	soundpool.load(getAssets().openFd("fenrotor_bell.wav"), 1);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
	    	
	        soundpool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
	        {
	 
	            public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
	            {
	                // The sample plays once (loop 0) at normal rate with priority 1, only after
	                // loading finishes. Calling play before that point would not find a ready
	                // sample.
	                soundPool.play(sampleId, 100, 100, 1, 0, 1f);
	            }
	        });
    	}
    }
    
    public void requestDefaultLanguage()
    {
		// Sends the language code of the current configuration's locale.
		String language = getResources().getConfiguration().locale.getLanguage();
		UnityPlayer.UnitySendMessage("AndroidManager", "onDefaultLanguage", language);
    }
    
    public void requestCheckNetworkState(String strOption)
    {
    	String strResult = "TYPE_NONE";
    	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	NetworkInfo wimax = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
    	
    	// Mobile is checked first, then Wi-Fi, then WiMAX. With several connected, only the first
    	// in that order is reported, and "TYPE_NONE" is sent when none is connected.
    	if(mobile != null && mobile.isConnected()) {
    		strResult = "TYPE_MOBILE";
    	} else if(wifi != null && wifi.isConnected()) {
    		strResult = "TYPE_WIFI";
    	} else if(wimax != null && wimax.isConnected()) {
    		strResult = "TYPE_WIMAX";
    	}
    	
    	// strOption is added to the method name, so the caller picks which Unity handler gets the
    	// answer. For example, "Login" would reach "onCheckNetworkStateLogin".
    	UnityPlayer.UnitySendMessage("AndroidManager", "onCheckNetworkState" + strOption, strResult);
    }
    
    public boolean requestDirectCheckNetworkState()
    {
    	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	NetworkInfo wimax = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
    	
    	// This is the synchronous form of the check above. It is true when any of the three
    	// network types is connected.
    	return ((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected()) || (wimax != null && wimax.isConnected()));
    }
    
    public boolean requestDirectCheckNetworkWifiState()
    {
    	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	return (wifi != null && wifi.isConnected());
    }

    public void InitBilling(String base64EncodedPublicKey, String strSkus, String strNoneConsumeSkus) {
    	m_lstNoneConsumeSkus.clear();
    	
    	// The pipe is escaped because split takes a regex. "a|b" gives [a, b], and an empty string
    	// gives one empty element.
    	String[] strNoneConsumeSkusArray = strNoneConsumeSkus.split("\\|");
    	for(int iSkus = 0; iSkus < strNoneConsumeSkusArray.length; iSkus++)
    	{
    		m_lstNoneConsumeSkus.add(strNoneConsumeSkusArray[iSkus]); 
    	}
    	// Create the helper, passing it our context and the public key to verify signatures with
    	mHelper = new IabHelper(this, base64EncodedPublicKey);

        // SKUs are added to m_lstTotalSkus, which queryInventoryAsync drains in batches after
        // setup succeeds.
        String[] strSkusArray = strSkus.split("\\|");
        for(int iSkus = 0; iSkus < strSkusArray.length; iSkus++)
    	{
    		m_lstTotalSkus.add(strSkusArray[iSkus]); 
    	}
        
    	// enable debug logging (for a production application, you should set this to false).
    	mHelper.enableDebugLogging(true);
       
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        		public void onIabSetupFinished(IabResult result) {
        			// When setup fails, the method returns without telling Unity, and no inventory
        			// query starts.
        			if (!result.isSuccess()) {
        			return;
        			}

        			// Have we been disposed of in the meantime? If so, quit.
        			if (mHelper == null) return;

        			       // IAB is fully set up. Now, let's get an inventory of stuff we own.
        			queryInventoryAsync();
        			}
        });
	}
    
    /**
     * These are the SKUs not yet queried. Each batch removes its entries, so the list is empty
     * once all batches have been sent.
     */
    ArrayList<String> m_lstTotalSkus = new ArrayList<String>();

    // Queries the remaining SKUs in batches of up to ten
    void queryInventoryAsync() {
		// The code always reads and removes index 0, so SKUs keep their order. For example, 23
		// SKUs go out as batches of 10, 10 and 3, and each finished query calls this method again
		// until the list is empty.
		if (m_lstTotalSkus.size() > 0)
		{
			ArrayList<String> moreSkus = new ArrayList<String>();
			int iCount = 10;
			int iSkus = 0;
			while( m_lstTotalSkus.size() > 0 && moreSkus.size() < iCount )
			{
				moreSkus.add(m_lstTotalSkus.get(iSkus));
				m_lstTotalSkus.remove(iSkus);
			}
			
			// The first argument asks for SKU details as well as purchases, which the listener
			// then passes to Unity.
			mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
			return;
		}
	}
    
    /**
     * This runs once per batch. mlstPurchases and m_strAllSkuDetails are replaced by that batch's
     * result, and Unity receives one InitializeCallback per batch before the next batch is
     * requested. A failed batch ends the chain.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
    			// Have we been disposed of in the meantime? If so, quit.
    			if (mHelper == null) return;

    			       // Is it a failure?
    			if (result.isFailure()) {
    			    return;
    			}
    			
    			mlstPurchases = inventory.getAllPurchases();
    			
				m_strAllSkuDetails = inventory.getAllSkuDetails();
				
				UnityPlayer.UnitySendMessage("BillingManager", "InitializeCallback", m_strAllSkuDetails);
				queryInventoryAsync();
    		}
    };
    
    public void doPurchase (int ItemID, String ProductID, String TID)
    {
    	// TID is kept so the purchase listener can check that the returned developer payload
    	// matches this request.
    	this.TID = TID;
    	mHelper.launchPurchaseFlow(this, ProductID, ItemID, mPurchaseFinishedListener, TID);
    }
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			       // if we were disposed of in the meantime, quit.
			       if (mHelper == null) return;

					// A response of 7 is not reported as a failure. It goes to doCheckPurchase
					// with an empty exclusion list, which handles purchases already in the
					// inventory.
					if (result.getResponse() == 7)
					{
						doCheckPurchase("");
					}
					else if (result.isFailure()) {
					    
						UnityPlayer.UnitySendMessage("BillingManager", "PurchaseCallback_Google", "failed");
						setWaitScreen(false);
					    return;
					}
					else
				    {
						// A payload that does not match the last doPurchase TID is reported to
						// Unity as "failed".
						if (!verifyDeveloperPayload(purchase)) {
				    
							UnityPlayer.UnitySendMessage("BillingManager", "PurchaseCallback_Google", "failed");
							setWaitScreen(false);
						return;
						}
						else
						{
							boolean bNoneConsume = false;
							for (String strSkus : m_lstNoneConsumeSkus)
							{
								if(purchase.getSku().equals(strSkus))
								{
									bNoneConsume = true;
									break;
								}
							}
							
							// Non-consumable purchases are passed to Unity straight away as
							// "purchase|signature". Consumables are reported only after
							// consumeAsync finishes.
							if (bNoneConsume)
							{
								UnityPlayer.UnitySendMessage("BillingManager", "PurchaseCallback_Google", purchase.toString() + "|" + purchase.getSignature());
							    return;
							}
							else
							{
								mHelper.consumeAsync(purchase, mConsumeFinishedListener);
							}
						}
					}
			}
    };
    
    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
    	// The result is true only when the payload equals the TID stored by the most recent
    	// doPurchase.
    	String payload = p.getDeveloperPayload();
    	return payload.equals(TID);
    }
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
    	// This runs for consumes started by the purchase listener and by doCheckPurchase. On
    	// success, Unity gets the same "purchase|signature" format the non-consumable path uses;
    	// otherwise it gets "failed".
    	public void onConsumeFinished(Purchase purchase, IabResult result) {

    		// if we were disposed of in the meantime, quit.
    		if (mHelper == null) return;

    		if (mlstPurchases != null && mlstPurchases.size() > 0)
    		{
    			// The purchase is removed whether or not consumption succeeded, so a later
    			// doCheckPurchase sees it only after a fresh inventory query.
    			mlstPurchases.remove(purchase);
    		}
    		
    		if (result.isSuccess()) {
				saveData();
    			UnityPlayer.UnitySendMessage("BillingManager", "PurchaseCallback_Google", purchase.toString() + "|" + purchase.getSignature());
    		}
    		else {
				UnityPlayer.UnitySendMessage("BillingManager", "PurchaseCallback_Google", "failed");
    		}
    	    		
    		updateUi();
    		setWaitScreen(false);
    		}
    };

	void setWaitScreen(boolean set) {
	}
	
	void saveData() {
	}
	
	void updateUi() {
	}
	
	void complain(String message) {
	    alert(message);
	}
	
	/**
	 * Shows a modal dialog whose single OK button has no listener, so pressing it only dismisses
	 * the dialog.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}
	
	/**
	 * The inventory is queried synchronously on the calling thread, without SKU details. If it
	 * throws, mlstPurchases keeps its previous contents. strNoneConsumeSkus lists non-consumables
	 * Unity already knows about, and those are skipped.
	 */
	public void doCheckPurchase(String strNoneConsumeSkus) {
		try
		{
   			Inventory inventory = mHelper.queryInventory(false, null);
   			if (inventory != null)
   			{   				
   				mlstPurchases = inventory.getAllPurchases();
   			}
		}
		catch (IabException e)
		{
			e.printStackTrace();
		}
    	
		ArrayList<String> lstNoneConsumeSkus = new ArrayList<String>();
		if (strNoneConsumeSkus.length() != 0)
		{
			String[] strNoneConsumeSkusArray = strNoneConsumeSkus.split("\\|");
	    	for(int iSkus = 0; iSkus < strNoneConsumeSkusArray.length; iSkus++)
	    	{
	    		lstNoneConsumeSkus.add(strNoneConsumeSkusArray[iSkus]); 
	    	}			
		}
    	
		// The handling is posted to the main looper with no delay, so it runs on the UI thread
		// after the current work there finishes.
		Handler handler = new Handler(Looper.getMainLooper());
		
		handler.postDelayed(new Runnable() {
		
			@Override
		
			public void run() {
				boolean bTryProcess = false;
				if (mlstPurchases != null && mlstPurchases.size() > 0)
	    		{
		    		// At most one purchase is handled per call, because every handled case breaks
		    		// out of the loop. For example, with [A non-consumable and excluded, B
		    		// consumable], A is skipped and B is consumed. Unity must call again to handle
		    		// further purchases.
		    		for (Purchase purchase : mlstPurchases)
		    		{
		    			if (purchase == null) continue;
		    			
		    			boolean bNoneConsume = false;
						// m_lstNoneConsumeSkus, set by InitBilling, decides whether a purchase is
						// consumed. The local list decides only which non-consumables to skip.
						for (String strSkus : m_lstNoneConsumeSkus)
						{
							if(purchase.getSku().equals(strSkus))
							{
								bNoneConsume = true;
								break;
							}
						}
					
						if (bNoneConsume)
						{
							boolean bExist = false;
							for (String strSkus : lstNoneConsumeSkus)
							{
								if(purchase.getSku().equals(strSkus))
								{
									bExist = true;
									break;
								}
							}
							
							if (bExist)
							{
								continue;
							}
						    
							bTryProcess = true;
							UnityPlayer.UnitySendMessage("BillingManager", "PurchaseCallback_Google", purchase.toString() + "|" + purchase.getSignature());
							break;
						}
						else
						{
							bTryProcess = true;
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
							break;
						}
		    		}
	    		}
				
				if (!bTryProcess)
				{
					// "empty" tells Unity that nothing was reported or consumed, either because
					// there are no purchases or because every non-consumable was excluded.
					UnityPlayer.UnitySendMessage("BillingManager", "PurchaseCallback_Google", "empty");
				}
		     }
		}, 0);
	}
	
	public void requestCheckVersion() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			File file = new File(info.applicationInfo.publicSourceDir);
			String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			// Sends package|versionName|versionCode|country|APK size in bytes|ANDROID_ID. The size
			// is the length of the installed APK file at publicSourceDir. If the package lookup
			// fails, nothing is sent.
			UnityPlayer.UnitySendMessage("AndroidManager", "onCheckVersion", info.packageName + "|" + info.versionName + "|" + info.versionCode + "|" + getResources().getConfiguration().locale.getCountry() + "|" + file.length() + "|" + id);
		} catch (PackageManager.NameNotFoundException e) {

		}
	}
	
	public void requestCheckSign() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Sends one message per signing certificate. Each carries a Base64 string of that
			// certificate's SHA digest, and Base64.DEFAULT adds a trailing newline.
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				UnityPlayer.UnitySendMessage("AndroidManager", "onCheckSign", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
	}
	
	public void requestCheckLVL(String base64EncodedPublicKey) {
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		mChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
			new AESObfuscator(SALT, getPackageName(), deviceId)),
			base64EncodedPublicKey);
		mChecker.checkAccess(mLicenseCheckerCallback);
	}
	
	public void requestShare(String strSubject, String strTitle, String strText, String strFile, String strBarname) {
		// Only the name after the last '/' is used, so "/any/dir/shot.png" becomes "shot.png", and
		// that name is searched for in the app's own directories.
		String strName = strFile.substring(strFile.lastIndexOf('/') + 1, strFile.length());
		File f = new File(getApplicationContext().getFilesDir(), strName);
		// The directories are tried in order: internal files, internal cache, external storage
		// root, external files, then external cache. A missing file has length 0 and counts as not
		// found. If no directory has a non-empty copy, the external cache path is used anyway.
		if (f.length() == 0) {
			f = new File(getApplicationContext().getCacheDir(), strName);
			if (f.length() == 0) {
				f = new File(Environment.getExternalStorageDirectory(), strName);
				if (f.length() == 0) {
					f = new File(getApplicationContext().getExternalFilesDir(null), strName);
					if (f.length() == 0) {
						f = new File(getApplicationContext().getExternalCacheDir(), strName);
					}
				}
			}
		}
		
		// The authority is the package name. A FileProvider must be declared under that authority
		// and cover the chosen directory, otherwise getUriForFile throws.
		Uri path = FileProvider.getUriForFile(this, getPackageName(), f);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/png");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
		shareIntent.putExtra(Intent.EXTRA_TITLE, strTitle);
		shareIntent.putExtra(Intent.EXTRA_TEXT, strText);
		shareIntent.putExtra(Intent.EXTRA_STREAM, path);
		shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI. The chooser
		// lets the user pick which app receives the image.
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(shareIntent, strBarname));
	}
	
	public void requestScreenShot(String strSubject, String strTitle, String strText, String strFile, String strPackage) {
		String strName = strFile.substring(strFile.lastIndexOf('/') + 1, strFile.length());
		File f = new File(getApplicationContext().getFilesDir(), strName);
		if (f.length() == 0) {
			f = new File(getApplicationContext().getCacheDir(), strName);
			if (f.length() == 0) {
				f = new File(Environment.getExternalStorageDirectory(), strName);
				if (f.length() == 0) {
					f = new File(getApplicationContext().getExternalFilesDir(null), strName);
					if (f.length() == 0) {
						f = new File(getApplicationContext().getExternalCacheDir(), strName);
					}
				}
			}
		}
		
		Uri path = FileProvider.getUriForFile(this, getPackageName(), f);
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/png");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
		shareIntent.putExtra(Intent.EXTRA_TITLE, strTitle);
		shareIntent.putExtra(Intent.EXTRA_TEXT, strText);
		shareIntent.putExtra(Intent.EXTRA_STREAM, path);
		shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// All activities that can take an image/png send are listed. The first one whose package
		// name contains strPackage as a substring receives the share directly, without a chooser.
		List<ResolveInfo> resInfo = getApplicationContext().getPackageManager().queryIntentActivities(shareIntent, 0);
		boolean bSend = false;
		for (ResolveInfo info : resInfo) {
			if (info.activityInfo.applicationInfo.packageName.contains(strPackage)) {
				final ActivityInfo activity = info.activityInfo;
		        final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
		        shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        shareIntent.setComponent(name);
				startActivity(shareIntent);
				bSend = true;
				break;
			}
		}
		
		if (bSend) {
			// Unity gets strPackage followed by "Success" or "Fail", so it can tell which target
			// app the answer refers to.
			UnityPlayer.UnitySendMessage("AndroidManager", "onRequestScreenShot", strPackage + "Success");
		} else {
			UnityPlayer.UnitySendMessage("AndroidManager", "onRequestScreenShot", strPackage + "Fail");
		}
	}
	
	public void requestLaunchForPackage(String strPackage, String strRun)
	{
		Intent intent = getPackageManager().getLaunchIntentForPackage(strPackage);
		if (intent == null)
		{
			UnityPlayer.UnitySendMessage("AndroidManager", "onLaunchForPackage", strPackage + "|" + strRun + "|" + "none");
		}
		else
		{
			// "valid" is sent before any launch. Unity can pass something other than "Run" just to
			// test whether the package has a launchable activity.
			UnityPlayer.UnitySendMessage("AndroidManager", "onLaunchForPackage", strPackage + "|" + strRun + "|" + "valid");
			if (strRun.equals("Run"))
			{
				// Clearing the flags means the launch intent is started with no flags, unlike
				// requestLaunchForPackageAdd, which keeps the flags the package manager set.
				intent.setFlags(0);
				startActivity(intent);
			}
		}
	}
	
	public void requestLaunchForPackageAdd(String strPackage, String strRun)
	{
		Intent intent = getPackageManager().getLaunchIntentForPackage(strPackage);
		if (intent == null)
		{
			UnityPlayer.UnitySendMessage("AndroidManager", "onLaunchForPackage", strPackage + "|" + strRun + "|" + "none");
		}
		else
		{
			UnityPlayer.UnitySendMessage("AndroidManager", "onLaunchForPackage", strPackage + "|" + strRun + "|" + "valid");
			if (strRun.equals("Run"))
			{
				startActivity(intent);
			}
		}
	}
	
	public void requestCheckRuntimeMode()
	{
		final int iSDKVersion = Build.VERSION.SDK_INT;
		final String strVersion = System.getProperty("java.vm.version");
		// Sends "sdk|vm" built from the API level and the java.vm.version system property.
		UnityPlayer.UnitySendMessage("AndroidManager", "onCheckRuntimeMode", iSDKVersion + "|" + strVersion);
	}
    @Override protected void onDestroy() {
        super.onDestroy();
		// The background thread is disabled after super.onDestroy. Setting mHelper to null
		// afterwards makes pending billing callbacks return early.
		mCheckTimeThread.Enable(false);
		if (mSoundPool != null) {
		   mSoundPool.release();
		}
		if (mHelper != null) {
		   mHelper.dispose();
		   mHelper = null;
		}
    }
    
    public void requestAd()
    {
        // The application context is passed because it outlives this activity.
        AlarmManagerService.RequestAd(getApplicationContext());
    }
    public void requestAd2()
    {
        AlarmManagerService.RequestAd2(getApplicationContext());
    }
    public void requestAd3()
    {
        AlarmManagerService.RequestAd3(getApplicationContext());
    }
    
    public void requestAlarm(String strPackage, String strTitle, String strMessage, boolean bOnAlarm)
    {
        AlarmManagerService.RequestAlarm(getApplicationContext(), strPackage, strTitle, strMessage, bOnAlarm);
    }
    
    public void requestAlarmCancel()
    {
        new AlarmManagerBroadcastReceiver().CancelAlarm(getApplicationContext());
    }
    
    public void requestVibrate(long lTime)
    {
    	AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    	
    	boolean bVibrate = false;
    	
    	// Normal and vibrate ringer modes allow vibration, silent mode blocks it, and any other
    	// mode leaves bVibrate false. lTime is the duration in milliseconds passed to
    	// Vibrator.vibrate.
    	switch (audioManager.getRingerMode())
    	{
			case AudioManager.RINGER_MODE_NORMAL :
				bVibrate = true;
				break;
			case AudioManager.RINGER_MODE_SILENT :
				bVibrate = false;
				break;
			case AudioManager.RINGER_MODE_VIBRATE :
				bVibrate = true;
				break;
    	}
		
    	if (bVibrate)
    	{
    		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    		vibrator.vibrate(lTime);
    	}
    }
    
    private void InitWebView()
    {
    	mWebView = new WebView(this);
    	
        // Content View
        FrameLayout layout = new FrameLayout(this);        
        // addContentView places this layout above the Unity view that was already set, so the
        // WebView and progress bar draw over the game.
        this.addContentView(layout, new ViewGroup.LayoutParams(            	
            ViewGroup.LayoutParams.FILL_PARENT, 
            ViewGroup.LayoutParams.FILL_PARENT));
        layout.addView(mWebView, new FrameLayout.LayoutParams(            	
            ViewGroup.LayoutParams.FILL_PARENT, 
            ViewGroup.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        
    	mWebView.setWebViewClient(new WebViewClient() {
        });

    	mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The progress bar is 5 pixels tall and as wide as the screen, pinned to the top-left of
        // the overlay. It is shown only while a page is loading.
        layout.addView(mProgress, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, 5));
        mProgress.setMax(100);
        mProgress.setVisibility(View.GONE);

        mWebView.setWebChromeClient(new WebChromeClient() { 
        	@Override public void onProgressChanged(WebView view, int progress)
        	{ 
    			// Progress runs from 0 to 100, matching setMax(100). At 100 the bar hides, so it
    			// appears only while loading.
    			if(progress < 100) { 
    				mProgress.setVisibility(View.VISIBLE); 
    				mProgress.setProgress(progress); 
    			} 
    			else { 
    				mProgress.setVisibility(View.GONE); 
    			}
        	}
        }); 

    	mJSInterface = new JSInterface();
    	// The bridge name "UnityInterface" is what page scripts call, for example
    	// UnityInterface.pushMessage(text).
    	mWebView.addJavascriptInterface(mJSInterface, "UnityInterface");
    	mWebView.setVisibility(View.GONE);
    }
    
    public void updateWebView(final String lastRequestedUrl, boolean loadRequest, final boolean visibility, int leftMargin, int topMargin, int rightMargin, int bottomMargin)
    {
    	// A URL is loaded when the caller forces it or when nothing has been loaded yet.
    	// mInitialLoad is set right away on the calling thread, before the posted load runs.
    	if (lastRequestedUrl != null && (loadRequest || !mInitialLoad))
    	{
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
			    	mWebView.loadUrl(lastRequestedUrl);
	    		}
	    	});
	    	mInitialLoad = true;
    	}
    	
    	// The margins are cached, so the layout is rebuilt only when one of them changes. For
    	// example, calling twice with (0,100,0,0) relays the view only once.
    	if(leftMargin != mLeftMargin || topMargin != mTopMargin || rightMargin != mRightMargin || bottomMargin != mBottomMargin) {
	    	mLeftMargin = leftMargin;
	    	mTopMargin = topMargin;
	    	mRightMargin = rightMargin;
	    	mBottomMargin = bottomMargin;
	    	
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
	    			params.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
	    			mWebView.setLayoutParams(params);
	    		}
	    	});
    	}
    	
    	// The current visibility is read on the caller's thread. A change posted earlier but not
    	// yet applied will not be seen, so a second call may post the same change again.
    	if(visibility != (mWebView.getVisibility() == View.VISIBLE)) {
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
    				if(visibility){
    					mWebView.setVisibility(View.VISIBLE);
    					mWebView.requestFocus();
    				} else {
    					mWebView.setVisibility(View.GONE);
    				}
        		}
        	});
    	}
    }
    
    public String pollWebViewMessage()
    {
    	// This never blocks. It returns a message only when a pushMessage call is waiting at that
    	// moment, and null otherwise.
    	return mJSInterface.mMessageQueue.poll();
    }
    
    public void makeTransparentWebViewBackground()
    {
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			mWebView.setBackgroundColor(Color.TRANSPARENT);
    		}
    	});
    }
    public void requestCheckApp()
    {
    	try {
    		//메모리에 떠 있는 애플리케이션 정보 가져오기
           	ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
           	// Each running process name is compared against every entry of CDefine.app_list by
           	// substring. On the first match, the matching installed app's label is looked up and
           	// both loops end.
           	List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = am.getRunningAppProcesses();
           	boolean bCheck = false;
           	String strProcessName = "";
           	String strAppName = "";
           	for(ActivityManager.RunningAppProcessInfo rapi : runningAppProcessInfoList)
           	{
           		for(String strApp : CDefine.app_list)
           		{
       				if(rapi.processName.contains(strApp))
           			{
       					strProcessName = rapi.processName;
           				List<ApplicationInfo> appList = this.getPackageManager().getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES);
           				for (ApplicationInfo app : appList) 
           				{
           					if (rapi.processName.equals(app.processName))
           					{
           						strAppName = app.loadLabel(this.getPackageManager()).toString();
           						break;
           					}
           				}
           				
       					bCheck = true;
       					break;
           			}
           		}
       			if(bCheck)
       				break;
           	}
           	
			try 
           	{
				// Each of these two lookups marks the check as positive if the named package is
				// installed. A lookup that fails leaves the earlier result as it was.
				this.getPackageManager().getPackageInfo("com.forpda.lp", PackageManager.GET_ACTIVITIES);
				strProcessName = "com.forpda.lp";
				bCheck = true;
			} catch (PackageManager.NameNotFoundException e) {}
			
			try 
			{
				this.getPackageManager().getPackageInfo("com.android.vending.billing.InAppBillingService.LUCK", PackageManager.GET_ACTIVITIES);
				strProcessName = "com.android.vending.billing.InAppBillingService.LUCK";
				bCheck = true;
			} catch (PackageManager.NameNotFoundException e) {}
			
           	if(!bCheck){
           		// The root file test runs only when neither the process scan nor the package
           		// lookups found anything.
           		bCheck = checkRootingDevice();
           	}
           	
           	if (bCheck) {
				// A message is sent only when something was found. strAppName stays empty unless
				// the match came from the process scan. Any exception during the checks ends the
				// method without a message.
				UnityPlayer.UnitySendMessage("AndroidManager", "onCheckApp", strProcessName + "|" + strAppName + "|" + getResources().getConfiguration().locale.getLanguage());
			}
    	} catch (Exception e) {}
    }
      
       private static boolean checkRootingDevice()
       {
               return checkRootingFiles(RootFilesPath);
       }
       
       private static boolean checkRootingFiles(String[] filePaths)
       {
               File file;

               boolean result = false;
               for(String path:filePaths)
               {
	               file = new File(path);
	
	               // The check is true as soon as one path names an existing regular file.
	               // Directories do not count.
	               if (file != null && file.exists() && file.isFile()) {
	                       result = true;
	                       break;
	               }
               }

               return result;
       }
       
       // Google API
	GoogleApiClient mGoogleApiClient;
    
	boolean IsConnectedGoogleApiClient()
	{
		// This is false when the client was never built as well as when it is disconnected.
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}
	
	void SetGoogleApiClientLogin()
	{
		// Clearing the flag lets the next connection failure start a new sign-in resolution
		// instead of being reported as failed right away.
		mResolvingConnectionFailure = false;
		if (!mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
        }
	}
	
	void SetGoogleApiClientLogout()
	{
		if (mGoogleApiClient.isConnected()) {
			// Exceptions from signOut are ignored, so disconnect still runs afterwards.
			try {
			Games.signOut(mGoogleApiClient);
			} catch (Exception ex) { }
			mGoogleApiClient.disconnect();
        }
	}
	
	void SetGoogleApiClientAchievements(String strAchievementsID)
	{
		// These calls do nothing while the client is disconnected. No message tells Unity that the
		// unlock or score submission was skipped.
		if (mGoogleApiClient.isConnected()) {
            Games.Achievements.unlock(mGoogleApiClient, strAchievementsID);
        }
	}
	
	void SetGoogleApiClientLeaderboards(String strLeaderboardID, long lScore)
	{
        if (mGoogleApiClient.isConnected()) {
        	Games.Leaderboards.submitScore(mGoogleApiClient, strLeaderboardID, lScore);
        }
	}
	
	void SetGoogleApiClientShowAchievements()
	{
		if (mGoogleApiClient.isConnected()) {
        	// The request code sends the result of this screen to onActivityResult, which signs
        	// out if the games screen asks for a reconnect.
        	startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient),
        			REQUEST_CODE_GOOGLE_SIGN_ACHIEVEMENT);
        }
	}
	
	void SetGoogleApiClientShowLeaderboards()
	{
        if (mGoogleApiClient.isConnected()) {
        	startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient),REQUEST_CODE_GOOGLE_SIGN_LEADERBOARD);
        }
	}
	
	@Override
	public void onConnected(Bundle bundle) {
		// Sends the player id as the login result, or "failed" when no current player is
		// available.
		Player player = Games.Players.getCurrentPlayer(mGoogleApiClient);
        	if (player != null )
        	{
        		String uid = player.getPlayerId();
        		UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLogin", uid);
        	}
        	else
        	{
        		UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLogin", "failed");
        	}
	}
	@Override
	   public void onConnectionSuspended(int cause) {
	  // The client reconnects right away after a suspension. The result then arrives again through
	  // onConnected or onConnectionFailed.
	  mGoogleApiClient.connect();
	 }

	@Override
	 public void onConnectionFailed(ConnectionResult result)
	 {
	  // A failure while a resolution is already in progress is reported as "failed" instead of
	  // starting another sign-in screen, which prevents a loop of screens.
	  if (mResolvingConnectionFailure)
	  {
	  		UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLogin", "failed");
	  }
	  else if (result.hasResolution())
	  {
		  try{
			   	// This opens the system sign-in screen. Its result comes back to onActivityResult
			   	// under REQUEST_CODE_GOOGLE_SIGN_IN_REQUIRED.
			   	result.startResolutionForResult(this, REQUEST_CODE_GOOGLE_SIGN_IN_REQUIRED);
				mResolvingConnectionFailure = true;
			   	}
			   	catch( IntentSender.SendIntentException e )
			   	{
				    e.printStackTrace();
				    mGoogleApiClient.connect();
				    mResolvingConnectionFailure = false;
			   	}
	  }
	  else
	  {
	   	// 로그인 실패
	    mResolvingConnectionFailure = false;
	    UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLogin", "failed");
	  }
	 }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the sign-in screen, the client reconnects only on RESULT_OK. If the user cancels,
		// the flags are cleared and no message is sent.
		if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN_REQUIRED) {
			mSignInClickedForPlayGames = false;
			mResolvingConnectionFailure = false;
			if (resultCode == RESULT_OK) {
				mGoogleApiClient.connect();
			}
		} else if (requestCode == REQUEST_CODE_GOOGLE_SIGN_ACHIEVEMENT || requestCode == REQUEST_CODE_GOOGLE_SIGN_LEADERBOARD) {
			if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
				SetGoogleApiClientLogout();
			}
		} else if(mHelper != null) {
			// Any other request code is offered to the billing helper first. super is called only
			// for codes the helper does not handle, and only when mHelper exists.
			if (!mHelper.handleActivityResult(requestCode,resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
    
    boolean mResolvingConnectionFailure  = false;

    boolean mAutoStartSignInFlow = true;
    boolean mSignInClickedForPlayGames = false;
    
    /**
     * These codes share onActivityResult with the billing helper, so they must not collide with
     * the request codes used for purchases.
     */
    private int REQUEST_CODE_GOOGLE_SIGN_IN_REQUIRED = 173177;
    private int REQUEST_CODE_GOOGLE_SIGN_ACHIEVEMENT = 173178;
    private int REQUEST_CODE_GOOGLE_SIGN_LEADERBOARD = 173179;
    
	public static String sendID;
	public static String registrationId;
	
    /**
     * retryCount is reset to 0 before each conflict chain and incremented before this comparison.
     * The first conflict therefore gives 1 < 2 and one resolveConflict round, and a second
     * conflict gives 2, which goes to the fallback branch.
     */
    static final private int MAX_SNAPSHOT_RESOLVE_RETRIES = 2;
    
	public void showMessage(final String message){
		runOnUiThread(new Runnable() 
        {
                public void run() 
                {
                        // Toasts must be created on the UI thread, and callers such as
                        // checkPermission may run elsewhere, so the toast is posted there.
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
        });
	}
	public void showMessageLong(final String message){
		runOnUiThread(new Runnable() 
        {
                public void run() 
                {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
        });
	}
	
	private void savedGamesLoad(final int iSlot)
	{
		// The slot number builds the snapshot name, for example slot 2 gives "save2.lkt". Opening
		// with create set to true makes a missing slot an empty snapshot rather than an error.
		final String snapshotName = "save" + iSlot + ".lkt";
		
	    AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
	            @Override
	            protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
	                // await blocks, so it runs in doInBackground, and the result is handled in
	                // onPostExecute on the UI thread.
	                return Games.Snapshots.open(mGoogleApiClient, snapshotName, true).await();
	            }

	            @Override
	            protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
	            	int status = result.getStatus().getStatusCode();
	            	if (result.getStatus().isSuccess()) {
	            		byte[] b = new byte[0];
	            		try {
	            			b = result.getSnapshot().getSnapshotContents().readFully();
	            		} catch (IOException e) {
	            			UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLoadFailed", "");
	            			return;
	            		} finally {
	            			// The finally block closes the snapshot without committing on both the
	            			// read path and the IOException path.
	            			Games.Snapshots.discardAndClose(mGoogleApiClient, result.getSnapshot());
	            		}
	            		// The bytes are decoded with the platform default charset, the same one
	            		// savedGamesUpdate uses to encode them.
	            		String strData = new String(b);
	            		UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLoadSuccess", strData);
	            		return;
			        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
			        	retryCount = 0;
			        	// A conflict starts a fresh resolve chain. processSnapshotOpenResult then
			        	// sends the load result itself, or restarts this load.
			        	processSnapshotOpenResult(result, iSlot, true, "");
			        } else {
			        	UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLoadFailed", "");
			        }
	            }
	    };
	    task.execute();
	}

	private void savedGamesUpdate(final int iSlot, final String strData)
	{
		final String snapshotName = "save" + iSlot + ".lkt";
        AsyncTask<Void, Void, Boolean> updateTask = new AsyncTask<Void, Void, Boolean>() {
                 @Override
                 protected void onPreExecute() {}

                 @Override
                 protected Boolean doInBackground(Void... params) {
                        boolean success = false;

                        // Open the snapshot, creating if necessary
                        Snapshots.OpenSnapshotResult open = Games.Snapshots.open(
                                mGoogleApiClient, snapshotName, true).await();
                        
                        // This runs on the background thread, including the conflict branch.
                        // m_bProcessResolve is therefore already set when onPostExecute checks it.
                        int status = open.getStatus().getStatusCode();
        	            	if (open.getStatus().isSuccess()) {
        	            		Snapshot snapshot = open.getSnapshot();
        	            		byte[] data = strData.getBytes();
        	            		snapshot.getSnapshotContents().writeBytes(data);
        	            		// commitAndClose is awaited so the result can decide success. An
        	            		// uncommitted write counts as failure.
        	            		Snapshots.CommitSnapshotResult commit = Games.Snapshots.commitAndClose(mGoogleApiClient, snapshot, SnapshotMetadataChange.EMPTY_CHANGE).await();
        	            		if (!commit.getStatus().isSuccess()) {
        	            			return false;
			              		}
			              		success = true;
			        	} else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
			        		retryCount = 0;
			        		processSnapshotOpenResult(open, iSlot, false, strData);
			        		// success is set true only so that onPostExecute does not report
			        		// "failed". The outcome of the conflict is reported by the resolve
			        		// chain.
			        		success = true;
			        	} 
			        	
			        return success;
			   }

	         @Override
	         protected void onPostExecute(Boolean success) 
	         {
	        	 // While a conflict resolution is running, this task sends nothing. The resolve
	        	 // chain ends either by calling savedGamesUpdate again with the flag cleared or by
	        	 // saving to the next slot.
	        	 if (m_bProcessResolve) return;
	        	 if (!success)
	        	 {
	        		UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientSave", "failed");
	        		return;
	        	 }
	        	 
	        	 // Write the snapshot once more, then report the saved slot
	        	 AsyncTask<Void, Void, Boolean> saveTask = new AsyncTask<Void, Void, Boolean>() {
	        		 @Override
	        		 protected void onPreExecute() {}

	        		 @Override
	        		 protected Boolean doInBackground(Void... params) {
	        			 // This repeats the open, write and commit of the first task with the same
	        			 // data. It is the only step that reports the slot number to Unity on
	        			 // success.
	        			 boolean saved = false;

	        			 Snapshots.OpenSnapshotResult open = Games.Snapshots.open(
	        					 mGoogleApiClient, snapshotName, true).await();

	        			 int status = open.getStatus().getStatusCode();
	        			 if (open.getStatus().isSuccess()) {
	        				 Snapshot snapshot = open.getSnapshot();
	        				 byte[] data = strData.getBytes();
	        				 snapshot.getSnapshotContents().writeBytes(data);
	        				 Snapshots.CommitSnapshotResult commit = Games.Snapshots.commitAndClose(mGoogleApiClient, snapshot, SnapshotMetadataChange.EMPTY_CHANGE).await();
	        				 if (!commit.getStatus().isSuccess()) {
	        					 return false;
	        				 }
	        				 saved = true;
	        			 } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
	        				 retryCount = 0;
	        				 processSnapshotOpenResult(open, iSlot, false, strData);
	        				 saved = true;
	        			 }

	        			 return saved;
	        		 }

	        		 @Override
	        		 protected void onPostExecute(Boolean saved)
	        		 {
	        			 if (m_bProcessResolve) return;
	        			 if (saved)
	        			 {
	        				 // The slot number is sent as a string, for example "3", so Unity can
	        				 // tell which slot was saved.
	        				 UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientSave", String.valueOf(iSlot));
	        			 }
	        			 else
	        			 {
	        				 UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientSave", "failed");
	        			 }
	        		 }
	        	 };
	        	 saveTask.execute();
	         }
		    };
		    updateTask.execute();
	}

	int retryCount = 0;
	/**
	 * This holds the snapshot chosen to win the current conflict, and the resolveConflict tasks
	 * send it. Loads and saves share it, along with retryCount and m_bProcessResolve.
	 */
	Snapshot mResolvedSnapshot = null;
	boolean m_bProcessResolve = false;
		
	void processSnapshotOpenResult(final Snapshots.OpenSnapshotResult result, final int iSlot, final boolean bSavedGamesLoad,final String strData) {
		// This handles the results of open calls and of resolveConflict calls alike. The counter
		// is incremented before any status is examined.
		retryCount++;
		m_bProcessResolve = true;
		int status = result.getStatus().getStatusCode();
		
		// Once the conflict is gone or the contents are unavailable, the original load or update
		// starts again from scratch with the flag cleared.
		if (status == GamesStatusCodes.STATUS_OK) {
			if (bSavedGamesLoad)
			{
				m_bProcessResolve = false;
				savedGamesLoad(iSlot);
			}
			else
			{
				m_bProcessResolve = false;
				savedGamesUpdate(iSlot, strData);
			}
	    } 
		else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
			if (bSavedGamesLoad)
			{
				m_bProcessResolve = false;
				savedGamesLoad(iSlot);
			}
			else
			{
				m_bProcessResolve = false;
				savedGamesUpdate(iSlot, strData);
			}
	    } 
		else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
			// Prefer the newer conflicting snapshot when it has contents
			Snapshot snapshot = result.getSnapshot();
			// The opened snapshot is kept unless the conflicting one is strictly newer and has
			// non-empty contents. For example, timestamps 1000 against 2000 with data present pick
			// the conflicting snapshot.
			Snapshot conflictSnapshot = result.getConflictingSnapshot();
			mResolvedSnapshot = snapshot;
			if (snapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot.getMetadata().getLastModifiedTimestamp())
			{
				try {
					if (conflictSnapshot.getSnapshotContents() != null && conflictSnapshot.getSnapshotContents().readFully().length > 0)
						mResolvedSnapshot = conflictSnapshot;
				} catch (IOException io) {
				    io.printStackTrace();
				}
			}
			if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) 
			{
				AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
					@Override
		            protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
		            	// The resolution is sent under the conflict id from the original result.
		            	// Its own result goes back into this method, where the counter decides
		            	// whether to try again.
		            	return Games.Snapshots.resolveConflict(mGoogleApiClient, result.getConflictId(), mResolvedSnapshot).await();
		            }
	            
					@Override
					protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
	            	processSnapshotOpenResult(result, iSlot, bSavedGamesLoad, strData);
					}
				};
	            task.execute();
			} 
			else 
			{
				// After the retry limit the flag is cleared, so the save tasks report again.
				m_bProcessResolve = false;
				if (bSavedGamesLoad)
				{
					
                        byte[] b = new byte[0];
                        try {
                                b = mResolvedSnapshot.getSnapshotContents().readFully();
                        } catch (IOException e) {}
                        
                        // An empty chosen snapshot leads to one more resolveConflict round. Since
                        // retryCount keeps rising, its result comes back to this fallback branch
                        // rather than the retry branch.
                        if (b.length == 0)
                        {
                        	AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
        						@Override
        			            protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
        			            	return Games.Snapshots.resolveConflict(mGoogleApiClient, result.getConflictId(), mResolvedSnapshot).await();
        			            }
        		            
        						@Override
        						protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
        		            	processSnapshotOpenResult(result, iSlot, bSavedGamesLoad, strData);
        						}
        					};
        		            task.execute();
                        }
                        else
                        {
                        
	                        // Non-empty contents are returned as a successful load even though the
	                        // conflict was not resolved on the server.
	                        String resultData = new String(b);
	            			UnityPlayer.UnitySendMessage("AndroidManager", "ResultSetGoogleApiClientLoadSuccess", resultData);
                        }
						
				}
				else
				{
                	// A save that still conflicts after the retries is written to the next slot
                	// instead. For example, slot 3 is saved as "save4.lkt", and Unity is told 4.
                	int iNewSlot = iSlot + 1;
					savedGamesUpdate(iNewSlot, strData); 	
				}
			}
		}
	}
}
