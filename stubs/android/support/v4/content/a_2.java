// Stand-in for the support library's ContextCompat under its shortened name a_2: the permission check, handed to the framework Context.
package android.support.v4.content;

import android.content.Context;

public class a_2 {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
