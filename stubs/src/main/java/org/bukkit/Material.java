// Stand-in for the Bukkit server API (org.bukkit): only the members the plugin calls; the server stand-in (standin.StandInServer) implements it.
package org.bukkit;

/** Block and item types; the flag says whether a block of the type is solid (has a full collision box). */
public enum Material {
    AIR(false), STONE(true), GRASS_BLOCK(true), DIRT(true), COBBLESTONE(true), OAK_PLANKS(true), SAND(true), GLASS(true),
    WATER(false), LAVA(false), ICE(true), PACKED_ICE(true), BLUE_ICE(true), FROSTED_ICE(true),
    SLIME_BLOCK(true), HONEY_BLOCK(true), SOUL_SAND(true), FARMLAND(true), LADDER(false), VINE(false), SCAFFOLDING(false),
    COBWEB(false), LILY_PAD(false), WHITE_CARPET(false), SNOW(false), POWDER_SNOW(false), OAK_SLAB(true), OAK_STAIRS(true),
    OAK_FENCE(true), OAK_FENCE_GATE(true), COBBLESTONE_WALL(true), OAK_TRAPDOOR(true), OAK_DOOR(true), ANVIL(true),
    RED_BED(true), BELL(true), CAMPFIRE(true), CHAIN(true), END_ROD(true), LECTERN(true), PISTON(true), SHULKER_BOX(true),
    TURTLE_EGG(true), KELP(false), SEAGRASS(false), BUBBLE_COLUMN(false), SWEET_BERRY_BUSH(false), TORCH(false),
    DIAMOND_SWORD(false), IRON_SWORD(false), STONE_SWORD(false), WOODEN_SWORD(false), GOLDEN_SWORD(false), BOW(false),
    SHIELD(false), ELYTRA(false), FIREWORK_ROCKET(false), ENDER_PEARL(false), FISHING_ROD(false), WATER_BUCKET(false),
    TRIDENT(false), APPLE(false);

    private final boolean solid;

    Material(final boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
