/*
 * Supplies FraudControl instances to Dagger. attach() resolves the Logger and HttpRequestHelper
 * bindings, getDependencies() reports both as required, and get() builds a new FraudControl from
 * their values. attach must run before get, because the binding fields start out null.
 */
package net.renroria.mobile.android.inappbilling;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import net.renroria.mobile.android.log.Logger;
import net.renroria.mobile.android.net.HttpRequestHelper;

public final class FraudControl$$InjectAdapter extends Binding<FraudControl> implements Provider<FraudControl> {
  private Binding<Logger> logger;
  private Binding<HttpRequestHelper> httpRequestHelper;

  public FraudControl$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get() builds a new
    // instance.
    super("net.renroria.mobile.android.inappbilling.FraudControl", "members/net.renroria.mobile.android.inappbilling.FraudControl", false, FraudControl.class);
  }

  @Override
  public void attach(Linker linker) {
    logger = (Binding<Logger>) linker.requestBinding("net.renroria.mobile.android.log.Logger", FraudControl.class);
    httpRequestHelper = (Binding<HttpRequestHelper>) linker.requestBinding("net.renroria.mobile.android.net.HttpRequestHelper", FraudControl.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(logger);
    getBindings.add(httpRequestHelper);
  }

  @Override
  public FraudControl get() {
    FraudControl result = new FraudControl(logger.get(), httpRequestHelper.get());
    return result;
  }
}
