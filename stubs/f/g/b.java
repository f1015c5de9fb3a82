// Stand-in for the maker's SDK entry point (f.g.b.a = SDK init): does nothing.
package f.g;

import android.content.Context;

public class b {

    public static void a(Context context, c config) {
    }
}
