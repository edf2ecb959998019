// Stand-in for the native download engine libmdm_android, which is not part of this source: a Robolectric shadow of
// app.mdm.mobile.core.Native (its System.loadLibrary becomes a no-op) that hands each request to StandInEngine.
package app.mdm.mobile.stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(app.mdm.mobile.core.Native.class)
public class ShadowNative {
    @Implementation
    public static byte[] call(byte[] request) {
        return StandInEngine.call(request);
    }
}
