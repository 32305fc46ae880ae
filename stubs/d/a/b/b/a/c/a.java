package d.a.b.b.a.c;

/**
 * Stand-in for a Drive app entry: whether the app is installed in the account's Drive.
 */
public class a {
    private final boolean installed;

    public a(boolean installed) {
        this.installed = installed;
    }

    public boolean n() {
        return installed;
    }
}
