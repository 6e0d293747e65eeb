package us.nortera.android.sdk.protocol.constants;

/**
 * This Class features calibration constants used while calibrating the die.
 */
public class ISConstants {
	/* Opcodes */
	/**
	 * This opcode is meant for reading values from the die.
	 */
	public static  final int ISOpcodeRead = 0x00;
	/**
	 * This opcode is meant for writing values to the die.
	 */
	public static  final int ISOpcodeWrite = 0x01;

	/* Types */
	/**
	 * This type is reserved for resetting the die to factory setting
	 */
	public static  final int ISTypeResetStorage = 0x00;
	/**
	 * This type is used for getting the name of the device.
	 */
	public static  final int ISTypeDeviceName = 0x0101;
	/**
	 * This type is meant for setting the validation level on the die.
	 */
	public static  final int ISTypeValidationLevel = 0x0102;
	/**
	 * This type is used for setting  brand for the die.
	 */
	public static  final int ISTypeBrand = 0x0104;
	/**
	 * This type is meant for setting the end animation on the die.
	 */
	public static  final int ISTypeEndAnimation = 0x0103;
	/**
	 * This type is used for starting the Accelerometer calibration.
	 */
	public static  final int ISTypeAccelelometrCalibaration = 0x0201;
	/**
	 * This type is used for starting the Magnetometer calibration.
	 */
	public static final int ISTypeMagnetometrCalibration = 0x0202;
	/**
	 * This type is used for starting the LED calibration.
	 */
	public static final int ISTypeLEDCalibration = 0x0203;

	/* Validation Levels */
	public static final int ISLowValidationLevel = 0x01;
	/**
	 * The three levels are 0x01 to 0x03, with no zero value, and are written under
	 * ISTypeValidationLevel.
	 */
	public static final int ISMediumValidationLevel = 0x02;
	public static final int ISHighValidationLevel = 0x03;


	/* End Animation Param */
	public static final int ISAllWallEndAnimation = 0;
	/**
	 * These values are for ISTypeEndAnimation. Only 0 (all walls) and 1 (top wall) are defined
	 * here.
	 */
	public static final int ISTopWallEndAnimation = 1;

}
