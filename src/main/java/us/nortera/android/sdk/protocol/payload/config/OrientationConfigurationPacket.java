/*
 * Carries the single orientation setting, a 16-bit freq sent as 2 little-endian bytes. getData
 * builds the write payload and fromBytes decodes a read that handleReadResponse reports. A
 * successful write enables orientation notifications; failed writes and reads reach listeners
 * tagged DATA_SOURCE_ORIENTATION.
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

public class OrientationConfigurationPacket extends DataPacket {
    private static final String TAG = OrientationConfigurationPacket.class.getSimpleName();


	public static final DataPacketFactory<OrientationConfigurationPacket> CREATOR = new DataPacketFactory<OrientationConfigurationPacket>() {
		@Override
		public OrientationConfigurationPacket readPacket(Die d, byte[] data) {
			OrientationConfigurationPacket myOrientationConfigurationPacket = new OrientationConfigurationPacket();
			myOrientationConfigurationPacket.fromBytes(d, data);
			return myOrientationConfigurationPacket;
		}

		@Override
		public OrientationConfigurationPacket getInstance() {
			return new OrientationConfigurationPacket();
		}
	};
	
	private int freq;

	public OrientationConfigurationPacket() {}
	
	public OrientationConfigurationPacket(int freq) {
		super();
		this.freq = freq;
	}


	@Override
	public ByteBuffer fromBytes(Die d, byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		
		// Bytes 0A 00 give freq 10; a high byte of 0x80 or more yields a negative value, since the
		// short is signed.
		this.freq = Short.reverseBytes(buf.getShort());
		
		return buf;
	}

	@Override
	public ByteBuffer getData() {
		// freq 10 is written as 0A 00; bits above the low 16 are dropped.
		ByteBuffer buf = ByteBuffer.allocate(2);
		buf.put((byte) (freq & 0xFF));
		buf.put((byte)((freq & 0xFF00) >> 8));
		
		return buf;
	}
	
	@Override
	public void handleWriteResponse(Die d, int statusCode) {
		// BluetoothLECheck false sends a NotifyRequest through DiceController; true enables the
		// characteristic directly on the die's BLE service. Success produces no listener callback
		// here.
		if (statusCode == 0) {
			// Enable orientation notifications
            if(!BluetoothManipulator.BluetoothLECheck) {
                DiceController.sendPacket(new NotifyRequest(UUIDs.SensorOrientation, true), d);
            }else{
                d.getBLeService().setNotificationBLE(UUIDs.KCharacteristicOrientation, UUIDs.ServiceDataUUID, true);
            }
		} else {
			DiceControllerNotifier.notifyDiceResponseListenersEventConfigUpdated(d,
					statusCode, Constants.DataSource.DATA_SOURCE_ORIENTATION);
		}
	}
	
	@Override
	public void handleReadResponse(Die d, int statusCode) {
		// Reports the freq decoded by fromBytes, or the failing status code otherwise.
		if (statusCode == 0) {
			DiceControllerNotifier.notifyDiceResponseListenersOrientationConfig(d, freq);
		} else {
			DiceControllerNotifier.notifyDiceResponseListenersConfigurationFailedRead(d,
					statusCode, Constants.DataSource.DATA_SOURCE_ORIENTATION);
		}
	}
}
