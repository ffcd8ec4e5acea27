/*
 * Launches the player screen under Robolectric with the test services bound first, then checks the
 * idle state it starts in and the rows its playlist shows.
 */
package com.ixlerel.dev28802.app918679;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void startsStoppedAndListsTheShippedPlaylist() throws Exception {
        TestServices.bind();
        Audioplayer_1600108600_c9a3270a8f screen = Robolectric.buildActivity(Audioplayer_1600108600_c9a3270a8f.class).setup().get();
        // Delivers the service intents the screen started during setup, so the services have acted
        // on them before anything is read.
        TestServices.runStartedServices();

        assertEquals("Audio Player", screen.getTitle().toString());
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The podcast feed cannot be had offline, so its row is left out and the rest stands.
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        // A RecyclerView creates no child rows until it is measured and laid out, so without these
        // two calls getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Welcome", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
    }

    /**
     * Reads the text of the view with this id; the view must be a TextView or the cast fails.
     */
    private static String text(Audioplayer_1600108600_c9a3270a8f screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
