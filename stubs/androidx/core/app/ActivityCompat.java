// Stand-in for androidx.core (not served by the registries here): only the member the app calls.
package androidx.core.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
