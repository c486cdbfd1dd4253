/*
 * Dagger 1 binding that builds NettySocketImpl with an injected Logger, then fills the fields that
 * its superclass SocketImpl marks for injection. attach resolves the Logger provision binding and
 * the SocketImpl members binding. getDependencies lists the first as a provision dependency and
 * the second as a members-injection dependency. get constructs the object and then injects
 * members, so the superclass fields are set before the instance is returned.
 */
package net.renroria.mobile.android.net;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link net.renroria.mobile.android.net.NettySocketImpl} instances with
 * their dependencies linked. A tool generates this class; do not modify it.
 */
public final class NettySocketImpl$$InjectAdapter extends Binding<NettySocketImpl>
    implements MembersInjector<NettySocketImpl>, Provider<NettySocketImpl> {
  private Binding<net.renroria.mobile.android.log.Logger> logger;
  private Binding<net.renroria.mobile.android.net.SocketImpl> supertype;

  public NettySocketImpl$$InjectAdapter() {
    super("net.renroria.mobile.android.net.NettySocketImpl", "members/net.renroria.mobile.android.net.NettySocketImpl", false, net.renroria.mobile.android.net.NettySocketImpl.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    logger = (Binding<net.renroria.mobile.android.log.Logger>) linker.requestBinding("net.renroria.mobile.android.log.Logger", net.renroria.mobile.android.net.NettySocketImpl.class);
    // The members/ prefix asks for the binding that injects fields into an existing SocketImpl
    // rather than one that creates an instance.
    supertype = (Binding<net.renroria.mobile.android.net.SocketImpl>) linker.requestBinding("members/net.renroria.mobile.android.net.SocketImpl", net.renroria.mobile.android.net.NettySocketImpl.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(logger);
    injectMembersBindings.add(supertype);
  }

  @Override
  public net.renroria.mobile.android.net.NettySocketImpl get() {
    net.renroria.mobile.android.net.NettySocketImpl result = new net.renroria.mobile.android.net.NettySocketImpl(logger.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(net.renroria.mobile.android.net.NettySocketImpl object) {
    // Only the superclass binding runs here, so members injection covers the fields declared in
    // SocketImpl.
    supertype.injectMembers(object);
  }

}
