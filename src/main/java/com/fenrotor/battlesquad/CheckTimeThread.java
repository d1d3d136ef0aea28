/*
 * Once a second, sends the game's "AndroidManager" object an onCheckTime message with the current
 * local time and the seconds left on AlarmManagerService's four timers, joined by "|".
 */
package com.fenrotor.battlesquad;

import android.annotation.SuppressLint;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CheckTimeThread extends Thread
{
    private volatile boolean mLoopEnable = true;

    @Override
    @SuppressLint("SimpleDateFormat")
    public void run()
    {
        while(mLoopEnable)
        {
            try {
                 Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The time has twelve digits, yyMMddHHmmss, followed by item, ad, ad2 and ad3. Before
            // the service has ticked in this process, these hold their limits of 10800, 420, 420
            // and 43200.
            SimpleDateFormat timeFormat = new SimpleDateFormat( "yyMMddHHmmss" );
            UnityPlayer.UnitySendMessage("AndroidManager", "onCheckTime", timeFormat.format(Calendar.getInstance().getTime()) + "|" + AlarmManagerService.m_iReceiveItem + "|" + AlarmManagerService.m_iAdPossibleOn + "|" + AlarmManagerService.m_iAd2PossibleOn + "|" + AlarmManagerService.m_iAd3PossibleOn );
        }
    }

    /**
     * Passing false ends the loop after the current sleep and message; once run has returned,
     * passing true does not resume it.
     */
    public void Enable( boolean bValue ){
        mLoopEnable = bValue;
    }
}
