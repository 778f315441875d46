/*
 * Builds a two-byte command report, 0x7f followed by the command code; for example, CMD_STORM
 * yields the bytes 0x7f, 0x03 in HexString form.
 */
package de.veldavio.twiled;

class tCommand {
    private static final int ReportID = 0x7f;
    static final int CMD_EEPROMSAVE = 1;
    static final int CMD_CLOUD = 2;
    static final int CMD_STORM = 3;
    static final int CMD_LOADREEF = 4;
    /**
     * The value is written as one unsigned byte, so it should be one of the CMD_ constants in
     * 0..255.
     */
    public static String getString(int value)
    {
        HexString hex = new HexString();
        hex.set_uint8(ReportID);
        hex.set_uint8(value);
        return(hex.getString());
    }
}
