package us.nortera.android.sdk.protocol.constants;

/**
 * Enumerations shared by the public calls, the packets and the listeners.
 */
public class Constants {

    /**
     * Modes a die can be put in; index() is the byte sent to the die.
     */
    public enum DieMode {
        DIE_MODE_NORMAL(0),
        DIE_MODE_NO_ROLL_ANIMATIONS(1);

        private final int index;

        DieMode(int index) {
            this.index = index;
        }

        public int index() {
            return index;
        }
    }

    /**
     * Sources of the data a die reports; names the source in status callbacks.
     */
    public enum DataSource {
        DATA_SOURCE_ROLL,
        DATA_SOURCE_FACE,
        DATA_SOURCE_TAP,
        DATA_SOURCE_TOUCH,
        DATA_SOURCE_CAPACITIVE,
        DATA_SOURCE_ACCELEROMETER,
        DATA_SOURCE_MAGNETOMETER,
        DATA_SOURCE_ORIENTATION,
        DATA_SOURCE_TEMPERATURE,
        DATA_SOURCE_POWER_MODE,
        DATA_SOURCE_BATTERY,
        DATA_SOURCE_LED
    }

    /**
     * Standard animations of runStandardAnimation.
     */
    public enum LedAnimationType {
        ANIMATION_CLEAR,
        ANIMATION_ROLL_OK,
        ANIMATION_ROLL_FAILED
    }

    /**
     * Value types of persistent storage records, by the type byte of their description.
     */
    public enum PStorageType {
        PSTORAGE_TYPE_INT,
        PSTORAGE_TYPE_VEC3D,
        PSTORAGE_TYPE_STR32;

        /**
         * @return the type of the byte, or null for an unknown one
         */
        public static PStorageType getType(int type) {
            return type >= 0 && type < values().length ? values()[type] : null;
        }
    }

    /**
     * Power modes a die reports, by the mode byte of its readout.
     */
    public enum PowerMode {
        POWER_MODE_NORMAL,
        POWER_MODE_LOW,
        POWER_MODE_CHARGING;

        /**
         * @return the mode of the byte, or null for an unknown one
         */
        public static PowerMode getType(int mode) {
            return mode >= 0 && mode < values().length ? values()[mode] : null;
        }
    }
}
