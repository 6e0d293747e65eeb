package us.nortera.android.sdk.threads;

import android.os.Build;

import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.SDKLog;
import us.nortera.android.sdk.protocol.basic.DicePacket;

/**
 * This class allows to send asynchronously packets to specific die.
 * 
 * A DiePacketSenderThread sends packets to a die defined in the constructor of
 * the thread. <br>
 * To send a packet enqueue it using addPacketToSend(DicePacket) method. <br>
 * Sent packet will have a timeout. If the timer goes off, the sending
 * operation will be canceled and the packet may never be sent.
 * 
 */
public class DiePacketSenderThread extends DieSenderThread {
	/**
	 * How often should we send keep alive packets
	 * ("How long for keep alive packet)/intervalBetweenQueueCheck"
	 * 
	 */
	protected static final int intervalBetweenKeepAlivePackets = 60;

	/**
	 * Static, so this hides the base class TAG rather than replacing it. Code declared in
	 * DieSenderThread, including addPacketToSend, still logs under the base tag.
	 */
	protected static final String TAG = DiePacketSenderThread.class
			.getSimpleName();

	/**
	 * Creates a Die thread that is responsible for sending packets to die.
	 * After creating you should use this thread only to enqueue packets by
	 * using addPacketToSend(DicePacket).
	 * 
	 * @param die
	 *            Die to which we want to send packets.
	 * @param sendingTimeout
	 *            The sending timeout we want for this die.
	 */
	public DiePacketSenderThread(Die die, long sendingTimeout) {
		super(die, sendingTimeout);
	}

	/**
	 * Periodically check for packets to send in
	 * <code>packetsToSendQueue</code>.
	 */
	@Override
	public void run() {
		running = true;
		int keepAliveCounter = 0;
		while (running) {
			try {
				// are we sending any packet?
				boolean sendingInProgress;
				// isSendingInProgress reads fields that onTimeout changes on the timer thread, so
				// it is checked under this monitor.
				synchronized (this) {
					sendingInProgress = isSendingInProgress();
				}
				if (sendingInProgress) {
					SDKLog.d(TAG, sSendingInProgress);
					Thread.sleep(intervalBetweenQueueCheck);
					continue;
				}
				synchronized (this) {
					// is there a finished send unit to clean up?
					if (currentSendUnit != null) {
						// Reached only after the unit has stopped. If onTimeout already cleared
						// it, this cleanup and its error log are skipped.
						SDKLog.d(TAG, KEY + " "
								+ "completed sending the packet? "
								+ currentSendUnit.packetSent()
								+ ", is sending thread alive? "
								+ currentSendUnit.isAlive());
						// if we have a timer stop it and remove it
						if (currentTimer != null) {
							currentTimer.interrupt();
							currentTimer = null;
						}
						if (currentSendUnit.packetSent()) {
							SDKLog.d(TAG, sPacketSent);
						} else {
							SDKLog.e(TAG,
									"Error in sending a packet to die "
											+ die.getAddress());
						}
						currentSendUnit = null;
					}
				}
				// if there is anything in the queue, then take the next one and
				// send it.
				DicePacket packet = packetsToSendQueue.peek();
				if (packet != null) {
					// Checking with peek first keeps the loop from blocking in take on an empty
					// queue, so the keep-alive branch can still run.
					packet = packetsToSendQueue.take();
					keepAliveCounter = 0;
					SDKLog.d(TAG, sGotPacket);
					startSendingPacket(packet);
				} else {
					// Counts consecutive empty checks. At 60 checks with a 40 ms sleep each, a
					// keep-alive goes out roughly every 2.4 s while the queue stays idle.
					keepAliveCounter++;
					// if the queue is empty there may be a problem with
					// connection to a specified die, so we should send a
					// message to check if the die is still connected
					if (keepAliveCounter == intervalBetweenKeepAlivePackets && !BluetoothManipulator.BluetoothLECheck)
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							// A null packet is handed to the send unit as the keep-alive. It gets
							// a timeout timer like a real packet.
							startSendingPacket(null);
						}
						keepAliveCounter = 0;
					}
					Thread.sleep(intervalBetweenQueueCheck);
				}
			} catch (InterruptedException ie) {
				SDKLog.e(TAG, "Interrupted thread for die " + die.getAddress(),
						ie);
				running = false;
				break;
			}
		}

	}

	/**
	 * {@link TimeoutListener#onTimeout()}
	 */
	@Override
	public synchronized void onTimeout() {
		SDKLog.d(TAG, "onTimeout(), sending packet to die " + die.getAddress()
				+ " has timed out");
		if (isSendingInProgress()) {
			if (currentSendUnit.packetSent()) {
				SDKLog.d(TAG,
						"onTimeout(), timeouting, but the packet has been sent");
			} else {
				SDKLog.d(TAG,
						"onTimeout(), there is an active sending thread, interrupting!");
				// Clearing both makes run() see no send in progress and skip the cleanup step, so
				// the timed-out packet is dropped, not retried.
				if (currentTimer != null) {
					currentTimer.interrupt();
					currentTimer = null;
				}
				if (currentSendUnit != null) {
					currentSendUnit.interrupt();
					currentSendUnit = null;
				}
			}
		} else {
			SDKLog.d(TAG, "onTimeout(), there is no active sending thread.");
		}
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
		// Only the die address counts, so two threads for the same die are equal. A thread with a
		// null die equals nothing, not even itself.
		if (obj instanceof DiePacketSenderThread) {
			DiePacketSenderThread other = (DiePacketSenderThread) obj;
			if (die != null && other.die != null
					&& die.getAddress().equals(other.die.getAddress())) {
				result = true;
			}
		}
		return result;
	}
}
