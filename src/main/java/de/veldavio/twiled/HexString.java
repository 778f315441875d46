/*
 * Writes and reads values as a string of two-digit uppercase hex bytes. Setters append to s.
 * Getters read from a character cursor, offset, which setString resets to 0, so a string is parsed
 * by calling getters in the same order the matching setters wrote. 16-bit values are
 * little-endian, and date-time, colour and time-zone records are fixed sequences of these fields.
 */
package de.veldavio.twiled;

class HexString
{
    String s;
    /**
     * Counted in characters, two per byte; only getters move it.
     */
    private int offset;

    HexString(){s = ""; offset = 0;}

    public String getString() {return s;}
    int getOffset(){return offset;}
    public void setString(String s){this.s = s; offset = 0;}

    int get_uint8()
    {
        int offset0 = offset;
        // The cursor moves on even when parsing fails, so later fields keep their positions; a bad
        // pair, or one past the end, reads as 0.
        offset += 2;
        int i = 0;
        try
        {
            i = Integer.parseInt(s.substring(offset0, offset), 16);
        }
        catch(Exception ignored){}
        return i;
    }
    void set_uint8(int x)
    {
        // Masks to the low byte, so -1 writes "FF" and 256 writes "00".
        s += String.format("%02X", (x & 0xff));
    }

    int get_uint16()
    {
        // Java evaluates the left call first, so the first byte is the low one: "3412" gives 0x34
        // + (0x12 << 8) = 0x1234.
        return get_uint8() + (get_uint8() << 8);
    }
    void set_uint16(int x)
    {
        set_uint8(x);
        set_uint8(x >> 8);
    }

    int get_int8()
    {
        int x = get_uint8();
        // Two's complement: "FF" gives 255 - 256 = -1.
        if((x & 0x080) != 0)
            x = x - 256;
        return x;
    }
    void set_int8(int x)
    {
        set_uint8(x);
    }

    int get_int16()
    {
        int x = get_uint16();
        // "FEFF" reads as 0xFFFE, which gives 65534 - 65536 = -2.
        if((x & 0x08000) != 0)
            x = x - 65536;
        return x;
    }
    void set_int16(int x)
    {
        set_uint16(x);
    }

    tDateTime get_datetime()
    {
        // Eight signed bytes (16 characters), in the order set_datetime writes them.
        tDateTime dt = new tDateTime();
        dt.Jiffy = get_int8();
        dt.Second = get_int8();
        dt.Minute = get_int8();
        dt.Hour = get_int8();
        dt.Day = get_int8();
        dt.Month = get_int8();
        dt.Year = get_int8();
        dt.DST = get_int8();
        return dt;
    }
    void set_datetime(tDateTime dt)
    {
        set_int8(dt.Jiffy);
        set_int8(dt.Second);
        set_int8(dt.Minute);
        set_int8(dt.Hour);
        set_int8(dt.Day);
        set_int8(dt.Month);
        set_int8(dt.Year);
        set_int8(dt.DST);
    }

    tColor get_color8()
    {
        tColor c = new tColor();
        // One byte per entry, so set_color8 truncates indexes above 255 to their low byte.
        for(int i = 0; i < c.Index.length; i++)
            c.Index[i] = get_uint8();
        return c;
    }
    void set_color8(tColor c)
    {
        for(int i = 0; i < c.Index.length; i++)
            set_uint8(c.Index[i]);
    }

    tColor get_color16()
    {
        tColor c = new tColor();
        // One signed 16-bit value per entry, range -32768 to 32767.
        for(int i = 0; i < c.Index.length; i++)
            c.Index[i] = get_int16();
        return c;
    }
    void set_color16(tColor c)
    {
        for(int i = 0; i < c.Index.length; i++)
            set_int16(c.Index[i]);
    }

    tTimeZone get_timezone()
    {
        // Eight signed bytes followed by a signed 16-bit Bias make ten bytes, 20 characters.
        tTimeZone tz = new tTimeZone();
        tz.StandardMonth = get_int8();
        tz.StandardDay = get_int8();
        tz.StandardHour = get_int8();
        tz.StandardDayOfWeek = get_int8();
        tz.DaylightMonth = get_int8();
        tz.DaylightDay = get_int8();
        tz.DaylightHour = get_int8();
        tz.DaylightDayOfWeek = get_int8();
        tz.Bias = get_int16();
        return tz;
    }
    void set_timezone(tTimeZone tz)
    {
        set_int8(tz.StandardMonth);
        set_int8(tz.StandardDay);
        set_int8(tz.StandardHour);
        set_int8(tz.StandardDayOfWeek);
        set_int8(tz.DaylightMonth);
        set_int8(tz.DaylightDay);
        set_int8(tz.DaylightHour);
        set_int8(tz.DaylightDayOfWeek);
        set_int16(tz.Bias);
    }
}
