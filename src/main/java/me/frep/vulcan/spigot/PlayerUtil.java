package me.frep.vulcan.spigot;

import io.github.retrooper.packetevents.PacketEvents;
import io.github.retrooper.packetevents.utils.player.ClientVersion;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Values derived from the player. */
public final class PlayerUtil {

    /** Horizontal blocks per tick a sprint-jumping player reaches in the air. */
    private static final float AIR_BASE_SPEED = 0.36F;

    private PlayerUtil() {
    }

    /** [0] Player, [1] key, [2] base (optional): the base speed, 20 % more per Speed level. */
    public static double getBaseSpeed(final Object... args) {
        // Only a third argument overrides the 0.36 air speed.
        final float base = args.length > 2 ? ((Number) args[2]).floatValue() : AIR_BASE_SPEED;
        // With Speed II on the air base, the result is 0.36 * (1 + 0.2 * 2) ≈ 0.504.
        return base * (1.0 + 0.2 * getAmplifier((Player) args[0], PotionEffectType.SPEED));
    }

    /** [0] key, [1] Player: the client's version, UNRESOLVED when unknown. */
    public static ClientVersion getClientVersion(final Object... args) {
        // Fewer than two arguments give UNRESOLVED without asking the library.
        return args.length < 2 ? ClientVersion.UNRESOLVED : PacketEvents.get().getPlayerUtils().getClientVersion((Player) args[1]);
    }

    /** [0] key, [1] Player: Jump Boost level, 0 without the effect. */
    public static int getJumpBoostAmplifier(final Object... args) {
        return getAmplifier((Player) args[1], PotionEffectType.JUMP);
    }

    /** [0] key, [1] Player. */
    public static boolean isGliding(final Object... args) {
        return ((Player) args[1]).isGliding();
    }

    /** The level of the effect (amplifier + 1), 0 without it. */
    public static int getAmplifier(final Player player, final PotionEffectType type) {
        for (final PotionEffect effect : player.getActivePotionEffects()) {
            if (effect.getType() == type) {
                // Bukkit amplifiers start at 0 for level I, hence the + 1. The first matching
                // effect is returned.
                return effect.getAmplifier() + 1;
            }
        }
        return 0;
    }
}
