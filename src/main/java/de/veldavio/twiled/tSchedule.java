/*
 * Holds one schedule line and its Switch bits, serialized through HexString: setString checks ID
 * 0x83, getString writes a leading 3, and both use the order Line, Hour, Minute, Alt, Color16,
 * Timer, Switch.
 */
package de.veldavio.twiled;

import android.util.Log;

class tSchedule {
    /**
     * The three switch options occupy the high bits of the Switch byte, 32, 64 and 128.
     */
    private static final int SW_LCDBL = 32;
    private static final int SW_CLOUD = 64;
    private static final int SW_STORM = 128;
    static final int ReportID = 0x83;
    int Line;
    int Hour;
    int Minute;
    int Alt;
    tColor Color16 = new tColor();
    int Timer;
    int Switch;

    boolean isSwitchLCDBL() {
        return (Switch & SW_LCDBL) != 0;
    }

    boolean isSwitchCloud() {
        return (Switch & SW_CLOUD) != 0;
    }

    boolean isSwitchStorm() {
        return (Switch & SW_STORM) != 0;
    }

    /**
     * Clearing a bit also masks Switch to 16 bits.
     */
    void setSwitchLCDBL(boolean on) {
        if (on)
            Switch |= SW_LCDBL;
        else
            Switch &= ~SW_LCDBL & 0xFFFF;
    }

    void setSwitchCloud(boolean on) {
        if (on)
            Switch |= SW_CLOUD;
        else
            Switch &= ~SW_CLOUD & 0xFFFF;
    }

    void setSwitchStorm(boolean on) {
        if (on)
            Switch |= SW_STORM;
        else
            Switch &= ~SW_STORM & 0xFFFF;
    }

    /**
     * Line, Hour and Minute are signed bytes, so negative values survive. Returns true only if the
     * string ends exactly after Switch.
     */
    public boolean setString(String hexstring)
    {
        boolean result = false;
        HexString hs = new HexString();
        hs.setString(hexstring);
        if (hs.get_uint8() != ReportID)
            Log.d("BlueTWILED 2x4", "tSchedule ReportID");
        else {
            Line = hs.get_int8();
            Hour = hs.get_int8();
            Minute = hs.get_int8();
            Alt = hs.get_int16();
            Color16 = hs.get_color16();
            Timer = hs.get_int16();
            Switch = hs.get_uint8();
            if(hexstring.length() != hs.getOffset())
                Log.d("BlueTWILED 2x4","tSchedule length: " + Integer.toString(hexstring.length()));
            else
                result = true;
        }
        return(result);
    }

    public String getString()
    {
        HexString hs = new HexString();
        hs.set_uint8(3);
        hs.set_int8(Line);
        hs.set_int8(Hour);
        hs.set_int8(Minute);
        hs.set_int16(Alt);
        hs.set_color16(Color16);
        hs.set_int16(Timer);
        hs.set_uint8(Switch);
        return(hs.getString());
    }

}
