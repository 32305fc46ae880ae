package d.a.b.a.b.j;

/**
 * Stand-in for the Google API client's JSON factory. The Drive stand-in parses no JSON.
 */
public class a {
    public static a j() {
        return new a();
    }
}
