// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.utils.player;

/** Client versions, oldest first. */
public enum ClientVersion {
    v_1_7_10, v_1_8, v_1_9, v_1_12_2, v_1_13, v_1_16_5, v_1_17, UNRESOLVED;

    /** This version is older than the given one. */
    public boolean isOlderThan(final Object... args) {
        return compareTo((ClientVersion) args[0]) < 0;
    }
}
