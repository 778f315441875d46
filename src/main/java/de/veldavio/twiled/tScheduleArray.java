/*
 * Collects schedule lines, inserting each parsed line at the list index given by its own Line
 * value.
 */
package de.veldavio.twiled;

import java.util.ArrayList;

class tScheduleArray {
    ArrayList<tSchedule> scheduleArray = new ArrayList<>();

    void clear() {
        scheduleArray.clear();
    }

    public void setString(String hexstring)
    {
        tSchedule line = new tSchedule();
        // add inserts rather than replaces, so a repeated Line shifts later entries. A Line
        // greater than the current size throws IndexOutOfBoundsException, so lines must arrive in
        // order from 0 after clear.
        if(line.setString(hexstring))
            scheduleArray.add(line.Line, line);
    }

    public String getString(int index)
    {
        return(scheduleArray.get(index).getString());
    }
}
