/*
 * Opens the status log from the start screen's menu and checks three things: it already holds the
 * configuration failure line that a start without valid configuration writes, a line added through
 * StartScreen.getLog() shows up, and the Clear button empties the view.
 */
package ecs.greenviewm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;

/** The status log from the menu. */
public class LogViewTest extends BusTest {

    @Test
    public void logViewListsAppendsAndClears() {
        StartScreen app = startApp();
        shadowOf(app).clickMenuItem(R.id.log);
        TextView shown = openNext(app, LogView.class).findViewById(R.id.logTextView);
        assertTrue(shown.getText().toString().contains("Configuration fail! Please start Setup Assistant\n"));
        StartScreen.getLog().addLogString("a new line");
        // The added line reaches the view asynchronously, so the test polls for it instead of
        // asserting at once.
        waitFor("the new line", () -> shown.getText().toString().endsWith("a new line\n"));
        ((android.view.View) shown.getParent()).findViewById(R.id.buttonClear).performClick();
        assertEquals("", shown.getText().toString());
    }
}
