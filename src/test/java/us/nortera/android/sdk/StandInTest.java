package us.nortera.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.nortera.android.sdk.stub.StubDie;
import us.nortera.android.sdk.stub.StubRadio;

/**
 * Base of the job tests: the phone (Robolectric) with the stand-in radio and one stand-in die, and
 * the SDK started as an app starts it, on the transport of the parameter.
 */
public abstract class StandInTest {
    static final int[] KEY = {11, 22, 33, 44, 55, 66, 77, 88};

    @ParameterizedRobolectricTestRunner.Parameters(name = "ble={0}")
    public static List<Object[]> transports() {
        return Arrays.asList(new Object[]{false}, new Object[]{true});
    }

    final boolean ble;
    final Recorder recorder = new Recorder();
    Context context;
    StubDie stubDie;
    private final List<Die> connected = new ArrayList<Die>();

    StandInTest(boolean ble) {
        this.ble = ble;
    }

    StubDie makeDie() {
        return new StubDie("Dice+ 01", "D1:CE:00:00:00:01", KEY);
    }

    @Before
    public void startSdk() {
        context = RuntimeEnvironment.getApplication();
        stubDie = makeDie();
        StubRadio.install(context, ble, stubDie);
        BluetoothManipulator.initiate(context);
        DiceController.initiate(KEY);
        recorder.register();
    }

    /**
     * Leaves the SDK's static state clean: every die disconnected and torn down, its threads ended,
     * before the radio goes, listeners unregistered.
     */
    @After
    public void stopSdk() throws Exception {
        DiceController.disconnectAllDice();
        for (Die die : connected) {
            for (int poll = 0; poll < 500 && DiceController.isDieAuthenticated(die); poll++) {
                Thread.sleep(10);
            }
            if (DiceController.isDieAuthenticated(die)) {
                DiceController.kill(die);
            }
            assertNoThreadServes(die);
        }
        recorder.unregister();
        StubRadio.reset();
    }

    /**
     * Scans as an app does and returns the die found.
     */
    Die scan() throws Exception {
        assertTrue(BluetoothManipulator.startScan());
        Die die = (Die) recorder.await("onNewDie")[0];
        BluetoothManipulator.cancelScan();
        return die;
    }

    /**
     * Scans, connects and waits for the die to be authenticated.
     */
    Die connect() throws Exception {
        Die die = scan();
        connected.add(die);
        DiceController.connect(die);
        assertEquals(die, recorder.await("onConnectionEstablished")[0]);
        return die;
    }

    /**
     * The die's reader and sender threads, named after its address, end within a bound.
     */
    static void assertNoThreadServes(Die die) throws InterruptedException {
        for (int poll = 0; poll < 200; poll++) {
            boolean serving = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                serving |= thread.isAlive() && thread.getName().startsWith("Die") && thread.getName().contains(die.getAddress());
            }
            if (!serving) {
                return;
            }
            Thread.sleep(10);
        }
        fail("threads of " + die.getAddress() + " still run");
    }
}
