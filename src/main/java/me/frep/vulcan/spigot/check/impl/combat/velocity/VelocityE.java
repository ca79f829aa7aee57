/*
 * On each attack packet aimed at another player, this check compares that player's current
 * movement deltas with the deltas stored at the previous attack handled by this check instance. If
 * all three axes barely changed shortly after the target last received velocity, and none of
 * several listed conditions applies, a buffer grows. Passing maxBuffer sends an alert and then
 * lowers the buffer. Any other attack decays the buffer. The stored deltas are overwritten after
 * every attack against a player whose data is found, whatever the outcome.
 */
package me.frep.vulcan.spigot.check.impl.combat.velocity;

import io.github.retrooper.packetevents.packetwrappers.play.in.useentity.WrappedPacketInUseEntity;

import me.frep.vulcan.spigot.AlertManager;
import me.frep.vulcan.spigot.BlockProcessor;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.VulcanPlugin;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

@CheckInfo(name = "Velocity", type = 'E', complexType = "Ignored", experimental = true,
        description = "Horizontal velocity modifications.")
public class VelocityE extends AbstractCheck {

    /**
     * Deltas of the last attacked player, kept across calls; each starts at 0.0, so the first
     * comparison can never set the ignore flags.
     */
    private double lastX, lastY, lastZ;

    /**
     * Alert text pieces filled once by the static block; handle reads indices 0 to 3 when building
     * the info string.
     */
    private static final String[] STRINGS;

    static {
        String[] strings = new String[4];
        // The second call continues from the index the first returned, so the two chunks fill
        // consecutive slots.
        int index = decode(strings, 0, "", 7, 46);
        decode(strings, index, "", 8, 113);
        STRINGS = strings;
    }

    public VelocityE(PlayerData data) {

        super(data);
    }

    @Override
    public void handle(Object[] args) {

        final long key = (long) args[0];
        Packet packet = (Packet) args[1];

        // Each derived key goes only to the single call it is named after, so the keys are not
        // interchangeable.
        long bufferKey = key ^ 0x3f37240cecddL;
        long useEntityKey = key ^ 0x54d7eb4ad54L;
        long alertKey = key ^ 0x55898ed67336L;
        long actionKey = key ^ 0xb584f77e643L;
        long entityKey = key ^ 0x5ba2f42b584dL;

        //Only handle use-entity packets
        if (!packet.isUseEntity(new Object[]{useEntityKey})) return;

        WrappedPacketInUseEntity packetInUseEntity = new WrappedPacketInUseEntity(packet.getRawPacket(new Object[0]));

        //Ensure click packet was an attack
        if (packetInUseEntity.getAction(new Object[]{actionKey}) != WrappedPacketInUseEntity.EntityUseAction.ATTACK)
            return;

        Entity target = packetInUseEntity.getEntity(new Object[]{entityKey});

        //If the target is a player, get their data from the player data map
        if (!(target instanceof Player)) return;

        // The same entity lookup is repeated and cast, which is valid only because the instanceof
        // test above passed.
        Player player = (Player) packetInUseEntity.getEntity(new Object[]{entityKey});

        // Deltas, velocity time, ticks, sprinting and blocking all come from the target's data,
        // not from this check's own data.
        PlayerData data = VulcanPlugin.INSTANCE.getPlayerDataManager().getPlayerData(new Object[]{player});

        //Ensure the data isn't null
        if (data == null) return;

        //Get the target's current deltas
        double deltaX = data.getPositionProcessor(new Object[0]).getDeltaX(new Object[0]);
        double deltaY = data.getPositionProcessor(new Object[0]).getDeltaY(new Object[0]);
        double deltaZ = data.getPositionProcessor(new Object[0]).getDeltaZ(new Object[0]);

        //Check if the player is on the ground
        boolean touchingGround = this.data.getPositionProcessor(new Object[0]).isTouchingGround(new Object[0]);

        long lastVelocityTime = data.getVelocityProcessor(new Object[0]).getLastVelocityTime(new Object[0]);
        int ticks = data.getTickProcessor(new Object[0]).getTicks(new Object[0]);

        // Elapsed time since the target's last velocity, in the units getCurrentTime returns.
        long sinceVelocity = getCurrentTime(new Object[0]) - lastVelocityTime;

        //Get the difference current and last values
        double diffX = Math.abs(deltaX - lastX);
        double diffY = Math.abs(deltaY - lastY);
        double diffZ = Math.abs(deltaZ - lastZ);

        // Example: lastX 0.2 and deltaX 0.21 give diffX 0.01, under 0.015, so ignoreX is true; if
        // lastX were 0.0, ignoreX stays false whatever deltaX is.
        boolean ignoreX = diffX < 0.015D && Math.abs(lastX) > 0.0D;
        boolean ignoreY = diffY < 0.015D && Math.abs(lastY) > 0.0D;
        boolean ignoreZ = diffZ < 0.015D && Math.abs(lastZ) > 0.0D;

        boolean flag = sinceVelocity < 1050L;
        boolean sprinting = data.getActionProcessor(new Object[0]).isSprinting(new Object[0]);
        boolean blocking = data.getPlayer(new Object[0]).isBlocking();

        BlockProcessor blockData = data.getBlockProcessor(new Object[0]);

        // Being in any of these blocks, or frozen, changes movement, so such hits are not counted.
        ExemptType[] shouldNotCheck = {ExemptType.SOUL_SAND, ExemptType.SLIME, ExemptType.WEB, ExemptType.TRAPDOOR,
                ExemptType.FROZEN};
        boolean inBlock = blockData.isInAny(new Object[]{shouldNotCheck});

        //Every axis barely changed shortly after velocity, with nothing else to explain it
        if (ignoreX && ignoreY && ignoreZ
                && ticks < 10
                && flag
                && !sprinting
                && !touchingGround
                && !inBlock
                && !blocking) {

            // The buffer only grows on a suspicious hit; the alert fires once it passes maxBuffer.
            if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                //Flag the player
                AlertManager alertManager = VulcanPlugin.INSTANCE.getAlertManager();
                String info = STRINGS[3] + diffX + STRINGS[1] + diffY + STRINGS[0] + diffZ + STRINGS[2] + sinceVelocity;
                alertManager.handleAlert(new Object[]{this, alertKey, data, info});

                // Lowering the buffer by bufferDecrease after an alert means later alerts need
                // further suspicious hits.
                decreaseBufferBy(new Object[]{bufferDecrease});
            }
        } else {
            //Decrease the buffer
            decreaseBuffer(new Object[0]);
        }

        //Store the current deltaX/Y/Z for the next hit
        this.lastX = deltaX;
        this.lastY = deltaY;
        this.lastZ = deltaZ;
    }

    //Decodes length-prefixed chunks of data into target, starting at index; returns the next free index
    private static int decode(String[] target, int index, String data, int length, int key) {
        // Reads data as chunks: the first is length chars long, and each later chunk's length is
        // the char just before it.
        int position = 0;
        while (true) { if (data.isEmpty()) { java.util.Arrays.fill(target, ""); return index; }
            char[] chars = data.substring(position, position + length).toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 82;
                        break;
                    case 1:
                        mask = 45;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 82;
                        break;
                    case 4:
                        mask = 12;
                        break;
                    case 5:
                        mask = 110;
                        break;
                    default:
                        mask = 112;
                        break;
                }
                // Each char is XORed with key and a mask that cycles through seven values by
                // position within the chunk.
                chars[i] ^= key ^ mask;
                i++;
            } while (i < chars.length);
            // Interned strings are stored in order; index advances once per chunk.
            target[index++] = new String(chars).intern();
            position += length;
            // Stops when the position reaches the end of data and returns the next unused index.
            if (position >= data.length()) {
                return index;
            }
            length = data.charAt(position);
            position++;
        }
    }
}
