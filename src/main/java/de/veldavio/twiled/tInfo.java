/*
 * Holds the live status report: counters, Status, Error and Flag bit sets, the device clock, the
 * current schedule line and four measurements. setString parses report 0x81; getString writes a
 * report led by 1 and can leave out the clock and the schedule colour. The constructor fills
 * DateTime from the phone clock, so an object that has not yet been parsed already carries the
 * current local time.
 */
package de.veldavio.twiled;

import android.util.Log;

import java.util.Calendar;

class tInfo {

    // Status
    private static final int S_CLOUD = 1;
    private static final int S_STORM = 2;
    private static final int S_COOLER = 4;
    private static final int S_HEATER = 8;

    /**
     * Bit 16 has no status constant here.
     */
    private static final int S_TIMER = 32;

    // Error
    static final int ERR_OVERTEMP = 1;
    static final int ERR_UNDERVOLT = 2;
    static final int ERR_QUARZ = 4;
    static final int ERR_PWM = 128;
    static final int ERR_TEMPBOARD = 32;
    static final int ERR_RAMFULL = 16;
    static final int ERR_RTC = 64;
    static final int ERR_CHECKSUM = 8;

    // Flag
    private static final int IF_EEPROMSAVE = 16;

    /**
     * The measurements start at this value until setString overwrites them with received readings.
     */
    static final int MEASURE_NONE = 0x7FFF;
    static final int ReportID = 0x81;
    int CountSchedule;
    int Status;
    int Error;
    int Flag;
    int Line;
    tDateTime DateTime = new tDateTime();
    tSchedule ScheduleLine = new tSchedule();
    int Voltage = MEASURE_NONE;
    int TempWater = MEASURE_NONE;
    int TempBoard = MEASURE_NONE;
    int TempSlave = MEASURE_NONE;

    tInfo() {
        setNow();
    }

    boolean isStatusCloud() {
        return (Status & S_CLOUD) != 0;
    }

    boolean isStatusStorm() {
        return (Status & S_STORM) != 0;
    }

    boolean isStatusCooler() {
        return (Status & S_COOLER) != 0;
    }

    boolean isStatusHeater() {
        return (Status & S_HEATER) != 0;
    }

    boolean isStatusTimer() {
        return (Status & S_TIMER) != 0;
    }

    boolean isFlagEEPROMSave() {
        return (Flag & IF_EEPROMSAVE) != 0;
    }

    /**
     * Year is stored as years after 2000, and Month is shifted from Calendar's zero-based months
     * to 1..12. Jiffy holds hundredths of a second, so 987 ms gives 98. DST is always set to 0.
     */
    void setNow() {
        Calendar cal = Calendar.getInstance();
        cal.getTime();
        DateTime.DST = 0;
        DateTime.Year = cal.get(Calendar.YEAR) - 2000;
        DateTime.Month = cal.get(Calendar.MONTH) + 1;
        DateTime.Day = cal.get(Calendar.DAY_OF_MONTH);
        DateTime.Hour = cal.get(Calendar.HOUR_OF_DAY);
        DateTime.Minute = cal.get(Calendar.MINUTE);
        DateTime.Second = cal.get(Calendar.SECOND);
        DateTime.Jiffy = cal.get(Calendar.MILLISECOND) / 10;
    }

    /**
     * ScheduleLine is filled field by field rather than replaced, and its Line is not read from
     * this report. Returns true only on a matching ID and a full-length parse.
     */
    public boolean setString(String hexstring)
    {
        boolean result = false;
        HexString hs = new HexString();
        hs.setString(hexstring);
        if (hs.get_uint8() != ReportID)
            Log.d("BlueTWILED 2x4", "tInfo ReportID");
        else {
            CountSchedule = hs.get_uint8();
            Status = hs.get_uint8();
            Error = hs.get_uint8();
            Flag = hs.get_uint8();
            Line = hs.get_int8();
            DateTime = hs.get_datetime();
            ScheduleLine.Hour = hs.get_int8();
            ScheduleLine.Minute = hs.get_int8();
            ScheduleLine.Alt = hs.get_int16();
            ScheduleLine.Color16 = hs.get_color16();
            ScheduleLine.Timer = hs.get_int16();
            ScheduleLine.Switch = hs.get_uint8();
            Voltage = hs.get_int16();
            TempWater = hs.get_int16();
            TempBoard = hs.get_int16();
            TempSlave = hs.get_int16();
            if(hexstring.length() != hs.getOffset())
                Log.d("BlueTWILED 2x4","tInfo length: " + Integer.toString(hexstring.length()));
            else
                result = true;
        }
        return(result);
    }

    /**
     * When now is false, a tDateTime(true) with Minute -1 is sent in place of the clock. When
     * withcolor is false, a tColor built with true replaces the schedule colour. All other fields
     * are sent as stored.
     */
    public String getString(boolean now, boolean withcolor)
    {
        HexString hs = new HexString();
        hs.set_uint8(1);
        hs.set_uint8(CountSchedule);
        hs.set_uint8(Status);
        hs.set_uint8(Error);
        hs.set_uint8(Flag);
        hs.set_int8(Line);
        if(now)
            hs.set_datetime(DateTime);
        else
            hs.set_datetime(new tDateTime(true));
        hs.set_int8(ScheduleLine.Hour);
        hs.set_int8(ScheduleLine.Minute);
        hs.set_int16(ScheduleLine.Alt);
        if(withcolor)
            hs.set_color16(ScheduleLine.Color16);
        else
            hs.set_color16(new tColor(true));
        hs.set_int16(ScheduleLine.Timer);
        hs.set_uint8(ScheduleLine.Switch);
        // Voltage is written unsigned, while setString reads it as signed.
        hs.set_uint16(Voltage);
        hs.set_int16(TempWater);
        hs.set_int16(TempBoard);
        hs.set_int16(TempSlave);
        return(hs.getString());
    }

}
