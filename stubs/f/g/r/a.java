// Stand-in for the maker's native crash catcher (f.g.r.a.a): does nothing.
package f.g.r;

import android.content.Context;

public class a {

    public static void a(Context context) {
    }
}
