// Stand-in for the game engine's native on QrScannerHelper: a scanned code is recorded in
// Engine.calls.
package shadows.engine;

import com.sellerex.titan.QrScannerHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QrScannerHelper.class)
public class ShadowQrScannerHelper {
    @Implementation
    protected static void nativeOnQrCodeScanned(String content) {
        Engine.record("nativeOnQrCodeScanned", content);
    }
}
