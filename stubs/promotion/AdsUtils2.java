package promotion;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import consent.ConsentListener;
import net.fenvaro.android.xmlparser.gift.GiftWithGameActivity;
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView;

/**
 * Stand-in for the promotion/ads SDK facade.
 * There is no network: consent succeeds at once, the gift list comes back empty, the user is not
 * ad free, and the exit/rate dialogs are plain dialogs.
 */
public class AdsUtils2 {
    private static ArrayList<GiftApp> giftList = new ArrayList<>();
    private static int appCount;
    private static boolean badgeSeen;

    public static boolean isAdFree(Context context) {
        return false;
    }

    /** Counts the <app entries of the SDK's app list resource, when the app ships one. */
    public static void loadAppList(Context context, String path) {
        appCount = 0;
        try (InputStream in = context.getAssets().open(path.substring(1))) {
            Scanner scanner = new Scanner(in);
            while (scanner.findWithinHorizon("<app[ >]", 0) != null) appCount++;
        } catch (Exception e) {
            appCount = 0;
        }
    }

    public static int getNewAppCount() {
        return appCount;
    }

    public static boolean isNewAppBadgeSeen() {
        return badgeSeen;
    }

    public static void showPromotionIcon(Activity activity, ConstraintLayout layout, ImageView icon, TextView info) {
        layout.setVisibility(appCount > 0 ? View.VISIBLE : View.GONE);
        layout.setOnClickListener(v -> {
            badgeSeen = true;
            activity.startActivity(new Intent(activity, GiftWithGameActivity.class));
        });
    }

    public static void requestGiftList(Activity activity, GiftListListener listener) {
        listener.onGiftListLoaded(new ArrayList<>());
    }

    public static void setGiftList(ArrayList<GiftApp> list) {
        giftList = list == null ? new ArrayList<>() : list;
    }

    public static int getGiftCount() {
        return giftList.size();
    }

    public static void showGiftSwitch(Activity activity, GiftSwitchView view) {
        if (view == null) return;
        view.setVisibility(giftList.isEmpty() ? View.GONE : View.VISIBLE);
        view.setOnClickListener(v -> activity.startActivity(new Intent(activity, GiftWithGameActivity.class)));
    }

    public static void requestConsent(Activity activity, ConsentListener listener) {
        listener.onConsentInfoUpdateSuccess();
    }

    public static void handleActivityResult(Activity activity, int requestCode, int resultCode) {
    }

    /** Asks before leaving; OK finishes the screen. */
    public static void showExitDialog(Activity activity) {
        new AlertDialog.Builder(activity).setMessage("Exit the app?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> activity.finish())
                .show();
    }

    public static void showRateDialog(Activity activity) {
        new AlertDialog.Builder(activity).setMessage("Rate this app in the store?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> openStorePage(activity))
                .show();
    }

    /** No in-app update service here: the store page is where an update is found. */
    public static void checkUpdate(Activity activity) {
        openStorePage(activity);
    }

    private static void openStorePage(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    /** The SDK queues dialogs from its remote configuration; there is none, so none is pending. */
    public static boolean hasPendingDialog() {
        return false;
    }

    public static void showPendingDialog(Activity activity) {
    }

    public static void release(Application application) {
        giftList = new ArrayList<>();
    }
}
