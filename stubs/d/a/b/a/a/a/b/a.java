package d.a.b.a.a.a.b;

import com.google.api.client.http.t;

/**
 * Stand-in for the Google API client's Android HTTP helper: hands out the transport.
 */
public class a {
    public static t a() {
        return new t();
    }
}
