package ads;

/** Stand-in for the ads SDK's interstitial listener. */
public interface AdListener {
    void onAdShown();

    void onAdClosed();
}
