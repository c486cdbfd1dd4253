/*
 * Tests the networking helpers over HTTP against a BackEndStandIn started on loopback for each
 * test: raw requests through HttpRequestImpl, the FraudControl check and the CRM product fetch.
 * Every callback turns its outcome into one string on the shared answers queue, and next() blocks
 * for it, so asynchronous replies are asserted in order. The echo endpoint returns
 * "METHOD|query|body", which lets the tests see where the client parameters were placed. A URL
 * with nothing listening drives each failure path.
 */
package net.renroria.mobile.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import backend.BackEndStandIn;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidNet;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.renroria.mobile.android.buildinfo.ApplicationBuildImpl;
import net.renroria.mobile.android.inappbilling.FraudControl;
import net.renroria.mobile.android.inappbilling.FraudControlListener;
import net.renroria.mobile.android.inappbilling.crm.CrmPaymentApiImpl;
import net.renroria.mobile.android.inappbilling.crm.CrmPaymentApiListener;
import net.renroria.mobile.android.inappbilling.crm.CrmPaymentModel;
import net.renroria.mobile.android.inappbilling.crm.IabProduct;
import net.renroria.mobile.android.log.AndroidLogger;
import net.renroria.mobile.android.net.protocol.HttpRequest;
import net.renroria.mobile.android.newbilling.SkuItem;
import net.renroria.mobile.android.util.http.GdxHttpInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {
    /**
     * The tests rely on nothing listening on port 1 of loopback, so every request sent there
     * fails.
     */
    private static final String UNREACHABLE = "http://127.0.0.1:1";

    /**
     * The keys "secret" and "api-key" are the ones the tests treat as right; any other value is
     * expected to be refused.
     */
    private final BackEndStandIn backEnd = new BackEndStandIn("secret", "api-key");
    /**
     * Shared by every callback, and consumed one entry at a time by next().
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
    private String base;
    private String clientParams;

    @Before
    public void setUp() throws Exception {
        // No libGDX application runs in these tests, so the static Gdx.net is assigned by hand,
        // with a null application.
        Gdx.net = new AndroidNet(null, new AndroidApplicationConfiguration());
        // The server takes a free port, and the base URL it returns carries that port.
        base = backEnd.start();
        // The parameters the helper is expected to add, e.g.
        // "client_os=android&client_app_version=" followed by the version code; the amazon build
        // differs only in client_os.
        clientParams = "client_os=android&client_app_version="
                + new ApplicationBuildImpl(RuntimeEnvironment.getApplication(), false).getAppVersionCode();
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    /**
     * The amazon flag goes to ApplicationBuildImpl, and it picks the client_os value. initialize()
     * is called before the helper is handed out.
     */
    private HttpRequestHelper helper(boolean amazon) {
        Application app = RuntimeEnvironment.getApplication();
        HttpRequestHelper helper = new HttpRequestHelper(new AndroidLogger(), new ApplicationBuildImpl(app, amazon));
        helper.initialize();
        return helper;
    }

    /**
     * A null key sends no parameters. The request has a 5000 timeout and a true flag, and the
     * method returns only the first answer.
     */
    private String send(HttpRequestHelper helper, String method, String url, String key, String value) throws Exception {
        HttpRequestImpl http = new HttpRequestImpl(new AndroidLogger(), helper);
        http.sendHttpRequest(new HttpRequestInterfaceListener() {
            @Override
            public void onHttpResponseReceived(HttpRequest request, int statusCode, String response) {
                // Recorded as "status body", e.g. "200 GET|x=1&client_os=android&...|".
                answers.add(statusCode + " " + response);
            }

            @Override
            public void onHttpRequestException(HttpRequest request, Throwable t) {
                answers.add("exception");
            }
        }, new HttpRequest(method, url, key == null ? Collections.<String, String>emptyMap()
                : Collections.singletonMap(key, value), 5000, true));
        return next();
    }

    private String next() throws InterruptedException {
        // Waits up to 10 seconds; a null means no callback fired, and the assertion fails with "no
        // answer".
        String answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue("no answer", answer != null);
        return answer;
    }

    @Test
    public void httpRequestGoesOutWithClientParametersInTheBody() throws Exception {
        // For POST, the query part of the echo is empty and the body is "a=1&" followed by the
        // client parameters, so those parameters come after the request's own.
        assertEquals("200 POST||a=1&" + clientParams, send(helper(false), "POST", base + "/echo", "a", "1"));
    }

    @Test
    public void clientParametersJoinTheUrlWhenItHasParametersOrTheContentOtherwise() throws Exception {
        // For GET, the client parameters join an existing query after '&'. With no query they
        // become the whole query, and the body stays empty either way.
        assertEquals("200 GET|x=1&" + clientParams + "|", send(helper(false), "GET", base + "/echo?x=1", null, null));
        assertEquals("200 GET|" + clientParams.replace("android", "amazon") + "|",
                send(helper(true), "GET", base + "/echo", null, null));
    }

    @Test
    public void unreachableServerReportsAnException() throws Exception {
        // A refused connection must reach onHttpRequestException rather than come back as a status
        // code.
        assertEquals("exception", send(helper(false), "GET", UNREACHABLE + "/echo", null, null));
    }

    private String checkForFraud(String key, String url) throws Exception {
        // A new FraudControl per call; its key is set through updateKey before the check starts.
        FraudControl fraudControl = new FraudControl(new AndroidLogger(), helper(false));
        fraudControl.updateKey(key);
        fraudControl.checkForFraud(url, "42", new FraudControlListener() {
            @Override
            public void onPurchaseAllowed() {
                answers.add("allowed");
            }

            @Override
            public void onPurchaseForbidden() {
                answers.add("forbidden");
            }

            @Override
            public void onFailure() {
                answers.add("failure");
            }
        });
        return next();
    }

    @Test
    public void fraudControlAllowsTheRightKeyOnly() throws Exception {
        // The back end answers "1" only for a hash built with its own key, so "other" gets "0" and
        // forbidden. An unreachable server gives failure, which is kept apart from forbidden.
        assertEquals("allowed", checkForFraud("secret", base + "/fraud"));
        assertEquals("forbidden", checkForFraud("other", base + "/fraud"));
        assertEquals("failure", checkForFraud("secret", UNREACHABLE + "/fraud"));
    }

    /**
     * Does not wait for the answer, so the caller must call next(). Products are rendered as
     * "sku:coin:consumable", joined by spaces.
     */
    private void fetchProducts(boolean testMode, String apiKey) {
        CrmPaymentApiImpl crm = new CrmPaymentApiImpl(new AndroidLogger(), new GdxHttpInterface());
        crm.enableTestMode(testMode);
        crm.fetchProducts("u1", apiKey, new CrmPaymentApiListener() {
            @Override
            public void onSuccess(List<IabProduct> products) {
                List<SkuItem> skus = CrmPaymentModel.getAsSkuItems(products);
                StringBuilder text = new StringBuilder();
                for (SkuItem sku : skus) {
                    text.append(sku.getSku()).append(':').append(sku.getCoin()).append(':').append(sku.isConsumable()).append(' ');
                }
                answers.add(text.toString().trim());
            }

            @Override
            public void onFailure(Throwable t) {
                answers.add("failure");
            }
        });
    }

    @Test
    public void crmProductsComeFromTheServerThatTheModePicks() throws Exception {
        // u2's product must not show up in u1's list.
        backEnd.addProduct("u1", "gold", 100, true);
        backEnd.addProduct("u1", "vip", 0, false);
        backEnd.addProduct("u2", "silver", 10, true);
        // The live URL points at the running back end and the test URL at the unreachable one, so
        // the result shows which URL the mode chose. Both properties are cleared in finally so
        // that later tests never see them.
        System.setProperty(CrmPaymentApiImpl.LIVE_URL_PROPERTY, base + "/crm");
        System.setProperty(CrmPaymentApiImpl.TEST_URL_PROPERTY, UNREACHABLE + "/crm");
        try {
            fetchProducts(false, "api-key");
            assertEquals("gold:100:true vip:0:false", next());
            // A wrong api key gets a 403, which must surface as onFailure.
            fetchProducts(false, "wrong");
            assertEquals("failure", next());
            // In test mode the request goes to the unreachable URL, so it fails even with the
            // right key.
            fetchProducts(true, "api-key");
            assertEquals("failure", next());
        } finally {
            System.clearProperty(CrmPaymentApiImpl.LIVE_URL_PROPERTY);
            System.clearProperty(CrmPaymentApiImpl.TEST_URL_PROPERTY);
        }
    }
}
