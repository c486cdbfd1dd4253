/*
 * Implements NetworkInterface without opening any connection. connect reports success at once,
 * send only logs, and the timeout, keep-alive, ping and pause/resume calls have no effect. State
 * moves from INITIAL to CONNECTING to CONNECTED inside connect, and to DISCONNECTED in disconnect.
 */
package net.renroria.mobile.android.net;

import javax.inject.Inject;

import net.renroria.mobile.android.log.Logger;
import net.renroria.mobile.android.net.protocol.PingInterface;

public class NetworkStub implements NetworkInterface
{

    private NetworkInterfaceListener messageListener;
    private State connectionState = State.INITIAL;
    private Logger logger;

    @Inject
    public NetworkStub(final Logger log)
    {
        logger = log;
    }

    @Override
    public void connect(final NetworkInterfaceListener messageListener, final String host, final int port)
    {
        // connected() runs while the state is still CONNECTING, so a listener that reads getState
        // inside that callback sees CONNECTING.
        connectionState = State.CONNECTING;
        this.messageListener = messageListener;
        this.messageListener.connected();
        connectionState = State.CONNECTED;
    }

    @Override
    public void disconnect()
    {
        // Uses the listener stored by connect, so connect must run first. disconnected(false)
        // fires before the state becomes DISCONNECTED.
        this.messageListener.disconnected(false);
        connectionState = State.DISCONNECTED;
    }


    @Override
    public void send(final String message)
    {
        // The message is logged at debug level and goes nowhere else.
        logger.d("Sending message " + message);
    }

    @Override
    public State getState()
    {
        return connectionState;
    }

    @Override
    public void setPingInterface(final PingInterface pingInterface)
    {
    }

    @Override
    public void setConnectionTimeout(final int connectionTimeoutInMilliSecond)
    {

    }

    @Override
    public void setReadTimeout(final int readTimeoutInMilliSecond)
    {

    }

    @Override
    public void setKeepAlive(boolean keepAlive)
    {
    }

    @Override
    public void pauseReceivingResponses()
    {
    }

    @Override
    public void resumeReceivingResponses()
    {
    }
}
