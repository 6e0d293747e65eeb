/*
 * Drives the connection jobs of DiceController and BluetoothManipulator against stubDie and checks
 * the callbacks that recorder collects. Each test runs once for each ble value the parameterized
 * runner supplies. Most tests connect or scan through inherited helpers, then wait on
 * recorder.await for a named callback and read its arguments by position: index 0 is the die and
 * index 1 is the exception of onConnectionFailed. A test that changes shared static state, such as
 * BluetoothManipulator's context, restores it before leaving.
 */
package us.nortera.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Set;

import us.nortera.android.sdk.exception.AuthenticationException;
import us.nortera.android.sdk.exception.InvalidArgumentException;
import us.nortera.android.sdk.exception.UnsupportedSoftwareVersion;
import us.nortera.android.sdk.protocol.constants.UUIDs;
import us.nortera.android.sdk.stub.StubDie;
import us.nortera.android.sdk.stub.StubRadio;

/**
 * Jobs 1 to 6: start, scan, bonded dice, connect and authenticate, disconnect, connection lost;
 * and the rules they rest on.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ConnectionJobsTest extends StandInTest {

    /**
     * ble selects the transport, so the same test bodies run for both values.
     */
    public ConnectionJobsTest(boolean ble) {
        super(ble);
    }

    @Test
    public void startChoosesTheTransportAndRegistersReaders() {
        // Starting the SDK must set the LE flag to match the transport under test and register
        // four data readers, one of them for the roll status characteristic.
        assertEquals(ble, BluetoothManipulator.BluetoothLECheck);
        assertEquals(4, DiceController.getReaders().size());
        assertTrue(DiceController.checkDataReaderLe(UUIDs.KCharacteristicRollStatus));
        try {
            // A key array of seven ints must be refused with IllegalArgumentException, so reaching
            // fail() means it was accepted.
            DiceController.initiate(new int[7]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void scanReportsEachDieOnceAndFinishes() throws Exception {
        assertTrue(BluetoothManipulator.startScan());
        recorder.await("onScanStarted");
        // Index 0 of onNewDie is the die that was found, and it must carry stubDie's address.
        Die die = (Die) recorder.await("onNewDie")[0];
        assertEquals(stubDie.getAddress(), die.getAddress());
        BluetoothManipulator.cancelScan();
        recorder.await("onScanFinished");
        // Locking recorder.calls while iterating keeps callbacks on other threads from changing
        // the list. No onNewDie may remain in it, which shows the die was reported only once
        // during the scan.
        synchronized (recorder.calls) {
            for (Recorder.Call call : recorder.calls) {
                assertFalse(call.name.equals("onNewDie"));
            }
        }

        // With the adapter off, startScan reports failure by returning false rather than by
        // throwing.
        BluetoothAdapter.getDefaultAdapter().disable();
        assertFalse(BluetoothManipulator.startScan());
        // The static context is cleared by reflection to reach the branch without a context, which
        // must throw IllegalStateException.
        Field field = BluetoothManipulator.class.getDeclaredField("context");
        field.setAccessible(true);
        field.set(null, null);
        try {
            BluetoothManipulator.startScan();
            fail();
        } catch (IllegalStateException expected) {
        } finally {
            // This runs in finally so that a failed assertion cannot leave the static field null
            // for the tests that follow.
            field.set(null, context);
        }
    }

    @Test
    public void bondedDiceLeaveOtherDevicesOut() {
        Set<Die> bonded = DiceController.getBondedDice();
        // Exactly one die is bonded, and it has stubDie's address.
        assertEquals(1, bonded.size());
        assertEquals(stubDie.getAddress(), bonded.iterator().next().getAddress());
    }

    @Test
    public void connectAuthenticatesAndStoresSystemInformation() throws Exception {
        // The system information read while connecting must be stored on the Die: six faces, six
        // LEDs, 30 frames per second and software major 1.
        Die die = connect();
        assertTrue(DiceController.isDieAuthenticated(die));
        assertEquals(6, (int) die.getFaceCount());
        assertEquals(6, (int) die.getLedCount());
        assertEquals(30, (int) die.getAnimFps());
        assertEquals(1, die.getSoftwareVersion().getMajor());
        assertNotNull(die.getUID());
        assertNotNull(die.getModelNumber());

        // A second connect on a die that is already connected fails with InvalidArgumentException
        // and must not drop the existing authentication.
        DiceController.connect(die);
        Object[] again = recorder.await("onConnectionFailed");
        assertTrue(again[1] instanceof InvalidArgumentException);
        assertEquals("Die is already connected.", ((Exception) again[1]).getMessage());
        assertTrue(DiceController.isDieAuthenticated(die));
    }

    @Test
    public void anotherKeyIsRefused() throws Exception {
        // The radio is reinstalled with a die built from a different key array, so authentication
        // must fail with AuthenticationException.
        StubRadio.reset();
        stubDie = new StubDie("Dice+ 02", "D1:CE:00:00:00:02", new int[]{1, 2, 3, 4, 5, 6, 7, 8});
        StubRadio.install(context, ble, stubDie);
        Die die = scan();
        DiceController.connect(die);
        assertTrue(recorder.await("onConnectionFailed")[1] instanceof AuthenticationException);
        assertFalse(DiceController.isDieAuthenticated(die));
    }

    @Test
    public void newerMajorSoftwareVersionIsUnsupported() throws Exception {
        // Major 1 passes in connect(), while major 2 must fail with UnsupportedSoftwareVersion and
        // leave the die unauthenticated.
        stubDie.setSoftwareMajor(2);
        Die die = scan();
        DiceController.connect(die);
        assertTrue(recorder.await("onConnectionFailed")[1] instanceof UnsupportedSoftwareVersion);
        assertFalse(DiceController.isDieAuthenticated(die));
    }

    @Test
    public void disconnectTearsTheDieDown() throws Exception {
        // A null die must be ignored without throwing.
        DiceController.disconnectDie(null);
        Die die = connect();
        // Disconnecting is reported through onConnectionFailed with a message containing
        // "deauthenticated", and no thread may still serve the die afterwards.
        DiceController.disconnectDie(die);
        Object[] failed = recorder.await("onConnectionFailed");
        assertTrue(((Exception) failed[1]).getMessage().contains("deauthenticated"));
        assertFalse(DiceController.isDieAuthenticated(die));
        assertNoThreadServes(die);

        die = connect();
        DiceController.disconnectAllDice();
        assertTrue(((Exception) recorder.await("onConnectionFailed")[1]).getMessage().contains("deauthenticated"));
        assertFalse(DiceController.isDieAuthenticated(die));
        assertNoThreadServes(die);

        // A muted die never finishes authenticating, so disconnectAllDice catches the attempt in
        // progress and reports it as canceled.
        stubDie.mute();
        DiceController.connect(scan());
        DiceController.disconnectAllDice();
        assertEquals("Connection canceled.", ((Exception) recorder.await("onConnectionFailed")[1]).getMessage());
    }

    @Test
    public void lostConnectionIsReported() throws Exception {
        Die die = connect();
        // The die vanishing without any disconnect call must surface as onConnectionLost and tear
        // the die down.
        stubDie.goAway();
        assertEquals(die, recorder.await("onConnectionLost")[0]);
        assertFalse(DiceController.isDieAuthenticated(die));
        assertNoThreadServes(die);
    }

    @Test
    public void authenticationTimesOut() throws Exception {
        // A muted die never answers, so authentication can only end by its timeout.
        stubDie.mute();
        Die die = scan();
        DiceController.connect(die);
        // The SDK times authentication by the real clock: 30 s.
        assertEquals("Authentication procedure timed out.", ((Exception) recorder.await("onConnectionFailed", 40)[1]).getMessage());
        // After the timeout the die must not count as authenticated.
        assertFalse(DiceController.isDieAuthenticated(die));
    }
}
