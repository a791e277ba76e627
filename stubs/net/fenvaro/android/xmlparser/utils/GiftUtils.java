package net.fenvaro.android.xmlparser.utils;

import android.content.Context;

import promotion.AdsUtils2;

/** Stand-in for the maker's SDK gift check: gifts are available when the promotion stand-in holds gift apps. */
public class GiftUtils {

    public static boolean isGiftAvailable(Context context) {
        return AdsUtils2.getGiftCount() > 0;
    }
}
