/*
 * Once a second, sends the Unity object "AndroidManager" an onCheckTime message: the local time as
 * twelve digits (yyMMddHHmmss), joined by "|" with AlarmManagerService's four remaining-tick
 * fields. Enable(false) ends the loop after the current sleep and send.
 */
package com.fenrotor.one.battlesquad;

import android.annotation.SuppressLint;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CheckTimeThread extends Thread
{
	private volatile boolean mLoopEnable = true;
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public void run()
	{
		while(mLoopEnable)
		{
			try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
			SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
			Calendar cal = Calendar.getInstance();
			UnityPlayer.UnitySendMessage("AndroidManager", "onCheckTime", format.format(cal.getTime()) + "|"+AlarmManagerService.m_iReceiveItem+"|"+AlarmManagerService.m_iAdPossibleOn+"|"+AlarmManagerService.m_iAd2PossibleOn+"|"+AlarmManagerService.m_iAd3PossibleOn);
		}
	}

	public void Enable(boolean b)
	{
		mLoopEnable = b;
	}
}
