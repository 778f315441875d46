/*
 * Round-trips every report codec on generated data and checks the byte rules they share. Those
 * rules are little-endian signed fields read through HexString, exact lengths, and a top bit that
 * is set in the ReportID of a read and cleared for a write. Further cases cover tInfo's empty time
 * and colour, the device, command and chart reports, schedule lines placed by their Line byte, and
 * tenths of a degree shown in Celsius or Fahrenheit.
 */
package de.veldavio.twiled;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The report codecs: each reads back what it writes, with the header flipped from write to read as
 * Comm and the controller use them, and refuses a wrong ReportID and a wrong length.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /** A read report: the ReportID, then size bytes that all differ from their neighbours. */
    private static String report(int id, int size) {
        // For example, report(0x82, 2) is "823055", since 1 × 37 + 11 = 0x30 and 2 × 37 + 11 =
        // 0x55. Neighbours differ by 37 mod 256, never 0, so a field read from a wrong offset
        // shows up.
        StringBuilder s = new StringBuilder(String.format("%02X", id));
        for (int i = 1; i <= size; i++) {
            s.append(String.format("%02X", (i * 37 + 11) & 0xFF));
        }
        return s.toString();
    }

    private static void assertCodec(int id, int size, Function<String, Boolean> read, Supplier<String> write) {
        String in = report(id, size);
        assertTrue(read.apply(in));
        // Writing must give the same bytes with the ReportID's top bit cleared, so 82 becomes 02.
        assertEquals(String.format("%02X", id & 0x7F) + in.substring(2), write.get());
        // id + 1 is a ReportID the codec does not own, and one byte too many or too few must fail
        // too.
        assertFalse("wrong ReportID", read.apply(report(id + 1, size)));
        assertFalse("too long", read.apply(in + "00"));
        assertFalse("too short", read.apply(in.substring(0, in.length() - 2)));
    }

    @Test
    public void eachReportReadsBackWhatItWrites() {
        tConfig config = new tConfig();
        // Each size is the exact number of data bytes after the ReportID that the report must
        // have.
        assertCodec(0x82, 31, config::setString, config::getString);
        tInfo info = new tInfo();
        assertCodec(0x81, 52, info::setString, () -> info.getString(true, true));
        tSchedule schedule = new tSchedule();
        assertCodec(0x83, 32, schedule::setString, schedule::getString);
        tExpert expert = new tExpert();
        assertCodec(0x85, 57, expert::setString, expert::getString);
        tExpertWeather weather = new tExpertWeather();
        assertCodec(0x86, 69, weather::setString, weather::getString);
    }

    @Test
    public void fieldsAreLittleEndianAndSigned() {
        tConfig config = new tConfig();
        // Lat -1 and Lon 0x1234 close the report.
        assertTrue(config.setString(report(0x82, 27) + "FFFF3412"));
        assertEquals(-1, config.Lat);
        assertEquals(0x1234, config.Lon);
        // Flag is the second data byte, (2 × 37 + 11) & 0xFF = 0x55.
        assertEquals((2 * 37 + 11) & 0xFF, config.Flag);

        HexString hs = new HexString();
        hs.setString("FF80FFFF0080");
        assertEquals(-1, hs.get_int8());
        assertEquals(0x80, hs.get_uint8());
        // Two bytes are read low byte first: FF FF is −1, and 00 80 is 0x8000, which is −32768 as
        // a signed value.
        assertEquals(-1, hs.get_int16());
        assertEquals(-32768, hs.get_int16());
        assertEquals("no bad digits past the end", 0, hs.get_uint8());
        hs.setString("");
        // Writing works the same way: −2 gives FE FF and 0x1234 gives 34 12.
        hs.set_int16(-2);
        hs.set_uint16(0x1234);
        assertEquals("FEFF3412", hs.getString());
    }

    @Test
    public void infoSendsAnEmptyTimeAndColourOnRequest() {
        tInfo sent = new tInfo();
        sent.ScheduleLine.Color16.Index[3] = 1000;
        tInfo read = new tInfo();
        // With false, false the time and colour go out empty, even though channel 3 was set. They
        // read back as −1 in Minute and in every channel.
        assertTrue(read.setString("8" + sent.getString(false, false).substring(1)));
        assertEquals(-1, read.DateTime.Minute);
        int[] empty = new int[BuildConfig.COUNT_CHANNELS];
        Arrays.fill(empty, -1);
        assertArrayEquals(empty, read.ScheduleLine.Color16.Index);

        assertTrue(read.setString("8" + sent.getString(true, true).substring(1)));
        assertEquals(sent.DateTime.Minute, read.DateTime.Minute);
        assertEquals(1000, read.ScheduleLine.Color16.Index[3]);
    }

    @Test
    public void deviceCommandAndChart() {
        tDevice device = new tDevice();
        assertTrue(device.setString("800504"));
        assertEquals(BuildConfig.DEVICE_TWILED, device.Device);
        assertEquals(BuildConfig.MINOR, device.Minor);
        assertFalse(device.setString("810504"));
        assertFalse(device.setString("8005"));

        assertEquals("7F01", tCommand.getString(tCommand.CMD_EEPROMSAVE));

        tChart chart = new tChart();
        // FA 00 is 250 and FB FF is −5. Dropping the last byte leaves half a value, which must
        // fail.
        assertTrue(chart.setString("87FA00FBFF"));
        assertEquals(Arrays.asList(250, -5), chart.Value);
        assertFalse(chart.setString("88FA00"));
        assertFalse("half a measurement", chart.setString("87FA00FB"));
    }

    @Test
    public void scheduleArrayPutsEachLineAtItsLineNumber() {
        tScheduleArray array = new tScheduleArray();
        // report's bytes after the ReportID do not depend on id, so line0 and line1 differ only in
        // their Line byte, 00 and 01.
        String line0 = "8300" + report(0x08, 31).substring(2);
        String line1 = "8301" + report(0x14, 31).substring(2);
        array.setString(line0);
        array.setString(line1);
        // A line with another ReportID is ignored, so the size stays 2.
        array.setString("8401" + line1.substring(4));
        assertEquals(2, array.scheduleArray.size());
        assertEquals(1, array.scheduleArray.get(1).Line);
        assertEquals("03" + line1.substring(2), array.getString(1));
        // A line inserted before others shifts them on.
        array.setString(line0);
        assertEquals("03" + line0.substring(2), array.getString(1));
        assertEquals("03" + line1.substring(2), array.getString(2));
    }

    @Test
    public void temperaturesInCelsiusAndFahrenheit() {
        // The US locale makes numbers format and parse with a decimal point.
        Locale.setDefault(Locale.US);
        tConfig config = new tConfig();
        // Temperatures are tenths of a degree Celsius. 250 is 25.0 °C, or 25 × 9 / 5 + 32 = 77.0
        // °F, and −200 is −20.0 °C, or −4.0 °F.
        assertEquals("25.0", config.formatTemperature(250));
        assertEquals(250, config.parseTemperature("25.0"));
        assertEquals("25.0°C", config.formatTemperatureUnit(250));

        config.setFlagFahrenheit(true);
        assertTrue(config.isFlagFahrenheit());
        assertEquals("77.0", config.formatTemperature(250));
        assertEquals(250, config.parseTemperature("77.0"));
        assertEquals(-200, config.parseTemperature("-4"));
        assertEquals("-4.0°F", config.formatTemperatureUnit(-200));

        config.setFlagFahrenheit(false);
        assertFalse(config.isFlagFahrenheit());
        assertEquals("-20.0", config.formatTemperature(-200));
    }
}
