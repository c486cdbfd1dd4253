/*
 * Dagger 1 binding that builds HttpRequestImpl through its constructor, supplying a Logger and an
 * HttpRequestHelper from the object graph. The linker calls attach first to resolve both bindings,
 * getDependencies reports them for graph validation, and get then asks each for an instance and
 * constructs the result. The false argument marks the binding as not a singleton, so each get
 * builds a new object.
 */
package net.renroria.mobile.android.net;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link net.renroria.mobile.android.net.HttpRequestImpl} instances with
 * their dependencies linked. A tool generates this class; do not modify it.
 */
public final class HttpRequestImpl$$InjectAdapter extends Binding<HttpRequestImpl>
    implements Provider<HttpRequestImpl> {
  private Binding<net.renroria.mobile.android.log.Logger> logger;
  private Binding<net.renroria.mobile.android.net.HttpRequestHelper> httpRequestHelper;

  public HttpRequestImpl$$InjectAdapter() {
    super("net.renroria.mobile.android.net.HttpRequestImpl", "members/net.renroria.mobile.android.net.HttpRequestImpl", false, net.renroria.mobile.android.net.HttpRequestImpl.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified type names, and the second argument records HttpRequestImpl as the
    // class that needs the binding.
    logger = (Binding<net.renroria.mobile.android.log.Logger>) linker.requestBinding("net.renroria.mobile.android.log.Logger", net.renroria.mobile.android.net.HttpRequestImpl.class);
    httpRequestHelper = (Binding<net.renroria.mobile.android.net.HttpRequestHelper>) linker.requestBinding("net.renroria.mobile.android.net.HttpRequestHelper", net.renroria.mobile.android.net.HttpRequestImpl.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(logger);
    getBindings.add(httpRequestHelper);
  }

  @Override
  public net.renroria.mobile.android.net.HttpRequestImpl get() {
    // Both bindings must have been attached, or these get calls have nothing to delegate to.
    net.renroria.mobile.android.net.HttpRequestImpl result = new net.renroria.mobile.android.net.HttpRequestImpl(logger.get(), httpRequestHelper.get());
    return result;
  }

}
