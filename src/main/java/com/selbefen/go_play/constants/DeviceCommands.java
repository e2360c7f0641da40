/*
 * Holds device command strings shaped "<group>?<code>", where the two-digit group matches the
 * first digit of the three-digit code, for example "03?301". Query strings stop at the code, and
 * set strings add "=value". Strings ending in "=" need the caller to append the value.
 */
package com.selbefen.go_play.constants;

public class DeviceCommands {
    /**
     * Group 01 strings carry a fixed value, mostly "=1"; 102 also has an "=0" form.
     */
    public static String cmdSetParam102On = "01?102=1";
    public static String cmdSetParam102Off = "01?102=0";
    public static String cmdSetParam101On = "01?101=1";
    /**
     * Holds the same text as cmdSetParam102On, so either field sends an identical command.
     */
    public static String cmdSetParam102OnAlt = "01?102=1";
    public static String cmdSetParam103On = "01?103=1";
    /**
     * Ends with "=", so the value must be appended; sending it as-is gives an empty value.
     */
    public static String cmdSetParam106 = "01?106=";
    public static String cmdSetParam107On = "01?107=1";
    public static String cmdSetParam118On = "01?118=1";
    public static String cmdSetParam119On = "01?119=1";
    public static String cmdSetParam104On = "01?104=1";
    public static String cmdSetParam108On = "01?108=1";
    public static String cmdSetParam109On = "01?109=1";
    public static String cmdSetParam189On = "01?189=1";
    public static String cmdSetParam190On = "01?190=1";

    public static String cmdQueryParam211 = "02?211";
    /**
     * Built from the query string, giving "02?211=1"; cmdSetParam212 likewise becomes "02?212="
     * and needs a value.
     */
    public static String cmdSetParam211On = cmdQueryParam211 + "=1";
    public static String cmdQueryParam212 = "02?212";
    public static String cmdSetParam212 = cmdQueryParam212 + "=";
    public static String cmdSetParam203 = "02?203=";
    public static String cmdSetParam204 = "02?204=";
    public static String cmdSetParam205 = "02?205=";
    public static String cmdSetParam206 = "02?206=";
    public static String cmdSetParam209 = "02?209=";
    public static String cmdSetParam208 = "02?208=";
    /**
     * Group 02 codes 221 to 225 carry fixed values that are part of the string.
     */
    public static String cmdSetParam221 = "02?221=b4";
    public static String cmdSetParam222 = "02?222=a9";
    public static String cmdSetParam223 = "02?223=ff";
    public static String cmdSetParam224 = "02?224=1f";
    public static String cmdSetParam225 = "02?225=0";

    /**
     * Group 03 strings are queries only, with no "=" part.
     */
    public static String cmdQueryParam301 = "03?301";
    public static String cmdQueryParam302 = "03?302";
    public static String cmdQueryParam303 = "03?303";
    public static String cmdQueryParam306 = "03?306";
    public static String cmdQueryParam307 = "03?307";
    public static String cmdQueryParam310 = "03?310";
    public static String cmdQueryParam311 = "03?311";
    public static String cmdQueryParam305 = "03?305";
    public static String cmdQueryParam312 = "03?312";
    public static String cmdQueryParam313 = "03?313";
    public static String cmdQueryParam315 = "03?315";
    public static String cmdQueryParam316 = "03?316";

    public static String cmdSetParam401 = "04?401=";
    public static String cmdQueryParam402 = "04?402";

    public static String cmdSetParam501On = "05?501=1";
    public static String cmdSetParam502 = "05?502=";
    public static String cmdSetParam503On = "05?503=1";

    /**
     * Group 07 strings all end in "=" and need a value appended.
     */
    public static String cmdSetParam701 = "07?701=";
    public static String cmdSetParam702 = "07?702=";
    public static String cmdSetParam703 = "07?703=";
    public static String cmdSetParam704 = "07?704=";

    /**
     * These group 01 strings follow the same "=1" form as the ones at the top.
     */
    public static String cmdSetParam187On = "01?187=1";
    public static String cmdSetParam188On = "01?188=1";
}
