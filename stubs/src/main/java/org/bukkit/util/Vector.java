// Stand-in for the Bukkit server API (org.bukkit): only the members the plugin calls; the server stand-in (standin.StandInServer) implements it.
package org.bukkit.util;

public class Vector {

    /**
     * Final fields: Bukkit's Vector is mutable and has setters.
     */
    private final double x;
    private final double y;
    private final double z;

    public Vector(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** The angle between the two vectors, in radians. */
    public float angle(final Vector other) {
        final double lengths = Math.sqrt(x * x + y * y + z * z) * Math.sqrt(other.x * other.x + other.y * other.y + other.z * other.z);
        final double cos = (x * other.x + y * other.y + z * other.z) / lengths;
        return (float) Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
    }
}
