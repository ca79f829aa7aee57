// Stand-in for the packetevents library (io.github.retrooper.packetevents): only the members the plugin calls. Raw packets are maps of field name to value, filled by the server stand-in (standin.StandInServer).
package io.github.retrooper.packetevents.packettype;

public final class PacketType {

    private PacketType() {
    }

    public static final class Play {

        private Play() {
        }

        public static final class Client {
            public static final byte FLYING = 0, POSITION = 1, LOOK = 2, POSITION_LOOK = 3, USE_ENTITY = 4, ARM_ANIMATION = 5,
                    BLOCK_DIG = 6, BLOCK_PLACE = 7, VEHICLE_MOVE = 8, STEER_VEHICLE = 9, HELD_ITEM_SLOT = 10, ENTITY_ACTION = 11,
                    KEEP_ALIVE = 12, CLIENT_COMMAND = 13, TRANSACTION = 14, WINDOW_CLICK = 15, TAB_COMPLETE = 16, CLOSE_WINDOW = 17;

            private Client() {
            }
        }

        public static final class Server {
            public static final byte ENTITY_VELOCITY = 64, POSITION = 65, KEEP_ALIVE = 66, TRANSACTION = 67, CLOSE_WINDOW = 68, EXPLOSION = 69;

            private Server() {
            }
        }
    }
}
