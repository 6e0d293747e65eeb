package us.nortera.android.sdk.protocol.payload.writeonly.animation;

/**
 * One keyframe: how the LEDs change (type), to which colour, over how many animation frames.
 */
public class NLedKeyframe {
    public final int type;
    public final int r;
    public final int g;
    public final int b;
    public final int frames;

    public NLedKeyframe(int type, int r, int g, int b, int frames) {
        this.type = type;
        this.r = r;
        this.g = g;
        this.b = b;
        this.frames = frames;
    }
}
