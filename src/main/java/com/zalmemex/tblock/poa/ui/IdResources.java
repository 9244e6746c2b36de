/*
 * Holds view id resource ids as compile-time int constants. Most names end in the same hex digits
 * as their value. A few have descriptive names instead: three button ids and layout0Id to
 * layout3Id. The fields are listed in no numeric order, so a lookup by value means searching the
 * whole list.
 */
package com.zalmemex.tblock.poa.ui;

/**
 * View id resource ids.
 */
public final class IdResources {
    public static final int id7f05003d = 0x7f05003d;
    public static final int id7f05001f = 0x7f05001f;
    public static final int id7f05004e = 0x7f05004e;
    public static final int id7f050014 = 0x7f050014;
    public static final int id7f05003e = 0x7f05003e;
    public static final int id7f050006 = 0x7f050006;
    public static final int id7f050018 = 0x7f050018;
    public static final int id7f050032 = 0x7f050032;
    public static final int id7f05002c = 0x7f05002c;
    /**
     * The descriptive names break the value-in-name pattern. To learn the number, read the
     * initializer; it cannot be taken from the name.
     */
    public static final int stopButtonId = 0x7f050013;
    public static final int id7f05004a = 0x7f05004a;
    public static final int id7f050017 = 0x7f050017;
    public static final int id7f050044 = 0x7f050044;
    public static final int id7f050035 = 0x7f050035;
    public static final int id7f050019 = 0x7f050019;
    public static final int id7f050007 = 0x7f050007;
    public static final int id7f05001e = 0x7f05001e;
    public static final int id7f050023 = 0x7f050023;
    public static final int id7f050036 = 0x7f050036;
    public static final int id7f050010 = 0x7f050010;
    public static final int id7f050030 = 0x7f050030;
    public static final int id7f05002a = 0x7f05002a;
    public static final int configButtonId = 0x7f05001a;
    public static final int id7f05004c = 0x7f05004c;
    public static final int id7f050043 = 0x7f050043;
    public static final int id7f05003c = 0x7f05003c;
    public static final int id7f050012 = 0x7f050012;
    public static final int id7f05001d = 0x7f05001d;
    public static final int playButtonId = 0x7f050025;
    public static final int id7f05004f = 0x7f05004f;
    public static final int id7f05001b = 0x7f05001b;
    public static final int id7f050016 = 0x7f050016;
    public static final int id7f050011 = 0x7f050011;
    public static final int id7f050042 = 0x7f050042;
    public static final int id7f05003b = 0x7f05003b;
    public static final int id7f05000a = 0x7f05000a;
    public static final int id7f050028 = 0x7f050028;
    public static final int id7f050015 = 0x7f050015;
    public static final int id7f050041 = 0x7f050041;
    public static final int id7f05004b = 0x7f05004b;
    public static final int id7f05000b = 0x7f05000b;
    public static final int id7f050040 = 0x7f050040;
    public static final int id7f050022 = 0x7f050022;
    public static final int id7f05000f = 0x7f05000f;
    public static final int id7f050039 = 0x7f050039;
    public static final int id7f050002 = 0x7f050002;
    public static final int id7f050049 = 0x7f050049;
    public static final int id7f05003a = 0x7f05003a;
    public static final int id7f050005 = 0x7f050005;
    public static final int id7f050024 = 0x7f050024;
    public static final int id7f05004d = 0x7f05004d;
    public static final int id7f05000c = 0x7f05000c;
    public static final int id7f050034 = 0x7f050034;
    public static final int id7f050003 = 0x7f050003;
    public static final int id7f05002e = 0x7f05002e;
    public static final int id7f05003f = 0x7f05003f;
    public static final int id7f05002f = 0x7f05002f;
    public static final int id7f050029 = 0x7f050029;
    public static final int id7f05000e = 0x7f05000e;
    public static final int id7f050031 = 0x7f050031;
    public static final int id7f05002b = 0x7f05002b;
    /**
     * The four layout ids hold consecutive values in reverse order of declaration: layout0Id is
     * 0x7f050045 and layout3Id is 0x7f050048.
     */
    public static final int layout3Id = 0x7f050048;
    public static final int layout2Id = 0x7f050047;
    public static final int layout1Id = 0x7f050046;
    public static final int id7f050001 = 0x7f050001;
    public static final int layout0Id = 0x7f050045;
    public static final int id7f050008 = 0x7f050008;
    public static final int id7f050033 = 0x7f050033;
    public static final int id7f05002d = 0x7f05002d;
    public static final int id7f050020 = 0x7f050020;
    public static final int id7f050004 = 0x7f050004;
    public static final int id7f050000 = 0x7f050000;
    public static final int id7f050038 = 0x7f050038;
    public static final int id7f05001c = 0x7f05001c;
    public static final int id7f050027 = 0x7f050027;
    public static final int id7f05000d = 0x7f05000d;
    public static final int id7f050037 = 0x7f050037;
    public static final int id7f050026 = 0x7f050026;
    public static final int id7f050021 = 0x7f050021;
    public static final int id7f050009 = 0x7f050009;
}
