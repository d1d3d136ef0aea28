package com.fenrotor.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class GCMHandler {
	private static final String LogTAG = "fenrotor_GCM";
	
	/**
	 * Static state that every call shares. Each requestPushService call overwrites these values,
	 * so later callbacks go to the most recent caller's object and handlers. Before the first
	 * request they are empty strings.
	 */
	private static String unityObjectName = "";
	private static String unitySucceedHandler = "";
	private static String unityErrorHandler = "";
	
	public static void requestPushService(Activity currentActivity, String senderID, String pushTitle, String _unityObjectName, String _unitySucceedHandler, String _unityErrorHandler) {
		unityObjectName = _unityObjectName;
		unitySucceedHandler = _unitySucceedHandler;
		unityErrorHandler = _unityErrorHandler;
		
		Log.d(LogTAG, currentActivity.getLocalClassName() + " / " + senderID + " / " + pushTitle + " / " + _unityObjectName + " / " + _unitySucceedHandler + " / " + _unityErrorHandler);
		try {
			Context savedContext = currentActivity.getApplicationContext();
			
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(savedContext);
			
			// Make sure the manifest was properly set.
			GCMRegistrar.checkManifest(savedContext);
			Log.d(LogTAG, "Device checking complete.");
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(savedContext);
			SharedPreferences.Editor editor = preferences.edit();
			// Read before any write below. The registration key is not saved anywhere in this
			// class.
			String registrationId = preferences.getString("registrationKey", null);
			
			// 언어별 푸시 타이틀을 업데이트 한다.
			editor.putString("pushTitle", pushTitle);
			editor.commit();
			
			// 최초 시작 키값 저장
			String registrationCheck = preferences.getString("registrationCheck", null);
			// registrationCheck stays null in this local variable on the first run, so the first
			// call always takes the registration branch even if a key is already stored.
			if (registrationCheck == null) { // 최초 한번만 실행
				editor.putString("registrationCheck", pushTitle);
				editor.commit();
			}
			
			// 현재 등록키값이 프리퍼런스에 있는 경우.
			if (registrationId != null && registrationCheck != null) {
				Log.d(LogTAG, "Alread have a registration key");
				UnityPlayer.UnitySendMessage(unityObjectName, unitySucceedHandler, registrationId);
			}
			
			// 프리퍼런스에 저장된 값이 없는 경우 GCM 요청
			else {
				Log.d(LogTAG, "Sending registration request...");
				Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
				// The PendingIntent identifies this app to the registration service. The reply
				// arrives asynchronously at GCMReceiver, which passes it to acceptDeviceToken or
				// acceptError.
				registrationIntent.putExtra("app", PendingIntent.getBroadcast(savedContext, 0, new Intent(), 0));
				registrationIntent.putExtra("sender", senderID);
				registrationIntent.setPackage("com.google.android.gsf");
				savedContext.startService(registrationIntent);
			}
		} catch (Exception e) {
			// Any failure, including the device or manifest checks above, reports through the
			// error handler with an empty message.
			UnityPlayer.UnitySendMessage(unityObjectName, unityErrorHandler, "");
		}
	}
	
	public static void acceptDeviceToken(String registrationId) {
		Log.d(LogTAG, "registration key accepted");
		
		// 콜백 함수로 결과 반환
		UnityPlayer.UnitySendMessage(unityObjectName, unitySucceedHandler, registrationId);
	}
	
	public static void acceptError(String errorMsg) {
		Log.d(LogTAG, "error accepted");
		
		UnityPlayer.UnitySendMessage(unityObjectName, unityErrorHandler, errorMsg);
	}
	
	// 전달받은 키값과 데이터값을 저장한다.
	public static void saveSetting(Activity currentActivity, String key, String value) {
		Log.d(LogTAG, "saveSetting; key : " + key);
		
		Context savedContext = currentActivity.getApplicationContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(savedContext);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
}
