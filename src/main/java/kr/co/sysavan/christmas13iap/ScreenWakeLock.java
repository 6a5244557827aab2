/*
 * Holds one wake lock that keeps the screen bright while it is held; on release, ON_AFTER_RELEASE
 * keeps the screen on a while longer.
 */
package kr.co.sysavan.christmas13iap;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

public class ScreenWakeLock {
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    
    public ScreenWakeLock(Activity activity) {
        powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
                PowerManager.ON_AFTER_RELEASE,
                "BODLEBOOK_MP1");
    }
    
    public void release() {
        // Guarded because releasing a wake lock that is not held throws.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
    
    public void acquire() {
        wakeLock.acquire();
    }
}
