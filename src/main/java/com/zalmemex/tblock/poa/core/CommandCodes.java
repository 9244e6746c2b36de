/*
 * Integer command codes grouped by thousands: UNKNOWN is 0, then runs at 1000–1036, 2000–2025 and
 * 3000–3006. A few entries have names, such as LOAD, SEEK or LOCK_CHANNEL, and the rest are named
 * after their own values. All are static final, so callers read them through the class and need no
 * instance. An instance carries nothing but its Codes holder.
 */
package com.zalmemex.tblock.poa.core;

public class CommandCodes {
	/**
	 * Set once by the constructor; no member of this class reads it.
	 */
	final Codes holder;
	public static final int UNKNOWN = 0;
	/**
	 * First block runs without gaps from 1000 to 1036; LOAD takes 1014 inside it.
	 */
	public static final int COMMAND_1000 = 1000;
	public static final int COMMAND_1001 = 1001;
	public static final int COMMAND_1002 = 1002;
	public static final int COMMAND_1003 = 1003;
	public static final int COMMAND_1004 = 1004;
	public static final int COMMAND_1005 = 1005;
	public static final int COMMAND_1006 = 1006;
	public static final int COMMAND_1007 = 1007;
	public static final int COMMAND_1008 = 1008;
	public static final int COMMAND_1009 = 1009;
	public static final int COMMAND_1010 = 1010;
	public static final int COMMAND_1011 = 1011;
	public static final int COMMAND_1012 = 1012;
	public static final int COMMAND_1013 = 1013;
	public static final int LOAD = 1014;
	public static final int COMMAND_1015 = 1015;
	public static final int COMMAND_1016 = 1016;
	public static final int COMMAND_1017 = 1017;
	public static final int COMMAND_1018 = 1018;
	public static final int COMMAND_1019 = 1019;
	public static final int COMMAND_1020 = 1020;
	public static final int COMMAND_1021 = 1021;
	public static final int COMMAND_1022 = 1022;
	public static final int COMMAND_1023 = 1023;
	public static final int COMMAND_1024 = 1024;
	public static final int COMMAND_1025 = 1025;
	public static final int COMMAND_1026 = 1026;
	public static final int COMMAND_1027 = 1027;
	public static final int COMMAND_1028 = 1028;
	public static final int COMMAND_1029 = 1029;
	public static final int COMMAND_1030 = 1030;
	public static final int COMMAND_1031 = 1031;
	public static final int COMMAND_1032 = 1032;
	public static final int COMMAND_1033 = 1033;
	public static final int COMMAND_1034 = 1034;
	public static final int COMMAND_1035 = 1035;
	public static final int COMMAND_1036 = 1036;

	/**
	 * Second block runs from 2000 to 2025 with no gaps, and its named entries sit among numbered
	 * ones.
	 */
	public static final int SEARCH_CHANNEL = 2000;
	public static final int DISCONNECT = 2001;
	public static final int COMMAND_2002 = 2002;
	public static final int COMMAND_2003 = 2003;
	public static final int COMMAND_2004 = 2004;
	public static final int COMMAND_2005 = 2005;
	public static final int COMMAND_2006 = 2006;
	public static final int SEARCH_AND_LOCK = 2007;
	public static final int SEARCH_AND_LOCK_PLAY_REST = 2008;
	public static final int COMMAND_2009 = 2009;
	public static final int COMMAND_2010 = 2010;
	public static final int COMMAND_2011 = 2011;
	public static final int LOCK_CHANNEL = 2012;
	public static final int COMMAND_2013 = 2013;
	public static final int UNLOCK_CHANNEL = 2014;
	public static final int COMMAND_2015 = 2015;
	public static final int COMMAND_2016 = 2016;
	public static final int COMMAND_2017 = 2017;
	public static final int COMMAND_2018 = 2018;
	public static final int COMMAND_2019 = 2019;
	public static final int COMMAND_2020 = 2020;
	public static final int COMMAND_2021 = 2021;
	public static final int COMMAND_2022 = 2022;
	public static final int COMMAND_2023 = 2023;
	public static final int COMMAND_2024 = 2024;
	public static final int COMMAND_2025 = 2025;
	
	/**
	 * Third block runs from 3000 to 3006, and all but the last two are named.
	 */
	public static final int SEEK = 3000;
	public static final int PLAY = 3001;
	public static final int PLAY_READY = 3002;
	public static final int GOTO_STAND_BY = 3003;
	public static final int STOP = 3004;
	public static final int COMMAND_3005 = 3005;
	public static final int COMMAND_3006 = 3006;
	
	/**
	 * A Codes instance is needed to construct one, and whatever is passed, null included, is
	 * stored as given.
	 */
	public CommandCodes(Codes holder){
		this.holder = holder;
	}
}
