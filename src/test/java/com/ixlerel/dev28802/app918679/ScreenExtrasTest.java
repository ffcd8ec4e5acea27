/*
 * Checks smaller parts of the screen's behaviour. These are the share text for the app, for a row
 * and for the playing track, the toast when no track is current, the play button's tint, the grid
 * manager that fits its column count to the width, the list that drops its adapter when detached,
 * and Glide's decode format. start binds the test services, builds the activity and runs the
 * services it started. sharedText takes the next started activity and checks that it is an
 * ACTION_SEND.
 */
package com.ixlerel.dev28802.app918679;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenExtrasTest {

    private Audioplayer_1600108600_c9a3270a8f start() throws Exception {
        TestServices.bind();
        Audioplayer_1600108600_c9a3270a8f screen = Robolectric.buildActivity(Audioplayer_1600108600_c9a3270a8f.class).setup().get();
        TestServices.runStartedServices();
        return screen;
    }

    private static String sharedText(Audioplayer_1600108600_c9a3270a8f screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesARowThePlayingTrackOrTheAppName() throws Exception {
        Audioplayer_1600108600_c9a3270a8f screen = start();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // With nothing playing, the shared text names only the app.
        assertEquals("Listening to Audio Player", sharedText(screen));

        RoboMenuItem row = new RoboMenuItem(3);
        row.setGroupId(4);
        // A row's shared text adds the track's URL after its title, unlike the text for the
        // playing track.
        screen.onContextItemSelected(row);
        assertEquals("Listening to Interview http://media.example.com/audio/interview.mp3", sharedText(screen));

        // Next with no current track starts Welcome, so the menu share now names it.
        screen.onClick(screen.findViewById(R.id.next));
        TestServices.runStartedServices();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Welcome", sharedText(screen));
    }

    @Test
    public void gotoCurrentTrackToastsAndControlsTakeTheToolbarColours() throws Exception {
        Audioplayer_1600108600_c9a3270a8f screen = start();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // The screen has just opened and nothing has been chosen, so there is no row to scroll to
        // and a toast says so.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        ImageView play = screen.findViewById(R.id.play);
        // The play button is tinted white with SRC_IN, so only its drawn shape takes the colour.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), play.getColorFilter());
    }

    @Test
    public void columnCountFitsTheWidthOnceLaidOut() {
        // The count of 2 given here is the default that the manager fits from.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        view.setLayoutManager(manager);
        manager.onAttachedToWindow(view);
        assertEquals(2, manager.getSpanCount());
        // The reference width is the smallest screen width (320 px here): 160 px columns.
        view.layout(0, 0, 640, 400);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, manager.getSpanCount());
        // Attached again, it fits from the default count, not from the count it worked out.
        manager.onAttachedToWindow(view);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void detachingListDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new PlaylistAdapter(activity, null, null, null, 0));
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        parent.addView(list);
        // Removing the list from its parent detaches it from the window, and it then holds no
        // adapter.
        parent.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideDecodesArgb8888OnceStarted() throws Exception {
        // getDecodeFormat is private and is read by reflection. Glide.get sets Glide up with the
        // app's configuration first.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
