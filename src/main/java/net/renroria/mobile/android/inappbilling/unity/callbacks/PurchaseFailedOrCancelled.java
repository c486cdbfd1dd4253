/*
 * Listens on an Otto event bus for purchase verification results and reports each failed outcome
 * to a Unity GameObject as a transaction id joined to a numeric code. Success is only logged, and
 * retry events are dropped before any logging. The handler runs only once an instance is
 * registered with a Bus.
 */
package net.renroria.mobile.android.inappbilling.unity.callbacks;

import android.util.Log;

import com.squareup.otto.Subscribe;
import com.unity3d.player.UnityPlayer;

import net.renroria.mobile.android.inappbilling.verify.PurchaseVerificationEvent;

public class PurchaseFailedOrCancelled
{
    private static final String TAG = "Unity";
    private String owner;

    public PurchaseFailedOrCancelled(String owner)
    {
        this.owner = owner;
    }

    @Subscribe
    public void onPurchaseVerificationEvent(PurchaseVerificationEvent event)
    {
        // Retry events return at once, so only non-retry outcomes reach the switch.
        if (event.isRetry())
        {
            return;
        }

        // Codes sent to Unity are FAILED 1, ALREADY_VERIFIED 2, ERROR 3 and
        // UNSUCCESSFUL_MARKET_PURCHASE 4. There is no default branch, so any other state sends
        // nothing.
        switch (event.getState())
        {
            case SUCCESS:
            {
                Log.d(TAG, "Purchase success");
                break;
            }

            case FAILED:
            {
                Log.d(TAG, "Purchase failed");
                sendError(event, 1);
                break;
            }

            case ALREADY_VERIFIED:
            {
                Log.d(TAG, "Purchase already veririfed");
                sendError(event, 2);
                break;
            }

            case ERROR:
            {
                Log.d(TAG, "Purchase error");
                sendError(event, 3);
                break;
            }

            case UNSUCCESSFUL_MARKET_PURCHASE:
            {
                Log.d(TAG, "Purchase market fail");
                sendError(event, 4);
                break;
            }
        }
    }

    private void sendError(PurchaseVerificationEvent event, int errorCode)
    {
        // An exception anywhere in the chain from the event to the bundle leaves the id as
        // "unknown". For example, ERROR with no bundle sends "unknown-3", and FAILED with id "abc"
        // sends "abc-1".
        String transactionId = "unknown";
        try
        {
            transactionId = event.getPurchaseSuccessEvent().getPurchaseBundle().getBundleData("transactionId");
        } catch (Exception e)
        {
            Log.d(TAG, "Can not fetch transaciton id.");
        }

        UnityPlayer.UnitySendMessage(owner, "onPeakPurchaseFail", transactionId + "-" + errorCode);
    }
}
