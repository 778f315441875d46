/*
 * Holds date and time fields; the boolean constructor with true sets Minute to -1 as an empty
 * marker.
 */
package de.veldavio.twiled;

class tDateTime {
    int Second;
    int Minute;
    int Hour;
    int Day;
    int Month;
    int Year;
    int Jiffy;
    int DST;
    tDateTime() { }

    tDateTime(boolean empty)
    {
        if(empty)
        {
            Minute = -1;
        }
    }
}
