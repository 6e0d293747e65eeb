/*
 * Runs the per-die worker threads and routes packets between them and DiceController. The
 * constructor already starts the parser thread, which takes packets queued by addReceivedPacket
 * and passes each one to DiceController.parseReceivedPacket. start then launches the sender
 * thread, and also a reader thread, but only when BluetoothManipulator.BluetoothLECheck is false.
 * kill stops every live thread and closes the die's GATT handle.
 */
package us.nortera.android.sdk;

import java.util.concurrent.LinkedBlockingQueue;

import us.nortera.android.sdk.protocol.basic.DicePacket;
import us.nortera.android.sdk.threads.DieConnectorThread;
import us.nortera.android.sdk.threads.DiePacketSenderThread;
import us.nortera.android.sdk.threads.DieReadThread;

class DieControlUnit {

	private static final String TAG = DieControlUnit.class.getSimpleName();

	private Die die;
	public BLEservice BleService;

	private DieConnectorThread dieConnectorThread;
	private DieReadThread dieReadThread;
	private DiePacketSenderThread dieSendThread;
	/**
	 * Unbounded queue, so addReceivedPacket never blocks; the parser drains it in arrival order.
	 */
	private LinkedBlockingQueue<DicePacket> receivedPackets;
	
	private boolean alive = true;

	private PacketParser packetParser;

	DieControlUnit (final Die die) {
		this.die = die;
		this.receivedPackets = new LinkedBlockingQueue<DicePacket>();
		packetParser = new PacketParser();
		packetParser.start();
	}

	void start() {
        if(!BluetoothManipulator.BluetoothLECheck) {
            dieReadThread = new DieReadThread(die, DiceController.getReaders());
            dieReadThread.start();

        }
		dieSendThread = new DiePacketSenderThread(die, DiceController.timeoutForSendingPacket);
		dieSendThread.start();
	}

    void addConnectorThread(DieConnectorThread connector) {
        dieConnectorThread = connector;
    }

    /**
     * Before start or after kill, the sender is null and the packet is dropped without notice.
     */
    synchronized void addPacketToSend(DicePacket packet) {
        if (dieSendThread != null) {
            dieSendThread.addPacketToSend(packet);
        }
    }

    synchronized void addReceivedPacket(DicePacket packet) {
        receivedPackets.add(packet);
    }

	class PacketParser extends Thread {

        public void run() {
            while(alive) {
                try {
                    // take blocks until a packet arrives. The interrupt sent by kill wakes it and
                    // the exception is logged; the loop then exits because kill has already set
                    // alive to false.
                    DicePacket packet = receivedPackets.take();
                    SDKLog.d(TAG, "parsePackets(), got packet. Die: " + die.getAddress());
                    DiceController.parseReceivedPacket(die, packet);
                } catch (InterruptedException e) {
                    SDKLog.v(TAG, "parsePackets() - Interrupted");
                }
            }
        }
    }

	/**
	 * Threads that are null, already interrupted or finished are left alone, and their references
	 * are not cleared.
	 */
	private boolean canActOnThread(Thread thread) {
		return thread != null && !thread.isInterrupted() && thread.isAlive();
	}

    synchronized void kill() {
        SDKLog.d(TAG, "kill(), killing control unit of die " + die.getAddress());

        alive = false;

        if (canActOnThread(dieConnectorThread)) {
            dieConnectorThread.interrupt();
            dieConnectorThread = null;
        }

        if (canActOnThread(dieReadThread)) {
            dieReadThread.interrupt();
            dieReadThread = null;
        }

        if (canActOnThread(dieSendThread)) {
            dieSendThread.interrupt();
            dieSendThread = null;
        }

        if (canActOnThread(packetParser)) {
            packetParser.interrupt();
            packetParser = null;
        }

		// The GATT handle is closed only after all threads have been interrupted.
		if (die.getBluetoothGatt() != null) {
			die.closeBluetoothGatt();
		}
    }

}
