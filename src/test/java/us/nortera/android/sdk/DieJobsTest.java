/*
 * Exercises each per-die job of DiceController on a die connected anew before every test, for each
 * transport the parameterized runner supplies. A test calls a DiceController method, makes stubDie
 * hold a state or raise an event, and waits on recorder.await for the callback, reading its
 * arguments by position. The private helpers fix those positions. assertStatus expects a
 * control-status callback with code 0 and the given data source. awaitData expects a payload at
 * index 1 and a null error at index 2. assertRefused checks the exception in the last slot.
 * Argument checks are tested by expecting a refusal through the same callback that reports
 * success.
 */
package us.nortera.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;

import us.nortera.android.sdk.exception.DieException;
import us.nortera.android.sdk.exception.InvalidArgumentException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.constants.Constants.DataSource;
import us.nortera.android.sdk.protocol.payload.storage.record.IntegerValue;
import us.nortera.android.sdk.protocol.payload.storage.record.PStorageRecordDescription;
import us.nortera.android.sdk.protocol.payload.writeonly.animation.NLedAnimation;
import us.nortera.android.sdk.responsedata.AccelerometerData;
import us.nortera.android.sdk.responsedata.BatteryStateData;
import us.nortera.android.sdk.responsedata.DiceStatisticsData;
import us.nortera.android.sdk.responsedata.FaceData;
import us.nortera.android.sdk.responsedata.LEDCalibrationData;
import us.nortera.android.sdk.responsedata.MagnetometerData;
import us.nortera.android.sdk.responsedata.OrientationData;
import us.nortera.android.sdk.responsedata.PowerModeData;
import us.nortera.android.sdk.responsedata.ProximityData;
import us.nortera.android.sdk.responsedata.RollData;
import us.nortera.android.sdk.responsedata.TapData;
import us.nortera.android.sdk.responsedata.TemperatureData;
import us.nortera.android.sdk.responsedata.TouchData;

/**
 * Jobs 7 to 24 on a connected die: sensors, LEDs, statistics, sleep, mode and storage, with the
 * argument checks each job names.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DieJobsTest extends StandInTest {
    /**
     * Set in connectDie before every test; sleepAndReboot replaces it after reconnecting.
     */
    private Die die;

    public DieJobsTest(boolean ble) {
        super(ble);
    }

    /**
     * Runs before each test, so every job starts on an authenticated die.
     */
    @Before
    public void connectDie() throws Exception {
        die = connect();
    }

    /**
     * Subscribe and unsubscribe both end in onEventControlStatus. Index 1 must be 0 and index 2
     * the source the call addressed, so a reply for another sensor fails the test.
     */
    private void assertStatus(DataSource source) throws InterruptedException {
        Object[] status = recorder.await("onEventControlStatus");
        assertEquals(0, status[1]);
        assertEquals(source, status[2]);
    }

    /**
     * Readout callbacks carry the data at index 1 and an error at index 2. A non-null error fails
     * here, before the caller casts the data.
     */
    private Object awaitData(String name) throws InterruptedException {
        Object[] args = recorder.await(name);
        assertNull(args[2]);
        return args[1];
    }

    /**
     * The refusal is the last argument whatever the callback's arity. Its simple class name
     * becomes the assertion message, so a wrong exception type is named in the failure.
     */
    private void assertRefused(String name, Class<?> type) throws InterruptedException {
        Object[] args = recorder.await(name);
        assertTrue(args[args.length - 1].getClass().getSimpleName(), type.isInstance(args[args.length - 1]));
    }

    @Test
    public void rolls() throws Exception {
        DiceController.subscribeRolls(die);
        assertStatus(DataSource.DATA_SOURCE_ROLL);
        // Rolls are events, so stubDie rolls only after the subscription is confirmed. Face 4,
        // duration 1200 and flags 1 must arrive unchanged in RollData.
        stubDie.roll(4, 1200, 1);
        RollData roll = (RollData) awaitData("onRoll");
        assertEquals(Arrays.asList(4, 1200, 1), Arrays.asList(roll.face, roll.duration, roll.flags));
        DiceController.unsubscribeRolls(die);
        assertStatus(DataSource.DATA_SOURCE_ROLL);
    }

    @Test
    public void face() throws Exception {
        // The face is set before subscribing, so the first readout reports the current face 2
        // before the status arrives. The later change to 5 produces a second readout.
        stubDie.faceChange(2);
        DiceController.subscribeFaceReadouts(die);
        assertEquals(2, ((FaceData) awaitData("onFaceReadout")).face);
        assertStatus(DataSource.DATA_SOURCE_FACE);
        stubDie.faceChange(5);
        assertEquals(5, ((FaceData) awaitData("onFaceReadout")).face);
        DiceController.unsubscribeFaceReadouts(die);
        assertStatus(DataSource.DATA_SOURCE_FACE);
    }

    @Test
    public void taps() throws Exception {
        DiceController.subscribeTapReadouts(die);
        assertStatus(DataSource.DATA_SOURCE_TAP);
        // Signed components pass through, so -2 must come back as -2.
        stubDie.tap(1, -2, 3);
        TapData tap = (TapData) awaitData("onTapReadout");
        assertEquals(Arrays.asList(1, -2, 3), Arrays.asList(tap.x, tap.y, tap.z));
        DiceController.unsubscribeTapReadouts(die);
        assertStatus(DataSource.DATA_SOURCE_TAP);
    }

    @Test
    public void touch() throws Exception {
        // State 0b101 is held before subscribing and returns as the first readout. The next
        // update, 0b111 with change mask 0b010, marks only the second sensor as changed.
        stubDie.touch(0b101, 0b001);
        DiceController.subscribeTouchReadouts(die);
        assertEquals(0b101, ((TouchData) awaitData("onCapacitiveStatus")).current_state_mask);
        assertStatus(DataSource.DATA_SOURCE_TOUCH);
        stubDie.touch(0b111, 0b010);
        TouchData touch = (TouchData) awaitData("onCapacitiveStatus");
        assertEquals(Arrays.asList(0b111, 0b010), Arrays.asList(touch.current_state_mask, touch.change_mask));
        DiceController.unsubscribeTouchReadouts(die);
        assertStatus(DataSource.DATA_SOURCE_TOUCH);
    }

    @Test
    public void proximity() throws Exception {
        // The argument 11 is refused through onEventConfigUpdated while 7 is accepted, so the
        // bound lies between them.
        DiceController.subscribeProximityReadouts(die, 11);
        assertRefused("onEventConfigUpdated", InvalidArgumentException.class);
        DiceController.subscribeProximityReadouts(die, 7);
        assertStatus(DataSource.DATA_SOURCE_CAPACITIVE);
        // The six readouts, one per face of the six-face die, must arrive in the order they were
        // sent.
        stubDie.proximity(new int[]{10, 20, 30, 40, 50, 60});
        assertArrayEquals(new int[]{10, 20, 30, 40, 50, 60}, ((ProximityData) awaitData("onCapacitiveReadout")).readouts);
        DiceController.unsubscribeProximityReadouts(die);
        assertStatus(DataSource.DATA_SOURCE_CAPACITIVE);
    }

    @Test
    public void accelerometer() throws Exception {
        // Both pairs are refused: 61 with 1 fails on the first argument and 20 with 8 on the
        // second, so each argument has its own bound. The overload without arguments uses defaults
        // that pass.
        DiceController.subscribeAccelerometerReadouts(die, 61, 1);
        assertRefused("onEventConfigUpdated", InvalidArgumentException.class);
        DiceController.subscribeAccelerometerReadouts(die, 20, 8);
        assertRefused("onEventConfigUpdated", InvalidArgumentException.class);
        DiceController.subscribeAccelerometerReadouts(die);
        assertStatus(DataSource.DATA_SOURCE_ACCELEROMETER);
        stubDie.accelerometer(100, -200, 300);
        AccelerometerData data = (AccelerometerData) awaitData("onAccelerometerReadout");
        assertEquals(Arrays.asList(100, -200, 300), Arrays.asList(data.x, data.y, data.z));
        DiceController.unsubscribeAccelerometerReadouts(die);
        assertStatus(DataSource.DATA_SOURCE_ACCELEROMETER);
    }

    @Test
    public void magnetometer() throws Exception {
        // This follows the accelerometer pattern with lower values: 31 with 1 and 10 with 4 are
        // refused, while 5 with 2 is accepted.
        DiceController.subscribeMagnetometerReadouts(die, 31, 1);
        assertRefused("onEventConfigUpdated", InvalidArgumentException.class);
        DiceController.subscribeMagnetometerReadouts(die, 10, 4);
        assertRefused("onEventConfigUpdated", InvalidArgumentException.class);
        DiceController.subscribeMagnetometerReadouts(die, 5, 2);
        assertStatus(DataSource.DATA_SOURCE_MAGNETOMETER);
        stubDie.magnetometer(-7, 8, -9);
        MagnetometerData data = (MagnetometerData) awaitData("onMagnetometerReadout");
        assertEquals(Arrays.asList(-7, 8, -9), Arrays.asList(data.x, data.y, data.z));
        DiceController.unsubscribeMagnetometerReadouts(die);
        assertStatus(DataSource.DATA_SOURCE_MAGNETOMETER);
    }

    @Test
    public void orientation() throws Exception {
        // 21 is refused, and the overload without arguments succeeds.
        DiceController.subscribeOrientationReadouts(die, 21);
        assertRefused("onEventConfigUpdated", InvalidArgumentException.class);
        DiceController.subscribeOrientationReadouts(die);
        assertStatus(DataSource.DATA_SOURCE_ORIENTATION);
        // Roll, pitch and yaw map in that order, including a negative pitch.
        stubDie.orientation(45, -30, 170);
        OrientationData data = (OrientationData) awaitData("onOrientationReadout");
        assertEquals(Arrays.asList(45, -30, 170), Arrays.asList(data.roll, data.pitch, data.yaw));
        DiceController.unsubscribeOrientationReadouts(die);
        assertStatus(DataSource.DATA_SOURCE_ORIENTATION);
    }

    @Test
    public void temperature() throws Exception {
        // The die's raw value is divided by ten, so 235 becomes 23.5 and -50 becomes -5.0, each
        // checked within 0.001.
        stubDie.temperature(235);
        DiceController.subscribeTemperatureReadouts(die);
        assertEquals(23.5f, ((TemperatureData) awaitData("onThermometerReadout")).temperature, 0.001f);
        assertStatus(DataSource.DATA_SOURCE_TEMPERATURE);
        stubDie.temperature(-50);
        assertEquals(-5.0f, ((TemperatureData) awaitData("onThermometerReadout")).temperature, 0.001f);
        DiceController.unsubscribeTemperatureReadouts(die);
        assertStatus(DataSource.DATA_SOURCE_TEMPERATURE);
    }

    @Test
    public void battery() throws Exception {
        // Battery state is reported once on subscribe and again on each change, first 2 and then
        // 3, as raw integers.
        stubDie.battery(2);
        DiceController.subscribeBatteryState(die);
        assertEquals(2, ((BatteryStateData) awaitData("onBatteryStateReadout")).state);
        assertStatus(DataSource.DATA_SOURCE_BATTERY);
        stubDie.battery(3);
        assertEquals(3, ((BatteryStateData) awaitData("onBatteryStateReadout")).state);
        DiceController.unsubscribeBatteryState(die);
        assertStatus(DataSource.DATA_SOURCE_BATTERY);
    }

    @Test
    public void powerMode() throws Exception {
        // Raw mode 1 maps to POWER_MODE_LOW and raw mode 2 to POWER_MODE_CHARGING.
        stubDie.powerMode(1);
        DiceController.subscribePowerMode(die);
        assertEquals(Constants.PowerMode.POWER_MODE_LOW, ((PowerModeData) awaitData("onPowerModeReadout")).mode);
        assertStatus(DataSource.DATA_SOURCE_POWER_MODE);
        stubDie.powerMode(2);
        assertEquals(Constants.PowerMode.POWER_MODE_CHARGING, ((PowerModeData) awaitData("onPowerModeReadout")).mode);
        DiceController.unsubscribePowerMode(die);
        assertStatus(DataSource.DATA_SOURCE_POWER_MODE);
    }

    @Test
    public void ledState() throws Exception {
        // With LED state subscribed, starting an animation makes the SDK report the animation it
        // sent through onLedState.
        DiceController.subscribeLedState(die);
        assertStatus(DataSource.DATA_SOURCE_LED);
        // Mask 0x3f sets all six LED bits. The expected id and the frame count of the second
        // keyframe of the first sequence are fixed values of the standard roll-OK animation.
        DiceController.runStandardAnimation(die, 0x3f, 1, Constants.LedAnimationType.ANIMATION_ROLL_OK);
        NLedAnimation played = (NLedAnimation) recorder.await("onLedState")[1];
        assertEquals(707704, played.id);
        assertEquals(230, played.sequences[0].keyframes[1].frames);
        DiceController.unsubscribeLedState(die);
        assertStatus(DataSource.DATA_SOURCE_LED);
    }

    /**
     * Waits for the die to hold the keyframes, then checks its id, priority, repeat and LED mask.
     */
    private void assertAnimationOnDie(String keyframes, int... header) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about five seconds, because the die may receive
        // the animation after the status callback has fired. The assertions below then report the
        // last state seen.
        for (int poll = 0; poll < 500 && !keyframes.equals(Arrays.deepToString(stubDie.getLastAnimation())); poll++) {
            Thread.sleep(10);
        }
        assertEquals(keyframes, Arrays.deepToString(stubDie.getLastAnimation()));
        // The header is compared as text in the order id, priority, repeat, mask.
        assertEquals(Arrays.toString(header), Arrays.toString(stubDie.getLastAnimationHeader()));
    }

    @Test
    public void ledAnimations() throws Exception {
        // At 30 frames per second, the 500 ms on-time becomes 15 frames of red and the remaining
        // 500 ms of the 1000 ms period becomes 15 frames of black. Priority 2, repeat 3 and mask
        // 0x3f land in the header.
        DiceController.runBlinkAnimation(die, 0x3f, 2, 255, 0, 0, 500, 1000, 3);
        assertNull(recorder.await("onLedAnimationStatus")[1]);
        assertAnimationOnDie("[[1, 255, 0, 0, 15], [2, 0, 0, 0, 15]]", 87174, 2, 3, 0x3f);
        // For a fade with mask 1 and priority 0, 200 ms gives 6 frames to the first and third
        // keyframes and 1000 ms gives 30 frames to the middle one. Without a repeat argument, the
        // header shows 1.
        DiceController.runFadeAnimation(die, 1, 0, 0, 0, 255, 200, 1000);
        assertNull(recorder.await("onLedAnimationStatus")[1]);
        assertAnimationOnDie("[[5, 0, 0, 255, 6], [0, 0, 0, 255, 30], [6, 0, 0, 0, 6]]", 7403, 0, 1, 1);
        // 100 ms gives 3 frames to each of the three keyframes. The trailing 4 becomes the repeat
        // count, beside priority 4 and mask 2.
        DiceController.runFadeAnimation(die, 2, 4, 0, 9, 0, 100, 100, 4);
        assertNull(recorder.await("onLedAnimationStatus")[1]);
        assertAnimationOnDie("[[5, 0, 9, 0, 3], [0, 0, 9, 0, 3], [6, 0, 0, 0, 3]]", 7403, 4, 4, 2);
        // A standard animation takes its colour and timing from the SDK: red for 10, 200 and 10
        // frames, with repeat 1 and the given mask 2.
        DiceController.runStandardAnimation(die, 2, 0, Constants.LedAnimationType.ANIMATION_ROLL_FAILED);
        assertNull(recorder.await("onLedAnimationStatus")[1]);
        assertAnimationOnDie("[[5, 255, 0, 0, 10], [0, 255, 0, 0, 200], [6, 0, 0, 0, 10]]", 70777417, 0, 1, 2);

        // A red value of 256 is refused, while 255 was accepted above.
        DiceController.runBlinkAnimation(die, 1, 0, 256, 0, 0, 500, 1000, 1);
        assertRefused("onLedAnimationStatus", InvalidArgumentException.class);
        // A null animation type is refused with InvalidArgumentException.
        DiceController.runStandardAnimation(die, 1, 0, null);
        assertRefused("onLedAnimationStatus", InvalidArgumentException.class);
        // A Die built for an address that was never connected is refused with DieException.
        Die unknown = new Die(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D1:CE:00:00:00:09"), (short) 0);
        DiceController.runFadeAnimation(unknown, 1, 0, 0, 0, 0, 100, 100);
        assertRefused("onLedAnimationStatus", DieException.class);
    }

    @Test
    public void statistics() throws Exception {
        // Three rolls, two on face 6 and one on face 2, are made before asking. totalRolls must be
        // 3, and rolls, one slot per face indexed from zero, must hold 2 at index 5 and 1 at index
        // 1.
        stubDie.roll(6, 900, 1);
        stubDie.roll(6, 900, 1);
        stubDie.roll(2, 900, 1);
        DiceController.getDiceStatistics(die);
        DiceStatisticsData stats = (DiceStatisticsData) awaitData("onDiceStats");
        assertEquals(3, stats.totalRolls);
        assertEquals(6, stats.rolls.length);
        assertEquals(2, stats.rolls[5]);
        assertEquals(1, stats.rolls[1]);
    }

    @Test
    public void sleepAndReboot() throws Exception {
        // Sleep ends the connection, so the die is reported lost and stubDie records that it is
        // sleeping.
        DiceController.sleep(die);
        assertEquals(die, recorder.await("onConnectionLost")[0]);
        assertTrue(stubDie.isSleeping());

        // The die must reconnect first because sleeping ended the connection. Reboot likewise ends
        // it with onConnectionLost.
        die = connect();
        DiceController.Reboot(die);
        assertEquals(die, recorder.await("onConnectionLost")[0]);
        assertTrue(stubDie.isRebooted());
    }

    @Test
    public void mode() throws Exception {
        // A null mode is refused with the message "Invalid mode". A valid mode reports a null
        // error and reaches the die as mode 1.
        DiceController.setMode(die, null);
        assertEquals("Invalid mode", ((Exception) recorder.await("onSetMode")[1]).getMessage());
        DiceController.setMode(die, Constants.DieMode.DIE_MODE_NO_ROLL_ANIMATIONS);
        assertNull(recorder.await("onSetMode")[1]);
        assertEquals(1, stubDie.getMode());
    }

    /**
     * The handle of the first record of the type whose writability is the one asked for.
     */
    private int handle(Constants.PStorageType type, boolean writable) {
        // Handles are read as 0 to size()-1, so the records must sit at consecutive handles. The
        // first match wins, and if none matches the test fails with the type named.
        for (int handle = 0; handle < die.valueDescriptions.size(); handle++) {
            PStorageRecordDescription<?> d = die.valueDescriptions.get(handle);
            if (d.getType() == type && d.isWritable() == writable) {
                return handle;
            }
        }
        throw new AssertionError("no record of type " + type);
    }

    @Test
    public void persistentStorage() throws Exception {
        // Reading before initializePStorageCommunication is refused, so initialization must come
        // first.
        DiceController.readPStorageValue(die, 0);
        assertRefused("onPSFailedOperation", InvalidArgumentException.class);
        DiceController.initializePStorageCommunication(die);
        recorder.await("onPersistentStorageInitialized");
        // Records are found by type and writability, so the test does not depend on the order in
        // which the die lists them.
        int number = handle(Constants.PStorageType.PSTORAGE_TYPE_INT, true);
        PStorageRecordDescription<?> numberRecord = die.valueDescriptions.get(number);
        // The integer record needs both bounds for the out-of-range writes near the end.
        assertTrue(numberRecord.hasMaxValue() && numberRecord.hasMinValue());
        int vector = handle(Constants.PStorageType.PSTORAGE_TYPE_VEC3D, true);
        int text = handle(Constants.PStorageType.PSTORAGE_TYPE_STR32, true);

        DiceController.readPStorageValue(die, number);
        // Index 2 of onPSValueRead holds the value, and its text is kept to compare after the
        // reset.
        String original = recorder.await("onPSValueRead")[2].toString();
        // Writing exactly the maximum is allowed, and onPSValueWritten echoes the handle at index
        // 1.
        DiceController.writePStorageValue(die, number, numberRecord.getMaxValue());
        assertEquals(number, recorder.await("onPSValueWritten")[1]);
        DiceController.readPStorageValue(die, number);
        assertEquals(String.valueOf(numberRecord.getMaxValue()), recorder.await("onPSValueRead")[2].toString());
        // A three-component vector reads back as "(1, -2, 3)".
        DiceController.writePStorageValue(die, vector, 1, -2, 3);
        recorder.await("onPSValueWritten");
        DiceController.readPStorageValue(die, vector);
        assertEquals("(1, -2, 3)", recorder.await("onPSValueRead")[2].toString());
        DiceController.writePStorageValue(die, text, "hello");
        recorder.await("onPSValueWritten");
        DiceController.readPStorageValue(die, text);
        assertEquals("hello", recorder.await("onPSValueRead")[2].toString());

        // After the reset, the integer must read back as it did before any of the writes above.
        DiceController.resetPStorage(die);
        recorder.await("onRestored");
        DiceController.readPStorageValue(die, number);
        assertEquals(original, recorder.await("onPSValueRead")[2].toString());

        // size() is one past the last handle, so this write is refused.
        DiceController.writePStorageValue(die, die.valueDescriptions.size(), 1);
        assertRefused("onPSFailedOperation", InvalidArgumentException.class);
        // A value one above the maximum, a value one below the minimum, and any write to a
        // read-only integer record are all refused.
        DiceController.writePStorageValue(die, number, numberRecord.getMaxValue() + 1);
        assertRefused("onPSFailedOperation", InvalidArgumentException.class);
        DiceController.writePStorageValue(die, number, numberRecord.getMinValue() - 1);
        assertRefused("onPSFailedOperation", InvalidArgumentException.class);
        DiceController.writePStorageValue(die, handle(Constants.PStorageType.PSTORAGE_TYPE_INT, false), 1);
        assertRefused("onPSFailedOperation", InvalidArgumentException.class);
        // Replacing the stored description with one built from these arguments makes a read of the
        // same handle fail, so the read check uses the Die's own descriptions.
        die.valueDescriptions.put(number, new PStorageRecordDescription<IntegerValue>(number,
                Constants.PStorageType.PSTORAGE_TYPE_INT, 0, "hidden", "", "", 0, 0, new IntegerValue(0)));
        DiceController.readPStorageValue(die, number);
        assertRefused("onPSFailedOperation", InvalidArgumentException.class);
    }

    @Test
    public void internalStorage() throws Exception {
        // Each internal-storage write is awaited before its matching read, so the read sees the
        // new value.
        DiceController.writeDiceName(die, "Dice+ Blue");
        recorder.await("onDiceNameWrite");
        DiceController.readDiceName(die);
        // The name may come back padded, so it is trimmed before comparing.
        assertEquals("Dice+ Blue", ((String) recorder.await("onDiceNameRead")[1]).trim());
        DiceController.writeValidationLevel(die, 3);
        recorder.await("onDiceValidationLevelWrite");
        DiceController.readValidationLevel(die);
        assertEquals(3, recorder.await("onDiceValidationLevelRead")[1]);
        DiceController.writeEndAnimationMode(die, 130);
        recorder.await("onEndAnimationWrite");
        DiceController.readEndAnimationMode(die);
        assertEquals(130, recorder.await("onEndAnimationRead")[1]);
        DiceController.writeBrand(die, 200);
        recorder.await("onBrandPacetWrite");
        DiceController.readBrand(die);
        assertEquals(200, recorder.await("onBrandPacetRead")[1]);
        // Magnetometer calibration is six ints and accelerometer calibration three, and each must
        // read back unchanged.
        DiceController.writeMagnetometerCalibration(die, new int[]{1, 2, 3, 4, 5, 6});
        recorder.await("onMagnetometerCalibrationWrite");
        DiceController.readMagnetometerCalibration(die);
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6}, (int[]) recorder.await("onMagnetometerCalibrationRead")[1]);
        DiceController.writeAccelelometerrCalibration(die, new int[]{-1, 0, 1});
        recorder.await("onAccelelometerCalibrationWrite");
        DiceController.readAccelelometerCalibration(die);
        assertArrayEquals(new int[]{-1, 0, 1}, (int[]) recorder.await("onAccelelometerCalibrationRead")[1]);
        // LED i gets (i, 2i, 3i), so the sixth LED reads back b = 3 * 5 = 15.
        LEDCalibrationData[] leds = new LEDCalibrationData[6];
        for (int i = 0; i < 6; i++) {
            leds[i] = new LEDCalibrationData(i, 2 * i, 3 * i);
        }
        DiceController.writeLEDCalibration(die, leds);
        recorder.await("onLEDCalibrationWrite");
        DiceController.readLEDCalibration(die);
        assertEquals(15, ((LEDCalibrationData[]) recorder.await("onLEDCalibrationRead")[1])[5].b);

        // Validation level 3 was accepted above, but 4 is refused through onISFailOperation with a
        // non-zero code at index 1.
        DiceController.writeValidationLevel(die, 4);
        assertTrue((Integer) recorder.await("onISFailOperation")[1] != 0);
    }
}
