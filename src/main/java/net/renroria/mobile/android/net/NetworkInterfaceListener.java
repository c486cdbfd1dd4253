package net.renroria.mobile.android.net;

public interface NetworkInterfaceListener
{
    void connected();

    /**
     * @param unexpected false when a disconnect() call closed the link, true when the link was
     *                   lost or could not be made
     */
    void disconnected(boolean unexpected);

    void messageReceived(String message);
}
