package us.nortera.android.sdk.example;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.DiceConnectionListener;
import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.DiceScanningListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.stub.StubDie;
import us.nortera.android.sdk.stub.StubRadio;

/**
 * What an app does with the SDK: start it, scan, connect the first die found, read its name,
 * subscribe to rolls, play the roll-OK animation, hear two rolls and disconnect. Robolectric plays
 * the phone and the stand-in (stubs/) the die and the phone's radio. Every listener call is
 * printed on one line. Run with {@code mvn -q test -Dtest=DiceExample}, adding
 * {@code -Ddice.ble=true} for Bluetooth Low Energy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StubRadio.Adapter.class, StubRadio.Socket.class})
public class DiceExample {
    private static final int[] DEVELOPER_KEY = {0x3a, 0x91, 0x07, 0xc4, 0x5e, 0x22, 0xb8, 0x6d};

    private final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<String>();
    private final List<Die> found = new ArrayList<Die>();

    /** One listener behind the three interfaces: prints each call and queues its name. */
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{DiceScanningListener.class, DiceConnectionListener.class, DiceResponseListener.class},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "listener";
                }
                StringBuilder line = new StringBuilder(method.getName()).append('(');
                for (int i = 0; args != null && i < args.length; i++) {
                    line.append(i > 0 ? ", " : "").append(describe(args[i]));
                }
                System.out.println(line.append(')'));
                if (method.getName().equals("onNewDie")) {
                    found.add((Die) args[0]);
                }
                calls.add(method.getName());
                return null;
            });

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StubDie stubDie = new StubDie("Dice+ 01", "D1:CE:00:00:00:01", DEVELOPER_KEY);
        StubRadio.install(context, Boolean.getBoolean("dice.ble"), stubDie);

        BluetoothManipulator.initiate(context);
        DiceController.initiate(DEVELOPER_KEY);
        BluetoothManipulator.registerDiceScanningListener((DiceScanningListener) listener);
        DiceController.registerDiceConnectionListener((DiceConnectionListener) listener);
        DiceController.registerDiceResponseListener((DiceResponseListener) listener);

        BluetoothManipulator.startScan();
        await("onNewDie");
        BluetoothManipulator.cancelScan();
        Die die = found.get(0);

        DiceController.connect(die);
        await("onConnectionEstablished");
        DiceController.readDiceName(die);
        await("onDiceNameRead");
        DiceController.subscribeRolls(die);
        await("onEventControlStatus");
        DiceController.runStandardAnimation(die, 0x3F, 1, Constants.LedAnimationType.ANIMATION_ROLL_OK);
        await("onLedAnimationStatus");

        // someone rolls the die twice
        stubDie.roll(5, 1200, 0);
        stubDie.roll(2, 900, 0);
        await("onRoll");
        await("onRoll");

        DiceController.disconnectDie(die);
        await("onConnectionFailed");

        BluetoothManipulator.unregisterDiceScanningListener((DiceScanningListener) listener);
        DiceController.unregisterDiceConnectionListener((DiceConnectionListener) listener);
        DiceController.unregisterDiceResponseListener((DiceResponseListener) listener);
        StubRadio.reset();
    }

    /** Waits up to 10 s for the next call of the named method, while the phone's main thread runs. */
    private void await(String name) throws InterruptedException {
        for (int poll = 0; poll < 1000; poll++) {
            ShadowLooper.idleMainLooper();
            if (name.equals(calls.poll(10, TimeUnit.MILLISECONDS))) {
                return;
            }
        }
        throw new AssertionError("No " + name + " within 10 s");
    }

    /** A die by its address, data by its fields, a name without its padding. */
    private static String describe(Object arg) throws IllegalAccessException {
        if (arg == null || !arg.getClass().getName().contains(".responsedata.")) {
            return String.valueOf(arg).replace("\u0000", "");
        }
        StringBuilder fields = new StringBuilder("{");
        for (Field field : arg.getClass().getFields()) {
            fields.append(fields.length() > 1 ? " " : "").append(field.getName()).append('=').append(field.get(arg));
        }
        return fields.append('}').toString();
    }
}
