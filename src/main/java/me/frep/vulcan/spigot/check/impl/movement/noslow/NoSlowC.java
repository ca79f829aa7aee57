package me.frep.vulcan.spigot.check.impl.movement.noslow;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.PlayerUtil;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

import org.bukkit.entity.Player;

@CheckInfo(name = "No Slow", type = 'C', complexType = "Web", experimental = false, description = "Moving too quickly in a web.")
public class NoSlowC extends AbstractCheck
{
    private static AbstractCheck[] checks;
    private static final String[] strings;

    public NoSlowC(final PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(final Object[] objects)
    {
        long longValue = (Long) objects[0];
        Packet packet = (Packet) objects[1];
        long positionKey = longValue ^ 0x2a8d82cf3bbeL;
        long bufferKey = longValue ^ 0x3f37240cecddL;
        long speedKey = longValue ^ 0x42e0b120637eL;
        long failKey = longValue ^ 0x79cf5ff75a12L;
        AbstractCheck[] checks = getChecks();
        if (packet.isPosition(new Object[]{positionKey})) {
            double deltaXZ = data.getPositionProcessor(new Object[0]).getDeltaXZ(new Object[0]);
            Player player = data.getPlayer(new Object[0]);
            Object[] speedArgs = new Object[3];
            speedArgs[2] = 0.09F;
            speedArgs[1] = speedKey;
            speedArgs[0] = player;
            double limit = PlayerUtil.getBaseSpeed(speedArgs);
            int inWeb = data.getPositionProcessor(new Object[0]).isInWeb(new Object[0]) ? 1 : 0;
            ExemptType[] exemptTypes = {ExemptType.FLIGHT, ExemptType.CREATIVE, ExemptType.VELOCITY};
            int exempt = isExempt(new Object[]{exemptTypes}) ? 1 : 0;
            // 1 when the player is in a web and moves faster than the limit, otherwise 0
            int flagState;
            decided: {
                notFlagged: {
                    AbstractCheck[] loadedChecks;
                    RuntimeException failure;
                    checksLoaded: {
                        compared: {
                            RuntimeException inner;
                            try {
                                flagState = inWeb;
                                loadedChecks = checks;
                                if (longValue <= 0L) {
                                    break checksLoaded;
                                }
                                if (loadedChecks != null) {
                                    break compared;
                                }
                                if (flagState == 0) {
                                    break notFlagged;
                                }
                            } catch (RuntimeException caught) {
                                try {
                                    throw passThrough(caught);
                                } catch (RuntimeException rethrown) {
                                    inner = rethrown;
                                    throw passThrough(inner);
                                }
                            }
                            try {
                                flagState = deltaXZ > limit ? 1 : deltaXZ == limit ? 0 : -1;
                                break compared;
                            } catch (RuntimeException caught) {
                                inner = caught;
                            }
                            throw passThrough(inner);
                        }
                        try {
                            loadedChecks = checks;
                        } catch (RuntimeException caught) {
                            failure = caught;
                            throw passThrough(failure);
                        }
                    }
                    try {
                        if (loadedChecks != null) {
                            break decided;
                        }
                        if (flagState <= 0) {
                            break notFlagged;
                        }
                        flagState = 1;
                        break decided;
                    } catch (RuntimeException caught) {
                        failure = caught;
                    }
                    throw passThrough(failure);
                }
                flagState = 0;
            }
            int flagged = flagState;
            RuntimeException error;
            decay: {
                RuntimeException pending;
                RuntimeException last;
                pendingFailure: {
                    RuntimeException first;
                    firstFailure: {
                        int state;
                        AbstractCheck[] loadedChecks;
                        stateLoaded: {
                            try {
                                state = flagged;
                                loadedChecks = checks;
                                if (longValue <= 0L) {
                                    break stateLoaded;
                                }
                                if (loadedChecks == null) {
                                    if (state == 0) {
                                        break decay;
                                    }
                                    state = exempt;
                                }
                            } catch (RuntimeException caught) {
                                throw passThrough(caught);
                            }
                            try {
                                loadedChecks = checks;
                            } catch (RuntimeException caught) {
                                first = caught;
                                break firstFailure;
                            }
                        }
                        NoSlowC check;
                        Object[] failArgs;
                        argsBuilt: {
                            bufferChecked: {
                                exemptChecked: {
                                    try {
                                        if (loadedChecks != null) {
                                            break exemptChecked;
                                        }
                                        if (state != 0) {
                                            break decay;
                                        }
                                    } catch (RuntimeException caught) {
                                        first = caught;
                                        break firstFailure;
                                    }
                                    try {
                                        try {
                                            check = this;
                                            failArgs = checks;
                                            if (longValue < 0L) {
                                                break argsBuilt;
                                            }
                                            if (failArgs != null) {
                                                break bufferChecked;
                                            }
                                        } catch (RuntimeException caught) {
                                            pending = caught;
                                            break pendingFailure;
                                        }
                                        double buffer = check.increaseBuffer(new Object[]{bufferKey});
                                        double bufferLimit = maxBuffer;
                                        state = buffer > bufferLimit ? 1 : buffer == bufferLimit ? 0 : -1;
                                    } catch (RuntimeException caught) {
                                        last = caught;
                                        throw passThrough(last);
                                    }
                                }
                                if (state <= 0) {
                                    return;
                                }
                                check = this;
                            }
                            try {
                                String info = strings[1] + deltaXZ + strings[0] + limit;
                                Object[] args = new Object[2];
                                args[1] = failKey;
                                failArgs = args;
                                args[0] = info;
                            } catch (RuntimeException caught) {
                                error = caught;
                                throw passThrough(error);
                            }
                        }
                        try {
                            check.fail(failArgs);
                            if (longValue >= 0L && checks != null) {
                                break decay;
                            }
                            return;
                        } catch (RuntimeException caught) {
                            error = caught;
                            throw passThrough(error);
                        }
                    }
                    try {
                        throw passThrough(first);
                    } catch (RuntimeException caught) {
                        pending = caught;
                    }
                }
                try {
                    throw passThrough(pending);
                } catch (RuntimeException caught) {
                    last = caught;
                }
                throw passThrough(last);
            }
            try {
                decreaseBuffer(new Object[0]);
                return;
            } catch (RuntimeException caught) {
                error = caught;
            }
            throw passThrough(error);
        }
    }

    public static void setChecks(final AbstractCheck[] checks) {
        NoSlowC.checks = checks;
    }

    public static AbstractCheck[] getChecks() {
        return NoSlowC.checks;
    }

    // Returns the given exception unchanged so that it can be rethrown.
    private static RuntimeException passThrough(final RuntimeException ex) {
        return ex;
    }

    // Decodes the message fragments used in the flag details.
    static {
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        setChecks(null);
        char chunkLength = '\u0005';
        int offset = -1;
        decode: while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); strings = decoded; break; }
            offset++;
            char[] chunk = encoded.substring(offset, offset + chunkLength).toCharArray();
            int chunkSize = chunk.length;
            int pos = 0;
            int end = chunkSize;
            char[] buffer = chunk;
            int salt = 35;
            int mode;
            if (chunkSize <= 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    int saltValue = salt;
                    char[] source = buffer;
                    int posValue = pos;
                    while (true) {
                        char[] target = source;
                        int targetPos = posValue;
                        int key = saltValue;
                        char original = source[posValue];
                        int xorKey;
                        switch (pos % 7) {
                            case 0:
                                xorKey = 27;
                                break;
                            case 1:
                                xorKey = 111;
                                break;
                            case 2:
                                xorKey = 56;
                                break;
                            case 3:
                                xorKey = 9;
                                break;
                            case 4:
                                xorKey = 82;
                                break;
                            case 5:
                                xorKey = 119;
                                break;
                            default:
                                xorKey = 83;
                                break;
                        }
                        target[targetPos] = (char) (original ^ (key ^ xorKey));
                        pos++;
                        if (salt != 0) {
                            break;
                        }
                        saltValue = salt;
                        source = buffer;
                        posValue = salt;
                    }
                    mode = 1;
                    continue;
                }
                int limitValue = end;
                char[] bufferRef = buffer;
                int saltRef = salt;
                end = limitValue;
                if (limitValue <= pos) {
                    String value = new String(buffer).intern();
                    int endRef = end;
                    decoded[index++] = value;
                    if ((offset += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(offset);
                        break;
                    }
                    strings = decoded;
                    break decode;
                }
                mode = 0;
            }
        }
    }
}
