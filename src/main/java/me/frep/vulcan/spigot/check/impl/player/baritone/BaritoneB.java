package me.frep.vulcan.spigot.check.impl.player.baritone;

import io.github.retrooper.packetevents.packetwrappers.play.in.blockdig.WrappedPacketInBlockDig;

import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Baritone", type = 'B', complexType = "Large Rotation", experimental = true, description = "Checks for Baritone like rotations.")
public class BaritoneB extends AbstractCheck {
    private int streak;

    public BaritoneB(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final Object[] args) {
        final long key = (Long) args[0];
        final Packet packet = (Packet) args[1];
        final String[] _str = decodedStrings;
        if (packet.isRotation(new Object[]{key ^ 0x6febed6b308eL}) && ++this.streak < 5) {
            final float yaw = data.getRotationProcessor(new Object[0]).getYaw(new Object[0]);
            final float pitch = data.getRotationProcessor(new Object[0]).getPitch(new Object[0]);
            final float yawDelta = data.getRotationProcessor(new Object[0]).getDeltaYaw(new Object[0]);
            if (yaw > 95.0f && pitch < 0.15 && Math.abs(yawDelta) < 70.0f) {
                if (this.increaseBuffer(new Object[]{key ^ 0x3f37240cecddL}) > maxBuffer) {
                    this.fail(new Object[]{_str[1] + pitch + _str[0] + yaw, key ^ 0x79cf5ff75a12L});
                }
            } else {
                this.decreaseBuffer(new Object[0]);
            }
        }
        else if (packet.isBlockDig(new Object[]{key ^ 0x577fa7edabafL})) {
            final WrappedPacketInBlockDig dig = new WrappedPacketInBlockDig(packet.getRawPacket(new Object[0]));
            if (key >= 0L && dig.getDigType(new Object[]{key ^ 0x65f3e5915089L}) == WrappedPacketInBlockDig.PlayerDigType.STOP_DESTROY_BLOCK) {
                this.streak = 0;
            }
        }
    }
    
    public static void setState(int version) { 
	    state = version;
	}
    
    public static int getState() {
	    return state;
	}
	public static int stateValue() { 
	    int currentState = getState(); 
	    if (currentState == 0) { return 0x48; }
	    return 0;
	}
	
	private static int state;
    private static final String[] decodedStrings;
    
    static {
        setState(0x48);
        final String[] _decoded = new String[2];
        int _ptr = 0;
        final String _enc = "";
        final int _len = "".length();
        int _cc = '\n';
        int _pos = -1;
        // the encoded text is a series of chunks, each preceded by its length character
        while (true) { if (_enc.isEmpty()) { java.util.Arrays.fill(_decoded, ""); break; }
            _pos++;
            final char[] _cbuf = _enc.substring(_pos, _pos + _cc).toCharArray();
            int _i = 0;
            do {
                _cbuf[_i] = (char)(_cbuf[_i] ^ 109 ^ ((_i % 7 == 0) ? 1 : ((_i % 7 == 1) ? '#' : ((_i % 7 == 2) ? '<' : ((_i % 7 == 3) ? ':' : ((_i % 7 == 4) ? '[' : ((_i % 7 == 5) ? '\u0002' : 15)))))));
                _i++;
            } while (_i < _cbuf.length);
            _decoded[_ptr++] = new String(_cbuf).intern();
            if ((_pos += _cc) >= _len) {
                break;
            }
            _cc = _enc.charAt(_pos);
        }
        decodedStrings = _decoded;
    }
    
    private static RuntimeException passThrough(final RuntimeException e) {
        return e;
    }
}
