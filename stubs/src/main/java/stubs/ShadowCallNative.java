package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Stand-in for the native library yunyimt-lib behind CallNative (not in the project): a Robolectric shadow
 * with only what the jobs reach. It stores no licence, so the library's licence check stays in force.
 * Native methods left out here return their default value.
 */
@Implements(className = "com.app.translation.offline_lib.CallNative")
public class ShadowCallNative {
    /** The setting that points url() at the model server, ending with "/". */
    public static final String MODEL_URL = "offline_lib.model_url";

    @RealObject
    private Object realCallNative;

    @Implementation
    protected boolean getIsAuthorized(String key) {
        return false;
    }

    /** The device id: MD5 of the serial number and the build id that CallNative gathers. */
    @Implementation
    protected String getUniqueId() throws Exception {
        String device = ReflectionHelpers.<String>callInstanceMethod(realCallNative, "getMacFromHardware")
                + ReflectionHelpers.<String>callInstanceMethod(realCallNative, "getString");
        byte[] digest = MessageDigest.getInstance("MD5").digest(device.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** The private key, PKCS#8 in base64, whose public half the licence-server stand-in encrypts with. */
    @Implementation
    protected String getKey() {
        return Base64.getEncoder().encodeToString(StubServer.KEYS.getPrivate().getEncoded());
    }

    @Implementation
    protected static String url() {
        return System.getProperty(MODEL_URL, "");
    }
}
