package me.frep.vulcan.spigot.check.impl.movement.speed;

import me.frep.vulcan.spigot.ExemptType;
import me.frep.vulcan.spigot.Packet;
import me.frep.vulcan.spigot.PlayerData;
import me.frep.vulcan.spigot.check.AbstractCheck;
import me.frep.vulcan.spigot.check.api.CheckInfo;

@CheckInfo(name = "Speed", type = 'A', complexType = "Friction", description = "Invalid friction.")
public class SpeedA extends AbstractCheck
{
    private static final String[] strings;

    public SpeedA(final PlayerData playerData) {
        super(playerData);
    }

    @Override
    public void handle(final Object[] array)
    {
        long longValue = (Long) array[0];
        Packet packet = (Packet) array[1];
        long positionKey = longValue ^ 0x2a8d82cf3bbeL;
        long bufferKey = longValue ^ 0x3f37240cecddL;
        long failKey = longValue ^ 0x79cf5ff75a12L;
        int branchFlag = SpeedC.getState();
        SpeedA check;
        ready: {
            boolean skip;
            evaluated: {
                RuntimeException first;
                RuntimeException second;
                failed: {
                    try {
                        skip = packet.isPosition(new Object[]{positionKey});
                        if (branchFlag != 0) {
                            break evaluated;
                        }
                        if (!skip) {
                            return;
                        }
                    } catch (RuntimeException caught) {
                        try {
                            throw passThrough(caught);
                        } catch (RuntimeException rethrown) {
                            first = rethrown;
                            break failed;
                        }
                    }
                    try {
                        try {
                            check = this;
                            if (branchFlag != 0) {
                                break ready;
                            }
                        } catch (RuntimeException caught) {
                            first = caught;
                            break failed;
                        }
                        skip = check.shouldSkip(new Object[0]);
                        break evaluated;
                    } catch (RuntimeException caught) {
                        second = caught;
                        throw passThrough(second);
                    }
                }
                try {
                    throw passThrough(first);
                } catch (RuntimeException caught) {
                    second = caught;
                }
                throw passThrough(second);
            }
            if (skip) {
                return;
            }
            check = this;
        }
        double deltaXZ = check.data.getPositionProcessor(new Object[0]).getDeltaXZ(new Object[0]);
        double lastDeltaXZ = data.getPositionProcessor(new Object[0]).getLastDeltaXZ(new Object[0]);
        boolean sprinting = data.getActionProcessor(new Object[0]).isSprinting(new Object[0]);
        double predicted;
        double factor;
        try {
            predicted = lastDeltaXZ;
            if (longValue >= 0L) {
                factor = 0.9100000262260437;
                if (branchFlag == 0) {
                    predicted *= factor;
                    factor = sprinting ? 0.026 : 0.02;
                }
            } else {
                factor = sprinting ? 0.026 : 0.02;
            }
        } catch (RuntimeException e) {
            try {
                throw passThrough(e);
            } catch (RuntimeException rethrown) {
                throw passThrough(rethrown);
            }
        }
        double difference = deltaXZ - (predicted + factor);
        int airTicks = data.getPositionProcessor(new Object[0]).getAirTicks(new Object[0]);
        int iceState;
        try {
            iceState = data.getPositionProcessor(new Object[0]).getSinceIceTicks(new Object[0]);
            int threshold = branchFlag;
            if (longValue >= 0L) {
                if (threshold == 0) {
                    threshold = 15;
                    iceState = iceState < threshold ? 1 : 0;
                }
            } else {
                iceState = iceState < threshold ? 1 : 0;
            }
        } catch (RuntimeException e) {
            try {
                throw passThrough(e);
            } catch (RuntimeException rethrown) {
                throw passThrough(rethrown);
            }
        }
        int nearIce = iceState;
        int velocityState;
        try {
            velocityState = data.getVelocityProcessor(new Object[0]).getTicksSinceVelocity(new Object[0]);
            int threshold = branchFlag;
            if (longValue > 0L) {
                if (threshold == 0) {
                    threshold = 8;
                    velocityState = velocityState < threshold ? 1 : 0;
                }
            } else {
                velocityState = velocityState < threshold ? 1 : 0;
            }
        } catch (RuntimeException e) {
            try {
                throw passThrough(e);
            } catch (RuntimeException rethrown) {
                throw passThrough(rethrown);
            }
        }
        int recentVelocity = velocityState;
        ExemptType[] exemptTypes = {ExemptType.FLIGHT, ExemptType.ILLEGAL_BLOCK, ExemptType.GLIDING, ExemptType.CREATIVE,
                ExemptType.DOLPHINS_GRACE, ExemptType.WEB, ExemptType.VEHICLE, ExemptType.DEPTH_STRIDER, ExemptType.VOID,
                ExemptType.TELEPORT, ExemptType.WORLD_CHANGE, ExemptType.JOINED, ExemptType.ELYTRA,
                ExemptType.ENTITY_COLLISION, ExemptType.ANVIL, ExemptType.SPECTATOR, ExemptType.CLIMBABLE, ExemptType.LIQUID,
                ExemptType.VIAVERSION_SNOW, ExemptType.FENCE_GATE, ExemptType.FROZEN, ExemptType.ENDER_PEARL};
        int exempt = isExempt(new Object[]{exemptTypes}) ? 1 : 0;
        int state;
        int flag;
        RuntimeException error;
        airChecked: {
            velocityLoaded: {
                RuntimeException pending;
                try {
                    state = airTicks;
                    flag = branchFlag;
                    if (longValue < 0L) {
                        break airChecked;
                    }
                    if (flag != 0) {
                        break velocityLoaded;
                    }
                    if (state <= 2) {
                        return;
                    }
                } catch (RuntimeException caught) {
                    try {
                        throw passThrough(caught);
                    } catch (RuntimeException rethrown) {
                        pending = rethrown;
                        throw passThrough(pending);
                    }
                }
                try {
                    state = recentVelocity;
                    break velocityLoaded;
                } catch (RuntimeException caught) {
                    pending = caught;
                }
                throw passThrough(pending);
            }
            try {
                flag = branchFlag;
            } catch (RuntimeException caught) {
                error = caught;
                throw passThrough(error);
            }
        }
        RuntimeException pending;
        exemptChecked: {
            try {
                if (longValue <= 0L) {
                    break exemptChecked;
                }
                if (flag == 0) {
                    if (state != 0) {
                        return;
                    }
                    state = exempt;
                }
            } catch (RuntimeException caught) {
                error = caught;
                throw passThrough(error);
            }
            try {
                flag = branchFlag;
            } catch (RuntimeException caught) {
                pending = caught;
                throw passThrough(pending);
            }
        }
        RuntimeException deferred;
        RuntimeException finalError;
        deferredFailure: {
            iceChecked: {
                try {
                    if (longValue <= 0L) {
                        break iceChecked;
                    }
                    if (flag == 0) {
                        if (state != 0) {
                            return;
                        }
                        state = nearIce;
                    }
                } catch (RuntimeException caught) {
                    pending = caught;
                    throw passThrough(pending);
                }
                try {
                    flag = branchFlag;
                } catch (RuntimeException caught) {
                    deferred = caught;
                    break deferredFailure;
                }
            }
            RuntimeException stageError;
            RuntimeException stageFinal;
            stageFailure: {
                speedLoaded: {
                    speedChecked: {
                        try {
                            if (longValue <= 0L) {
                                break speedLoaded;
                            }
                            if (flag != 0) {
                                break speedChecked;
                            }
                            if (state != 0) {
                                return;
                            }
                        } catch (RuntimeException caught) {
                            deferred = caught;
                            break deferredFailure;
                        }
                        try {
                            state = deltaXZ > 0.22 ? 1 : deltaXZ == 0.22 ? 0 : -1;
                        } catch (RuntimeException caught) {
                            finalError = caught;
                            throw passThrough(finalError);
                        }
                    }
                    try {
                        flag = branchFlag;
                    } catch (RuntimeException caught) {
                        stageError = caught;
                        break stageFailure;
                    }
                }
                RuntimeException nestedError;
                RuntimeException nestedFinal;
                nestedFailure: {
                    RuntimeException innerError;
                    innerFailure: {
                        differenceLoaded: {
                            differenceChecked: {
                                try {
                                    if (longValue < 0L) {
                                        break differenceLoaded;
                                    }
                                    if (flag != 0) {
                                        break differenceChecked;
                                    }
                                    if (state <= 0) {
                                        return;
                                    }
                                } catch (RuntimeException caught) {
                                    stageError = caught;
                                    break stageFailure;
                                }
                                try {
                                    state = difference > 1e-05 ? 1 : difference == 1e-05 ? 0 : -1;
                                } catch (RuntimeException caught) {
                                    stageFinal = caught;
                                    throw passThrough(stageFinal);
                                }
                            }
                            try {
                                flag = branchFlag;
                            } catch (RuntimeException caught) {
                                innerError = caught;
                                break innerFailure;
                            }
                        }
                        RuntimeException lastError;
                        decay: {
                            SpeedA self;
                            flagging: {
                                bufferChecked: {
                                    try {
                                        if (flag != 0) {
                                            break bufferChecked;
                                        }
                                        if (state <= 0) {
                                            break decay;
                                        }
                                    } catch (RuntimeException caught) {
                                        innerError = caught;
                                        break innerFailure;
                                    }
                                    try {
                                        try {
                                            self = this;
                                            if (longValue <= 0L || branchFlag != 0) {
                                                break flagging;
                                            }
                                        } catch (RuntimeException caught) {
                                            nestedError = caught;
                                            break nestedFailure;
                                        }
                                        double buffer = self.increaseBuffer(new Object[]{bufferKey});
                                        double bufferLimit = maxBuffer;
                                        state = buffer > bufferLimit ? 1 : buffer == bufferLimit ? 0 : -1;
                                    } catch (RuntimeException caught) {
                                        nestedFinal = caught;
                                        throw passThrough(nestedFinal);
                                    }
                                }
                                if (state <= 0) {
                                    return;
                                }
                                self = this;
                            }
                            try {
                                String info = strings[1] + difference + strings[0] + airTicks + strings[2] + deltaXZ;
                                Object[] failArgs = new Object[2];
                                failArgs[1] = failKey;
                                failArgs[0] = info;
                                self.fail(failArgs);
                                if (longValue < 0L || branchFlag == 0) {
                                    return;
                                }
                            } catch (RuntimeException caught) {
                                lastError = caught;
                                throw passThrough(lastError);
                            }
                        }
                        try {
                            decreaseBuffer(new Object[0]);
                            return;
                        } catch (RuntimeException caught) {
                            lastError = caught;
                        }
                        throw passThrough(lastError);
                    }
                    try {
                        throw passThrough(innerError);
                    } catch (RuntimeException caught) {
                        nestedError = caught;
                    }
                }
                try {
                    throw passThrough(nestedError);
                } catch (RuntimeException caught) {
                    nestedFinal = caught;
                }
                throw passThrough(nestedFinal);
            }
            try {
                throw passThrough(stageError);
            } catch (RuntimeException caught) {
                stageFinal = caught;
            }
            throw passThrough(stageFinal);
        }
        try {
            throw passThrough(deferred);
        } catch (RuntimeException caught) {
            finalError = caught;
        }
        throw passThrough(finalError);
    }

    // Returns the given exception unchanged so that it can be rethrown.
    private static RuntimeException passThrough(final RuntimeException ex) {
        return ex;
    }

    // Decodes the message fragments used in the flag details.
    static {
        String[] decoded = new String[3];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0007';
        int offset = -1;
        decode: while (true) { if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); strings = decoded; break; }
            offset++;
            char[] chunk = encoded.substring(offset, offset + chunkLength).toCharArray();
            int chunkSize = chunk.length;
            int pos = 0;
            int end = chunkSize;
            char[] buffer = chunk;
            int salt = 2;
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
                                xorKey = 102;
                                break;
                            case 1:
                                xorKey = 103;
                                break;
                            case 2:
                                xorKey = 115;
                                break;
                            case 3:
                                xorKey = 82;
                                break;
                            case 4:
                                xorKey = 75;
                                break;
                            case 5:
                                xorKey = 30;
                                break;
                            default:
                                xorKey = 40;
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
