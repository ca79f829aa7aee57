package me.frep.vulcan.spigot.check.impl.combat.aim;

import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Aim", type = 'T', complexType = "GCD Flaw", experimental = true, description = "GCD bypass.")
public class AimT extends AbstractCheck {

    public AimT(PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(Object[] args) {
        final long key = (long) args[0];
        final Packet packet = (Packet) args[1];
        final long rotationKey = key ^ 0x6febed6b308eL;
        if (packet.isRotation(new Object[]{rotationKey})) {
            data.getRotationProcessor(new Object[0]).getDeltaYaw(new Object[0]);
            data.getRotationProcessor(new Object[0]).getDeltaPitch(new Object[0]);
        }
    }
    private static int[] cache;

    static {
        if (AimT.getCache() != null) {
            AimT.setCache(new int[1]);
        }
    }
    public static void setCache(int[] cache) {
        AimT.cache = cache;
    }
    public static int[] getCache() {
        return AimT.cache;
    }
}
