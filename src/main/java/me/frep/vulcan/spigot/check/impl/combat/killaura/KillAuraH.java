/*
 * Flags an attack packet sent around an open-inventory client command, using a flow state read
 * from KillAuraK. In state 0, an ATTACK use-entity packet sets the attacked field and a flying
 * packet clears it. A following inventory command with the field set flags, unless CalculateOffset
 * passes for the player. In any other state, the command flags only when no attack was recorded.
 */
package me.frep.vulcan.spigot.check.impl.combat.killaura;

import io.github.retrooper.packetevents.packetwrappers.play.in.clientcommand.WrappedPacketInClientCommand;
import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;

import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.CheckUtil;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

/**
 * Inventory check.
 */
@CheckInfo(name = "Kill Aura", type = 'H', complexType = "Inventory", experimental = false, description = "Attacked while opening inventory.")
public class KillAuraH extends AbstractCheck {

    /**
     * Set by an ATTACK use-entity packet while the state is 0, cleared when isFlying
     * passes in that state, and read when an open-inventory command arrives.
     */
    private boolean attacked;

    public KillAuraH(final PlayerData checkContext) {
        super(checkContext);
    }

    @Override
    public void handle(final Object[] args) {
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];

        // Each key is the incoming key XORed with a fixed constant, so every call below gets a
        // value tied to the key passed in args[0].
        final long FAIL_KEY = key ^ 0x5b880d876d4L;
        final long COMMAND_KEY = key ^ 0x11effba4bd28L;
        final long USE_ENTITY_KEY = key ^ 0x54d7eb4ad54L;
        final long FLYING_KEY = key ^ 0x23ae6c2d3ca1L;
        // The flying key is split into its top 16 bits, narrowed through char, and its low 48
        // bits, which the shift pair isolates by clearing the upper 16. For example,
        // 0x0001000000000002 gives a high part of 1 and a low part of 2.
        final int FLYING_KEY_HIGH = (int)(FLYING_KEY >>> 48);
        final long FLYING_KEY_LOW = FLYING_KEY << 16 >>> 16;
        final long CLIENT_COMMAND_KEY = key ^ 0x181a2feec9fdL;
        final long ACTION_KEY = key ^ 0xb584f77e643L;
        final long CALCULATE_OFFSET_KEY = key ^ 0x55af3e469896L;

        // In any non-zero state the whole state-0 block is skipped, so validCheck keeps the
        // isFlying result.
        final int flagState = KillAuraK.getFlag();

        boolean validCheck = packet.isFlying(new Object[]{(int) (char) FLYING_KEY_HIGH, FLYING_KEY_LOW});

        // In state 0 an attack only records itself and returns; the inventory test runs only when
        // isClientCommand passes.
        if (flagState == 0) {
            if (validCheck) {
                // Clearing here means an attack counts only until the next flying packet, so the
                // inventory command must arrive before one.
                attacked = false;
                return;
            }

            if (packet.isUseEntity(new Object[]{USE_ENTITY_KEY})) {
                final WrappedPacketInUseEntity wrapper = new WrappedPacketInUseEntity(packet.getRawPacket(new Object[0]));

                if (wrapper.getAction(new Object[]{ACTION_KEY}) == WrappedPacketInUseEntity.EntityUseAction.ATTACK) {
                    attacked = true;
                }
                return;
            }

            validCheck = packet.isClientCommand(new Object[]{CLIENT_COMMAND_KEY});
        }

        // In state 0 this holds the client-command result; otherwise it still holds the isFlying
        // result, and the raw packet is wrapped as a client command either way.
        if (validCheck) {
            final WrappedPacketInClientCommand wrapper = new WrappedPacketInClientCommand(packet.getRawPacket(new Object[0]));

            if (wrapper.getClientCommand(new Object[]{COMMAND_KEY}) == WrappedPacketInClientCommand.ClientCommand.OPEN_INVENTORY_ACHIEVEMENT) {
                // Outside state 0 the condition inverts, and opening the inventory without a
                // recorded attack is what flags.
                if (flagState != 0) {
                    if (!attacked)
                        fail(new Object[]{FAIL_KEY});
                } else if (attacked) {
                    // An attack was seen before the inventory was opened
                    if (!CheckUtil.CalculateOffset(new Object[]{CALCULATE_OFFSET_KEY, data.getPlayer(new Object[0])}))
                        fail(new Object[]{FAIL_KEY});
                }
            }
        }
    }
}
