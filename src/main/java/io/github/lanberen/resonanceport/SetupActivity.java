/*
 * Android start screen that first requires all-files access, then either relaunches the game from
 * a folder checked on an earlier run or lets the user browse to a folder, scans it with
 * DumpScanner off the UI thread and shows what was found with a start button. onResume drives the
 * whole flow each time the screen comes to the foreground, and the shown flag keeps it from
 * rescanning on every resume. The chosen folder is remembered in carpeta.txt in app-private
 * storage, the last launch time in ultimo_arranque.txt, and the found paths in rutas.txt inside
 * the chosen folder. Each screen is rebuilt by clear followed by text and button calls that append
 * views to root.
 */
package io.github.lanberen.resonanceport;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Start screen: asks for the all-files permission, lets the user pick the game
 * folder, checks it with {@link DumpScanner} and starts the game. A folder that
 * was already checked starts the game straight away.
 *
 * The chosen folder is kept in the app sandbox as carpeta.txt; the paths found
 * in it are written to rutas.txt inside that folder.
 */
public final class SetupActivity extends Activity {

    /**
     * Read once when the class loads, so a locale change while the app runs is not picked up.
     */
    private static final boolean ES =
            Locale.getDefault().getLanguage().equals("es");

    /**
     * Both texts are built before the call, so string concatenation happens for both languages.
     */
    static String tr(String es, String en) {
        return ES ? es : en;
    }

    /**
     * The single vertical container that every screen draws into; switching screens replaces its
     * children.
     */
    private LinearLayout root;
    /** Folder currently shown by the browser; null = storage list. */
    private File browsing;
    /** Avoids re-checking the folder every time the activity is resumed. */
    private boolean shown;

    /**
     * Only the empty container is built here; content is drawn in onResume, because the permission
     * can change while the user is in the settings screen.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = dp(24);
        root.setPadding(p, p, p, p);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume because granting the permission happens in another activity and
        // brings the user back through here.
        if (!Environment.isExternalStorageManager()) {
            showPermission();
            // Check the folder again once the permission has been granted.
            shown = false;
            return;
        }
        // Without this guard, every return to the foreground would rescan or relaunch the game.
        if (shown) {
            return;
        }
        shown = true;

        // A folder checked before starts the game right away, unless the
        // elegir_carpeta marker asks for the folder screen, or the game was
        // launched less than 10 s ago (so it is coming back from the game).
        // The marker and the launch time are consumed here.
        File folder = savedFolder();
        DumpScanner.Result known = folder != null ? DumpScanner.load(folder) : null;
        // load returns non-null only when rutas.txt parses and its ExeFS and RomFS folders still
        // hold main and the marker file.
        if (known != null) {
            File marker = new File(folder, "elegir_carpeta");
            File lastLaunch = new File(getFilesDir(), "ultimo_arranque.txt");
            long last = 0;
            try {
                last = Long.parseLong(
                        new String(java.nio.file.Files.readAllBytes(lastLaunch.toPath())).trim());
            } catch (IOException | NumberFormatException ignored) {
            }
            long now = System.currentTimeMillis();
            // For example, last = 1000000 and now = 1004000 gives a gap of 4000 ms, under 10000,
            // so the result screen is shown instead of relaunching. A missing file leaves last =
            // 0, which never counts as returning, and now >= last rejects a stored time that lies
            // in the future.
            boolean returning = now >= last && now - last < 10_000;
            if (known.ready() && !marker.exists() && !returning) {
                try {
                    // The launch time is written before starting, so a resume within 10 s is
                    // recognised as coming back from the game.
                    java.nio.file.Files.write(lastLaunch.toPath(), Long.toString(now).getBytes());
                } catch (IOException ignored) {
                }
                startGame();
                return;
            }
            // Both are consumed, so the next start of this screen goes straight to the game again.
            marker.delete();
            lastLaunch.delete();
            showResult(folder, known);
            return;
        }
        // A saved folder without a valid record is rescanned; with no saved folder the browser
        // opens on the storage list.
        if (folder != null && folder.isDirectory()) {
            scan(folder);
        } else {
            showBrowser(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks up the browsed folders; on the storage list or a result screen, browsing is
        // null and Back keeps its default behaviour.
        if (browsing != null) {
            showBrowser(parentOf(browsing));
        } else {
            super.onBackPressed();
        }
    }

    private void showPermission() {
        clear(Game.NAME);
        text(tr(
                "Para leer tu juego, la app necesita permiso para ver los archivos. "
                        + "Actívalo en la siguiente pantalla y vuelve.",
                "To read your game files the app needs the \"All files access\" permission. "
                        + "Turn it on in the next screen and come back."));
        Button go = button(tr("Dar permiso", "Grant permission"));
        // Opens the per-app all-files setting; coming back triggers onResume, which redraws this
        // screen or moves on.
        go.setOnClickListener(v -> startActivity(new Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getPackageName()))));
        go.requestFocus();
    }

    /** Folder chooser. {@code dir == null} shows the list of storages. */
    private void showBrowser(File dir) {
        browsing = dir;
        clear(tr("Elige la carpeta de tu juego", "Choose your game folder"));

        text(tr(
                "La carpeta donde copiaste el ExeFS y la RomFS de tu copia del juego",
                "The folder where you copied the ExeFS and RomFS of your own copy of the game")
                + tr(" (probado con la " + Game.VERSION + ")", " (tested with " + Game.VERSION + ")")
                + tr(", ya extraídos de tu consola",
                ", already extracted on your console")
                + (Game.DLC_MARKER != null
                ? tr(", y los DLC si los tienes", ", plus any DLC you own") : "")
                + ". " + tr("Ahí se guardarán también tus partidas.",
                "Your saves will be stored there too."));

        List<File> choices = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        // With no folder, storage volumes are listed; volumes whose getDirectory returns null are
        // skipped.
        if (dir == null) {
            for (StorageVolume v : getSystemService(StorageManager.class).getStorageVolumes()) {
                File d = v.getDirectory();
                if (d == null) {
                    continue;
                }
                choices.add(d);
                labels.add("💾  " + v.getDescription(this));
            }
        } else {
            text(dir.getPath());
            Button use = button(tr("Usar esta carpeta", "Use this folder"));
            use.setOnClickListener(v -> scan(dir));

            // choices and labels are parallel lists indexed by list position; the null entry at
            // position 0 stands for Back.
            choices.add(null);
            labels.add(tr("⬆  Atrás", "⬆  Back"));
            // Only subfolders are offered, hidden ones are skipped, and they are sorted ignoring
            // case.
            File[] subs = dir.listFiles(File::isDirectory);
            if (subs != null) {
                Arrays.sort(subs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                for (File sub : subs) {
                    if (sub.getName().startsWith(".")) {
                        continue;
                    }
                    choices.add(sub);
                    labels.add("📁  " + sub.getName());
                }
            }
        }

        // D-pad navigation within the listing is free: ListView does it natively.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        // A null choice goes to the parent, which parentOf turns into null at a volume root, so
        // the browser returns to the storage list.
        list.setOnItemClickListener((p, v, i, id) -> {
            File picked = choices.get(i);
            if (picked == null) {
                showBrowser(parentOf(dir));
            } else {
                showBrowser(picked);
            }
        });
        // A height of 0 with weight 1 lets the list take the space left below the title, text and
        // button.
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        list.requestFocus();
    }

    /**
     * Clearing browsing makes Back leave the app instead of walking up folders while the scan or
     * its result is shown.
     */
    private void scan(File folder) {
        browsing = null;
        clear(tr("Buscando tu juego…", "Looking for your game…"));
        text(folder.getPath());
        root.addView(new ProgressBar(this));
        // The scan can touch up to 50000 folders, so it runs on its own thread, and the views are
        // only changed through runOnUiThread.
        new Thread(() -> {
            DumpScanner.Result result = DumpScanner.scan(folder);
            String saveProblem = null;
            // The folder is saved only after rutas.txt is written, so carpeta.txt never points to
            // a folder without a record from this scan. A copy that is not ready is shown but not
            // saved.
            if (result.ready()) {
                try {
                    DumpScanner.writePaths(folder, result);
                    saveFolder(folder);
                } catch (IOException e) {
                    saveProblem = tr("No puedo escribir en ", "Cannot write to ")
                            + folder + ": " + e.getMessage();
                }
            }
            // Copied into an effectively final local so the UI lambda can capture it.
            String errorMessage = saveProblem;
            runOnUiThread(() -> {
                showResult(folder, result);
                if (errorMessage != null) {
                    text("✗  " + errorMessage);
                }
            });
        }, "BuscarJuego").start();
    }

    private void showResult(File folder, DumpScanner.Result result) {
        browsing = null;
        clear(Game.NAME);
        text(folder.getPath());

        // Each part shows a tick, or a cross with the scanner's specific problem, falling back to
        // a generic message when no problem was recorded.
        if (result.exefs != null) {
            text(result.version != null
                    ? tr("✓  Juego, versión ", "✓  Game, version ") + result.version
                    : tr("✓  Juego (versión no probada)", "✓  Game (untested version)"));
            if (result.versionNote != null) {
                text("·  " + result.versionNote);
            }
        } else {
            text("✗  " + (result.exefsProblem != null ? result.exefsProblem
                    : tr("No encuentro el ExeFS del juego (la carpeta con main y main.npdm).",
                    "Game ExeFS not found (the folder that contains main and main.npdm).")));
        }
        if (result.romfs != null) {
            text(tr("✓  RomFS del juego", "✓  Game RomFS"));
        } else {
            text("✗  " + (result.romfsProblem != null ? result.romfsProblem
                    : tr("No encuentro la RomFS del juego.", "Game RomFS not found.")));
        }
        // DLC lines appear only when the game defines a DLC marker.
        if (Game.DLC_MARKER != null) {
            text(result.dlc.isEmpty()
                    ? tr("·  Sin DLC (son opcionales)", "·  No DLC (optional)")
                    : "✓  " + result.dlc.size() + " DLC");
            if (result.unknownDlc > 0) {
                text("·  " + result.unknownDlc
                        + tr(" DLC sin su id de título en el nombre de la carpeta: no los cargo. "
                                + "Deja las carpetas de los DLC con el nombre que les puso la "
                                + "herramienta con la que los extrajiste.",
                        " DLC without their title ID in the folder name were skipped. "
                                + "Keep the DLC folders named as your extraction tool created them."));
            }
        }

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(row);
        Button other = new Button(this);
        // Start game is offered and focused only when both parts were found; otherwise focus goes
        // to choosing another folder, for D-pad use.
        other.setText(tr(result.ready() ? "Cambiar carpeta" : "Elegir otra carpeta",
                result.ready() ? "Change folder" : "Choose another folder"));
        other.setOnClickListener(v -> showBrowser(folder));
        if (result.ready()) {
            Button play = new Button(this);
            play.setText(tr("Iniciar juego", "Start game"));
            play.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            play.setOnClickListener(v -> startGame());
            row.addView(play);
            play.requestFocus();
        } else {
            other.requestFocus();
        }
        row.addView(other);
    }

    /** Opens the native game activity and closes this screen. */
    private void startGame() {
        // finish ends this screen, so a later return starts a fresh instance whose onResume checks
        // the launch time again.
        startActivity(new Intent(this, NativeActivity.class));
        finish();
    }

    /**
     * Returns null when carpeta.txt is missing, unreadable or blank.
     */
    private File savedFolder() {
        try {
            String s = new String(java.nio.file.Files.readAllBytes(
                    new File(getFilesDir(), "carpeta.txt").toPath())).trim();
            return s.isEmpty() ? null : new File(s);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Overwrites carpeta.txt; the trailing newline is removed by trim when read back.
     */
    private void saveFolder(File folder) throws IOException {
        try (FileWriter w = new FileWriter(new File(getFilesDir(), "carpeta.txt"))) {
            w.write(folder.getPath() + "\n");
        }
    }

    /**
     * At the root of a storage volume this returns null, so moving up leads to the storage list
     * and not to the system folders above the volume.
     */
    private File parentOf(File dir) {
        for (StorageVolume v : getSystemService(StorageManager.class).getStorageVolumes()) {
            if (dir.equals(v.getDirectory())) {
                return null;
            }
        }
        return dir.getParentFile();
    }

    /**
     * Each screen method starts here: it removes every view and adds the 28 sp title.
     */
    private void clear(String title) {
        root.removeAllViews();
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        root.addView(t);
    }

    /**
     * Appends one 18 sp line with 8 dp of space above it.
     */
    private void text(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        t.setPadding(0, dp(8), 0, 0);
        root.addView(t);
    }

    /**
     * The button is added to root and returned so the caller can attach its click listener.
     */
    private Button button(String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12);
        root.addView(b, lp);
        return b;
    }

    /**
     * Converts dp to pixels for the screen density: with density 2.0, dp(24) gives 48 pixels.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
