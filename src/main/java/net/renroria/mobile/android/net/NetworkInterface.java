/*
 * Defines a connection that carries text messages. connect hands over the listener with host and
 * port, send writes a message, and getState reports which of four stages the link is in. Timeouts,
 * keep-alive and the ping source each have their own setter.
 */
package net.renroria.mobile.android.net;

import net.renroria.mobile.android.net.protocol.PingInterface;

/**
 * A connection to the game server that carries text messages.
 */
public interface NetworkInterface
{
    enum State
    {
        INITIAL,
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    void connect(NetworkInterfaceListener messageListener, String host, int port);

    void disconnect();

    void send(String message);

    State getState();

    void setPingInterface(PingInterface pingInterface);

    void setConnectionTimeout(int connectionTimeoutInMilliSecond);

    void setReadTimeout(int readTimeoutInMilliSecond);

    void setKeepAlive(boolean keepAlive);

    void pauseReceivingResponses();

    void resumeReceivingResponses();
}
