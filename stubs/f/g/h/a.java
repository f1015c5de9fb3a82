// Stand-in for a debug flag of the maker's SDK (f.g.h.a.p).
package f.g.h;

public class a {

    public static boolean p;
}
