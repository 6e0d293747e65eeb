/*
 * Holds the Bluetooth identifiers for the die: three service UUIDs and, for each characteristic, a
 * short int id paired with its full UUID. The auth packets pick one form of each pair from
 * BluetoothManipulator.BluetoothLECheck. When it is false they pass the int id to ReadRequest or
 * WriteRequest. When it is true they pass the characteristic UUID together with its service UUID.
 * Each int id equals the last four hex digits of the first group of its UUID, and its high byte
 * matches the service: 0x01 data, 0x02 config, 0x03 auth.
 */
package us.nortera.android.sdk.protocol.constants;

import java.util.UUID;

public class UUIDs {
	/**
	 * The data service of the Die that features all the characteristics that are readable from the die.
	 */
	public static final UUID ServiceDataUUID = UUID.fromString("4d160100-37b9-e213-60de-c20a3692e96f");
	/**
	 * The Die service that features the characteristics which are settable/writable on the die.
	 */
	public static final UUID ServiceConfigUUID = UUID.fromString("4d160200-37b9-e213-60de-c20a3692e96f");
	/**
	 * The Authentication service of the die that features all the authentication related characteristics.
	 */
	public static final UUID ServiceAuthUUID = UUID.fromString("4d160300-37b9-e213-60de-c20a3692e96f");

	/**
	 * First data-service pair: 0x0101 appears as the 0101 in 4d160101, and the UUID shares the
	 * 4d1601 prefix with ServiceDataUUID. The pairs below through 0x010b follow the same rule, so
	 * a new characteristic should keep its int and UUID in step.
	 */
	public static final int RollStatus = 0x0101;
	public static final UUID KCharacteristicRollStatus = UUID.fromString("4d160101-37b9-e213-60de-c20a3692e96f");

	public static final int SensorMagnetometer = 0x0102;
	public static final UUID KCharacteristicMagnetometer = UUID.fromString("4d160102-37b9-e213-60de-c20a3692e96f");

	public static final int SensorAccelerometer = 0x0103;
	public static final UUID KCharacteristicAccelerometer = UUID.fromString("4d160103-37b9-e213-60de-c20a3692e96f");

	public static final int SensorThermometer = 0x0104;
	public static final UUID KCharacteristicThermometer = UUID.fromString("4d160104-37b9-e213-60de-c20a3692e96f");

	public static final int SensorProximityTouch = 0x0105;
	public static final UUID KCharacteristicTouch = UUID.fromString("4d160105-37b9-e213-60de-c20a3692e96f");

	public static final int SensorProximity = 0x0106;
	public static final UUID KCharacteristicProximity = UUID.fromString("4d160106-37b9-e213-60de-c20a3692e96f");

	public static final int SensorOrientation = 0x0107;
	public static final UUID KCharacteristicOrientation = UUID.fromString("4d160107-37b9-e213-60de-c20a3692e96f");

	public static final int Tap = 0x0108;
	public static final UUID KCharacteristicTap = UUID.fromString("4d160108-37b9-e213-60de-c20a3692e96f");

	public static final int FaceChanged = 0x0109;
	public static final UUID KCharacteristicFaceChanged = UUID.fromString("4d160109-37b9-e213-60de-c20a3692e96f");

	public static final int Led = 0x010a;
	public static final UUID KCharacteristicLed = UUID.fromString("4d16010a-37b9-e213-60de-c20a3692e96f");

	public static final int DiceStats = 0x010b;
	public static final UUID KCharacteristicStats = UUID.fromString("4d16010b-37b9-e213-60de-c20a3692e96f");

	/**
	 * First config-service pair. Its ids begin with 0x02 and its UUIDs with 4d1602, matching
	 * ServiceConfigUUID. The auth status step reads this characteristic once authentication
	 * succeeds.
	 */
	public static final int SystemInformation = 0x0201;
	public static final UUID kCharacteristicSystemInformation = UUID.fromString("4d160201-37b9-e213-60de-c20a3692e96f");

	public static final int Sleep = 0x0202;
	public static final UUID kCharacteristicSleep = UUID.fromString("4d160202-37b9-e213-60de-c20a3692e96f");

	public static final int PowerMode = 0x0203;
	public static final UUID kCharacteristicPowerMode = UUID.fromString("4d160203-37b9-e213-60de-c20a3692e96f");

	public static final int BatteryState = 0x0204;
	public static final UUID kCharacteristicBattery = UUID.fromString("4d160204-37b9-e213-60de-c20a3692e96f");

	public static final int SetMode = 0x0205;
	public static final UUID kCharacteristicSetMode = UUID.fromString("4d160205-37b9-e213-60de-c20a3692e96f");

	public static final int PersistentStorage = 0x0206;
	public static final UUID kCharacteristicPersistentStorage = UUID.fromString("4d160206-37b9-e213-60de-c20a3692e96f");

	public static final int SensorMagnetometerConfig = 0x0207;
	public static final UUID kCharacteristicMagnetometerConfig = UUID.fromString("4d160207-37b9-e213-60de-c20a3692e96f");

	public static final int SensorAccelerometerConfig = 0x0208;
	public static final UUID kCharacteristicAccelerometerConfig = UUID.fromString("4d160208-37b9-e213-60de-c20a3692e96f");

	public static final int SensorProximityConfig = 0x0209;
	public static final UUID kCharacteristicProximityConfig = UUID.fromString("4d160209-37b9-e213-60de-c20a3692e96f");

	public static final int SensorOrientationConfig = 0x020a;
	public static final UUID kCharacteristicOrientationConfig = UUID.fromString("4d16020a-37b9-e213-60de-c20a3692e96f");

	public static final int Reboot = 0x020b;
	/**
	 * Written in upper case, but UUID.fromString parses hex without regard to case, so this equals
	 * the lower-case form and compares equal to the same UUID from the die.
	 */
	public static final UUID KCharacteristicReboot = UUID.fromString("4D16020b-37B9-E213-60DE-C20A3692E96F");

	/**
	 * Auth-service pairs, used in order. Challenge is read first, Key is written with the answer
	 * built from the challenge, and ChallengeStatus is read to learn whether the die accepted it.
	 */
	public static final int Challenge = 0x0301;
	public static final UUID kCharacteristicChallenge = UUID.fromString("4d160301-37b9-e213-60de-c20a3692e96f");

	public static final int Key = 0x0302;
	public static final UUID kCharacteristicKey = UUID.fromString("4d160302-37b9-e213-60de-c20a3692e96f");

	public static final int ChallengeStatus = 0x0303;
	public static final UUID kCharacteristicChallengeStatus = UUID.fromString("4d160303-37b9-e213-60de-c20a3692e96f");


}
