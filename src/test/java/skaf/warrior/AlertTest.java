/*
 * Builds the Alert activity with title and message extras, checks that its dialog shows both, and
 * that pressing OK finishes the activity.
 */
package skaf.warrior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J20: the Alert screen shows its title and message, and OK closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    @Test
    public void showsTitleAndMessageAndOkFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Alert.class)
                .putExtra("title", "Notice").putExtra("message", "Something happened");
        Alert alert = Robolectric.buildActivity(Alert.class, intent).setup().get();

        // Robolectric records the last AlertDialog shown, which is the one Alert opened during
        // setup.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        assertEquals("Something happened", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the click's effect on the activity is applied before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isFinishing());
    }
}
