// Stand-in for the Bukkit server API (org.bukkit): only the members the plugin calls; the server stand-in (standin.StandInServer) implements it.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.CommandSender;
import org.bukkit.GameMode;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

public interface Player extends Entity, CommandSender {

    String getName();

    ItemStack getItemInHand();

    boolean isBlocking();

    boolean isSleeping();

    int getFoodLevel();

    double getHealth();

    boolean isDead();

    GameMode getGameMode();

    boolean isFlying();

    boolean getAllowFlight();

    boolean isGliding();

    boolean isSwimming();

    PlayerInventory getInventory();

    AttributeInstance getAttribute(Attribute attribute);

    Collection<PotionEffect> getActivePotionEffects();
}
