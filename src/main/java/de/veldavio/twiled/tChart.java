package de.veldavio.twiled;

import android.util.Log;

import java.util.ArrayList;

class tChart {
    static final int ReportID = 0x87;
    ArrayList<Integer> Value = new ArrayList<>();

    /**
     * Header must be 0x87, followed by signed 16-bit measurements up to the end of the report.
     * Returns true only if the last measurement ends with the string.
     */
    public boolean setString(String hexstring)
    {
        boolean result = false;
        HexString hs = new HexString();
        hs.setString(hexstring);
        if (hs.get_uint8() != ReportID)
            Log.d("TWILED", "tChart ReportID");
        else {
            Value.clear();
            while(hs.getOffset() < hexstring.length())
                Value.add(hs.get_int16());
            if(hexstring.length() != hs.getOffset())
                Log.d("TWILED","tChart length: " + Integer.toString(hexstring.length()));
            else
                result = true;
        }
        return(result);
    }

}
