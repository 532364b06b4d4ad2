// Stand-in for CloudRail's sign-in hand-over (a sign-in service, not rebuilt): the replacement
// storages in CloudStorage need no sign-in, so the browser's answer is not used.
package com.cloudrail.si;

import android.content.Intent;

public class CloudRail {
    public static void setAuthenticationResponse(Intent intent) {
    }
}
