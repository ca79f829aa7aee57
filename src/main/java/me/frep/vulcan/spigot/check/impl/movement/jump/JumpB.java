/*
 * Flags a player whose upward movement on a position packet is larger than a jump allows. handle
 * filters on packet type and shouldSkip, then reads deltaY, air ticks and tick counters from the
 * position and action processors. It chains comparisons inside labelled blocks: the first failed
 * test jumps to decreaseBuffer, while a confirmed excess either grows the buffer or, for large
 * rises, fails at once. The static block builds checkTag, the prefix of every fail message, and
 * prepares the tag override read at the start of handle.
 */
package me.frep.vulcan.spigot.check.impl.movement.jump;

import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.PlayerUtil;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.entity.Player;

@CheckInfo(name = "Jump", complexType = "Height", description = "Invalid jump motion.", type = 'B')
public class JumpB extends AbstractCheck {

    public JumpB(PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final Object[] objects) {
        // objects carries a long at index 0 and the Packet at index 1; the long decides which
        // branches below run, and XORed with constants it gives the keys passed to other calls.
        final long n = (long) objects[0];
        final Packet packet = (Packet) objects[1];
        final long packetKey = n ^ 0x2A8D82CF3BBEL;
        final long bufferKey = n ^ 0x3F37240CECDDL;
        final long playerKey = n ^ 0x2D58B761022AL;
        final long failKey = n ^ 0x79CF5FF75A12L;
        final String override = getTagOverride();
        boolean result = packet.isPosition(new Object[]{packetKey});
        // With no override, only position packets that shouldSkip does not reject go on; anything
        // else returns before the buffer changes.
        if (override == null) {
            if (!result) return;
            result = this.shouldSkip(new Object[0]);
        }
        if (result) return;
        final double deltaY = this.data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
        final int offGroundTicks = data.getPositionProcessor(new Object[0]).getAirTicks(new Object[0]);
        int jumpTiming = this.getTicks(new Object[0]);
        final int lastActionTick = data.getActionProcessor(new Object[0]).getLastActionTick(new Object[0]);
        // For n >= 0 with no override, badTiming is 1 when fewer than 20 ticks have passed since
        // the last action, e.g. getTicks 100 and lastActionTick 90 give 10, so 1; a recent action
        // then cancels the flag.
        if (n >= 0L) {
            jumpTiming -= lastActionTick;
            if (override == null) {
                jumpTiming = jumpTiming < 20 ? 1 : 0;
            }
        } else {
            jumpTiming = jumpTiming < lastActionTick ? 1 : 0;
        }
        final int badTiming = jumpTiming;
        int ticksExempted = data.getPositionProcessor(new Object[0]).getExemptTicks(new Object[0]);
        // Becomes 1 while exempt ticks are under 40, which also cancels the flag.
        if (override == null) {
            ticksExempted = ticksExempted < 40 ? 1 : 0;
        }
        // 1 when isExempt reports true for the listed movement situations.
        final int exempt = this.isExempt(new Object[]{new ExemptType[]{ExemptType.JOINED, ExemptType.TELEPORT, ExemptType.RIPTIDE, ExemptType.VEHICLE, ExemptType.GLIDING, ExemptType.LEVITATION, ExemptType.SLAB, ExemptType.STAIRS, ExemptType.FLIGHT, ExemptType.ELYTRA, ExemptType.BOAT, ExemptType.BUBBLE_COLUMN, ExemptType.WALL, ExemptType.CREATIVE, ExemptType.ANVIL, ExemptType.SLIME, ExemptType.PISTON, ExemptType.TURTLE_EGG, ExemptType.DOOR, ExemptType.DEATH, ExemptType.FENCE, ExemptType.ENDER_PEARL, ExemptType.RESPAWN, ExemptType.PLACED_SLIME, ExemptType.BUKKIT_VELOCITY, ExemptType.BLOCK_BREAK, ExemptType.FISHING_ROD}}) ? 1 : 0;
        final Player player = data.getPlayer(new Object[0]);
        // Vanilla jump motion plus the jump boost bonus
        final double maxDeltaY = 0.41999998688697815 + PlayerUtil.getJumpBoostAmplifier(new Object[]{playerKey, player}) * 0.1F;
        // Each step goes on only if the previous test held: off the ground, deltaY above
        // maxDeltaY, no recent action, no exemption, exempt ticks at least 40; the first failed
        // test breaks out to decreaseBuffer.
        decrease: {
            int state = offGroundTicks;
            if (n > 0L && override == null) {
                if (state <= 0) break decrease;
                state = deltaY > maxDeltaY ? 1 : deltaY == maxDeltaY ? 0 : -1;
            }
            if (n >= 0L && override == null) {
                if (state <= 0) break decrease;
                state = badTiming;
            }
            if (n > 0L && override == null) {
                if (state != 0) break decrease;
                state = exempt;
            }
            if (n >= 0L && override == null) {
                if (state != 0) break decrease;
                state = ticksExempted;
            }
            String info;
            report: {
                if (n != 0L && override == null) {
                    if (state != 0) break decrease;
                    if (n < 0L) {
                        info = override;
                        break report;
                    }
                    // Passing every test adds to the buffer; state becomes 1 only when the buffer
                    // is above maxBuffer.
                    final double buffer = this.increaseBuffer(new Object[]{bufferKey});
                    state = buffer > maxBuffer ? 1 : buffer == maxBuffer ? 0 : -1;
                }
                exceeded: {
                    // A buffer over maxBuffer fails straight away; otherwise a rise strictly
                    // between 0.8 and 15 fails without waiting for the buffer, and smaller rises
                    // return with the buffer kept.
                    if (n >= 0L) {
                        if (state > 0) break exceeded;
                        state = deltaY > 0.8 ? 1 : deltaY == 0.8 ? 0 : -1;
                    }
                    if (override == null) {
                        if (state <= 0) return;
                        state = deltaY < 15.0 ? -1 : deltaY == 15.0 ? 0 : 1;
                    }
                    if (state >= 0) return;
                }
                // The fail message is checkTag followed by the measured deltaY.
                info = checkTag + deltaY;
            }
            this.fail(new Object[]{info, failKey});
            // With no override a fail returns here, so the buffer is decreased only when one of
            // the tests was not met.
            if (n < 0L || override == null) return;
        }
        this.decreaseBuffer(new Object[0]);
    }

    static {
        // A non-null override is reset to an empty string before the tag is built.
        if (getTagOverride() != null) {
            setTagOverride("");
        }

        // Decodes the check tag
        char[] chars = "".toCharArray();
        int index = 0;
        boolean decodeFirst = chars.length == 1;
        while (decodeFirst || index < chars.length) {
            decodeFirst = false;
            int key;
            // Each char is XORed with 123 ^ key, where key cycles through seven values by index
            // mod 7; the result is interned into checkTag.
            switch (index % 7) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 8;
                    break;
                case 4:
                    key = 34;
                    break;
                case 5:
                    key = 13;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (123 ^ key));
            index++;
        }

        checkTag = (new String(chars)).intern();
    }

    public static void setTagOverride(String value) {
        tagOverride = value;
    }

    public static String getTagOverride() {
        return tagOverride;
    }

    /**
     * Read at the start of handle; null selects the path that runs every test.
     */
    private static String tagOverride;
    private static final String checkTag;


}
