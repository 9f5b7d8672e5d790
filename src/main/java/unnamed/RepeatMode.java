package unnamed;

public enum RepeatMode {
    /**
     * Repeat type -> None, No repeat
     */
    REPEAT_NONE(0),
    /**
     * Repeat type -> One, Repeat the current song
     */
    REPEAT_ONE(1),
    /**
     * Repeat type -> All, Repeat all songs
     */
    REPEAT_ALL(2);

    /**
     * Integer form of each mode, 0 to 2.
     */
    private int value;


    RepeatMode(int value) {
        this.value = value;
    }

    /**
     * Get current mode value
     * @return Mode
     */
    public int getValue() {
        return value;
    }

    /**
     * Get repeat mode for a value, REPEAT_NONE for unknown values
     * @return Repeat mode
     */
    public static RepeatMode fromValue(int value) {
        // Any value other than 1 or 2, negatives included, maps to REPEAT_NONE, so an out-of-range
        // stored int never fails.
        return value == 1 ? REPEAT_ONE : value == 2 ? REPEAT_ALL : REPEAT_NONE;
    }

    /**
     * Get next mode
     * @return Mode
     */
    public RepeatMode next() {
        // Cycles ALL → ONE → NONE → ALL.
        switch (this) {
            case REPEAT_ALL:
                return REPEAT_ONE;
            case REPEAT_ONE:
                return REPEAT_NONE;
            default:
                return REPEAT_ALL;
        }
    }

    /**
     * Get String resource for current repeat mode
     * @return Resource
     */
    public int getLabelRes() {
        int strRes;
        switch (this) {
            case REPEAT_ALL:
                strRes = R.string.repeat_all;
                break;
            case REPEAT_ONE:
                strRes = R.string.repeat_one;
                break;
            default:
                strRes = R.string.repeat_off;
                break;
        }

        return strRes;
    }

}
