package c0;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

public abstract class a_2 {
    private final a_2 a;

    public abstract String b();

    a_2(a_2 parent) {
        this.a = parent;
    }

    /**
     * Returns null below API 19, so callers must check the result.
     */
    public static a_2 a(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= 19) {
            return new c_2(null, context, uri);
        }
        return null;
    }
}
