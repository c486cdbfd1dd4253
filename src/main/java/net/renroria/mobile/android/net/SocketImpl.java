/*
 * Holds the listener, state and settings that socket connections share, and implements
 * NetworkInterface's getters and setters over them. connect, disconnect, send and the pause and
 * resume calls are left to subclasses.
 */
package net.renroria.mobile.android.net;

import net.renroria.mobile.android.net.protocol.PingInterface;

/**
 * What every socket connection shares: its listener, its state and the settings that apply to
 * the next connect.
 */
public abstract class SocketImpl implements NetworkInterface
{
    protected volatile NetworkInterfaceListener messageListener;
    /**
     * Volatile, so a state written on one thread is seen by getState on another; a fresh
     * connection reports INITIAL.
     */
    protected volatile State connectionState = State.INITIAL;
    protected volatile PingInterface pingInterface;
    /**
     * In milliseconds; 10000 is ten seconds unless setConnectionTimeout changes it.
     */
    protected int connectionTimeout = 10000;
    /**
     * 0 means no read timeout.
     */
    protected int readTimeout;
    /**
     * False unless setKeepAlive is called; subclasses read it when they connect.
     */
    protected boolean keepAlive;

    @Override
    public State getState()
    {
        return connectionState;
    }

    @Override
    public void setPingInterface(final PingInterface pingInterface)
    {
        this.pingInterface = pingInterface;
    }

    @Override
    public void setConnectionTimeout(final int connectionTimeoutInMilliSecond)
    {
        connectionTimeout = connectionTimeoutInMilliSecond;
    }

    @Override
    public void setReadTimeout(final int readTimeoutInMilliSecond)
    {
        readTimeout = readTimeoutInMilliSecond;
    }

    @Override
    public void setKeepAlive(boolean keepAlive)
    {
        this.keepAlive = keepAlive;
    }
}
