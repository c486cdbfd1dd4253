/*
 * Implements SocketImpl's connect, send, disconnect and read pausing on a Netty NIO channel, with
 * a new one-thread event loop group for each connect. The pipeline optionally starts with an idle
 * handler, then splits incoming bytes on line ends, decodes and encodes UTF-8, and passes each
 * line to the listener; send appends the newline. The channel field is set only when a connect
 * succeeds and is volatile, since Netty's thread writes it while callers read it. messageListener,
 * connectionState, connectionTimeout, keepAlive, readTimeout and pingInterface are inherited from
 * SocketImpl.
 */
package net.renroria.mobile.android.net;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import net.renroria.mobile.android.log.Logger;

/**
 * A TCP connection over Netty that carries one UTF-8 text message a line. Listener calls come on
 * Netty's thread. With a read timeout, the link is closed when nothing arrives for that long, and
 * the ping message is sent whenever the link has been quiet for half of it.
 */
public class NettySocketImpl extends SocketImpl
{
    /**
     * Longest accepted line, 1 MiB; the decoder raises an exception on a longer frame, and
     * exceptionCaught closes the link.
     */
    private static final int MAX_LINE_LENGTH = 1024 * 1024;

    private final Logger logger;
    private EventLoopGroup group;
    private volatile Channel channel;

    @Inject
    public NettySocketImpl(final Logger log)
    {
        logger = log;
    }

    @Override
    public void connect(final NetworkInterfaceListener messageListener, final String host, final int port)
    {
        this.messageListener = messageListener;
        connectionState = State.CONNECTING;
        // Captured locally so that callbacks shut down the group of their own connection even
        // after a later connect has replaced the group field.
        final EventLoopGroup connectionGroup = new NioEventLoopGroup(1);
        group = connectionGroup;
        Bootstrap bootstrap = new Bootstrap()
                .group(connectionGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectionTimeout)
                .option(ChannelOption.SO_KEEPALIVE, keepAlive)
                .handler(new ChannelInitializer<SocketChannel>()
                {
                    @Override
                    protected void initChannel(SocketChannel ch)
                    {
                        if (readTimeout > 0)
                        {
                            // Reads go idle after readTimeout ms and all traffic after half of it;
                            // for example, readTimeout 30000 sends a ping after 15 s with no reads
                            // or writes and closes after 30 s with no reads. A readTimeout of 0
                            // adds no handler, so there are no pings and no timeout.
                            ch.pipeline().addLast(new IdleStateHandler(readTimeout, 0, readTimeout / 2, TimeUnit.MILLISECONDS));
                        }
                        // Frames are split before decoding so each String is one full line; the
                        // encoder turns the String writes from send and the ping into bytes.
                        ch.pipeline().addLast(new LineBasedFrameDecoder(MAX_LINE_LENGTH),
                                new StringDecoder(StandardCharsets.UTF_8),
                                new StringEncoder(StandardCharsets.UTF_8),
                                new MessageHandler(connectionGroup));
                    }
                });
        logger.d("Connecting to " + host + ":" + port);
        bootstrap.connect(host, port).addListener(new ChannelFutureListener()
        {
            @Override
            public void operationComplete(ChannelFuture future)
            {
                if (future.isSuccess())
                {
                    // Set before connected() so that a send made from the listener finds the link.
                    channel = future.channel();
                    connectionState = State.CONNECTED;
                    messageListener.connected();
                } else
                {
                    logger.w("Connection to " + host + ":" + port + " failed.", future.cause());
                    connectionState = State.DISCONNECTED;
                    connectionGroup.shutdownGracefully();
                    // Passes true, as channelInactive does for a lost link, whereas disconnect()
                    // passes false.
                    messageListener.disconnected(true);
                }
            }
        });
    }

    @Override
    public void disconnect()
    {
        connectionState = State.DISCONNECTED;
        Channel current = channel;
        // Cleared before closing so that channelInactive for this link no longer matches the field
        // and does not report a second disconnect.
        channel = null;
        if (current != null)
        {
            current.close();
        }
        if (group != null)
        {
            group.shutdownGracefully();
        }
        messageListener.disconnected(false);
    }

    @Override
    public void send(final String message)
    {
        Channel current = channel;
        // A message sent before connect completes or after the link went down is logged and
        // dropped, not queued.
        if (current == null || !current.isActive())
        {
            logger.w("Not connected, message dropped: " + message);
            return;
        }
        // The newline ends the frame; a message that itself contains a newline is read as two
        // lines by a line-based reader.
        current.writeAndFlush(message + "\n");
    }

    @Override
    public void pauseReceivingResponses()
    {
        if (channel != null)
        {
            // With autoRead off Netty stops reading the socket, and userEventTriggered then does
            // not treat reader idleness as a timeout.
            channel.config().setAutoRead(false);
        }
    }

    @Override
    public void resumeReceivingResponses()
    {
        if (channel != null)
        {
            channel.config().setAutoRead(true);
        }
    }

    private class MessageHandler extends SimpleChannelInboundHandler<String>
    {
        private final EventLoopGroup connectionGroup;

        MessageHandler(EventLoopGroup connectionGroup)
        {
            this.connectionGroup = connectionGroup;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String message)
        {
            messageListener.messageReceived(message);
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt)
        {
            if (!(evt instanceof IdleStateEvent))
            {
                return;
            }
            IdleState idleState = ((IdleStateEvent) evt).state();
            // ALL_IDLE sends a ping only when a ping source is set; READER_IDLE closes only while
            // reading is on, so a paused reader is not mistaken for a dead peer.
            if (idleState == IdleState.ALL_IDLE && pingInterface != null)
            {
                ctx.writeAndFlush(pingInterface.getPingMessage() + "\n");
            } else if (idleState == IdleState.READER_IDLE && ctx.channel().config().isAutoRead())
            {
                logger.w("Read timeout, closing the connection.");
                // The close leads to channelInactive, which reports the loss.
                ctx.close();
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx)
        {
            // Only the current link reports: one closed by disconnect() or replaced is not it.
            if (ctx.channel() == channel)
            {
                connectionState = State.DISCONNECTED;
                // Only this connection's own group is shut down.
                connectionGroup.shutdownGracefully();
                messageListener.disconnected(true);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
        {
            logger.w("Connection error.", cause);
            // Closing instead of rethrowing turns any pipeline error into a normal disconnect
            // through channelInactive.
            ctx.close();
        }
    }
}
