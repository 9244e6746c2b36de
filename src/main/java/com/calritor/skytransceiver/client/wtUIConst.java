package com.calritor.skytransceiver.client;

import android.graphics.Color;

public class wtUIConst {
    /**
     * 해상도별 표시 화면
     * 0 : 표시 안함
     * 100 : 480x800DP240
     * 300 : 800x1280DP160
     * 310 : 800x1280DP320
     * 320 : 1600x2560DP320
     * 350 : 720x1280DP320
     * 370 : 1080x1776DP480
     * 400 : 1080x1920DP480
     */
    final public static int DISPLAY_NONE = 0;
    final public static int DISPLAY_SIZE480x800_DP240 = 100;
    final public static int DISPLAY_SIZE800x1280_DP160 = 300;
    final public static int DISPLAY_SIZE800x1280_DP320 = 310;
    final public static int DISPLAY_SIZE1600x2560_DP320 = 320;
    final public static int DISPLAY_SIZE720x1280_DP320 = 350;
    final public static int DISPLAY_SIZE1080x1776_DP480 = 370;
    final public static int DISPLAY_SIZE1080x1920_DP480 = 400;

    /**
     * 채팅 화면
     */
    static public int CHAT_SYSTEM_MSG_A = Color.parseColor("#93eb4f");  /* 시스템 메시지 글자 색 */
    static public int CHAT_SYSTEM_MSG_B = Color.parseColor("#ffcc32");  /* 시스템 메시지 글자 색 */
    static public int CHAT_SYSTEM_MSG_1 = Color.parseColor("#ff9965");  /* 에러 표시 글자 색 */
}
