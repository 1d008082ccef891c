/*
 * Checks that NativeAlert.show displays a dialog with the given title and message and an OK
 * positive button, and that the dialog's window is flagged as not focusable.
 */
package org.galmerix.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.WindowManager;

import org.galmerix.MogActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeAlertTest {
	@Test
	public void showsTitleMessageAndOkWithoutTakingFocus() {
		NativeAlert.show(Robolectric.setupActivity(MogActivity.class), "Notice", "Maintenance at 3:00");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Notice", shadowOf(dialog).getTitle().toString());
		assertEquals("Maintenance at 3:00", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// FLAG_NOT_FOCUSABLE keeps input focus away from the dialog's window. The test checks only
		// that this bit is set.
		assertNotEquals(0, dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}
}
