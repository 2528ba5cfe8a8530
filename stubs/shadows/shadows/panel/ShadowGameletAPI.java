// Stand-in for the panel SDK's licence check (pxauth, natives of com.rallaria.gamelet.api.GameletAPI):
// it always refuses (0), keeping the keys it was given.
package shadows.panel;

import com.rallaria.gamelet.api.GameletAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(GameletAPI.class)
public class ShadowGameletAPI {
    public static final List<String> authKeys = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static int NativeInitPxAuth(String authKey) {
        authKeys.add(authKey);
        return 0;
    }

    @Implementation
    protected static int NativeVerifyPxAuth(String authKey) {
        authKeys.add(authKey);
        return 0;
    }
}
