package d.a.b.b.a.c;

import java.util.List;

/**
 * Stand-in for a Drive file list: the items a list request found.
 */
public class c_2 {
    private final List<b_2> items;

    public c_2(List<b_2> items) {
        this.items = items;
    }

    public List<b_2> n() {
        return items;
    }
}
