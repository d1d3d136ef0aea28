/*
 * Forwards each license check result to the game's "AndroidManager" object as an onCheckLVL
 * message of "allow:", "dontAllow:" or "applicationError:" followed by the numeric code.
 */
package com.fenrotor.battlesquad;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.unity3d.player.UnityPlayer;

public class MyLicenseCheckerCallback implements LicenseCheckerCallback
{
    public void allow(int reason){
        UnityPlayer.UnitySendMessage("AndroidManager", "onCheckLVL", "allow:" + reason);
    }

    public void dontAllow(int reason){
        UnityPlayer.UnitySendMessage("AndroidManager", "onCheckLVL", "dontAllow:" + reason);
    }

    public void applicationError(int errorCode){
        UnityPlayer.UnitySendMessage("AndroidManager", "onCheckLVL", "applicationError:" + errorCode);
    }
}
