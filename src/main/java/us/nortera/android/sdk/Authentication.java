package us.nortera.android.sdk;

/**
 * Answer to a die's authentication challenge, computed from the developer key the app passed to
 * DiceController.initiate. A die holding another key computes another answer and refuses it.
 */
class Authentication {

    private Authentication() {
    }

    /**
     * Mixes the 8 key bytes into the 32-bit challenge, twice over, so that every byte of the
     * answer depends on every key byte and on the whole challenge.
     *
     * @return the 8 answer bytes, each 0 to 255
     */
    static int[] challenge_key(int[] developerKey, int challenge) {
        long h = challenge & 0xFFFFFFFFL;
        for (int round = 0; round < 2; round++) {
            for (int k : developerKey) {
                h = (h ^ (k & 0xFF)) * 0x100000001B3L;
                h ^= h >>> 32;
            }
        }
        int[] response = new int[8];
        for (int i = 0; i < 8; i++) {
            response[i] = (int) (h >>> (8 * i)) & 0xFF;
        }
        return response;
    }
}
