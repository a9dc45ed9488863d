/*
 * Builds minimal extracted dumps in a temporary folder and checks how DumpScanner finds, validates
 * and records them. The helpers write only what the scanner reads: exefs writes an NSO0 main with
 * the build id at 0x40 and a META/ACI0 main.npdm with the application id. romfs writes a marker
 * file and a utoc of a chosen length, and dump joins both for the first known build. Each test
 * then calls scan, main, writePaths or load on such a tree and checks the Result fields or the
 * printed text.
 */
package io.github.lanberen.resonanceport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HexFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpScannerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The utoc size of the first known build, parsed from the third column of Game.KNOWN_BUILDS;
     * romfs gives the utoc this length so that the scanner's pair check between build and RomFS
     * holds.
     */
    static final long KNOWN_SIZE = Long.parseLong(Game.KNOWN_BUILDS[0][2]);

    /** An extracted ExeFS: main (NSO0, build id at 0x40) and main.npdm (META, ACI0 at 0x40). */
    static File exefs(File dir, long appId, String build) throws IOException {
        dir.mkdirs();
        // The buffer starts zeroed, so main holds only the magic at offset 0 and the hex-decoded
        // build id from 0x40 on.
        ByteBuffer main = ByteBuffer.allocate(0x60).put("NSO0".getBytes()).put(0x40, HexFormat.of().parseHex(build));
        Files.write(new File(dir, "main").toPath(), main.array());
        // Little-endian layout: META at 0, ACI0 at 0x40, the application id at 0x50, and at 0x70
        // the int 0x40, which equals where ACI0 was placed.
        ByteBuffer npdm = ByteBuffer.allocate(0x80).order(ByteOrder.LITTLE_ENDIAN).put("META".getBytes())
                .put(0x40, "ACI0".getBytes()).putLong(0x50, appId).putInt(0x70, 0x40);
        Files.write(new File(dir, "main.npdm").toPath(), npdm.array());
        return dir;
    }

    /** An extracted RomFS whose utoc has the given size. */
    static File romfs(File dir, long utocSize) throws IOException {
        File utoc = new File(dir, Game.VERSION_FILE);
        utoc.getParentFile().mkdirs();
        new File(dir, Game.ROMFS_MARKER).createNewFile();
        try (RandomAccessFile f = new RandomAccessFile(utoc, "rw")) {
            // Only the length matters, so setLength sizes the file without writing any content.
            f.setLength(utocSize);
        }
        return dir;
    }

    /** A dump of the known build: exefs/ and romfs/ below root. */
    static File dump(File root) throws IOException {
        exefs(new File(root, "exefs"), Game.APP_ID, Game.BUILD_ID);
        romfs(new File(root, "romfs"), KNOWN_SIZE);
        return root;
    }

    @Test
    public void commandLinePrintsTheScan() throws Exception {
        File root = dump(tmp.getRoot());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // main prints to System.out, so output goes to a buffer and the real stream is restored in
        // finally even if main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            DumpScanner.main(new String[] {root.getPath()});
        } finally {
            System.setOut(stdout);
        }
        String s = out.toString("UTF-8");
        assertTrue(s, s.contains("exefs: " + new File(root, "exefs") + " versión: 1.0.1\n"));
        assertTrue(s, s.contains("romfs: " + new File(root, "romfs") + "\n"));
        assertTrue(s, s.contains("dlc: 0, unknown: 0, ready: true"));
    }

    @Test
    public void exefsIsCheckedForMagicGameAndBuild() throws Exception {
        File encrypted = exefs(tmp.newFolder("encrypted"), Game.APP_ID, Game.BUILD_ID);
        // Overwriting main with zeros removes the NSO0 magic, which the scanner reports as
        // encrypted.
        Files.write(new File(encrypted, "main").toPath(), new byte[0x60]);
        DumpScanner.Result r = DumpScanner.scan(encrypted);
        assertNull(r.exefs);
        assertTrue(r.exefsProblem, r.exefsProblem.contains("encrypted"));

        // An application id one above the game's makes the npdm describe a different game.
        File other = exefs(tmp.newFolder("other"), Game.APP_ID + 1, Game.BUILD_ID);
        r = DumpScanner.scan(other);
        assertNull(r.exefs);
        assertTrue(r.exefsProblem, r.exefsProblem.contains("different game"));

        // An unknown build is accepted with the note, and without a size the pair check is skipped.
        File untested = tmp.newFolder("untested");
        // Replacing the first 16 hex digits of the known build id makes a build that matches no
        // known entry; the note quotes exactly those 16 digits.
        exefs(new File(untested, "exefs"), Game.APP_ID, "0123456789abcdef" + Game.BUILD_ID.substring(16));
        // A 1-byte utoc would match no version, but with version null the pair check is skipped,
        // so the dump is still ready.
        romfs(new File(untested, "romfs"), 1);
        r = DumpScanner.scan(untested);
        assertNull(r.version);
        assertTrue(r.versionNote, r.versionNote.startsWith("Untested version (build 0123456789abcdef)"));
        assertTrue(r.ready());
    }

    @Test
    public void pairCheckDropsRomfsOfAnotherVersion() throws Exception {
        File root = tmp.getRoot();
        exefs(new File(root, "exefs"), Game.APP_ID, Game.BUILD_ID);
        // The exefs resolves to version 1.0.1, but a utoc one byte longer than that build's size
        // makes the RomFS mismatch, and without a RomFS the dump is not ready.
        romfs(new File(root, "romfs"), KNOWN_SIZE + 1);
        DumpScanner.Result r = DumpScanner.scan(root);
        assertEquals("1.0.1", r.version);
        assertNull(r.romfs);
        assertTrue(r.romfsProblem, r.romfsProblem.contains("different version"));
        assertFalse(r.ready());
    }

    @Test
    public void walkTakesFirstSortedSkipsHiddenStopsAtRomfsAndDepth8() throws Exception {
        File root = tmp.newFolder("root");
        // .hidden is skipped and b is taken before c by sorted order; the RomFS nine levels down
        // is not reached, while the one eight levels down is.
        exefs(new File(root, ".hidden"), Game.APP_ID, Game.BUILD_ID);
        exefs(new File(root, "b"), Game.APP_ID, Game.BUILD_ID);
        exefs(new File(root, "c"), Game.APP_ID, Game.BUILD_ID);
        romfs(new File(root, "1/2/3/4/5/6/7/8/romfs"), KNOWN_SIZE);
        File depth8 = romfs(new File(root, "1/2/3/4/5/6/7/romfs"), KNOWN_SIZE);
        DumpScanner.Result r = DumpScanner.scan(root);
        assertEquals(new File(root, "b").getPath(), r.exefs);
        assertEquals(depth8.getPath(), r.romfs);

        // An exefs placed inside a RomFS folder is not found, because the walk stops at the RomFS.
        File inside = romfs(tmp.newFolder("inside"), KNOWN_SIZE);
        exefs(new File(inside, "exefs"), Game.APP_ID, Game.BUILD_ID);
        assertNull(DumpScanner.scan(inside).exefs);
    }

    @Test
    public void loadTrustsRecordOnlyWhileItHolds() throws Exception {
        File root = dump(tmp.getRoot());
        DumpScanner.writePaths(root, DumpScanner.scan(root));
        DumpScanner.Result r = DumpScanner.load(root);
        assertEquals(new File(root, "romfs").getPath(), r.romfs);
        assertEquals("1.0.1", r.version);

        File record = new File(root, "rutas.txt");
        // Appending one extra line to rutas.txt is enough for load to reject the record and return
        // null.
        Files.write(record.toPath(), "aoc x=/dlc\n".getBytes(), StandardOpenOption.APPEND);
        assertNull(DumpScanner.load(root));

        DumpScanner.writePaths(root, DumpScanner.scan(root));
        // After a fresh valid record, deleting the RomFS marker makes load reject it again, since
        // the recorded folder no longer checks out.
        assertTrue(new File(root, "romfs/" + Game.ROMFS_MARKER).delete());
        assertNull(DumpScanner.load(root));
    }
}
