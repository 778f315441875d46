package de.veldavio.twiled;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.veldavio.bluetwiled2x4";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bluetwiled2x4";
  public static final int VERSION_CODE = 170819;
  public static final String VERSION_NAME = "BlueTWILED 2x4";
  // Fields from build type: release
  // Fields from product flavor: bluetwiled2x4
  public static final String BT_NAME = "BlueTWILED2";
  public static final Boolean Voltage = true;
  public static final Boolean Language = true;
  public static final Boolean PWMPrescaler = true;
  public static final int MAX_LCDFAN = 255;
  public static final Boolean LCD = true;
  public static final Boolean Reef = true;
  public static final Boolean Fan = true;
  public static final Boolean TempBoard = true;
  public static final Boolean JMPMode = true;
  public static final Boolean Servo = true;
  public static final Boolean Chart = true;
  public static final Boolean Slave = true;
  public static final int COUNT_CHANNELS = 12;
  public static final int DEVICE_TWILED = 5;
  public static final int DEVICE_BOOTLOADER = 4;
  public static final int MAX_COLOR = 4096;
  public static final int MINOR = 4;
}
