package me.frep.vulcan.spigot.check.impl.player.blink;

import io.github.retrooper.packetevents.packetwrappers.play.in.transaction.WrappedPacketInTransaction;

import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Blink", type = 'A', complexType = "Transaction", experimental = false, description = "Sending Transaction Packets without Flying packets.")
public class BlinkA extends AbstractCheck {
    public BlinkA(final PlayerData check) {
        super(check);
    }

    @Override
    public void handle(final Object[] objects) {
        final long _key = (Long) objects[0];
        final Packet _data = (Packet) objects[1];
        final long _sub60 = _key ^ 0x3f37240cecddL;
        final long _sub50 = _key ^ 0x23ae6c2d3ca1L;
        // the upper 16 bits and the lower 48 bits are passed separately
        final int _sub10 = (int) (_sub50 >>> 48);
        final long _flyingKey = _sub50 << 16 >>> 16;
        final long _sub70 = _key ^ 0x79cf5ff75a12L;
        final long _sub30 = _key ^ 0x3fb2a31b3877L;
        
        if (_data.isTransaction(new Object[]{_sub30})) {
            final WrappedPacketInTransaction transaction = new WrappedPacketInTransaction(_data.getRawPacket(new Object[0]));
            final int _expectedId = data.getConnectionProcessor(new Object[0]).getTransactionId(new Object[0]);
            final int _id = transaction.getActionNumber(new Object[0]);
            if (_id != _expectedId) {
                return;
            }
            
            final int _ping = data.getConnectionProcessor(new Object[0]).getPing(new Object[0]);
            final boolean _exempt = isExempt(new Object[]{new ExemptType[]{ExemptType.JOINED, ExemptType.DEAD, ExemptType.SPECTATOR,
                    ExemptType.RESPAWN, ExemptType.WORLD_CHANGE, ExemptType.CREATIVE}});
            final double _max = isExempt(new Object[]{new ExemptType[]{ExemptType.SERVER_VERSION, ExemptType.CLIENT_VERSION}}) ? 1040.0 : 300.0;
            
            if (_ping > _max && !_exempt) {
                if (increaseBuffer(new Object[]{_sub60}) > maxBuffer) {
                    final Object[] _args = new Object[2];
                    _args[0] = _transactionPrefix + _ping;
                    _args[1] = _sub70;
                    fail(_args);
                }
            } else {
                decreaseBuffer(new Object[0]);
            }
            return;
        }
        if (_data.isFlying(new Object[]{(int) (char) _sub10, _flyingKey})) {
            resetBuffer(new Object[0]);
        }
    }
    
    private static final String _transactionPrefix; 
	public static void setState(int[] version) { 
	    state = version;
	}
	public static int[] getState() {
	    return state;
	}
	private static int[] state;
	
    static { 
    	if (getState() != null) {
            setState(new int[3]);
        }
        final char[] _chars = "".toCharArray();
        int _i = 0;
        if (_chars.length > 0) do {
            _chars[_i] = (char)(_chars[_i] ^ 48 ^ ((_i % 7 == 0) ? 106 : ((_i % 7 == 1) ? 52 : ((_i % 7 == 2) ? 108 : ((_i % 7 == 3) ? 114 : ((_i % 7 == 4) ? 124 : ((_i % 7 == 5) ? 52 : 86)))))));
            _i++;
        } while (_i < _chars.length);
        _transactionPrefix = new String(_chars).intern();
    }
    
    private static RuntimeException passThrough(final RuntimeException b) {
        return b;
    }
}
