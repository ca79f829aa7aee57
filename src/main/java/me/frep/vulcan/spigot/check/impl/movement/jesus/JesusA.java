/*
 * Detects a player who stands on solid footing while in or over liquid. handle takes a long and a
 * Packet and derives per-purpose longs from the long by XOR. It reads liquid contact, the block
 * below and both ground flags from the position processor, and checks a list of exemptions. It
 * then lowers the buffer, or raises it and calls fail once it passes maxBuffer. Whether
 * JesusE.getTokens returns null selects which of two flows runs.
 */
package me.frep.vulcan.spigot.check.impl.movement.jesus;

import me.frep.vulcan.spigot.BlockUtil;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.Material;

@CheckInfo(name = "Jesus" , type = 'A', complexType = "Ground" , experimental = true , description = "Walking on water.")
public class JesusA
        extends AbstractCheck {
    public JesusA(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final Object[] objects) {
        final long key = (long) objects[0];
        final Packet packet = (Packet) objects[1];
        final long positionKey = key ^ 0x2a8d82cf3bbeL;
        final long failKey = key ^ 0x5b880d876d4L;
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long liquidKey = key ^ 0x85293dd1124L;
        // Only whether this is null matters here, apart from the non-positive-key path, which
        // passes it to fail as the argument array.
        final String[] keys = JesusE.getTokens();
        int inLiquid = packet.isPosition(new Object[]{positionKey}) ? 1 : 0;
        // With tokens present, non-position packets are ignored and inLiquid is recomputed from
        // the position processor.
        if (keys != null) {
            if (inLiquid == 0) {
                return;
            }
            inLiquid = this.data.getPositionProcessor(new Object[0]).isInLiquid(new Object[]{liquidKey}) ? 1 : 0;
        }
        Material material = this.data.getPositionProcessor(new Object[0]).getBlockBelow(new Object[0]);
        final boolean liquidBelow;
        // On the positive-key path the block below is read again only when the first read was
        // non-null; a null block counts as not liquid.
        if (key > 0L && keys != null) {
            if (material != null) {
                material = this.data.getPositionProcessor(new Object[0]).getBlockBelow(new Object[0]);
                liquidBelow = BlockUtil.isLiquid(material);
            } else {
                liquidBelow = false;
            }
        } else {
            liquidBelow = BlockUtil.isLiquid(material);
        }
        final boolean onGround = this.data.getPositionProcessor(new Object[0]).isOnGround(new Object[0]);
        final boolean serverOnGround = this.data.getPositionProcessor(new Object[0]).isServerOnGround(new Object[0]);
        // Any matching exemption turns a candidate flag into a buffer decrease.
        final ExemptType[] array = new ExemptType[26];
        array[0] = ExemptType.LILY_PAD;
        array[1] = ExemptType.STAIRS;
        array[2] = ExemptType.SLAB;
        array[3] = ExemptType.CAMPFIRE;
        array[4] = ExemptType.CARPET;
        array[5] = ExemptType.END_ROD;
        array[6] = ExemptType.FENCE;
        array[7] = ExemptType.BOAT;
        array[8] = ExemptType.VEHICLE;
        array[9] = ExemptType.CANCELLED_PLACE;
        array[10] = ExemptType.CHAIN;
        array[11] = ExemptType.SNOW;
        array[12] = ExemptType.SWIMMING;
        array[13] = ExemptType.BED;
        array[14] = ExemptType.TRAPDOOR;
        array[15] = ExemptType.BOAT;
        array[16] = ExemptType.FLIGHT;
        array[17] = ExemptType.DEPTH_STRIDER;
        array[18] = ExemptType.DOLPHINS_GRACE;
        array[19] = ExemptType.SPECTATOR;
        array[20] = ExemptType.FARMLAND;
        array[21] = ExemptType.SOUL_SAND;
        array[22] = ExemptType.GLIDING;
        array[23] = ExemptType.ELYTRA;
        array[24] = ExemptType.RIPTIDE;
        array[25] = ExemptType.NEAR_SOLID;
        final boolean exempt = this.isExempt(new Object[]{array});
        // flags when standing on the ground above a liquid block
        int result = inLiquid;
        // With a non-negative key, the chain needs liquid contact, a ground flag from client or
        // server, a liquid block below and no exemption, in that order; each failed step lowers
        // the buffer and returns.
        if (key >= 0L && keys != null) {
            if (result == 0) {
                this.decreaseBuffer(new Object[0]);
                return;
            }
            result = onGround ? 1 : 0;
        }
        // Example: in liquid, onGround false, serverOnGround true and water below give result 1
        // after this block.
        if (keys != null) {
            if (result == 0) {
                result = serverOnGround ? 1 : 0;
                if (key >= 0L) {
                    if (result == 0) {
                        this.decreaseBuffer(new Object[0]);
                        return;
                    }
                    result = liquidBelow ? 1 : 0;
                }
            } else {
                result = liquidBelow ? 1 : 0;
            }
        }
        if (key > 0L && keys != null) {
            if (result == 0) {
                this.decreaseBuffer(new Object[0]);
                return;
            }
            result = exempt ? 1 : 0;
        }
        final Object[] failArgs;
        // Here result 0 means no exemption applied, so the buffer rises; a report is sent only
        // once it exceeds maxBuffer.
        if (keys != null) {
            if (result != 0) {
                this.decreaseBuffer(new Object[0]);
                return;
            }
            if (key <= 0L) {
                failArgs = keys;
            } else if (this.increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                failArgs = new Object[]{failKey};
            } else {
                return;
            }
        } else {
            if (result <= 0) {
                return;
            }
            failArgs = new Object[]{failKey};
        }
        this.fail(failArgs);
        // On the tokenless path with a non-negative key, each report is followed by a buffer
        // decrease.
        if (key >= 0L && keys == null) {
            this.decreaseBuffer(new Object[0]);
        }
    }
}
