package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for gif-drawable's native library loading (no build for this host): see ShadowGifInfoHandle. */
@Implements(className = "pl.droidsonroids.gif.LibraryLoader", isInAndroidSdk = false)
public class ShadowLibraryLoader {
    @Implementation
    protected static void loadLibrary() {
    }
}
