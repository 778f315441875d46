/*
 * Holds the device configuration and converts it to and from the hex-string report format through
 * HexString. setString reads the fields in a fixed order after checking report ID 0x82, and
 * getString writes the same fields in the same order behind a leading 2. The two sequences must
 * stay in step, or a round trip will shift every later field. The class also packs display options
 * into Flag bits and converts temperatures kept as tenths of a degree Celsius.
 */
package de.veldavio.twiled;

import android.util.Log;

import java.util.Locale;

public class tConfig {

    // Mode
    static final int MOD_MANUAL = 0;
    static final int MOD_AUTO = 1;
    static final int MOD_GEO = 2;
    static final int MOD_RGBDEMO = 3;
    static final int MOD_FLASH = 4;

    // Flag
    private static final int CF_LCD20X4 = 2;
    private static final int CF_FAHRENHEIT = 4;
    private static final int CF_AMPM = 8;

    static final int[] Color = {
            0xFFFFFFFF,
            0xFFFFFFFF,
            0xFFFF0000,
            0xFF00FF00,
            0xFF0000FF,
            0xFFC000FF,
            0xFFFFFFFF,
            0xFFF0F0FF,
            0xFFFFFFE0,
            0xFFFFFF00,
            0xFFFF0080,
            0xFF4000FF,
            0xFF00FFFF,
            0xFFC000FF,
            0xFFFFC000,
            0xFFC00000,
    };

    /**
     * setString checks for this ID on incoming data, while getString starts its output with 2
     * instead.
     */
    static final int ReportID = 0x82;

    int Mode;
    int Flag;
    int FanLow;
    int FanHigh;
    int LCDBLMin;
    int LCDBLMax;
    int TimeLapse;
    tColor ColorName = new tColor();
    int CloudP;
    int CloudD;
    int StormP;
    int StormD;
    int Lat = 501;
    int Lon = 85;

    /**
     * Only the twelve-letter table is indexed, so channel must be 0..11 or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    static String getLetterChannel(int channel)
    {
        final String LC12[] = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L"};
        final String LCRGB[] = {"W", "R", "G", "B"};

        return(LC12[channel]);
    }

    /**
     * The value is in tenths of a degree Celsius: 250 gives "25.0", or 250*9/50.0+32 = "77.0" when
     * the Fahrenheit flag is set; the default locale chooses the decimal separator.
     */
    String formatTemperature(int value) {
        if(isFlagFahrenheit())
            return(String.format(Locale.getDefault(), "%.01f", (value * 9 / 50.0) + 32));
        else
            return(String.format(Locale.getDefault(), "%.01f", (value / 10.0)));
    }

    String formatTemperatureUnit(int value)
    {
        if(isFlagFahrenheit())
            return(formatTemperature(value) + "°F");
        else
            return(formatTemperature(value) + "°C");
    }

    /**
     * This inverts formatTemperature and rounds to the nearest tenth of a degree Celsius, so
     * "77.0" Fahrenheit gives (77-32)*50/9 = 250; text that is not a number throws
     * NumberFormatException.
     */
    int parseTemperature(String value)
    {
        if(isFlagFahrenheit())
            return(Math.round((Float.parseFloat(value) - 32) * 50 / 9));
        else
            return(Math.round(Float.parseFloat(value) * 10));
    }

    boolean isFlagLCD20X4() {
        return (Flag & CF_LCD20X4) != 0;
    }

    boolean isFlagFahrenheit() {
        return (Flag & CF_FAHRENHEIT) != 0;
    }

    boolean isFlagAMPM() {
        return (Flag & CF_AMPM) != 0;
    }

    /**
     * Clearing a bit also masks Flag to 16 bits, which drops any higher bits.
     */
    void setFlagLCD20x4(boolean on) {
        if (on)
            Flag |= CF_LCD20X4;
        else
            Flag &= ~CF_LCD20X4 & 0xFFFF;
    }

    void setFlagFahrenheit(boolean on) {
        if (on)
            Flag |= CF_FAHRENHEIT;
        else
            Flag &= ~CF_FAHRENHEIT & 0xFFFF;
    }

    void setFlagAMPM(boolean on) {
        if (on)
            Flag |= CF_AMPM;
        else
            Flag &= ~CF_AMPM & 0xFFFF;
    }

    /**
     * The method returns true only when the ID matches and the parse offset ends exactly at the
     * string length. On an ID mismatch no field changes, but on a length mismatch the fields are
     * already overwritten.
     */
    public boolean setString(String hexstring)
    {
        boolean result = false;
        HexString hs = new HexString();
        hs.setString(hexstring);
        if (hs.get_uint8() != ReportID)
            Log.d("BlueTWILED 2x4", "tConfig ReportID");
        else {
            Mode = hs.get_uint8();
            Flag = hs.get_uint8();
            FanLow = hs.get_uint8();
            FanHigh = hs.get_uint8();
            LCDBLMin = hs.get_uint8();
            LCDBLMax = hs.get_uint8();
            TimeLapse = hs.get_uint8();
            ColorName = hs.get_color8();
            CloudP = hs.get_uint16();
            CloudD = hs.get_uint16();
            StormP = hs.get_uint16();
            StormD = hs.get_uint16();
            Lat = hs.get_int16();
            Lon = hs.get_int16();
            if(hexstring.length() != hs.getOffset())
                Log.d("BlueTWILED 2x4","tConfig length: " + Integer.toString(hexstring.length()));
            else
                result = true;
        }
        return(result);
    }

    /**
     * This leading byte is 2, not ReportID, and the field order must mirror setString.
     */
    public String getString()
    {
        HexString hs = new HexString();
        hs.set_uint8(2);
        hs.set_uint8(Mode);
        hs.set_uint8(Flag);
        hs.set_uint8(FanLow);
        hs.set_uint8(FanHigh);
        hs.set_uint8(LCDBLMin);
        hs.set_uint8(LCDBLMax);
        hs.set_uint8(TimeLapse);
        hs.set_color8(ColorName);
        hs.set_uint16(CloudP);
        hs.set_uint16(CloudD);
        hs.set_uint16(StormP);
        hs.set_uint16(StormD);
        hs.set_int16(Lat);
        hs.set_int16(Lon);
        return(hs.getString());
    }

}
