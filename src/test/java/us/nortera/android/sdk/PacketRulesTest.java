/*
 * Tests packet and protocol rules under Robolectric with no connection to a die: the
 * authentication answer computed from a key and a challenge, the bytes each packet writes, and how
 * each packet's CREATOR parses bytes back and hands the result to listeners. Each test either
 * builds a packet and compares its getData() bytes, or parses bytes against one Die and awaits the
 * listener call that handling produces through the Recorder. Listeners are registered statically,
 * so the Recorder is registered before each test and unregistered after it.
 */
package us.nortera.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.DicePacketFactory;
import us.nortera.android.sdk.protocol.SLIPInputStream;
import us.nortera.android.sdk.protocol.SLIPOutputStream;
import us.nortera.android.sdk.protocol.basic.DicePacket;
import us.nortera.android.sdk.protocol.basic.FailSafePacket;
import us.nortera.android.sdk.protocol.basic.NotifyResponse;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.payload.config.ModeConfigurationPacket;
import us.nortera.android.sdk.protocol.payload.notifiable.BatteryStatePacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.GetValuePSPacket;
import us.nortera.android.sdk.protocol.payload.storage.payload.SetValuePSPacket;
import us.nortera.android.sdk.protocol.payload.storage.record.IntegerValue;
import us.nortera.android.sdk.protocol.payload.storage.record.PStorageRecordDescription;
import us.nortera.android.sdk.protocol.payload.storage.record.String32Value;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3;
import us.nortera.android.sdk.protocol.payload.storage.record.Vector3Value;
import us.nortera.android.sdk.protocol.payload.writeonly.animation.NLedAnimation;
import us.nortera.android.sdk.protocol.payload.writeonly.animation.NLedAnimationPacket;
import us.nortera.android.sdk.protocol.payload.writeonly.animation.NLedKeyframe;
import us.nortera.android.sdk.protocol.payload.writeonly.animation.NLedSequence;
import us.nortera.android.sdk.responsedata.BatteryStateData;

/**
 * Rules the jobs rest on: the authentication answer, SLIP framing, and the layouts the packets
 * write and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {
    /**
     * Collects listener calls made while packets are handled, so a test can wait for a given
     * callback and read its arguments.
     */
    private final Recorder recorder = new Recorder();
    private Die die;

    @Before
    public void setUp() {
        // The Die comes from an adapter's remote device at a fixed address and never connects; it
        // is only the die that parsed packets belong to and that listeners receive.
        die = new Die(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), (short) 0);
        // Registration is static, so without the matching unregister in tearDown one test's
        // recorder would keep collecting calls from later tests.
        recorder.register();
    }

    @After
    public void tearDown() {
        recorder.unregister();
    }

    /**
     * Narrows each int to a byte so tests can write unsigned wire values: 0xfe becomes (byte) -2.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /**
     * Checks only the first eight positions, so both arrays need at least eight entries; every one
     * of those positions must differ.
     */
    private static void assertAllBytesDiffer(int[] a, int[] b) {
        for (int i = 0; i < 8; i++) {
            assertNotEquals("byte " + i, a[i], b[i]);
        }
    }

    @Test
    public void authenticationAnswerChangesInEveryByteWithAnyKeyByteOrTheChallenge() {
        int[] key = {1, 2, 3, 4, 5, 6, 7, 8};
        int[] answer = Authentication.challenge_key(key, 0x12345678);
        assertEquals(8, answer.length);
        for (int i = 0; i < 8; i++) {
            int[] other = key.clone();
            // Flips one bit of key byte i, e.g. 3 becomes 0x43; all eight answer bytes must change
            // for each flipped byte.
            other[i] ^= 0x40;
            assertAllBytesDiffer(answer, Authentication.challenge_key(other, 0x12345678));
        }
        // A challenge that differs by one must also change every answer byte.
        assertAllBytesDiffer(answer, Authentication.challenge_key(key, 0x12345679));
        // A cloned key and the same challenge give the same answer, so the answer depends only on
        // the values passed in.
        assertArrayEquals(answer, Authentication.challenge_key(key.clone(), 0x12345678));
    }

    @Test
    public void ledAnimationReadsBackTheLayoutItWrites() throws Exception {
        // Id 707704 needs more than 16 bits and 1966 frames more than one byte, so the read-back
        // checks the wider fields as well as the byte fields.
        NLedAnimation sent = new NLedAnimation(707704, 3, 2, new NLedSequence[]{
                new NLedSequence(0x3f, new NLedKeyframe[]{new NLedKeyframe(5, 0, 255, 0, 10), new NLedKeyframe(6, 1, 2, 3, 1966)}),
                new NLedSequence(1, new NLedKeyframe[]{new NLedKeyframe(3, 0, 0, 0, 1)})});
        byte[] wire = new NLedAnimationPacket(sent).getData().array();
        // The expected length counts a 7-byte header, 5 bytes per sequence and 6 per keyframe: 7 +
        // (5 + 2 * 6) + (5 + 6) = 35.
        assertEquals(7 + 5 + 12 + 5 + 6, wire.length);

        // Parsing the written bytes and handling them as a notification delivers the parsed
        // animation as the second argument of onLedState.
        NLedAnimationPacket.CREATOR.readPacket(die, wire).handleNotification(die);
        NLedAnimation read = (NLedAnimation) recorder.await("onLedState")[1];
        assertEquals(707704, read.id);
        assertEquals(3, read.priority);
        assertEquals(2, read.repeat);
        assertEquals(2, read.sequences.length);
        assertEquals(0x3f, read.sequences[0].ledMask);
        NLedKeyframe last = read.sequences[0].keyframes[1];
        assertEquals(Arrays.toString(new int[]{6, 1, 2, 3, 1966}),
                Arrays.toString(new int[]{last.type, last.r, last.g, last.b, last.frames}));
        assertEquals(255, read.sequences[0].keyframes[0].g);
        assertEquals(1, read.sequences[1].keyframes.length);

        // A write status goes to onLedAnimationStatus wrapped in a DieCommunicationException that
        // carries that status.
        NLedAnimationPacket.CREATOR.getInstance().handleWriteResponse(die, 5);
        assertEquals(5, ((DieCommunicationException) recorder.await("onLedAnimationStatus")[1]).getStatus());
    }

    @Test
    public void getValueReadsEachRecordTypeAsItsDescriptionSays() throws Exception {
        // The get-value parser picks the value type from the description kept for the handle, so
        // handles 0, 1 and 2 are given INT, VEC3D and STR32.
        die.valueDescriptions.put(0, new PStorageRecordDescription<IntegerValue>(0, Constants.PStorageType.PSTORAGE_TYPE_INT, 3, "i", "", "", 0, 0, new IntegerValue(0)));
        die.valueDescriptions.put(1, new PStorageRecordDescription<Vector3Value>(1, Constants.PStorageType.PSTORAGE_TYPE_VEC3D, 3, "v", "", "", 0, 0, new Vector3Value(new Vector3())));
        die.valueDescriptions.put(2, new PStorageRecordDescription<String32Value>(2, Constants.PStorageType.PSTORAGE_TYPE_STR32, 3, "s", "", "", 0, 0, new String32Value("")));
        // The handle is written little-endian: 0x0102 gives the low byte 2, then 1.
        assertArrayEquals(bytes(2, 1), new GetValuePSPacket(0x0102).getData().array());

        // The reply is status 0, handle 0 in two bytes, then fe ff ff ff, which is -2 as a
        // little-endian int.
        GetValuePSPacket.CREATOR.readPacket(die, bytes(0, 0, 0, 0xfe, 0xff, 0xff, 0xff)).handleReadResponse(die);
        Object[] integer = recorder.await("onPSValueRead");
        assertEquals(0, integer[1]);
        assertEquals("-2", integer[2].toString());
        // 15 bytes: status, then handle 1 in two bytes, then three little-endian ints.
        ByteBuffer vector = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
        vector.put((byte) 0).putShort((short) 1).putInt(7).putInt(-8).putInt(9);
        GetValuePSPacket.CREATOR.readPacket(die, vector.array()).handleReadResponse(die);
        assertEquals("(7, -8, 9)", recorder.await("onPSValueRead")[2].toString());
        // 35 bytes: status 0, handle 2, then a 32-byte string field; the zero padding after
        // "hello" does not appear in the value read.
        byte[] string = new byte[35];
        string[1] = 2;
        System.arraycopy("hello".getBytes(), 0, string, 3, 5);
        GetValuePSPacket.CREATOR.readPacket(die, string).handleReadResponse(die);
        assertEquals("hello", recorder.await("onPSValueRead")[2].toString());
        String32Value parsed = new String32Value();
        parsed.fromBytes(die, Arrays.copyOfRange(string, 3, 35));
        assertEquals("hello", parsed.getString());

        // A nonzero status reaches onPSFailedOperation with that status instead of onPSValueRead,
        // and no value bytes follow it.
        GetValuePSPacket.CREATOR.readPacket(die, bytes(3, 0, 0)).handleReadResponse(die);
        assertEquals(3, ((DieCommunicationException) recorder.await("onPSFailedOperation")[1]).getStatus());
    }

    @Test
    public void setValueWritesHandleAndValueAndReadsTheStatus() throws Exception {
        // Handle 1 in two little-endian bytes, followed by the value -2 as a little-endian int.
        assertArrayEquals(bytes(1, 0, 0xfe, 0xff, 0xff, 0xff), new SetValuePSPacket(1, new IntegerValue(-2)).getData().array());
        assertArrayEquals(bytes(2, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0),
                new SetValuePSPacket(2, new Vector3Value(new Vector3(1, 2, 3))).getData().array());
        // A string value always takes 32 bytes after the 2-byte handle, however short the string
        // is.
        assertEquals(2 + 32, new SetValuePSPacket(3, new String32Value("x")).getData().array().length);

        // The write reply is status 0 then handle 4 in two bytes, and onPSValueWritten receives
        // that handle.
        SetValuePSPacket.CREATOR.readPacket(die, bytes(0, 4, 0)).handleReadResponse(die);
        assertEquals(4, recorder.await("onPSValueWritten")[1]);
        SetValuePSPacket.CREATOR.readPacket(die, bytes(1, 4, 0)).handleReadResponse(die);
        assertEquals(1, ((DieCommunicationException) recorder.await("onPSFailedOperation")[1]).getStatus());
    }

    @Test
    public void modeIsOneByteAndItsWriteStatusReachesTheListener() throws Exception {
        // DIE_MODE_NO_ROLL_ANIMATIONS has index 1, written as one byte.
        assertArrayEquals(bytes(1), new ModeConfigurationPacket(Constants.DieMode.DIE_MODE_NO_ROLL_ANIMATIONS.index()).getData().array());
        // Status 0 gives onSetMode a null error; any other status gives an exception that carries
        // it.
        ModeConfigurationPacket.CREATOR.getInstance().handleWriteResponse(die, 0);
        assertNull(recorder.await("onSetMode")[1]);
        ModeConfigurationPacket.CREATOR.getInstance().handleWriteResponse(die, 2);
        assertEquals(2, ((DieCommunicationException) recorder.await("onSetMode")[1]).getStatus());
    }

    @Test
    public void batteryReadoutIsTimestampThenState() throws Exception {
        // The timestamp bytes 10 27 00 00 read little-endian are 0x2710 = 10000; the state byte
        // 0x83 must come back as 131, not as a negative signed byte.
        BatteryStatePacket.CREATOR.readPacket(die, bytes(0x10, 0x27, 0, 0, 0x83)).handleNotification(die);
        BatteryStateData data = (BatteryStateData) recorder.await("onBatteryStateReadout")[1];
        assertEquals(10000, data.timestamp);
        assertEquals(0x83, data.state);
    }

    @Test
    public void slipEscapesFrameAndEscapeBytesBothWays() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // The frame opens and closes with 0xc0; an 0xc0 inside the payload becomes db dc, and an
        // 0xdb becomes db dd.
        new SLIPOutputStream(wire).writePacket(new FailSafePacket(bytes(4, 0xc0, 0xdb, 1)));
        assertArrayEquals(bytes(0xc0, 4, 0xdb, 0xdc, 0xdb, 0xdd, 1, 0xc0), wire.toByteArray());

        SLIPInputStream in = new SLIPInputStream(new ByteArrayInputStream(wire.toByteArray()));
        // With an empty factory map the frame is still returned, and its raw data matches the
        // unescaped payload.
        DicePacket read = in.readPacket(die, new HashMap<Byte, DicePacketFactory<?>>());
        assertArrayEquals(bytes(4, 0xc0, 0xdb, 1), read.getRawData());
        // After the only frame the stream is at its end, where readPacket must return null. The
        // read runs on a daemon thread bounded to 10 seconds, so a read that blocks fails the test
        // instead of hanging it and does not keep the JVM alive.
        FutureTask<DicePacket> atEnd = new FutureTask<DicePacket>(() -> in.readPacket(die, new HashMap<Byte, DicePacketFactory<?>>()));
        Thread reader = new Thread(atEnd);
        reader.setDaemon(true);
        reader.start();
        assertNull(atEnd.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void uuidBytesAreUnsigned() throws Exception {
        BluetoothManipulator.BluetoothLECheck = false;
        // The UUID bytes 80 12 are little-endian 0x1280; if 0x80 were sign-extended as the byte
        // -128, every bit above the low byte would be set and the result would be wrong.
        assertEquals(0x1280, NotifyResponse.CREATOR.readPacket(die, bytes(6, 0x80, 0x12, 0)).getUUID());
        // The 16-bit code 0x1280 must match the full UUID that places it in the Bluetooth base
        // UUID.
        assertTrue(new FailSafePacket(bytes(4)).isEqualToUUID((short) 0x1280, UUID.fromString("00001280-0000-1000-8000-00805f9b34fb")));
    }

    @Test
    public void recordFlagsDecideReadableWritableMinAndMax() {
        // Tries all 16 combinations of the four flag bits: 1 readable, 2 writable, 4 has min, 8
        // has max.
        for (int flags = 0; flags < 16; flags++) {
            PStorageRecordDescription<IntegerValue> d = new PStorageRecordDescription<IntegerValue>(0,
                    Constants.PStorageType.PSTORAGE_TYPE_INT, flags, "n", "d", "u", -5, 5, new IntegerValue(0));
            assertEquals((flags & 1) != 0, d.isReadable());
            assertEquals((flags & 2) != 0, d.isWritable());
            assertEquals((flags & 4) != 0, d.hasMinValue());
            assertEquals((flags & 8) != 0, d.hasMaxValue());
        }
        // An unknown type code gives null, and code 2 maps to STR32.
        assertFalse(Constants.PStorageType.getType(7) != null);
        assertTrue(Constants.PStorageType.getType(2) == Constants.PStorageType.PSTORAGE_TYPE_STR32);
    }
}
