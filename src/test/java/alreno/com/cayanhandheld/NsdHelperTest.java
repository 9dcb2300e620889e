/*
 * Tests NsdHelper against Robolectric's ShadowNsdManager, which records the discovery, resolve and
 * registration listeners the helper hands to the system service. The tests call those listeners by
 * hand, through onServiceFound and onServiceResolved, and read back what the helper chose or
 * registered.
 */
package alreno.com.cayanhandheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

/** A card device offered on the host's NsdManager is found and resolved. */
@RunWith(RobolectricTestRunner.class)
public class NsdHelperTest extends AppTest {

    /**
     * Builds a bare service info with the helper's service type, as discovery would report it; no
     * host or port is set.
     */
    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(NsdHelper.SERVICE_TYPE);
        return info;
    }

    @Test
    public void findsAndResolvesAnOfferedDeviceButNotItself() {
        ShadowNsdManager nsd = shadowOf((NsdManager) context().getSystemService(Context.NSD_SERVICE));
        NsdHelper helper = new NsdHelper(context());
        helper.initializeNsd();
        helper.discoverServices();
        NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners(NsdHelper.SERVICE_TYPE).get(0);

        // A found service that carries the helper's own mServiceName must not be resolved, so no
        // resolve listener is recorded for it.
        NsdServiceInfo own = service(helper.mServiceName);
        discovery.onServiceFound(own);
        assertNull(nsd.getResolveListeners(own));

        NsdServiceInfo device = service("Genius CED 1234");
        discovery.onServiceFound(device);
        NsdServiceInfo resolved = service("Genius CED 1234");
        resolved.setPort(8080);
        // The resolved info is a fresh object with port 8080, and the helper must keep that very
        // instance, not the one that was found.
        nsd.getResolveListeners(device).get(0).onServiceResolved(resolved);
        assertSame(resolved, helper.getChosenServiceInfo());

        helper.stopDiscovery();
        assertNull(nsd.getDiscoveryListeners(NsdHelper.SERVICE_TYPE));
    }

    @Test
    public void registersItsOwnServiceAndTearsItDown() {
        ShadowNsdManager nsd = shadowOf((NsdManager) context().getSystemService(Context.NSD_SERVICE));
        NsdHelper helper = new NsdHelper(context());
        helper.registerService(8080);
        // Runs the main looper's queued work so the registration has been made before the shadow
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        NsdManager.RegistrationListener listener = helper.mRegistrationListener;
        assertEquals(8080, nsd.getRegisteredServiceInfo(listener).getPort());
        helper.tearDown();
        assertNull(nsd.getRegisteredServiceInfo(listener));
    }
}
