package promotion;

import java.util.ArrayList;

/** Stand-in for the promotion SDK's gift list callback. */
public interface GiftListListener {
    boolean onGiftListLoaded(ArrayList<GiftApp> list);
}
