package us.nortera.android.sdk;

/**
 * Answer to a die's authentication challenge, computed from the developer key the app passed to
 * DiceController.initiate. A die holding another key computes another answer and refuses it.
 */
class Authentication {

    private Authentication() {
    }

    /**
     * Each answer byte is a weighted sum of the 8 key bytes and the 4 challenge bytes, every weight
     * odd, passed through a byte permutation. An odd weight times a nonzero change of one byte is
     * never 0 modulo 256, so a change of any key byte or challenge byte changes every answer byte.
     *
     * @return the 8 answer bytes, each 0 to 255
     */
    static int[] challenge_key(int[] developerKey, int challenge) {
        int[] response = new int[8];
        for (int i = 0; i < 8; i++) {
            int sum = i;
            for (int j = 0; j < 8; j++) {
                sum += (2 * ((i * j + i + j) & 0x7F) + 1) * (developerKey[j] & 0xFF);
            }
            for (int m = 0; m < 4; m++) {
                sum += (2 * ((i + 3 * m) & 0x7F) + 1) * ((challenge >>> (8 * m)) & 0xFF);
            }
            int mixed = (sum * 167) & 0xFF;
            response[i] = mixed ^ (mixed >>> 3);
        }
        return response;
    }
}
