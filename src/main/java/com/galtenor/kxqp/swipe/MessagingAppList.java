/*
 * Holds a public array of ten messaging-app package names; the array reference is final but its
 * entries can still be reassigned by any caller.
 */
package com.galtenor.kxqp.swipe;

/**
 * Package names of well-known messaging apps.
 */
public final class MessagingAppList {
    public static final String[] packageNames = {
            "com.tencent.mm",
            "com.facebook.katana",
            "com.whatsapp",
            "com.facebook.orca",
            "org.telegram.messenger",
            "jp.naver.line.android",
            "com.viber.voip",
            "com.skype.raider",
            "com.kakao.talk",
            "com.tencent.mobileqq",
    };
}
