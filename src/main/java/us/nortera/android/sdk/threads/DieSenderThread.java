package us.nortera.android.sdk.threads;

import java.util.concurrent.LinkedBlockingQueue;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.SDKLog;
import us.nortera.android.sdk.protocol.basic.DicePacket;
import us.nortera.android.sdk.timers.TimeoutListener;
import us.nortera.android.sdk.timers.TimerOneShot;

/**
 * Base class for threads that send packets asynchronously to a specific die.
 * 
 * Packets are enqueued using addPacketToSend(DicePacket) and sent one at a
 * time by a send unit thread. <br>
 * Sent packet will have a timeout. If the timer goes off, the sending
 * operation will be canceled and the packet may never be sent.
 * 
 */
abstract class DieSenderThread extends DieThreadAbstract implements
		TimeoutListener {
  
	/**
	 * How often should the sending thread check the queue in order to get the
	 * available message to send.
	 */
	protected static final long intervalBetweenQueueCheck = 40;
	/**
	 * Tag for SDKLog.
	 */
	protected static String TAG = DieSenderThread.class.getSimpleName();
	/**
	 * Queue of packets that need to be sent, in the order they were added.
	 */
	protected LinkedBlockingQueue<DicePacket> packetsToSendQueue = new LinkedBlockingQueue<DicePacket>();
	/**
	 * Field that indicated whether the thread should be running or not
	 */
	protected boolean running;
	/**
	 * Timer that is desired to be activated before sending a packet
	 */
	protected TimerOneShot currentTimer;
	/**
	 * Helper field that contains a reference to the current packet that is being
	 * prepared for send to the die.
	 */
	protected DicePacket currentPacket;
	/**
	 * Thread that is responsible for establishing connection to the die and
	 * sending the packet.
	 */
	protected DiePacketSendUnitThread currentSendUnit;

	/**
	 * Timeout for sending packets of this thread.
	 */
	private long timeout = 700L;

	/**
	 * Shorter debug messages that are used in certain methods repetitively.
	 */
	protected String sGotPacket;
	protected String sSendingInProgress;
	protected String sPacketSent;
	protected String sStartSending;
	protected String sAddPacket;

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
	protected DieSenderThread(Die die, long sendingTimeout) {
		// TAG here is always this class's own static tag, so subclass threads are named with it
		// too.
		super(die, DieThreadAbstract.getThreadName(TAG, die));
		this.timeout = sendingTimeout;
		sGotPacket = KEY + "Got a packet from the queue.";
		sSendingInProgress = KEY + "sending in progress... sleeping...";
		sPacketSent = KEY + "Packet has been sent.";
		sStartSending = KEY + " " + "startSendingPacket(..), "
				+ "starting sending packet to die " + die.getAddress();
		sAddPacket = KEY + " " + "addPacketToSend(..), "
				+ "adding a packet to send to die " + die.getAddress();
	}

	/**
	 * Adds a packet that should be sent to specified die.
	 * 
	 * @param packet
	 *            Packet that will be send to die specified by
	 *            DieSenderThread.die field (each instance of
	 *            {@link DieSenderThread} has its own die).
	 */
	public synchronized void addPacketToSend(DicePacket packet) {
		SDKLog.d(TAG, sAddPacket);
		// The queue is unbounded, so add does not fail for capacity. A null packet makes it throw
		// NullPointerException.
		packetsToSendQueue.add(packet);
	}

	/**
	 * Checks whether or not the sending of the packet is in process. This is
	 * determined by checking if current send unit is not null and if the thread
	 * is alive.
	 * 
	 * @return true if we are in the middle of sending a packet. False otherwise
	 */
	protected boolean isSendingInProgress() {
		// Not synchronized itself: callers hold this monitor, because onTimeout clears
		// currentSendUnit from the timer thread. A unit that has finished but is not yet cleared
		// counts as not in progress.
		return currentSendUnit != null && currentSendUnit.isAlive();
	}

	/**
	 * Interrupt this thread. If it is running, interrupt the timer and the
	 * sending unit (there may not be such) and set the running property to
	 * false, asking the thread to break its loop. Then run supers interrupt in
	 * order to break the sleep in the sending loop.
	 */
	@Override
	public synchronized void interrupt() {
		// Before the thread starts running, only the base interrupt happens.
		if (running) {
			SDKLog.d(TAG, KEY + " " + "interrupt().");
			if (currentTimer != null && !currentTimer.isInterrupted()) {
				currentTimer.interrupt();
				currentTimer = null;
			}
			if (currentSendUnit != null && !currentSendUnit.isInterrupted()) {
				currentSendUnit.interrupt();
				currentSendUnit = null;
			}
			running = false;
		}
		// Breaks the sleep in run(), which then ends its loop.
		super.interrupt();
	}

	/**
	 * First sets the appropriate field with currently prepared to send packet.
	 * Next it starts a timeout timer and then a new thread for sending the
	 * packet. If the timeout period is reached, the timer will stop the
	 * current sending thread.
	 */
	protected synchronized void startSendingPacket(DicePacket packet) {
		// Call only when no send is in progress and the previous unit has been cleared. A running
		// timer or unit still referenced here is overwritten without being stopped. The packet may
		// be null for a keep-alive.
		SDKLog.d(TAG, sStartSending);
		// set the currently sent packet
		currentPacket = packet;
		// starting threads
		currentTimer = new TimerOneShot(timeout, this);
		if (currentTimer != null) {
			currentTimer.start();
		}
		// Started after the timer, so the timeout window covers the whole life of the send unit.
		currentSendUnit = new DiePacketSendUnitThread(die, currentPacket);
		if (currentSendUnit != null) {
			currentSendUnit.start();
		}

	}

	/**
	 * {@link TimeoutListener#onTimeout()}
	 */
	@Override
	public abstract void onTimeout();

}
