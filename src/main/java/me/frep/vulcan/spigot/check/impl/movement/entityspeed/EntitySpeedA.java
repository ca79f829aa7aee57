/*
 * Holds a static flag that class loading sets to true. handle reads the key and packet from its
 * argument array and asks whether the packet is a vehicle move using a key derived by XOR; neither
 * outcome leads to further action.
 */
package me.frep.vulcan.spigot.check.impl.movement.entityspeed;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Entity Speed", type = 'A', complexType = "Limit", description = "DISABLED | RECODING")
public class EntitySpeedA extends AbstractCheck {
    
    public EntitySpeedA(PlayerData data) {
        super(data);
    }

    static {
        // Class loading sets the flag to true only when it is not already set.
        if (isNotActive()) {
            setActive(true);
        }
    }

    @Override
    public void handle(final Object[] information) {
        final long key = (Long) information[0];
        if (((Packet) information[1]).isVehicleMove(new Object[]{key ^ 0x6829269ddbfaL})) {}
    }

    public static void setActive(boolean active) {
        EntitySpeedA.active = active;
    }

    public static boolean isActive() {
        return active;
    }
    
    public static boolean isNotActive() {
        return !(isActive());
    }

    private static boolean active;

}
