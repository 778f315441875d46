/*
 * Holds the weather tuning block: setString checks ID 0x86 and reads three 16-bit steps, three
 * unsigned bytes, then four tColor values in mixed 8-bit and 16-bit forms. getString writes the
 * same order behind a leading 6.
 */
package de.veldavio.twiled;

import android.util.Log;

class tExpertWeather {
    static final int ReportID = 0x86;
    int CloudStep;
    int StormStep;
    int LightningP;
    int CloudAlpha;
    int StormAlpha;
    int BalanceSum;
    tColor Balance = new tColor();
    tColor MoonColor16 = new tColor();
    tColor LightningMask = new tColor();
    tColor WeatherDelay = new tColor();

    /**
     * Returns true only if the ID matches and the last colour ends exactly at the string length;
     * on a length mismatch the fields are already overwritten.
     */
    public boolean setString(String hexstring)
    {
        boolean result = false;
        HexString hs = new HexString();
        hs.setString(hexstring);
        if (hs.get_uint8() != ReportID)
            Log.d("BlueTWILED 2x4", "tExpertWeather ReportID");
        else {
            CloudStep = hs.get_uint16();
            StormStep = hs.get_uint16();
            LightningP = hs.get_uint16();
            CloudAlpha = hs.get_uint8();
            StormAlpha = hs.get_uint8();
            BalanceSum = hs.get_uint8();
            Balance = hs.get_color8();
            // MoonColor16 is the only colour read in 16-bit form; the other three use get_color8,
            // and getString must match each form.
            MoonColor16 = hs.get_color16();
            LightningMask = hs.get_color8();
            WeatherDelay = hs.get_color8();
            if(hexstring.length() != hs.getOffset())
                Log.d("BlueTWILED 2x4","tExpertWeather length: " + Integer.toString(hexstring.length()));
            else
                result = true;
        }
        return(result);
    }

    public String getString()
    {
        HexString hs = new HexString();
        hs.set_uint8(6);
        hs.set_uint16(CloudStep);
        hs.set_uint16(StormStep);
        hs.set_uint16(LightningP);
        hs.set_uint8(CloudAlpha);
        hs.set_uint8(StormAlpha);
        hs.set_uint8(BalanceSum);
        hs.set_color8(Balance);
        hs.set_color16(MoonColor16);
        hs.set_color8(LightningMask);
        hs.set_color8(WeatherDelay);
        return(hs.getString());
    }

}
