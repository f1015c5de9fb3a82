// Stand-in for a debug flag of the maker's SDK (f.g.s.i.a.n_2.g).
package f.g.s.i.a;

public class n_2 {

    public static boolean g;
}
