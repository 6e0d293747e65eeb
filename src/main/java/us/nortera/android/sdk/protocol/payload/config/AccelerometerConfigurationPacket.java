/*
 * Carries the accelerometer settings, a 16-bit freq and a one-byte type, in a 3-byte little-endian
 * payload. getData encodes settings to write, and fromBytes decodes settings read back, which
 * handleReadResponse then reports. A successful write turns on accelerometer notifications, and a
 * failed write or read goes to listeners with its status code.
 */
package us.nortera.android.sdk.protocol.payload.config;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.DiceControllerNotifier;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.DataPacketFactory;
import us.nortera.android.sdk.protocol.basic.DataPacket;
import us.nortera.android.sdk.protocol.basic.NotifyRequest;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.constants.UUIDs;

public class AccelerometerConfigurationPacket extends DataPacket {
    private static final String TAG = AccelerometerConfigurationPacket.class.getSimpleName();
	

	public static final DataPacketFactory<AccelerometerConfigurationPacket> CREATOR = new DataPacketFactory<AccelerometerConfigurationPacket>() {
		@Override
		public AccelerometerConfigurationPacket readPacket(Die d, byte[] data) {
			AccelerometerConfigurationPacket myAccelerometerConfigurationPacket = new AccelerometerConfigurationPacket();
			myAccelerometerConfigurationPacket.fromBytes(d, data);
			return myAccelerometerConfigurationPacket;
		}

		@Override
		public AccelerometerConfigurationPacket getInstance() {
			return new AccelerometerConfigurationPacket();
		}
	};
	
	private int freq;
	private int type;
	
	public AccelerometerConfigurationPacket() {}
	
	public AccelerometerConfigurationPacket(int freq, int t) {
		super();
		this.freq = freq;
		this.type = t;
	}

	@Override
	public ByteBuffer fromBytes(Die d, byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		
		// The value is built by hand, low byte first, so it is unsigned: bytes F4 01 give 500.
		this.freq = (buf.get() & 0xFF) | ((buf.get() & 0xFF) << 8);
		// Without a 0xFF mask type is signed, so 0x80 reads as -128; getData masks it back to the
		// same byte.
		this.type = buf.get();

		return buf;
	}

	@Override
	public ByteBuffer getData() {
		// The bytes are freq low, freq high, then type, so freq 500 with type 1 gives F4 01 01.
		// freq bits above 16 are dropped, and the buffer comes back with its position at 3.
		ByteBuffer buf = ByteBuffer.allocate(3);
		buf.put((byte) (freq & 0xFF));
		buf.put((byte)((freq & 0xFF00) >> 8));
		
		buf.put((byte) (type & 0xFF));

		return buf;
	}
	
	@Override
	public void handleWriteResponse(Die d, int statusCode) {
		// On success, BluetoothManipulator.BluetoothLECheck picks the route: when false a
		// NotifyRequest is sent through DiceController, and when true notification is enabled
		// directly on the die's BLE service. Only a failed write notifies config listeners here.
		if (statusCode == 0) {
			// Enable accelerometer notifications
            if(!BluetoothManipulator.BluetoothLECheck) {
                DiceController.sendPacket(new NotifyRequest(UUIDs.SensorAccelerometer, true), d);
            }else{
                d.getBLeService().setNotificationBLE(UUIDs.KCharacteristicAccelerometer, UUIDs.ServiceDataUUID, true);
            }
		} else {
			DiceControllerNotifier.notifyDiceResponseListenersEventConfigUpdated(d,
					statusCode, Constants.DataSource.DATA_SOURCE_ACCELEROMETER);

		}
	}
	
	@Override
	public void handleReadResponse(Die d, int statusCode) {
		if (statusCode == 0) {
			// The reported freq and type are whatever fromBytes decoded from this packet.
			DiceControllerNotifier.notifyDiceResponseListenersAccelerometerConfig(d, freq, type);
		} else {
			DiceControllerNotifier.notifyDiceResponseListenersConfigurationFailedRead(d,
					statusCode, Constants.DataSource.DATA_SOURCE_ACCELEROMETER);
		}
	}
}
