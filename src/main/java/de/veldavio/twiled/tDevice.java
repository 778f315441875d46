/*
 * Parses the device report: the ID byte 0x80, then Device and Minor as unsigned bytes. It is
 * read-only, with no getString.
 */
package de.veldavio.twiled;

import android.util.Log;

class tDevice {
    static final int ReportID = 0x80;
    int Device;
    int Minor;

    /**
     * Succeeds only if the ID matches and the two bytes use up the whole string; otherwise it logs
     * and returns false.
     */
    public boolean setString(String hexstring)
    {
        boolean result = false;
        HexString hs = new HexString();
        hs.setString(hexstring);
        if (hs.get_uint8() != ReportID)
            Log.d("BlueTWILED 2x4", "tDevice ReportID");
        else {
            Device = hs.get_uint8();
            Minor = hs.get_uint8();
            if(hexstring.length() != hs.getOffset())
                Log.d("BlueTWILED 2x4","tDevice length: " + Integer.toString(hexstring.length()));
            else
                result = true;
        }
        return(result);
    }

}
