package consent;

/** Stand-in for the ads SDK's consent callback. */
public interface ConsentListener {
    void onConsentInfoUpdateSuccess();

    void onConsentInfoUpdateFailure(String error);
}
