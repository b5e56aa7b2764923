package net.coocent.android.xmlparser;

import java.util.ArrayList;

/**
 * Stand-in for the cross-promotion SDK's callback: told when the promoted apps are loaded.
 */
public interface LoadAppInfoListener {
    public void onAppInfoLoaded(ArrayList<GiftEntity> arrayList);
}
