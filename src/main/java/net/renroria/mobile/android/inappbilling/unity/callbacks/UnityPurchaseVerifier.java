/*
 * Verifies purchases by passing the purchase data to a Unity GameObject and holding the listener
 * until Unity calls commit with the same transaction id. If a purchase has no bundle, or its
 * bundle lacks transactionId or userId, it is reported as verified at once while Unity gets a
 * failure code. Any exception goes to the listener's onError. The GameObject name comes from
 * setOwner and is null until that runs.
 */
package net.renroria.mobile.android.inappbilling.unity.callbacks;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import net.renroria.mobile.android.billing.Base64;
import net.renroria.mobile.android.inappbilling.events.PurchaseSuccessEvent;
import net.renroria.mobile.android.inappbilling.verify.PurchaseBundle;
import net.renroria.mobile.android.inappbilling.verify.PurchaseVerifierInterface;

public class UnityPurchaseVerifier implements PurchaseVerifierInterface
{
    private String owner;
    /**
     * Holds pending listeners keyed by transactionId. verify adds entries and commit looks them
     * up.
     */
    public HashMap<String, VerificationListener> container = new HashMap<String, VerificationListener>();

    @Override
    public void verify(PurchaseSuccessEvent successEvent, VerificationListener listener)
    {
        try
        {
            PurchaseBundle purchaseBundle = successEvent.getPurchaseBundle();

            if (purchaseBundle == null)
            {
                // With no bundle the listener is completed right away, and Unity gets code 300000.
                // Missing ids below give 300001 instead.
                listener.onVerificationSuccess();
                UnityPlayer.UnitySendMessage(owner, "onPeakPurchaseFail", "300000");
            } else
            {
                String transactionId = purchaseBundle.getBundleData("transactionId");
                String userId        = purchaseBundle.getBundleData("userId");

                if((transactionId == null) || (userId == null))
                {
                    listener.onVerificationSuccess();
                    UnityPlayer.UnitySendMessage(owner, "onPeakPurchaseFail", "300001");
                } else {

                    // The listener is stored before Unity is messaged, so a commit arriving for
                    // this id finds it.
                    container.put(transactionId, listener);

                    String jsonBase64 = Base64.encode(successEvent.getJson().getBytes("UTF-8"));
                    // Joined as userId-transactionId#signature#sku#base64(json)#marketUserId. For
                    // example, user u1, id t9, signature S, sku gem and market id m give
                    // "u1-t9#S#gem#<base64 of json>#m".
                    String data = userId + "-" + transactionId + "#" + successEvent.getSignature() + "#" + successEvent.getSku() + "#" + jsonBase64 + "#" + successEvent.getMarketUserId();

                    UnityPlayer.UnitySendMessage(owner, "onPeakPurchaseSuccess", data);
                }
            }
        } catch (Exception e)
        {
            listener.onError(e);
        }
    }

    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    /**
     * Completes a verification held by verify. The id must be one that verify stored, because get
     * returns null for an unknown key.
     */
    public void commit(String transactionId)
    {
        VerificationListener listener = container.get(transactionId);
        listener.onVerificationSuccess();
    }
}
