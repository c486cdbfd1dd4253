package net.renroria.mobile.android.net.protocol;

public interface PingInterface
{
    /**
     * The message sent while the link is idle, so that the server and the read timeout see it
     * alive.
     */
    String getPingMessage();
}
