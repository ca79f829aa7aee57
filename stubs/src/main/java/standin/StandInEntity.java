// Part of the server stand-in: the Minecraft server's part, reduced to what the plugin asks about.
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/** An entity the script spawns: it stands where it is put. */
public class StandInEntity implements Entity {

    private final int id;
    private final EntityType type;
    protected World world;
    protected double x;
    protected double y;
    protected double z;
    protected Entity vehicle;
    protected float fallDistance;

    public StandInEntity(final int id, final EntityType type, final World world, final double x, final double y, final double z) {
        this.id = id;
        this.type = type;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public int getEntityId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        // Built without yaw and pitch, even for a player; Bukkit's location carries the entity's
        // rotation.
        return new Location(world, x, y, z);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public float getFallDistance() {
        return fallDistance;
    }

    /** A boat the script spawns. */
    public static class StandInBoat extends StandInEntity implements Boat {

        public StandInBoat(final int id, final World world, final double x, final double y, final double z) {
            super(id, EntityType.BOAT, world, x, y, z);
        }
    }
}
