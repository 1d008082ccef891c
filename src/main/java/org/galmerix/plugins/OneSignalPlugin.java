/*
 * Starts the OneSignal push SDK when the activity is created. Notifications that arrive while the
 * app is in focus are shown as regular notifications, and the device is unsubscribed when the user
 * disables notifications.
 */
package org.galmerix.plugins;

import android.app.Activity;
import android.os.Bundle;

import com.onesignal.OneSignal;

import org.galmerix.MogActivityEvent;

public class OneSignalPlugin implements MogActivityEvent.OnCreateListener {
    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        OneSignal.startInit(activity)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
    }
}
