/*
 * Holds the expert settings block and converts it to and from hex strings through HexString.
 * setString requires ID 0x85 and then reads unsigned bytes, two signed bytes, signed and unsigned
 * 16-bit values, a time zone record and eight IR codes, in that order. getString writes the same
 * sequence after a leading 5, so adding or moving a field means editing both methods in the same
 * position. The mode constants give the allowed values of FanMode, JMPMode, ChartMode and
 * Language.
 */
package de.veldavio.twiled;

import android.util.Log;

class tExpert {

    // ChartMode
    static final int CHM_TEMPWATER = 0;
    static final int CHM_TEMPBOARD = 1;
    static final int CHM_VOLTAGE = 2;
    static final int CHM_TEMPSLAVE = 3;

    // FanMode
    static final int FMO_LED = 0;
    static final int FMO_WATER = 1;
    static final int FMO_WATERMASTER = 2;

    // JMPMode
    static final int JMP_IRLEARN = 0;
    static final int JMP_CLOUD = 1;
    static final int JMP_STORM = 2;
    static final int JMP_COOLER = 3;
    static final int JMP_HEATER = 4;
    static final int JMP_LIGHTNING = 5;
    static final int JMP_TIMER = 6;
    static final int JMP_SERVO = 7;
    static final int JMP_PWM = 8;

    // Language
    static final int LNG_ENGLISH = 0;
    static final int LNG_GERMAN = 1;

    static final int ReportID = 0x85;
    int FanMode;
    int JMPMode;
    int ChartMode;
    int PWMPrescaler;
    int TWIBitrate;
    int RC433System;
    int RandomInit;
    int FanOff;
    int LCDBLNight;
    int Language;
    int ChartScale;
    int TempOffset;
    int BalanceSumRamp;
    int TempWaterLow;
    int TempWaterHigh;
    int TempCoolLow;
    int TempCoolHigh;
    int TempHeatLow;
    int TempHeatHigh;
    int CloudTempWater;
    int CloudTempBoard;
    int ChartInterval;
    /**
     * Replaced with the object returned by get_timezone on each successful ID match.
     */
    tTimeZone TimeZone = new tTimeZone();
    /**
     * Fixed at eight entries, and both methods loop over its length, so resizing it changes the
     * report length and setString's length check.
     */
    int[] IRCode = new int[8];

    /**
     * Returns true only when every field, including all eight IR codes, was read and the offset
     * equals the string length; fields read before a length mismatch stay overwritten.
     */
    public boolean setString(String hexstring)
    {
        boolean result = false;
        HexString hs = new HexString();
        hs.setString(hexstring);
        // The first byte must equal 0x85; otherwise no field is touched.
        if (hs.get_uint8() != ReportID)
            Log.d("BlueTWILED 2x4", "tExpert ReportID");
        else {
            FanMode = hs.get_uint8();
            JMPMode = hs.get_uint8();
            ChartMode = hs.get_uint8();
            PWMPrescaler = hs.get_uint8();
            TWIBitrate = hs.get_uint8();
            RC433System = hs.get_uint8();
            RandomInit = hs.get_uint8();
            FanOff = hs.get_uint8();
            LCDBLNight = hs.get_uint8();
            Language = hs.get_uint8();
            ChartScale = hs.get_uint8();
            // TempOffset and BalanceSumRamp are the only signed single-byte fields, so they can be
            // negative.
            TempOffset = hs.get_int8();
            BalanceSumRamp = hs.get_int8();
            TempWaterLow = hs.get_int16();
            TempWaterHigh = hs.get_int16();
            TempCoolLow = hs.get_int16();
            TempCoolHigh = hs.get_int16();
            TempHeatLow = hs.get_int16();
            TempHeatHigh = hs.get_int16();
            CloudTempWater = hs.get_uint16();
            CloudTempBoard = hs.get_uint16();
            ChartInterval = hs.get_uint16();
            TimeZone = hs.get_timezone();
            for(int i = 0; i < IRCode.length; i++)
                IRCode[i] = hs.get_uint16();
            if(hexstring.length() != hs.getOffset())
                Log.d("BlueTWILED 2x4","tExpert length: " + Integer.toString(hexstring.length()));
            else
                result = true;
        }
        return(result);
    }

    /**
     * Output starts with 5 rather than ReportID.
     */
    public String getString()
    {
        HexString hs = new HexString();
        hs.set_uint8(5);
        hs.set_uint8(FanMode);
        hs.set_uint8(JMPMode);
        hs.set_uint8(ChartMode);
        hs.set_uint8(PWMPrescaler);
        hs.set_uint8(TWIBitrate);
        hs.set_uint8(RC433System);
        hs.set_uint8(RandomInit);
        hs.set_uint8(FanOff);
        hs.set_uint8(LCDBLNight);
        hs.set_uint8(Language);
        hs.set_uint8(ChartScale);
        hs.set_int8(TempOffset);
        hs.set_int8(BalanceSumRamp);
        hs.set_int16(TempWaterLow);
        hs.set_int16(TempWaterHigh);
        hs.set_int16(TempCoolLow);
        hs.set_int16(TempCoolHigh);
        hs.set_int16(TempHeatLow);
        hs.set_int16(TempHeatHigh);
        // These two fields are written with set_int16, while setString reads them with get_uint16.
        hs.set_int16(CloudTempWater);
        hs.set_int16(CloudTempBoard);
        hs.set_uint16(ChartInterval);
        hs.set_timezone(TimeZone);
        for(int i : IRCode)
            hs.set_uint16(i);
        return(hs.getString());
    }

}
