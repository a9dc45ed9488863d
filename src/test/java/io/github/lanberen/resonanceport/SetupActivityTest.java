/*
 * Drives SetupActivity under Robolectric against one fake storage volume backed by a temporary
 * folder, and checks each screen by flattening its texts and list rows into lines. Helpers find a
 * button by its label or the single list, click them, and wait for the background thread named
 * BuscarJuego before running what it posted to the main looper. The tests cover the all-files
 * permission screen, the folder browser, and the scan result with the files it writes (rutas.txt
 * in the dump, carpeta.txt in the app's files). They also cover launching NativeActivity and the
 * automatic start from a saved folder, with its ultimo_arranque.txt and elegir_carpeta overrides.
 */
package io.github.lanberen.resonanceport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The system services taken from this context are the ones whose shadows the tests configure.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /** The one storage volume. */
    private File storage;

    @Before
    public void addStorage() {
        // Registers the temp folder both as an external dir and as a mounted primary volume
        // labelled Internal storage, so the browser's first list shows this volume as row 0.
        storage = tmp.getRoot();
        ShadowEnvironment.addExternalDir(storage.getPath());
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", storage, "Internal storage", UserHandle.getUserHandleForUid(Process.myUid()),
                "mounted").build());
    }

    private static SetupActivity start() {
        // setup() runs create, start and resume, so the first screen is already built.
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    /** Every text on the screen, list rows included, one a line. */
    private static String screen(Activity a) {
        StringBuilder s = new StringBuilder();
        collect(a.findViewById(android.R.id.content), s);
        return s.toString();
    }

    /**
     * Button extends TextView, so buttons land in the first branch; ListView is a ViewGroup, so it
     * must be tested before the generic branch, and its rows come from the adapter items rather
     * than from laid-out children.
     */
    private static void collect(View v, StringBuilder s) {
        if (v instanceof TextView) {
            s.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getCount(); i++) {
                s.append(list.getItemAtPosition(i)).append('\n');
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), s);
            }
        }
    }

    private static View find(View v, String label) {
        // && binds tighter than ||: a null label matches the first ListView, any other label
        // matches a Button with exactly that text; the search is depth-first and the first match
        // wins.
        if (v instanceof Button && ((Button) v).getText().toString().equals(label)
                || label == null && v instanceof ListView) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(Activity a, String label) {
        // performClick returns true only when a click listener ran, so a button without a listener
        // also fails, and the message shows the whole screen.
        assertTrue(label + " in\n" + screen(a), find(a.findViewById(android.R.id.content), label).performClick());
    }

    private static void clickRow(Activity a, int row) {
        ((ListView) find(a.findViewById(android.R.id.content), null)).performItemClick(null, row, row);
    }

    /** Waits for the scan thread, then runs what it posted to the screen. */
    private static void awaitScan() throws InterruptedException {
        // getAllStackTraces gives the live threads; if the scan thread has already ended it is
        // absent and nothing waits. Idling the main looper then runs the result it posted.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("BuscarJuego")) {
                t.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the storage volume in the browser and uses it. */
    private static SetupActivity scanStorage() throws InterruptedException {
        SetupActivity a = start();
        // Row 0 of the first list is the storage volume; opening it and using it scans the volume
        // root.
        clickRow(a, 0);
        click(a, "Use this folder");
        awaitScan();
        return a;
    }

    @Test
    public void permissionScreenOpensSettingsAndGoesOnWhenGranted() {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        int uid = context.getApplicationInfo().uid;
        // With the all-files op errored, the activity opens on the permission screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, uid, context.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity a = controller.get();
        assertTrue(screen(a), screen(a).startsWith(Game.NAME + "\nTo read your game files"));
        click(a, "Grant permission");
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, uid, context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming makes the activity check the permission again, now allowed, and
        // move on to the folder choice.
        controller.pause().resume();
        assertTrue(screen(a), screen(a).contains("Choose your game folder"));
    }

    @Test
    public void browserListsFoldersSortedWithoutHiddenAndGoesBack() {
        for (String name : new String[] {"b", ".hidden", "A", "c/d"}) {
            // c/d also creates c, so c is listed with d one level further down.
            new File(storage, name).mkdirs();
        }
        SetupActivity a = start();
        assertTrue(screen(a), screen(a).endsWith("\n💾  Internal storage\n"));
        clickRow(a, 0);
        assertTrue(screen(a), screen(a).endsWith(storage + "\nUse this folder\n⬆  Back\n📁  A\n📁  b\n📁  c\n"));
        // Rows are Back, A, b, c, so row 3 opens c.
        clickRow(a, 3);
        assertTrue(screen(a), screen(a).endsWith(new File(storage, "c") + "\nUse this folder\n⬆  Back\n📁  d\n"));
        // A Back key press (down and up) returns from c to its parent listing.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen(a), screen(a).contains("\n📁  A\n"));
        // Row 0 at the volume root is Back, which leads to the volume list again.
        clickRow(a, 0);
        assertTrue(screen(a), screen(a).endsWith("\n💾  Internal storage\n"));
    }

    @Test
    public void useThisFolderShowsTheScanAndSavesTheRecord() throws Exception {
        DumpScannerTest.dump(storage);
        SetupActivity a = scanStorage();
        assertTrue(screen(a), screen(a).contains("✓  Game, version 1.0.1\n✓  Game RomFS\nStart game\nChange folder\n"));
        assertTrue(new File(storage, "rutas.txt").isFile());
        // carpeta.txt holds the chosen folder path followed by a newline.
        assertEquals(storage + "\n", new String(Files.readAllBytes(new File(a.getFilesDir(), "carpeta.txt").toPath())));
        click(a, "Change folder");
        // Change folder reopens the browser at the saved folder.
        assertTrue(screen(a), screen(a).contains(storage + "\nUse this folder\n⬆  Back\n📁  exefs\n📁  romfs\n"));
    }

    @Test
    public void emptyOrUnwritableFolderShowsWhy() throws Exception {
        SetupActivity a = scanStorage();
        // An empty volume reports both ExeFS and RomFS missing and offers only a new choice.
        assertTrue(screen(a), screen(a).endsWith("✗  Game ExeFS not found (the folder that contains main and main.npdm).\n"
                + "✗  Game RomFS not found.\nChoose another folder\n"));

        DumpScannerTest.dump(storage);
        // A directory in the place of rutas.txt.tmp makes the record unwritable: Start game is
        // still offered, the error names the folder, and carpeta.txt is not saved.
        new File(storage, "rutas.txt.tmp").mkdir();
        a = scanStorage();
        assertTrue(screen(a), screen(a).contains("Start game\nChange folder\n✗  Cannot write to " + storage));
        assertFalse(new File(a.getFilesDir(), "carpeta.txt").exists());
    }

    @Test
    public void startGameStartsNativeActivityAndFinishes() throws Exception {
        DumpScannerTest.dump(storage);
        SetupActivity a = scanStorage();
        click(a, "Start game");
        assertEquals(NativeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Starting the game also finishes the setup activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void savedFolderStartsGameAtOnceUnlessReturningOrAsked() throws Exception {
        DumpScannerTest.dump(storage);
        scanStorage();
        // With a folder saved by the earlier scan, a new start launches at once, finishes and
        // writes ultimo_arranque.txt.
        SetupActivity a = start();
        assertTrue(a.isFinishing());
        File lastLaunch = new File(a.getFilesDir(), "ultimo_arranque.txt");
        assertTrue(lastLaunch.isFile());

        // Within 10 s it is coming back from the game: the result screen.
        a = start();
        assertFalse(a.isFinishing());
        assertTrue(screen(a), screen(a).contains("Start game"));
        // That file is consumed on the return to the result screen, so the next start again
        // launches directly.
        assertFalse(lastLaunch.exists());

        File marker = new File(storage, "elegir_carpeta");
        // An elegir_carpeta file in the dump folder keeps the setup screen once and is deleted, so
        // the start after it launches directly again.
        marker.createNewFile();
        a = start();
        assertFalse(a.isFinishing());
        assertFalse(marker.exists());
        assertTrue(start().isFinishing());
    }

    @Test
    public void savedFolderWithoutValidRecordIsScannedAgain() throws Exception {
        DumpScannerTest.dump(storage);
        scanStorage();
        File record = new File(storage, "rutas.txt");
        // Without rutas.txt, load fails, so the saved folder is scanned again and the record is
        // rewritten.
        assertTrue(record.delete());
        SetupActivity a = start();
        awaitScan();
        assertTrue(screen(a), screen(a).contains("✓  Game RomFS\nStart game"));
        assertTrue(record.isFile());
    }
}
