/*
 * Flags steer-vehicle packets sent while the player has no vehicle and no entities are nearby.
 * handle takes a key and a packet, derives per-call keys by XOR and passes them to the packet and
 * buffer helpers. Entity-action packets that start or stop sneaking record the current tick in
 * lastTick and lower the buffer. A suspicious steer packet raises the buffer unless a sneak toggle
 * came within the last 15 ticks, and fail fires once the buffer exceeds maxBuffer.
 */
package me.frep.vulcan.spigot.check.impl.player.badpackets;

import io.github.retrooper.packetevents.packetwrappers.play.in.entityaction.WrappedPacketInEntityAction;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Bad Packets", type = 'V', complexType = "Null Vehicle", description = "Spoofed SteerVehicle packets.")
public class BadPacketsV extends AbstractCheck {

    /**
     * Tick of the latest sneak start or stop, read by the steer-vehicle branch to forgive packets
     * that closely follow a sneak toggle.
     */
    private int lastTick;
    private static final String[] strings;

    static {
        // Decodes the check's encoded string constants
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int length = encoded.length();
        char partLength = '\b';
        int offset = -1;
        while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); strings = decoded; break; }
            offset++;
            char[] chars = encoded.substring(offset, offset + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 15;
                        break;
                    case 1:
                        mask = 61;
                        break;
                    case 2:
                        mask = 117;
                        break;
                    case 3:
                        mask = 75;
                        break;
                    case 4:
                        mask = 4;
                        break;
                    case 5:
                        mask = 16;
                        break;
                    default:
                        mask = 10;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (27 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += partLength) < length) {
                partLength = encoded.charAt(offset);
                continue;
            }
            strings = decoded;
            break;
        }
    }

    public BadPacketsV(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(Object[] args) {
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];
        final long bufferKey = key ^ 0x3F37240CECDDL;
        final long failKey = key ^ 0x79CF5FF75A12L;
        final long actionKey = key ^ 0x4C6E1890FC4EL;
        final long steerVehicleKey = key ^ 0x4670FE8FE7D4L;
        final long entityActionKey = key ^ 0x527E0FE204B7L;
        final boolean steerVehicle = packet.isSteerVehicle(new Object[]{steerVehicleKey});
        // The sneak branch runs only for packets that are not steer-vehicle packets, so one packet
        // never takes both branches.
        if (!steerVehicle && packet.isEntityAction(new Object[]{entityActionKey})) {
            final WrappedPacketInEntityAction action = new WrappedPacketInEntityAction(packet.getRawPacket(new Object[0]));

            switch (action.getAction(new Object[]{actionKey})) {
                case START_SNEAKING:
                // Start and stop sneaking are handled alike, and every other entity action falls
                // through the switch with no effect.
                case STOP_SNEAKING: {
                    this.lastTick = getTicks(new Object[0]);
                    decreaseBuffer(new Object[0]);
                }
            }
        }
        if (steerVehicle) {
            // Counts as invalid only when the nearby-entity list exists and is empty and the
            // player has no vehicle, so a null list never raises the buffer.
            final boolean invalid = data.getPositionProcessor(new Object[0]).getNearbyEntities(new Object[0]) != null && data.getPositionProcessor(new Object[0]).getNearbyEntities(new Object[0]).isEmpty() && data.getPlayer(new Object[0]).getVehicle() == null;
            // With lastTick 100, tick 110 gives 10, which is under 15, so the packet is forgiven;
            // tick 115 gives 15, which is not, so it can count.
            final boolean recentlySneaked = getTicks(new Object[0]) - this.lastTick < 15;
            if (invalid && !recentlySneaked) {
                final double currentBuffer = increaseBuffer(new Object[]{bufferKey});
                // A single invalid packet fails only if the buffer already sits at maxBuffer, so
                // several invalid packets are normally needed.
                if (currentBuffer > maxBuffer) {
                    // The fail message joins the two decoded strings with the player's vehicle and
                    // the nearby-entity list at the moment of failing.
                    fail(new Object[]{strings[0] + data.getPlayer(new Object[0]).getVehicle() + strings[1] + data.getPositionProcessor(new Object[0]).getNearbyEntities(new Object[0]), failKey});
                }
            } else {
                // A valid steer packet or one sent soon after a sneak toggle decays the buffer.
                decreaseBuffer(new Object[0]);
            }
        }
    }

}
