// Stand-in for the Bukkit server API (org.bukkit): only the members the plugin calls; the server stand-in (standin.StandInServer) implements it.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

public class ItemStack {

    private final Material type;
    private final Map<Enchantment, Integer> enchantments = new EnumMap<>(Enchantment.class);

    public ItemStack(final Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public void addEnchantment(final Enchantment enchantment, final int level) {
        // Bukkit would reject an unfitting enchantment or level.
        enchantments.put(enchantment, level);
    }

    public int getEnchantmentLevel(final Enchantment enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }
}
