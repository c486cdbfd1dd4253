/*
 * On a successful inventory query, tells the Unity GameObject named ownerName that billing is
 * ready, then hands the returned items to the adapter.
 */
package net.renroria.mobile.android.inappbilling.unity.callbacks;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import net.renroria.mobile.android.inappbilling.unity.IabUnityAdapter;
import net.renroria.mobile.android.newbilling.IabItem;
import net.renroria.mobile.android.newbilling.IabManager;

public class InitIabListener implements IabManager.QueryInventoryListener
{
    private static final String TAG = "Unity";

    private final String ownerName;
    private final IabUnityAdapter master;

    public InitIabListener(IabUnityAdapter master, String ownerName)
    {
        this.ownerName = ownerName;
        this.master = master;
    }

    @Override
    public void onSuccess(List<IabItem> items)
    {
        // UnitySendMessage calls onPeakPaymentSuccess on the GameObject named ownerName with the
        // text "ok". The items reach the adapter only after this call returns.
        UnityPlayer.UnitySendMessage(ownerName, "onPeakPaymentSuccess", "ok");
        master.setIabItems(items);
    }

    @Override
    public void onFailure(String message)
    {
    }
}
