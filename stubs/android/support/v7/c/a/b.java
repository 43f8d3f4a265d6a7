// Stand-in for the support library's AppCompatResources under the shortened name android.support.v7.c.a.b: a colour state list, read through the framework Context.
package android.support.v7.c.a;

import android.content.Context;
import android.content.res.ColorStateList;

public class b {

    public static ColorStateList a(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}
