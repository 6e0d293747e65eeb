package us.nortera.android.sdk.protocol.payload.writeonly.animation;

/**
 * An animation: its id, its priority among running animations, how often it repeats, and its
 * sequences.
 */
public class NLedAnimation {
    public final int id;
    public final int priority;
    public final int repeat;
    public final NLedSequence[] sequences;

    public NLedAnimation(int id, int priority, int repeat, NLedSequence[] sequences) {
        this.id = id;
        this.priority = priority;
        this.repeat = repeat;
        this.sequences = sequences;
    }
}
