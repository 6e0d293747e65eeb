package us.nortera.android.sdk.threads;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.util.Map;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.InternalDieConnectionNotifier;
import us.nortera.android.sdk.SDKLog;
import us.nortera.android.sdk.protocol.DicePacketFactory;
import us.nortera.android.sdk.protocol.SLIPInputStream;
import us.nortera.android.sdk.protocol.basic.DicePacket;

/**
 * This class allows reading input from the Die asynchronously.
 * 
 * 
 */
public class DieReadThread extends DieThreadAbstract {
	/**
	 * Tag used in SDKLog for debugging purposes
	 */
	private static final String TAG = DieReadThread.class.getSimpleName();

	/**
	 * Reader used in order to read input from the Die.
	 */
	private SLIPInputStream reader = null;

	/**
	 * Die served by this thread.
	 */
	private Die die;

	/**
	 * Flag used in order to determine whether or not this thread should stop.
	 */
	private boolean reading = true;

	/**
	 * Lock used for synchronizing reader manipulations.
	 */
	private Object readerLock = new Object();

	/**
	 * Map of packet readers that will handle incoming packets of each unique
	 * protocol.
	 */
	private Map<Byte, DicePacketFactory<?>> readers;

	/**
	 * Creates a Die thread that is responsible for reading and handling
	 * incoming packets from input stream (which is a result of establishing a
	 * connection to a specific die).
	 * 
	 * @param die
	 *            Die that this thread should serve
	 * @param readers
	 *            Map of packet readers that will interpret each protocol
	 *            properly
	 */
	public DieReadThread(Die die, Map<Byte, DicePacketFactory<?>> readers) {
		super(die, DieThreadAbstract.getThreadName(TAG, die));
		this.die = die;
		this.readers = readers;
	}

	/**
	 * Periodically read new packets from Die and redirect them to
	 * <code>DiceController.addReceivedPacket(Die, DicePacket)</code> to publish
	 * to different packet listeners (observers).
	 */
	@Override
	@SuppressLint("NewApi")
	public void run() {
		SDKLog.d(TAG, "started thread for die " + die.getAddress());
		/* Establish a connection */
		try {
			// The reader is created under readerLock so interrupt() can close it.
			synchronized (readerLock) {
				reader = new SLIPInputStream(die.getInputStream());
			}
		} catch (Exception e) {
			SDKLog.e(TAG,
					"Failed to establish connection to die " + die.getAddress(),
					e);
			// connection has been lost
			InternalDieConnectionNotifier.notifyConnectionLost(die);
			DiceControllerNotifier
					.notifyConnectionListenersConnectionLost(die);
			return;
		}

		while (reading) {
			SLIPInputStream currentReader;
			// Only the reference is copied under the lock. The blocking read runs outside it, so
			// interrupt() can close the stream meanwhile.
			synchronized (readerLock) {
				currentReader = reader;
			}
			// A stop requested between the reading check and this copy also ends here and is
			// reported as a lost connection.
			if (currentReader == null) {
				SDKLog.e(
						TAG,
						String.format(
								"Cannot receive packet from die %s due to null Packet reader.",
								die.getAddress()));

				// connection has been lost
				InternalDieConnectionNotifier.notifyConnectionLost(die);
				DiceControllerNotifier
						.notifyConnectionListenersConnectionLost(die);
				break;
			}

			SDKLog.d(TAG,
					String.format("Attempting to receive a packet from die %s",
							die.getAddress()));

			/* Receive packet */
			DicePacket packet;
			try {
				packet = currentReader.readPacket(die, readers);
			} catch (Exception e) {
				SDKLog.e(TAG, "Failed to receive packet from "
						+ die.getAddress(), e);

				// connection has been lost
				InternalDieConnectionNotifier.notifyConnectionLost(die);
				DiceControllerNotifier
						.notifyConnectionListenersConnectionLost(die);
				return;
			}
			// A null packet ends reading without any connection-loss notification.
			if (packet == null) {
				SDKLog.d(TAG, "There was no packet from dice " + die.getAddress());
				break;
			}

			SDKLog.d(TAG, "Received packet from dice " + die.getAddress());

			/* Notify listeners of received packet */
			DiceController.addReceivedPacket(die, packet);
		}

	}

	/**
	 * Interrupt reading thread.
	 */
	@Override
	public void interrupt() {
		// The reading flag makes the close happen at most once. If close throws, the reader stays
		// set but reading still stops.
		if (reading) {
			SDKLog.d(TAG, KEY + "interrupt()");
			synchronized (readerLock) {
				if (reader != null) {
					try {
						reader.close();
						reader = null;
					} catch (IOException e) {
						SDKLog.e(TAG, KEY + "at interrupt, ", e);
					}
				}
			}
			reading = false;
		}
		// Runs on every call, even after reading has stopped.
		super.interrupt();
	}

	/**
	 * Compare threads by their die.
	 * 
	 * @param obj
	 *            Other die thread with which we want to compare this thread
	 * @return true if this object is the same as the obj argument. False
	 *         otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		// Equal when both dies share an address. A null die on either side makes it unequal.
		if (obj instanceof DieReadThread) {
			DieReadThread other = (DieReadThread) obj;
			if (die != null && other.die != null
					&& die.getAddress().equals(other.die.getAddress())) {
				result = true;
			}
		}
		return result;
	}
}
