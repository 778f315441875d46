package de.veldavio.twiled;

import java.util.Arrays;

/**
 * One value per channel, read and written through HexString's get/set_color8 and
 * get/set_color16.
 */
class tColor {
    int[] Index = new int[BuildConfig.COUNT_CHANNELS];

    tColor() { }

    tColor(boolean empty)
    {
        // -1 in every channel marks an empty colour. tInfo.getString sends this when withcolor is
        // false.
        if(empty)
        {
            Arrays.fill(Index, -1);
        }
    }
}
