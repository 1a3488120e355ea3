/*
 * Named integer message codes, numbered one after another from 201 to 217 so each is distinct.
 * Most come as a FRONT and BACK pair, one each for battery, injury, name, serial, software and
 * hardware values.
 */
package com.bellatra.aid;

public class AIDMessageConstants {
    public static final int BATTERY_UPDATE_FRONT   = 201;
    public static final int BATTERY_UPDATE_BACK    = 202;
    public static final int INJURY_UPDATE_FRONT    = 203;
    public static final int INJURY_UPDATE_BACK     = 204;
    /**
     * Codes 205 to 207, 216 and 217 stand alone, with no FRONT and BACK pair.
     */
    public static final int CONNECTION_UPDATE      = 205;
    public static final int CLIENT_MESSENGER       = 206;
    public static final int STOP_SERVICE           = 207;
    public static final int NAME_UPDATE_FRONT      = 208;
    public static final int NAME_UPDATE_BACK       = 209;
    public static final int SERIAL_UPDATE_FRONT    = 210;
    public static final int SERIAL_UPDATE_BACK     = 211;
    public static final int SW_UPDATE_FRONT        = 212;
    public static final int SW_UPDATE_BACK         = 213;
    public static final int HW_UPDATE_FRONT        = 214;
    public static final int HW_UPDATE_BACK         = 215;
    public static final int SEND_INFO_MESSAGES     = 216;
    public static final int REQUEST_CHECK_SETTINGS = 217;
}
