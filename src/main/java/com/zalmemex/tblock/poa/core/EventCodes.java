/*
 * Integer event codes: 0 and 1, then runs at 1000–1006, 2000–2007 with 2001 absent, and 3000–3022.
 * UNKNOWN_ERROR at 9000 and 20001 stand apart from those runs. As with the command codes, the
 * values are static and can be used without an instance.
 */
package com.zalmemex.tblock.poa.core;

public class EventCodes{
	/**
	 * Stored by the constructor and read by no member of this class.
	 */
	final Codes holder;
	
	public static final int EVENT_0=0;
	public static final int EVENT_1=1;
	public static final int EVENT_1000=1000;
	public static final int EVENT_1001=1001;
	public static final int EVENT_1002=1002;
	public static final int EVENT_1003=1003;
	public static final int EVENT_1004=1004;
	public static final int EVENT_1005=1005;
	public static final int EVENT_1006=1006;
	public static final int EVENT_2000=2000;
	public static final int EVENT_2002=2002;
	public static final int EVENT_2003=2003;
	public static final int EVENT_2004=2004;
	public static final int EVENT_2005=2005;
	public static final int EVENT_2006=2006;
	public static final int EVENT_2007=2007;
	public static final int EVENT_3000=3000;
	public static final int EVENT_3001=3001;
	public static final int EVENT_3002=3002;
	public static final int EVENT_3003=3003;
	public static final int EVENT_3004=3004;
	public static final int EVENT_3005=3005;
	public static final int EVENT_3006=3006;
	public static final int EVENT_3007=3007;
	public static final int EVENT_3008=3008;
	public static final int EVENT_3009=3009;
	public static final int EVENT_3010=3010;
	public static final int EVENT_3011=3011;
	public static final int EVENT_3012=3012;
	public static final int EVENT_3013=3013;
	public static final int EVENT_3014=3014;
	public static final int EVENT_3015=3015;
	public static final int EVENT_3016=3016;
	public static final int EVENT_3017=3017;
	public static final int EVENT_3018=3018;
	public static final int EVENT_3019=3019;
	public static final int EVENT_3020=3020;
	public static final int EVENT_3021=3021;
	public static final int EVENT_3022=3022;
	/**
	 * This is the only named event code; the others are named after their values.
	 */
	public static final int UNKNOWN_ERROR=9000;
	public static final int EVENT_20001=20001;
	
	
	public EventCodes(Codes holder){
		this.holder = holder;
	}
}
