package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of Hyphenate's EMClient (io.hyphenate:hyphenate-chat, served; its
 * native library has no build for this host). Robolectric instruments com.hyphenate
 * (robolectric.properties), so the SDK's JNI methods answer their defaults; this shadow only skips
 * loading the native library, which would fail. The SDK's Java code runs as it is.
 */
@Implements(className = "com.hyphenate.chat.EMClient", isInAndroidSdk = false)
public class ShadowEMClient {
    @Implementation
    protected void loadLibrary() {
    }
}
