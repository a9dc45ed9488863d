package io.github.lanberen.resonanceport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the game's ExeFS, RomFS and DLC folders below a chosen folder, using
 * the game-specific values in {@link Game}.
 */
final class DumpScanner {
    /** UI language, from the device locale. */
    private static final boolean ES = Locale.getDefault().getLanguage().equals("es");

    static String tr(String es, String en) {
        return ES ? es : en;
    }

    /**
     * exefs and romfs stay null until a candidate is accepted. The *Problem fields hold the first
     * rejection reason and are cleared when a later candidate is accepted.
     */
    static final class Result {
        String exefs;
        String exefsProblem;
        String metadataSize;
        /** Label of a known build, or null. */
        String version;
        /** Why this copy was accepted anyway (untested version), or null. */
        String versionNote;
        String romfs;
        String romfsProblem;
        /**
         * Maps DLC number to folder, sorted by number. The first folder found for a number is
         * kept.
         */
        final TreeMap<Integer, String> dlc = new TreeMap<>();
        /** DLC folders whose title id could not be resolved. */
        int unknownDlc;

        /**
         * DLC is optional, so only the two paths decide readiness.
         */
        boolean ready() {
            return exefs != null && romfs != null;
        }
    }

    /**
     * Walks the tree from root (depth 0, no title id yet), then runs the pair check, which may
     * drop a RomFS that the walk accepted.
     */
    static Result scan(File root) {
        DumpScanner scanner = new DumpScanner();
        scanner.visit(root, 0, -1);
        // Even when both are found, they are accepted only as a same-copy pair
        // (the metadata size matches a known build): two complete but different
        // dumps are the wrong combination and must not be handed to the game.
        scanner.checkPair();
        return scanner.result;
    }

    /** When one ExeFS and one RomFS are found together, verify they come from the
     *  same copy (via the metadata size) and otherwise discard the RomFS. */
    private void checkPair() {
        if (result.exefs == null || result.romfs == null || result.metadataSize == null) {
            return;
        }
        // File.length() is 0 for a missing file, so a RomFS without this file counts as a
        // mismatch.
        if (new File(result.romfs, Game.VERSION_FILE).length()
                != Long.parseLong(result.metadataSize)) {
            result.romfsProblem = tr(
                    "La RomFS es de otra versión que el ExeFS (" + result.version
                            + "): extrae las dos de la misma copia, con la misma actualización instalada.",
                    "The RomFS is from a different version than the ExeFS (" + result.version
                            + "): extract both from the same copy, with the same update installed.");
            // Only the RomFS is dropped. The ExeFS and its version stay, and ready() becomes
            // false.
            result.romfs = null;
        }
    }

    private final Result result = new Result();
    private int visited;

    /**
     * Matches 16 hex digits starting with "01" that are not part of a longer hex run. The leading
     * 0 nibble keeps parseLong(…, 16) within a positive long.
     */
    private static final Pattern TITLE_ID = Pattern.compile("(?i)(?<![0-9a-f])(01[0-9a-f]{14})(?![0-9a-f])");
    private static final int MAX_DIRS = 50000;
    /**
     * The root is depth 0, so folders down to 8 levels below it are listed. At most 50000 folders
     * are listed per scan.
     */
    private static final int MAX_DEPTH = 8;

    /** True when {@code relative} (a child name such as "main", or a nested
     *  file path such as "FFRS/Content/Paks/FFRS-Switch.utoc") exists below {@code dir}. */
    private static boolean has(File dir, Set<String> names, String relative) {
        if (relative == null) {
            return false;
        }
        // A single name only needs to appear in the listing and may be a folder. A nested path
        // needs its first segment listed and must be a regular file. A null marker never matches.
        int slash = relative.indexOf('/');
        if (slash < 0) {
            return names.contains(relative);
        }
        return names.contains(relative.substring(0, slash))
                && new File(dir, relative).isFile();
    }

    private void visit(File dir, int depth, long titleId) {
        // Short-circuit: folders past the depth limit do not count toward MAX_DIRS.
        if (depth > MAX_DEPTH || ++visited > MAX_DIRS) {
            return;
        }
        final String[] list = dir.list();
        // Null for an unreadable folder or a non-directory.
        if (list == null) {
            return;
        }

        Matcher m = TITLE_ID.matcher(dir.getName());
        // Children inherit the id, and a deeper match replaces it, so the nearest named ancestor
        // wins.
        if (m.find()) {
            titleId = Long.parseLong(m.group(1), 16);
        }

        Set<String> names = new HashSet<>(Arrays.asList(list));

        // This runs before the RomFS return, so one folder can count as both ExeFS and RomFS.
        if (names.contains("main") && names.contains("main.npdm")) {
            checkExefs(dir);
        }

        if (has(dir, names, Game.ROMFS_MARKER)) {
            checkRomfs(dir, names);
            // A RomFS is not searched any further.
            return;
        }
        if (has(dir, names, Game.DLC_MARKER)) {
            addDlc(dir, titleId);
            return;
        }

        // Sorting fixes which candidate is found first, because later ExeFS, RomFS and duplicate
        // DLC finds are ignored.
        Arrays.sort(list);
        for (String name : list) {
            File child = new File(dir, name);
            // Skip hidden entries and plain files.
            if (name.startsWith(".") || !child.isDirectory()) {
                continue;
            }
            visit(child, depth + 1, titleId);
        }
    }

    /**
     * Validates the ExeFS without decrypting anything: main.npdm carries the
     * "META" magic and the title's application id, and main is an NSO0.
     */
    private void checkExefs(File dir) {
        if (result.exefs != null) {
            return;
        }
        byte[] npdm = read(new File(dir, "main.npdm"), 0x10000);
        byte[] main = read(new File(dir, "main"), 0x60);
        // The npdm is read up to offset 0x73 and main up to 0x53, hence these minimum lengths.
        if (npdm == null || main == null || npdm.length < 0x80 || main.length < 0x60) {
            return;
        }
        if (!magic(npdm, 0, "META") || !magic(main, 0, "NSO0")) {
            if (result.exefsProblem == null) {
                result.exefsProblem = tr("El ExeFS de \"" + dir.getName() + "\" está cifrado o no es un ExeFS extraído.",
                        "The ExeFS in \"" + dir.getName() + "\" is encrypted or not an extracted ExeFS.");
            }
            return;
        }
        // The game build id, read from the NSO module id in the executable: it
        // pins the exact build, independent of where the dump folder is named.
        StringBuilder build = new StringBuilder();
        // Bytes 0x40..0x53 are 20 bytes, giving 40 lowercase hex characters, the same form as
        // KNOWN_BUILDS[i][0].
        for (int i = 0x40; i < 0x54; i++) {
            build.append(String.format("%02x", main[i] & 0xff));
        }

        // A 4-byte value of 2^31 or more turns negative in the int cast and is rejected. The +0x18
        // bound covers the 8-byte app id at +0x10.
        int aciOffset = (int) le(npdm, 0x70, 4);
        if (aciOffset < 0 || aciOffset + 0x18 > npdm.length || !magic(npdm, aciOffset, "ACI0")) {
            return;
        }
        long appId = le(npdm, aciOffset + 0x10, 8);
        if (appId != Game.APP_ID) {
            if (result.exefsProblem == null) {
                result.exefsProblem = tr("El ExeFS de \"" + dir.getName() + "\" es de otro juego.",
                        "The ExeFS in \"" + dir.getName() + "\" belongs to a different game.");
            }
            return;
        }
        // A known build gets its label and metadata size; any other build is
        // accepted with a warning.
        String[] exact = null;
        // If several entries match, the last one wins.
        for (String[] known : Game.KNOWN_BUILDS) {
            if (build.toString().equals(known[0])) {
                exact = known;
            }
        }
        result.exefs = dir.getPath();
        // Clears a message left by an earlier rejected candidate.
        result.exefsProblem = null;
        if (exact != null) {
            result.version = exact[1];
            // A two-element entry leaves metadataSize null, and checkPair then skips the size
            // comparison.
            result.metadataSize = exact.length > 2 ? exact[2] : null;
        } else {
            // The first 16 hex characters are the first 8 bytes of the build id.
            result.versionNote = tr(
                    "Versión no probada (build " + build.substring(0, 16) + "): debería funcionar; "
                            + "probado con la " + Game.VERSION + ". Si algo falla, dilo indicando tu versión.",
                    "Untested version (build " + build.substring(0, 16) + "): it should work; tested with "
                            + Game.VERSION + ". If something breaks, report it with your version.");
        }
    }

    /**
     * Accepts the RomFS when it carries the update marker, or always when the
     * game has no update marker.
     */
    private void checkRomfs(File dir, Set<String> names) {
        if (result.romfs != null) {
            return;
        }
        // A rejected RomFS still ends the descent in visit, but a later sibling can still be
        // accepted.
        if (Game.UPDATE_MARKER == null || has(dir, names, Game.UPDATE_MARKER)) {
            result.romfs = dir.getPath();
            result.romfsProblem = null;
        } else {
            result.romfsProblem = tr("La RomFS no trae la actualización: vuelve a extraerla con la actualización aplicada.",
                    "The RomFS does not include the update: extract it again with the update applied.");
        }
    }

    private void addDlc(File dir, long titleId) {
        // Example: a folder named with the title id APP_ID + 0x1000 + 0x2A gives 42. With no title
        // id, -1 makes it unknown unless the "aoc" fallback below applies.
        long id = titleId >= 0 ? titleId - (Game.APP_ID + 0x1000) : -1;
        // The AOC number comes from the title id in the folder name; folders
        // inside an "aoc" folder may instead be named by the number itself.
        File parent = dir.getParentFile();
        // The name is parsed as decimal, e.g. "aoc/42" gives 42. A non-number keeps the earlier
        // id.
        if ((id <= 0 || id >= 0x1000) && parent != null && parent.getName().equals("aoc")) {
            try {
                id = Integer.parseInt(dir.getName());
            } catch (NumberFormatException ignored) {
            }
        }
        // Only numbers 1..0xFFF are accepted; anything else is only counted.
        if (id > 0 && id < 0x1000) {
            result.dlc.putIfAbsent((int) id, dir.getPath());
        } else {
            result.unknownDlc++;
        }
    }

    /**
     * Saves the found paths as rutas.txt in the game folder. It is written to a
     * temp file first and then renamed into place.
     */
    static void writePaths(File dataDir, Result result) throws IOException {
        File tmp = new File(dataDir, "rutas.txt.tmp");
        // One key=value per line; DLC lines use "aoc <decimal number>".
        try (FileWriter w = new FileWriter(tmp)) {
            w.write("# Written by the app's start screen: where each part of the game files is.\n");
            w.write("exefs=" + result.exefs + "\n");
            w.write("romfs=" + result.romfs + "\n");
            for (Map.Entry<Integer, String> d : result.dlc.entrySet()) {
                w.write("aoc " + d.getKey() + "=" + d.getValue() + "\n");
            }
        }
        // On failure the .tmp file is left behind and the exception carries the folder.
        if (!tmp.renameTo(new File(dataDir, "rutas.txt"))) {
            throw new IOException("cannot write rutas.txt in " + dataDir);
        }
    }

    /**
     * Returns null when there is no record, a DLC key is malformed, or either recorded folder no
     * longer holds its expected file.
     */
    static Result load(File dataDir) {
        Result r = new Result();
        try (BufferedReader br = new BufferedReader(new FileReader(new File(dataDir, "rutas.txt")))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Splits at the first '=' so values that contain '=' survive. Lines without '='
                // are skipped.
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0) {
                    continue;
                }
                String k = line.substring(0, eq), v = line.substring(eq + 1);
                if (k.equals("exefs")) {
                    r.exefs = v;
                } else if (k.equals("romfs")) {
                    r.romfs = v;
                } else if (k.startsWith("aoc ")) {
                    // "aoc 42" gives key 42. A bad number reaches the catch below and rejects the
                    // whole record.
                    r.dlc.put(Integer.parseInt(k.substring(4)), v);
                }
                // Unknown keys are ignored.
            }
        } catch (IOException | NumberFormatException e) {
            // An unreadable record counts as no record.
            return null;
        }
        // The record is trusted only while its folders still hold the "main"
        // executable and the RomFS marker file.
        String updateAnchor = Game.UPDATE_MARKER != null ? Game.UPDATE_MARKER : Game.ROMFS_MARKER;
        if (r.ready()
                && new File(r.exefs, "main").isFile()
                && new File(r.romfs, updateAnchor).isFile()) {
            // The version is derived again from main. metadataSize is not stored in the record, so
            // the pair check is not repeated.
            byte[] main = read(new File(r.exefs, "main"), 0x60);
            if (main != null && main.length >= 0x60) {
                StringBuilder build = new StringBuilder();
                for (int i = 0x40; i < 0x54; i++) {
                    build.append(String.format("%02x", main[i] & 0xff));
                }
                for (String[] known : Game.KNOWN_BUILDS) {
                    if (build.toString().equals(known[0])) {
                        r.version = known[1];
                    }
                }
                if (r.version == null) {
                    r.versionNote = tr(
                            "Versión no probada (build " + build.substring(0, 16) + "): debería funcionar; "
                                    + "probado con la " + Game.VERSION + ". Si algo falla, dilo indicando tu versión.",
                            "Untested version (build " + build.substring(0, 16) + "): it should work; tested with "
                                    + Game.VERSION + ". If something breaks, report it with your version.");
                }
            }
            return r;
        }
        return null;
    }

    /**
     * Returns at most max bytes, fewer for a shorter file, or null if the file cannot be opened or
     * read.
     */
    private static byte[] read(File file, int max) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[max];
            int n = 0;
            while (n < max) {
                int r = in.read(buf, n, max - n);
                // read() returns -1 at end of file.
                if (r <= 0) {
                    break;
                }
                n += r;
            }
            return Arrays.copyOf(buf, n);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Compares 4 bytes to the ASCII characters of m. The caller must ensure off + 4 <= b.length.
     */
    private static boolean magic(byte[] b, int off, String m) {
        for (int i = 0; i < 4; i++) {
            if (b[off + i] != m.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Little-endian: bytes 10 20 00 00 give 0x2010. With len 8, a set top bit gives a negative
     * long.
     */
    private static long le(byte[] b, int off, int len) {
        long v = 0;
        for (int i = len - 1; i >= 0; i--) {
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }

    /** CLI: points the real scanner at a dump for host-side validation. */
    public static void main(String[] args) {
        // Expects the dump folder as the first argument.
        Result r = scan(new File(args[0]));
        System.out.println("exefs: " + r.exefs
                + (r.exefsProblem != null ? " — " + r.exefsProblem : "")
                + " versión: " + (r.version != null ? r.version : "no probada")
                + (r.versionNote != null ? " — " + r.versionNote : ""));
        System.out.println("romfs: " + r.romfs
                + (r.romfsProblem != null ? " — " + r.romfsProblem : ""));
        System.out.println("dlc: " + r.dlc.size()
                + (r.dlc.isEmpty() ? "" : " (" + r.dlc.firstKey() + ".." + r.dlc.lastKey() + ")")
                + ", unknown: " + r.unknownDlc
                + ", ready: " + r.ready());
    }
}
