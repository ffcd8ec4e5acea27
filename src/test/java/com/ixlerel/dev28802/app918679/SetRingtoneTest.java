/*
 * Drives the screen's context menu to make tracks the default alarm or notification sound, then
 * runs SetRingtoneService in-process and checks the copied file, the MediaStore insert and the
 * default ringtone URI. Other tests cover the write-settings round trip, a refused live stream, a
 * denied storage permission, and remote files coming from the cache, the server or nowhere. pick
 * stands for the user's menu choice, run stands for the system starting the service, and
 * writeSettings flips the app op the screen checks before it starts a request.
 */
package com.ixlerel.dev28802.app918679;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Both fields are rebuilt by setUp before every test.
     */
    private Application app;
    private Audioplayer_1600108600_c9a3270a8f activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Marks external storage as mounted, since the tests expect copies in the public alarm and
        // notification directories.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binding must come before the activity is built, so that its bindService calls during
        // setup find the registered binders.
        TestServices.bind();
        activity = Robolectric.buildActivity(Audioplayer_1600108600_c9a3270a8f.class).setup().get();
        TestServices.runStartedServices();
    }

    /**
     * Simulates a context-menu choice: the group id selects the action and the item id selects the
     * playlist row, for example group 3 with row 0 for the first track as an alarm.
     */
    private void pick(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app: MODE_ERRORED makes the screen send the user to
     * the system settings screen first, while MODE_ALLOWED lets it go on.
     */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Creates the service with the intent and idles the main looper so work posted during onCreate
     * has run. It then calls onHandleIntent on the test thread, so the whole job is done before
     * the next assertion.
     */
    private void run(Intent intent) {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        service.onHandleIntent(intent);
    }

    @Test
    public void assetTrackBecomesDefaultAlarm() throws Exception {
        // With storage granted, row 0 in group 3 starts the service, and its intent is taken back
        // from the shadow and run here.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        pick(3, 0);
        run(shadowOf(app).getNextStartedService());

        // The expected copy keeps the asset's file name and goes into the public Alarms directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "welcome.ogg");
        try (InputStream in = app.getAssets().open("Audioplayer_1600108600_c9a3270a8f/playlist_1/welcome.ogg")) {
            // Compares byte for byte with the shipped asset, so a partial or re-encoded copy
            // fails.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Only the last insert is checked, since earlier inserts may already be recorded.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(file.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("audio/ogg", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(insert.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The alarm default must point at the copied file's own file URI.
        assertEquals(Uri.fromFile(file), RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }

    @Test
    public void writeSettingsScreenResumesTheRequest() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With the op errored, picking row 1 shows a dialog, and its positive button must open the
        // system write-settings screen for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(3, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Allowing the op before the result arrives lets the screen resume. The service it then
        // starts carries row 1's item, so the pending row survived the round trip.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("second_track.ogg", ((AudioItem) started.getParcelableExtra(
                "com.ixlerel.dev28802.app918679.SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void liveStreamIsRefused() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        pick(3, 2);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        // A denied storage permission makes the screen request it with code 2. Feeding back a
        // denied result must start nothing and leave the notification default unset.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        pick(2, 0);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
    }

    @Test
    public void remoteFileComesFromCacheOrServerAndAMissingOneIsReported() throws Exception {
        // Port 0 takes any free port. Only /tone.mp3 is served, with four bytes; every other path
        // gets 404 and a length of -1, meaning no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/tone.mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 4 : -1);
            if (found) {
                exchange.getResponseBody().write(new byte[]{1, 2, 3, 4});
            }
            exchange.close();
        });
        server.start();
        // Collects the message of each error broadcast in arrival order, so the final check also
        // proves there was exactly one.
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.ixlerel.dev28802.app918679.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.ixlerel.dev28802.app918679.extra.ERROR_MESSAGE"));
            }
        }, filter);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Registers cached.mp3 with the cache, writes two bytes at its cache path and pins it. The
        // server would answer 404 for that path, so finding 5 and 6 in the copy proves the cache
        // was used.
        TestServices.cache.downloadFile(base + "cached.mp3");
        File cacheFile = new File(TestServices.cache.getFilePath(base + "cached.mp3"));
        cacheFile.getParentFile().mkdirs();
        Files.write(cacheFile.toPath(), new byte[]{5, 6});
        TestServices.cache.setItemPinned(base + "cached.mp3", true);
        try {
            // Runs the three files in turn as notification sounds: one only on the server, one
            // only in the cache, and one on neither.
            for (String name : new String[]{"tone.mp3", "cached.mp3", "gone.mp3"}) {
                Intent intent = new Intent(app, SetRingtoneService.class);
                intent.putExtra("com.ixlerel.dev28802.app918679.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem(base + name, name, "", AudioItem.Type.FILE));
                intent.putExtra("com.ixlerel.dev28802.app918679.SetRingtoneService.RINGTONE_TYPE", TYPE_NOTIFICATION);
                run(intent);
            }
        }
        finally {
            // Stops the server even if a run throws, so its port and thread don't outlive the
            // test.
            server.stop(0);
        }
        // Lets broadcasts still queued on the main looper reach the receiver before the errors are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        // tone.mp3 holds the server's four bytes, cached.mp3 the two cached bytes, and gone.mp3
        // leaves only its 404 error.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(new File(dir, "tone.mp3").toPath()));
        assertArrayEquals(new byte[]{5, 6}, Files.readAllBytes(new File(dir, "cached.mp3").toPath()));
        assertEquals("[HTTP 404 for " + base + "gone.mp3]", errors.toString());
    }
}
