/*
 * Field holder for the time zone record that tExpert reads and writes.
 */
package de.veldavio.twiled;

class tTimeZone {
    int Bias;
    int StandardDay;
    int StandardMonth;
    int StandardHour;
    int StandardDayOfWeek;
    int DaylightDay;
    int DaylightMonth;
    int DaylightHour;
    int DaylightDayOfWeek;
}
