// Stand-in for the maker's SDK personalised-recommendation switch (f.g.a.a): keeps the flag only.
package f.g;

import android.content.Context;

public class a {

    public static boolean individuation;

    public static void a(Context context, boolean agree) {
        individuation = agree;
    }
}
