/*
 * Converts an LED animation to and from its byte layout. A play request is built from an
 * NLedAnimation and serialized by getData. A notification body is parsed by fromBytes into
 * animation and handed to the listeners as the LED state. For a write, only a failed status is
 * reported. handleNotifyResponse reports the status of an LED notify request, tagged with the LED
 * data source.
 */
package us.nortera.android.sdk.protocol.payload.writeonly.animation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;
import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * LED animation, written to play it and notified as the LED state. Layout, little-endian: id
 * (4), priority (1), repeat (1), sequence count (1), then per sequence the LED mask (4) and
 * keyframe count (1), then per keyframe type, r, g, b (1 each) and frames (2).
 */
public class NLedAnimationPacket extends DataPacket {
    private static final String TAG = NLedAnimationPacket.class.getSimpleName();

    public static final DataPacketFactory<NLedAnimationPacket> CREATOR = new DataPacketFactory<NLedAnimationPacket>() {
        @Override
        public NLedAnimationPacket readPacket(Die die, byte[] data) {
            NLedAnimationPacket packet = new NLedAnimationPacket();
            packet.fromBytes(die, data);
            return packet;
        }

        @Override
        public NLedAnimationPacket getInstance() {
            return new NLedAnimationPacket();
        }
    };

    private NLedAnimation animation;

    public NLedAnimationPacket() {
    }

    public NLedAnimationPacket(NLedAnimation animation) {
        this.animation = animation;
    }

    @Override
    public ByteBuffer fromBytes(Die die, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The id and the LED mask are read as signed ints, while counts and colour bytes are
        // masked to 0 to 255 and frames to 0 to 65535. A body shorter than its counts promise
        // makes a get throw BufferUnderflowException before animation is assigned.
        int id = buffer.getInt();
        int priority = buffer.get() & 0xFF;
        int repeat = buffer.get() & 0xFF;
        // The count byte sets the array size, so a count of 0 gives an animation with no sequences
        // and ends the parse after seven bytes.
        NLedSequence[] sequences = new NLedSequence[buffer.get() & 0xFF];
        for (int s = 0; s < sequences.length; s++) {
            int ledMask = buffer.getInt();
            NLedKeyframe[] keyframes = new NLedKeyframe[buffer.get() & 0xFF];
            for (int k = 0; k < keyframes.length; k++) {
                // Java evaluates arguments left to right, so the reads happen in wire order: four
                // single bytes, then the two-byte frames.
                keyframes[k] = new NLedKeyframe(buffer.get() & 0xFF, buffer.get() & 0xFF, buffer.get() & 0xFF,
                        buffer.get() & 0xFF, buffer.getShort() & 0xFFFF);
            }
            sequences[s] = new NLedSequence(ledMask, keyframes);
        }
        animation = new NLedAnimation(id, priority, repeat, sequences);
        return buffer;
    }

    @Override
    public ByteBuffer getData() {
        // The size is the 7 header bytes plus, for each sequence, 5 bytes and 6 per keyframe: one
        // sequence with two keyframes gives 7 + 5 + 12 = 24 bytes.
        int size = 7;
        for (NLedSequence sequence : animation.sequences) {
            size += 5 + 6 * sequence.keyframes.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(animation.id);
        // The byte casts keep only the low 8 bits of priority, repeat and the counts, and the
        // short cast keeps only the low 16 bits of frames.
        buffer.put((byte) animation.priority);
        buffer.put((byte) animation.repeat);
        buffer.put((byte) animation.sequences.length);
        for (NLedSequence sequence : animation.sequences) {
            buffer.putInt(sequence.ledMask);
            buffer.put((byte) sequence.keyframes.length);
            for (NLedKeyframe keyframe : sequence.keyframes) {
                buffer.put((byte) keyframe.type);
                buffer.put((byte) keyframe.r);
                buffer.put((byte) keyframe.g);
                buffer.put((byte) keyframe.b);
                buffer.putShort((short) keyframe.frames);
            }
        }
        return buffer;
    }

    @Override
    public void handleNotification(Die die) {
        // animation is whatever fromBytes parsed; a packet from getInstance or the no-argument
        // constructor passes null.
        DiceControllerNotifier.notifyDiceResponseListenersLedState(die, animation);
    }

    @Override
    public void handleWriteResponse(Die die, int status) {
        // Success was already told when the animation was sent; only a failed write is reported.
        if (status != 0) {
            DiceControllerNotifier.notifyDiceResponseListenersLedAnimationStatus(die,
                    new DieCommunicationException("Animation write failed", status));
        }
    }

    @Override
    public void handleNotifyResponse(Die die, int status) {
        // The status is passed on unchanged, whether it is 0 or not, with the LED data source
        // naming what it belongs to.
        DiceControllerNotifier.notifyDiceResponseListenersEventControlStatus(die, status, Constants.DataSource.DATA_SOURCE_LED);
    }
}
