package us.nortera.android.sdk.protocol.payload.writeonly;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;

/**
 * Sleep and reboot commands: the characteristic written is the command, the body is empty.
 */
public class SleepPacket extends DataPacket {

    public static final DataPacketFactory<SleepPacket> CREATOR = new DataPacketFactory<SleepPacket>() {
        @Override
        public SleepPacket readPacket(Die die, byte[] data) {
            return new SleepPacket();
        }

        @Override
        public SleepPacket getInstance() {
            return new SleepPacket();
        }
    };
}
