/*
 * Flags a player whose ping is too high when the client answers the transaction the server
 * currently expects. Each high-ping reply raises a buffer and reports the ping once the buffer
 * passes maxBuffer. Low ping or an exempt state lowers the buffer, and any flying packet resets
 * it, so only replies with no flying packets in between keep adding up. Each key handed to the
 * packet and base-class calls is the incoming key XORed with a fixed constant.
 */
package me.frep.vulcan.spigot.check.impl.player.blink;

import io.github.retrooper.packetevents.packetwrappers.play.in.transaction.WrappedPacketInTransaction;

import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Blink", type = 'A', complexType = "Transaction", experimental = false, description = "Sending Transaction Packets without Flying packets.")
public class BlinkA extends AbstractCheck {
    public BlinkA(final PlayerData data) {
        super(data);
    }

    @Override
    public void handle(final Object[] args) {
        final long key = (Long) args[0];
        final Packet packet = (Packet) args[1];
        final long bufferKey = key ^ 0x3f37240cecddL;
        final long flyingKey = key ^ 0x23ae6c2d3ca1L;
        // the upper 16 bits and the lower 48 bits are passed separately
        final int flyingKeyHigh = (int) (flyingKey >>> 48);
        // Shifting left then right by 16 clears the top 16 bits, so a flyingKey of
        // 0x0001000000000002 gives a high part of 1 and a low part of 2.
        final long flyingKeyLow = flyingKey << 16 >>> 16;
        final long failKey = key ^ 0x79cf5ff75a12L;
        final long transactionKey = key ^ 0x3fb2a31b3877L;
        
        if (packet.isTransaction(new Object[]{transactionKey})) {
            final WrappedPacketInTransaction transaction = new WrappedPacketInTransaction(packet.getRawPacket(new Object[0]));
            final int _expectedId = data.getConnectionProcessor(new Object[0]).getTransactionId(new Object[0]);
            final int _id = transaction.getActionNumber(new Object[0]);
            // Replies to any other id are ignored and leave the buffer unchanged.
            if (_id != _expectedId) {
                return;
            }
            
            final int _ping = data.getConnectionProcessor(new Object[0]).getPing(new Object[0]);
            final boolean _exempt = isExempt(new Object[]{new ExemptType[]{ExemptType.JOINED, ExemptType.DEAD, ExemptType.SPECTATOR,
                    ExemptType.RESPAWN, ExemptType.WORLD_CHANGE, ExemptType.CREATIVE}});
            // The limit is 1040 when a version exemption applies and 300 otherwise, so a ping of
            // 400 counts only in the second case.
            final double _max = isExempt(new Object[]{new ExemptType[]{ExemptType.SERVER_VERSION, ExemptType.CLIENT_VERSION}}) ? 1040.0 : 300.0;
            
            // An exempt player still takes the else branch, which lowers the buffer.
            if (_ping > _max && !_exempt) {
                if (increaseBuffer(new Object[]{bufferKey}) > maxBuffer) {
                    final Object[] _args = new Object[2];
                    _args[0] = _transactionPrefix + _ping;
                    _args[1] = failKey;
                    fail(_args);
                }
            } else {
                decreaseBuffer(new Object[0]);
            }
            // Returning here keeps a transaction packet from also being tested as a flying packet.
            return;
        }
        // The char cast keeps only 16 bits of the high part.
        if (packet.isFlying(new Object[]{(int) (char) flyingKeyHigh, flyingKeyLow})) {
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
