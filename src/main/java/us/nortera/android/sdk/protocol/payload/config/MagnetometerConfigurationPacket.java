/*
 * Carries the magnetometer settings, a 16-bit freq and a one-byte type, as 3 little-endian bytes.
 * getData encodes a write, and fromBytes decodes a read that handleReadResponse reports. A
 * successful write enables magnetometer notifications; failures reach listeners tagged
 * DATA_SOURCE_MAGNETOMETER.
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

public class MagnetometerConfigurationPacket extends DataPacket {
    private static final String TAG = MagnetometerConfigurationPacket.class.getSimpleName();


	public static final DataPacketFactory<MagnetometerConfigurationPacket> CREATOR = new DataPacketFactory<MagnetometerConfigurationPacket>() {
		@Override
		public MagnetometerConfigurationPacket readPacket(Die d, byte[] data) {
			MagnetometerConfigurationPacket myMagnetometerConfigurationPacket = new MagnetometerConfigurationPacket();
			myMagnetometerConfigurationPacket.fromBytes(d, data);
			return myMagnetometerConfigurationPacket;
		}

		@Override
		public MagnetometerConfigurationPacket getInstance() {
			return new MagnetometerConfigurationPacket();
		}
	};
	
	private int freq;
	private int type;
	
	public MagnetometerConfigurationPacket() {}
	
	public MagnetometerConfigurationPacket(int freq, int t) {
		super();
		this.freq = freq;
		this.type = t;
	}

	@Override
	public ByteBuffer fromBytes(Die d, byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		
		// Short.reverseBytes gives little-endian order but keeps the sign: bytes E8 03 give 1000,
		// while a high byte of 0x80 or more gives a negative freq.
		this.freq = Short.reverseBytes(buf.getShort());
		// type is a signed byte here, and getData's 0xFF mask writes it back unchanged.
		this.type = buf.get();
		
		return buf;
	}

	@Override
	public ByteBuffer getData() {
		// Layout is freq low, freq high, type, so freq 1000 with type 2 gives E8 03 02.
		ByteBuffer buf = ByteBuffer.allocate(3);
		buf.put((byte) (freq & 0xFF));
		buf.put((byte)((freq & 0xFF00) >> 8));
		
		buf.put((byte) (type & 0xFF));

		return buf;
	}
	
	@Override
	public void handleWriteResponse(Die d, int statusCode) {
		// When BluetoothLECheck is false notifications are requested with a NotifyRequest packet;
		// when true they go straight through the die's BLE service. Only failure notifies
		// listeners.
		if (statusCode == 0) {
			// Enable magnetometer notifications
            if(!BluetoothManipulator.BluetoothLECheck) {
                DiceController.sendPacket(new NotifyRequest(UUIDs.SensorMagnetometer, true), d);
            }else{
                d.getBLeService().setNotificationBLE(UUIDs.KCharacteristicMagnetometer, UUIDs.ServiceDataUUID, true);
            }
		} else {
			DiceControllerNotifier.notifyDiceResponseListenersEventConfigUpdated(d,
					statusCode, Constants.DataSource.DATA_SOURCE_MAGNETOMETER);
		}
	}
	
	@Override
	public void handleReadResponse(Die d, int statusCode) {
		if (statusCode == 0) {
			DiceControllerNotifier.notifyDiceResponseListenersMagnetometerConfig(d, freq, type);
		} else {
			DiceControllerNotifier.notifyDiceResponseListenersConfigurationFailedRead(d,
					statusCode, Constants.DataSource.DATA_SOURCE_MAGNETOMETER);
		}
	}
}
