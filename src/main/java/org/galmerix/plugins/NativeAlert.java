/*
 * Shows a title-and-message alert whose single OK button only dismisses it. The dialog is built
 * and shown on the UI thread, so show can be called from any thread.
 */
package org.galmerix.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

public class NativeAlert {
    public static void show(final Activity activity, final String title,final String message)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContextThemeWrapper cw =
                        new ContextThemeWrapper(activity,
                                android.R.style.Theme_Holo_Light_Dialog);

                AlertDialog dialog = new AlertDialog.Builder(cw)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .create();

                // FLAG_NOT_FOCUSABLE keeps the dialog window from taking input focus, so key input
                // stays with the window beneath it.
                dialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
            }
        });
    }
}
