package us.nortera.android.sdk.protocol.payload.writeonly.animation;

/**
 * Keyframes played in order on the LEDs of the mask (first LED as 1, second 2).
 */
public class NLedSequence {
    public final int ledMask;
    public final NLedKeyframe[] keyframes;

    public NLedSequence(int ledMask, NLedKeyframe[] keyframes) {
        this.ledMask = ledMask;
        this.keyframes = keyframes;
    }
}
