package promotion;

/** Stand-in for the promotion SDK's gift (recommended app) entry. */
public class GiftApp {
}
