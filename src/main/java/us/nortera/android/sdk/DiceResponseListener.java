package us.nortera.android.sdk;

import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.payload.storage.record.Value;
import us.nortera.android.sdk.protocol.payload.writeonly.animation.NLedAnimation;
import us.nortera.android.sdk.responsedata.*;

/**
 * Hears what dice answer. A null exception means success; otherwise the data may be null.
 * Register with DiceController.registerDiceResponseListener.
 */
public interface DiceResponseListener {

    /** A roll, or a failed read of one. */
    void onRoll(Die die, RollData data, Exception e);

    /** The current face, or a change of it. */
    void onFaceReadout(Die die, FaceData data, Exception e);

    /** A tap. */
    void onTapReadout(Die die, TapData data, Exception e);

    /** Touch state and which sensors changed. */
    void onCapacitiveStatus(Die die, TouchData data, Exception e);

    /** Proximity readout, one value per face. */
    void onCapacitiveReadout(Die die, ProximityData data, Exception e);

    /** Accelerometer readout. */
    void onAccelerometerReadout(Die die, AccelerometerData data, Exception e);

    /** Magnetometer readout. */
    void onMagnetometerReadout(Die die, MagnetometerData data, Exception e);

    /** Orientation readout. */
    void onOrientationReadout(Die die, OrientationData data, Exception e);

    /** Temperature readout. */
    void onThermometerReadout(Die die, TemperatureData data, Exception e);

    /** Power mode readout. */
    void onPowerModeReadout(Die die, PowerModeData data, Exception e);

    /** Battery state readout. */
    void onBatteryStateReadout(Die die, BatteryStateData data, Exception e);

    /** The LED animation the die plays. */
    void onLedState(Die die, NLedAnimation animation);

    /** The die's statistics, or the failure to read them. */
    void onDiceStats(Die die, DiceStatisticsData data, Exception e);

    /** Status of switching a source's notifications on or off. */
    void onEventControlStatus(Die die, int status, Constants.DataSource source);

    /** A source's configuration write failed with the status. */
    void onEventConfigUpdated(Die die, int status, Constants.DataSource source);

    /** A source's configuration was refused before sending. */
    void onEventConfigUpdated(Die die, Constants.DataSource source, Exception e);

    /** A source's configuration read failed. */
    void onConfigurationFailedRead(Die die, int status, Constants.DataSource source);

    /** Accelerometer configuration read. */
    void onAccelerometerConfig(Die die, int freq, int type);

    /** Magnetometer configuration read. */
    void onMagnetometerConfig(Die die, int freq, int type);

    /** Orientation configuration read. */
    void onOrientationConfig(Die die, int freq);

    /** Proximity configuration read. */
    void onProximityConfig(Die die, int freq);

    /** An animation was sent (null) or refused. */
    void onLedAnimationStatus(Die die, Exception e);

    /** The mode was set (null) or not. */
    void onSetMode(Die die, Exception e);

    /** A persistent storage operation was refused or failed. */
    void onPSFailedOperation(Die die, Exception e);

    /** Persistent storage communication failed with the status. */
    void onInvaildPSCommunication(Die die, int status);

    /** All record descriptions are in die.valueDescriptions. */
    void onPersistentStorageInitialized(Die die);

    /** Storage defaults were restored. */
    void onRestored(Die die, int status);

    /** A persistent storage record's value. */
    void onPSValueRead(Die die, int handle, Value value);

    /** A persistent storage record was written. */
    void onPSValueWritten(Die die, int handle);

    /** An internal storage operation failed. */
    void onISFailOperation(Die die, int code);

    /** The die's name. */
    void onDiceNameRead(Die die, String name);

    /** The die's name was written. */
    void onDiceNameWrite(Die die);

    /** The validation level. */
    void onDiceValidationLevelRead(Die die, int value);

    /** The validation level was written. */
    void onDiceValidationLevelWrite(Die die);

    /** The end animation mode. */
    void onEndAnimationRead(Die die, int value);

    /** The end animation mode was written. */
    void onEndAnimationWrite(Die die);

    /** The brand. */
    void onBrandPacetRead(Die die, int value);

    /** The brand was written. */
    void onBrandPacetWrite(Die die);

    /** The accelerometer calibration. */
    void onAccelelometerCalibrationRead(Die die, int[] value);

    /** The accelerometer calibration was written. */
    void onAccelelometerCalibrationWrite(Die die);

    /** The magnetometer calibration. */
    void onMagnetometerCalibrationRead(Die die, int[] value);

    /** The magnetometer calibration was written. */
    void onMagnetometerCalibrationWrite(Die die);

    /** The LED calibration. */
    void onLEDCalibrationRead(Die die, LEDCalibrationData[] value);

    /** The LED calibration was written. */
    void onLEDCalibrationWrite(Die die);
}
