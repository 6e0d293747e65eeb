/*
 * Connects to one die on its own thread. run makes up to three attempts through connectToDie, and
 * each attempt either opens an RFCOMM socket in a chosen mode or, when
 * BluetoothManipulator.BluetoothLECheck is set, creates a BLEservice and calls BLEconnect. After
 * the attempts, fin unregisters the pairing-cancel receiver, kills the timer and reports the
 * outcome once to the ConnectionResultCallback. The one-shot timer and the pairing-cancel
 * broadcast both reach cancel from other threads, which clears canReconnect so no further attempt
 * starts. The flags connected, timedOut, running and canReconnect, plus the socket field, carry
 * state between these paths.
 */
package us.nortera.android.sdk.threads;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import us.nortera.android.sdk.BLEservice;
import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.SDKLog;
import us.nortera.android.sdk.protocol.DicePacketFactory;
import us.nortera.android.sdk.timers.TimeoutListener;
import us.nortera.android.sdk.timers.TimerOneShot;

/**
 * Connector thread class.
 *
 */
public class DieConnectorThread extends DieThreadAbstract implements TimeoutListener
{
    private static final String TAG = DieConnectorThread.class.getSimpleName();
    /**
     * Receives dieConnectionOK or dieConnectionFail from postNotification.
     */
    private ConnectionResultCallback connectionResultCallback;

    private BluetoothSocket socket = null;
    /**
     * Used only in BLE mode, where it is handed to each new BLEservice.
     */
    Map<Byte, DicePacketFactory<?>> readers;
    private Context mContext;
    private boolean connected = false;
    /**
     * Computed once in the constructor; when true, every attempt uses MODE_INSECURE.
     */
    private boolean canCreateInsecureConnection;
    /**
     * Volatile because onTimeout sets it on the timer's thread while run reads it between
     * attempts.
     */
    private volatile boolean timedOut = false;
    /**
     * True while run is working; cancel touches the socket or BLE connection only when this is
     * false, and the pairing receiver acts only when it is true.
     */
    private boolean running = false;
    /**
     * Guarded by the synchronized postNotification so the callback fires at most once.
     */
    private boolean notificationPosted;
    /**
     * Volatile because cancel clears it from other threads; once false, no later attempt starts.
     */
    private volatile boolean canReconnect;
    /**
     * Carries the last failure to dieConnectionFail; reset to null before each retry and after a
     * successful connect.
     */
    private Exception connectionException;

    /**
     * Broadcast action that pairingCanceledReceiver listens for and checks again in onReceive.
     */
    private static final String ACTION_PAIRING_CANCEL = "android.bluetooth.device.action.PAIRING_CANCEL";
    private static final IntentFilter pairingCanceledFilter;

    /**
     * Set through addSimpleTimer; killTimer interrupts it and drops the reference.
     */
    private TimerOneShot simpleTimer;

    CountDownLatch latch = new CountDownLatch(1);

    /**
     * These constants select the socket factory in createSocket(short).
     */
    private final short MODE_INSECURE = 1;
    private final short MODE_PUBLIC = 2;
    private final short MODE_HACK = 666;
    private final short Mode_Intent = 3;

    static
    {
        pairingCanceledFilter = new IntentFilter(ACTION_PAIRING_CANCEL);

    }


    public DieConnectorThread(Die die, ConnectionResultCallback connectionResultCallback, Context context, Map<Byte, DicePacketFactory<?>> readers)
    {
        super(die, getThreadName(TAG, die));
        this.connectionResultCallback = connectionResultCallback;
        this.readers = readers;
        mContext = context;

        // The receiver is registered before run starts, so a pairing cancel during connecting is
        // seen; fin unregisters it.
        mContext.registerReceiver(pairingCanceledReceiver, pairingCanceledFilter);
        // The reflection check runs once here rather than before each attempt.
        canCreateInsecureConnection = canCreateInsecureConnection();
        notificationPosted = false;
        canReconnect = true;
        connectionException = null;
    }


    public void run()
    {
        try
        {
            running = true;

            // The first attempt uses an insecure socket when available, otherwise the public
            // service-record API.
            connectToDie(canCreateInsecureConnection ? MODE_INSECURE : MODE_PUBLIC);
        }
        catch (InterruptedException e)
        {
            SDKLog.e(TAG, "InterruptedException at run/connectToDie, die: " + die.getAddress(), e);
            closeSocket();
            // An interrupt during the first attempt blocks both retries through canReconnect.
            canReconnect = false;
        }

        // second attempt
        if (!connected && canReconnect && !timedOut)
        {
            // Cleared so that a failure report reflects this attempt only. Without insecure
            // support, the second attempt switches to the reflective createRfcommSocket on channel
            // 1.
            connectionException = null;

            SDKLog.d(TAG, "run(), failed to connect once. Trying again...");

            try
            {
                connectToDie(canCreateInsecureConnection ? MODE_INSECURE : MODE_HACK);
            }
            catch (InterruptedException e)
            {
                // Unlike the first catch, this one leaves canReconnect set, so the third attempt
                // can still run.
                SDKLog.e(TAG, "InterruptedException at run/connectToDie, second attempt, die: " + die.getAddress(), e);
                closeSocket();
            }
        }

        // third attempt
        if (!connected && canReconnect && !timedOut)
        {
            // The third attempt repeats the second attempt's mode, under the same conditions.
            connectionException = null;

            try
            {
                SDKLog.d(TAG, "run(), failed to connect second time. Trying a third method");

                connectToDie(canCreateInsecureConnection ? MODE_INSECURE : MODE_HACK);
            }
            catch (InterruptedException e)
            {
                SDKLog.e(TAG, "InterruptedException at run/connectToDie, third attempt, die: " + die.getAddress(), e);
                closeSocket();
            }
        }

        // Runs whatever the outcome, so the receiver is released and a result is always posted
        // when run ends normally.
        fin();
        running = false;
    }


    private void fin()
    {
        try
        {
            // Context throws IllegalArgumentException when the receiver is not registered; that
            // case is only logged.
            mContext.unregisterReceiver(pairingCanceledReceiver);
        }
        catch (IllegalArgumentException iae)
        {
            SDKLog.e(TAG, "Unregister pairing canceled reciever", iae);
        }

        SDKLog.d(TAG, "run/connectToDie (" + die.getAddress() + "), will kill timer.");
        killTimer();
        SDKLog.d(TAG, "run/connectToDie (" + die.getAddress() + "), will post notification.");
        postNotification();
    }


    /**
     * Success is reported only when connected and not timed out, so a connect that finishes after
     * the timer fired is reported as a failure.
     */
    private synchronized void postNotification()
    {
        if (!notificationPosted)
        {
            notificationPosted = true;
            SDKLog.d(TAG, "postNotification, connected? " + connected + ", timedOut? " + timedOut);

            if (connected && !timedOut)
            {
                SDKLog.i(TAG, "postNotification, Connected to die: " + die.getAddress());
                connectionResultCallback.dieConnectionOK(die);
            }
            else
            {
                SDKLog.i(TAG, "postNotification, Failt to connect to die: " + die.getAddress());
                connectionResultCallback.dieConnectionFail(die, connectionException);
            }
        }
    }


    public void addSimpleTimer(TimerOneShot simpleTimerIn)
    {
        this.simpleTimer = simpleTimerIn;
    }


    /**
     * Creates a socket with the public service record API.
     *
     * @param die
     * @return
     */
    private BluetoothSocket createSocket(Die die)
    {
        try
        {
            try
            {
                // An IOException here is kept as connectionException, while a SecurityException is
                // only logged.
                socket = die.getDevice().createRfcommSocketToServiceRecord(BluetoothManipulator.uuid);
            }
            catch (IOException e)
            {
                SDKLog.e(TAG, "Failed to create socket", e);
                connectionException = e;
            }
            die.setSocket(socket);
        }
        catch (SecurityException e)
        {
            SDKLog.e(TAG, "Failed to create socket", e);
        }

        return socket;
    }


    /**
     * Creates a socket on the given channel through the hidden createRfcommSocket method.
     *
     * @param die
     * @param chan
     * @return
     */
    private BluetoothSocket createSocket(Die die, int chan)
    {
        try
        {
            // The method is looked up and invoked through reflection. Only an
            // InvocationTargetException, thrown inside createRfcommSocket itself, is recorded for
            // the failure callback; the other exceptions are only logged.
            Method m = die.getDevice().getClass().getMethod("createRfcommSocket", new Class[] { int.class });
            socket = (BluetoothSocket) m.invoke(die.getDevice(), chan);
            die.setSocket(socket);
        }
        catch (SecurityException e)
        {
            SDKLog.e(TAG, "Failed to create socket", e);
        }
        catch (NoSuchMethodException e)
        {
            SDKLog.e(TAG, "Failed to create socket", e);
        }
        catch (IllegalArgumentException e)
        {
            SDKLog.e(TAG, "Failed to create socket", e);
        }
        catch (IllegalAccessException e)
        {
            SDKLog.e(TAG, "Failed to create socket", e);
        }
        catch (InvocationTargetException e)
        {
            SDKLog.e(TAG, "Failed to create socket", e);
            connectionException = e;
        }
        return socket;
    }


    /**
     * Indicates whether this device supports creating insecure connections
     *
     * @return
     */
    @SuppressWarnings ("unused")
    private boolean canCreateInsecureConnection()
    {
        // The result is true only when the device class exposes
        // createInsecureRfcommSocketToServiceRecord(UUID); the method is looked up but not
        // invoked.
        boolean result = true;
        Method method = null;

        try
        {
            method = die.getDevice().getClass()
                    .getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] { UUID.class });

        }
        catch (SecurityException e)
        {
            SDKLog.v(TAG, "Failed to create insecure socket: SecurityException");
        }
        catch (NoSuchMethodException e)
        {
            SDKLog.v(TAG, "Failed to create insecure socket: NoSuchMethodException");
        }
        catch (IllegalArgumentException e)
        {
            SDKLog.v(TAG, "Failed to create insecure socket: IllegalArgumentException");
        }

        if (method == null)
        {
            result = false;
        }

        return result;
    }


    private BluetoothSocket createBluetoothSocket(Die pdie)
    {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_UUID);
        mContext.registerReceiver(mReceiver, filter);

        return socket;
    }


    /**
     * This method creates an insecure connection.
     *
     * @param die
     * @param chan
     * @return
     */
    private BluetoothSocket createInsecureSocket(Die die, int chan)
    {
        try
        {
            // The socket comes from BluetoothManipulator.uuid through reflection, and only
            // InvocationTargetException is recorded as the failure cause.
            Method m = die.getDevice().getClass()
                    .getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] { UUID.class });

            socket = (BluetoothSocket) m.invoke(die.getDevice(), BluetoothManipulator.uuid);
            die.setSocket(socket);
        }
        catch (SecurityException e)
        {
            SDKLog.e(TAG, "Failed to create socket", e);
        }

        catch (NoSuchMethodException e)
        {
            SDKLog.e(TAG, "Failed to create socket", e);
        }
        catch (IllegalArgumentException e)
        {
            SDKLog.e(TAG, "Failed to create socket", e);
        }

        catch (IllegalAccessException e)
        {
            SDKLog.e(TAG, "Failed to create socket", e);
        }
        catch (InvocationTargetException e)
        {
            SDKLog.e(TAG, "Failed to create socket", e);
            connectionException = e;
        }
        return socket;
    }


    private void recreateDevice()
    {

        SDKLog.d(TAG, "recreateDevice() - called");

        // A fresh BluetoothDevice for the stored address is fetched before each classic attempt.
        die.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(die.getAddress()));

    }


    private BluetoothSocket createSocket(short mode)
    {
        BluetoothSocket s = null;

        // A mode with no case here yields null, which connectToDie treats as having no socket.
        switch (mode)
        {
        case MODE_INSECURE:

            SDKLog.v(TAG, "Creating socket for insecure connection");
            s = createInsecureSocket(die, 1);
            break;

        case MODE_PUBLIC:

            SDKLog.v(TAG, "Creating socket using primary method");
            s = createSocket(die);
            break;

        case MODE_HACK:

            SDKLog.v(TAG, "Creating socket using alternative method");
            s = createSocket(die, 1);
            break;
        }

        return s;

    }


    @SuppressLint ("NewApi")
    private boolean connectToDie(short mode) throws InterruptedException
    {
        boolean result = false;
        SDKLog.d(TAG, "connectToDie() - called");

        if (!BluetoothManipulator.BluetoothLECheck)
        {
            try
            {
                // Discovery is cancelled first because an active discovery slows down connecting.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                recreateDevice();
                socket = createSocket(mode);

                // The die keeps the socket so other code reaches it through die.getSocket.
                die.setSocket(socket);
                // Returns false with the creation error in connectionException, when the socket
                // method threw one.
                if (die.getSocket() == null)
                {

                    SDKLog.v(TAG, "There is no socket to connect to");
                    connected = false;
                    return result;
                }

                SDKLog.d(TAG, "connectToDie(Die), die :: " + die.getAddress() + " :: created socket.");
                socket.connect();
                SDKLog.d(TAG, "connectToDie(Die), die :: " + die.getAddress() + " :: connected.");
                connected = true;
                connectionException = null;
            }
            catch (Exception e)
            {
                SDKLog.e(TAG, "connectToDie(Die), fail at connect.", e);

                // On failure, the streams and the socket are closed and both references are
                // cleared, so the next attempt starts fresh; the exception becomes
                // connectionException.
                if (socket != null)
                {
                    try
                    {
                        try
                        {
                            socket.getInputStream().close();
                        }
                        catch (Exception inputError)
                        {
                            SDKLog.d(TAG, "failed to close input stream.");
                        }

                        try
                        {
                            socket.getOutputStream().close();
                        }
                        catch (Exception outputError)
                        {
                            SDKLog.d(TAG, "failed to close input stream.");
                        }

                        socket.close();
                        socket = null;
                        die.setSocket(null);

                        SDKLog.d(TAG, "Socket closed and set to null.");
                    }
                    catch (IOException e1)
                    {
                        SDKLog.e(TAG, "failed to close socket", e);
                    }
                }

                connectionException = e;
            }

            // run reads the connected field rather than this return value.
            result = connected;
        }
        else
        {
            // Each BLE attempt builds a new BLEservice, and its BLEconnect result becomes the
            // connection state.
            die.setBLeService(new BLEservice(mContext, die, readers));

            connected = die.getBLeService().BLEconnect();
            result = connected;
        }
        return result;
    }


    /**
     * Kills the timer, if it still exists.
     */
    private synchronized void killTimer()
    {
        // The timer is nulled after interrupting, so repeated calls do nothing. Synchronized, as
        // the timer thread calls it through onTimeout while run() calls it in fin().
        if (simpleTimer != null && !simpleTimer.isInterrupted())
        {
            SDKLog.d(TAG, "Interrupting SimpleTimer.");
            simpleTimer.interrupt();
            simpleTimer = null;
        }
    }


    /**
     * Sets timedOut before cancel, so run skips the remaining attempts and postNotification
     * reports failure.
     */
    public void onTimeout()
    {
        SDKLog.d(TAG, "onTimeout, connected? " + connected + ", isInterrupted? " + isInterrupted());
        timedOut = true;
        cancel();
    }


    public void cancel()
    {
        // Cleared first, so run starts no further attempt even when nothing else here applies.
        canReconnect = false;

        killTimer();

        if (!BluetoothManipulator.BluetoothLECheck)
        {
            // While run is working, the socket is left for connectToDie to handle.
            if (!connected && !running && socket != null)
            {
                closeSocket();
            }
        }
        else
        {
            if (!connected && !running)
            {
                die.getBLeService().BLEConnectCancel();
            }
        }
        running = false;
    }


    /**
     * Synchronized with killTimer and postNotification on this object. Each stream close has its
     * own try, so a failure there still lets socket.close run; an IOException from close leaves
     * the field set.
     */
    private synchronized void closeSocket()
    {
        if (socket == null)
        {
            SDKLog.d(TAG, "Socket is null.");
        }
        else
        {
            try
            {
                SDKLog.d(TAG, "Will close socket.");
                if (socket != null)
                {
                    try
                    {
                        socket.getInputStream().close();
                    }
                    catch (Exception e)
                    {
                        SDKLog.d(TAG, "failed to close input stream.");
                    }

                    try
                    {
                        socket.getOutputStream().close();
                    }
                    catch (Exception e)
                    {
                        SDKLog.d(TAG, "failed to close input stream.");
                    }

                    socket.close();
                }
                socket = null;
                die.setSocket(null);
                SDKLog.d(TAG, "Socket closed and set to null.");
            }
            catch (IOException e)
            {
                SDKLog.d(TAG, "cancel, failed to cancel connection.");
            }
        }
    }


    @Override
    public boolean equals(Object o)
    {
        boolean result = false;
        if (o instanceof DieConnectorThread)
        {
            DieConnectorThread t = (DieConnectorThread) o;
            // Two connector threads are equal when their dice share an address.
            if (this.die != null && t.die != null && this.die.getAddress().equals(t.die.getAddress()))
            {
                result = true;
            }

        }
        return result;
    }


    /**
     * Broadcast receiver triggered when android reports, that pairing has been canceled.
     */
    private final BroadcastReceiver pairingCanceledReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            SDKLog.i(TAG, "Receiver got action: " + intent.getAction());
            if (ACTION_PAIRING_CANCEL.equals(intent.getAction()))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Only a cancel for this die's address, while still connecting and unconnected,
                // stops the connection.
                if (!connected && running && device != null && die.getAddress().equals(device.getAddress()))
                {
                    SDKLog.i(TAG, "Cancelling connection to: " + die.getAddress());
                    cancel();
                }
            }
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
        }
    };

}
