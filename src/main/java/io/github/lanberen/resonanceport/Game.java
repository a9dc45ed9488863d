package io.github.lanberen.resonanceport;

/**
 * Game-specific values used by the folder scan.
 */
final class Game {
    /**
     * Constants only. In the scan, a marker containing '/' is matched as a file path below a
     * folder, a plain name by the listing alone, and null never matches. Build ids are 40
     * lowercase hex characters; the metadata size is optional.
     */
    private Game() {
    }

    /** Game name. */
    static final String NAME = "Final Fantasy Resonance";

    /** Application title id of the game. DLC title ids are this id + 0x1000 + their number. */
    static final long APP_ID = 72163560124391424L;

    /** The version the port was tested with; other builds are accepted with a warning. */
    static final String VERSION = "1.0.1";

    static final boolean STRICT_VERSION = false;

    /** Build id (NSO module id of main) of the tested version. */
    static final String BUILD_ID = "84e182f72ee1da4f477804bd05b54c1500000000";

    /**
     * Supported versions: {build ID, label shown in the UI, metadata size}.
     *
     * The metadata size is the size in bytes of {@link #VERSION_FILE} in the
     * RomFS of the same copy.
     */
    static final String[][] KNOWN_BUILDS = {
            {BUILD_ID, VERSION, "12382627"},
    };

    /** RomFS file whose size pairs a RomFS with its ExeFS. */
    static final String VERSION_FILE = "FFRS/Content/Paks/FFRS-Switch.utoc";

    /** File the RomFS must contain to show the update is included; {@code null} accepts any RomFS. */
    static final String UPDATE_MARKER = null;

    /** File that identifies the RomFS folder. */
    static final String ROMFS_MARKER = "UECommandLine.txt";

    /** File that identifies a DLC content folder; {@code null} when the game has none. */
    static final String DLC_MARKER = null;
}
