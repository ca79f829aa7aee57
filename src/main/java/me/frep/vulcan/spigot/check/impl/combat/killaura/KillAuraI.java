/*
 * Flags an attack packet sent while the player is sleeping, choosing between two flows by the
 * state from KillAuraK.getFlowState. In state 0, each attack made while sleeping flags at once. In
 * other states, awake attacks call decreaseBuffer, and sleeping attacks flag once the buffer
 * passes maxBuffer.
 */
package me.frep.vulcan.spigot.check.impl.combat.killaura;

import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;

import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

/**
 * Sleeping check.
 */
@CheckInfo(name = "Kill Aura", type = 'I', complexType = "Sleeping", experimental = false, description = "Attacked while sleeping.")
public class KillAuraI extends AbstractCheck {

    public KillAuraI(final PlayerData checkContext) {
        super(checkContext);
    }

    @Override
    public void handle(final Object[] args) {
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];

        // FAIL_KEY, USE_ENTITY_KEY and ACTION_KEY use the same constants as in KillAuraH, so both
        // checks pass matching keys to fail, isUseEntity and getAction.
        final long FAIL_KEY = key ^ 0x5b880d876d4L;
        final long BUFFER_KEY = key ^ 0x3f37240cecddL;
        final long USE_ENTITY_KEY = key ^ 0x54d7eb4ad54L;
        final long ACTION_KEY = key ^ 0xb584f77e643L;

        final int flagState = KillAuraK.getFlowState();

        if (packet.isUseEntity(new Object[]{USE_ENTITY_KEY})) {
            final WrappedPacketInUseEntity wrapper = new WrappedPacketInUseEntity(packet.getRawPacket(new Object[0]));
            // Non-attack actions end handling before the sleep state is read, so they never touch
            // the buffer.
            if (wrapper.getAction(new Object[]{ACTION_KEY}) != WrappedPacketInUseEntity.EntityUseAction.ATTACK) return;

            // The sleep state is read from the player when the attack packet is handled, not when
            // the attack was made.
            final int sleepFlag = data.getPlayer(new Object[0]).isSleeping() ? 1 : 0;

            // State 0 flags an attack made while sleeping, and calls decreaseBuffer only for a
            // non-negative key.
            if (flagState == 0) {
                if (sleepFlag != 0) {
                    fail(new Object[]{FAIL_KEY});

                    if (key >= 0L) {
                        decreaseBuffer(new Object[0]);
                    }
                }
                return;
            }

            // In other states an attacker who is awake goes to decreaseBuffer without a flag.
            if (sleepFlag == 0) {
                decreaseBuffer(new Object[0]);
                return;
            }

            // A negative key flags without consulting increaseBuffer.
            if (key < 0L || increaseBuffer(new Object[]{BUFFER_KEY}) > this.maxBuffer) {
                fail(new Object[]{FAIL_KEY});
            }
        }
    }
}
