/*
 * Carries the single proximity setting, a 16-bit freq sent as 2 little-endian bytes. getData
 * builds the write payload and fromBytes decodes a read that handleReadResponse reports. A
 * successful write enables proximity notifications, and failures are reported under
 * DATA_SOURCE_CAPACITIVE, not a proximity-named source.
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

public class ProximityConfigurationPacket extends DataPacket {
    private static final String TAG = ProximityConfigurationPacket.class.getSimpleName();


	public static final DataPacketFactory<ProximityConfigurationPacket> CREATOR = new DataPacketFactory<ProximityConfigurationPacket>() {
		@Override
		public ProximityConfigurationPacket readPacket(Die d, byte[] data) {
			ProximityConfigurationPacket myProximityConfigurationPacket = new ProximityConfigurationPacket();
			myProximityConfigurationPacket.fromBytes(d, data);
			return myProximityConfigurationPacket;
		}

		@Override
		public ProximityConfigurationPacket getInstance() {
			return new ProximityConfigurationPacket();
		}
	};
	
	private int freq;

	public ProximityConfigurationPacket() {}
	
	public ProximityConfigurationPacket(int freq) {
		super();
		this.freq = freq;
	}


	@Override
	public ByteBuffer fromBytes(Die d, byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		
		// Bytes 64 00 give freq 100; the short is signed, so a high byte of 0x80 or more gives a
		// negative value.
		this.freq = Short.reverseBytes(buf.getShort());
		
		return buf;
	}

	@Override
	public ByteBuffer getData() {
		// freq 100 is written as 64 00, low byte first; bits above 16 are dropped.
		ByteBuffer buf = ByteBuffer.allocate(2);
		buf.put((byte) (freq & 0xFF));
		buf.put((byte)((freq & 0xFF00) >> 8));
		
		return buf;
	}

	@Override
	public void handleWriteResponse(Die d, int statusCode) {
		// BluetoothLECheck false sends a NotifyRequest for UUIDs.SensorProximity; true enables
		// UUIDs.KCharacteristicProximity directly on the BLE service. Only failure notifies
		// listeners.
		if (statusCode == 0) {
			// Enable proximity notifications
            if(!BluetoothManipulator.BluetoothLECheck) {
                DiceController.sendPacket(new NotifyRequest(UUIDs.SensorProximity, true), d);
            }else{
                d.getBLeService().setNotificationBLE(UUIDs.KCharacteristicProximity, UUIDs.ServiceDataUUID, true);
            }
		} else {
			DiceControllerNotifier.notifyDiceResponseListenersEventConfigUpdated(d,
					statusCode, Constants.DataSource.DATA_SOURCE_CAPACITIVE);
		}
	}
	
	@Override
	public void handleReadResponse(Die d, int statusCode) {
		// Reports the freq decoded by fromBytes; both failure paths use DATA_SOURCE_CAPACITIVE, so
		// listeners filtering by source must match that value.
		if (statusCode == 0) {
			DiceControllerNotifier.notifyDiceResponseListenersProximityConfig(d, freq);
		} else {
			DiceControllerNotifier.notifyDiceResponseListenersConfigurationFailedRead(d,
					statusCode, Constants.DataSource.DATA_SOURCE_CAPACITIVE);
		}
	}
}
