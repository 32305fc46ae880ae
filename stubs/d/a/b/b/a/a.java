package d.a.b.b.a;

import com.google.api.client.http.t;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Google Drive client. The Drive is one local folder, named by the system
 * property "google.drive.folder": its files (searched in every subfolder, the relative path as
 * id) are the Drive's files, and an entry named by an app id at its top marks that app as
 * installed. A request with no account set fails as an unauthorised one would.
 */
public class a {
    public static final String FOLDER_PROPERTY = "google.drive.folder";
    private static final int CHUNK_SIZE = 64 * 1024;

    private final String accountName;

    a(String accountName) {
        this.accountName = accountName;
    }

    public c_2 n() {
        return new c_2();
    }

    public Apps m() {
        return new Apps();
    }

    private File root() throws IOException {
        if (accountName == null || accountName.isEmpty()) {
            throw new IOException("401 Unauthorized: no account selected");
        }
        String folder = System.getProperty(FOLDER_PROPERTY);
        if (folder == null || !new File(folder).isDirectory()) {
            throw new IOException("404 Not Found: no Google Drive folder at " + folder);
        }
        return new File(folder);
    }

    private static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void collect(File root, File dir, String title, List<d.a.b.b.a.c.b_2> found) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(root, child, title, found);
            } else if (title == null || title.equals(child.getName())) {
                String id = root.toURI().relativize(child.toURI()).getPath();
                found.add(new d.a.b.b.a.c.b_2(id, child.getName(), child.length(), md5(child)));
            }
        }
    }

    public static class b_2 {
        private final com.google.api.client.googleapis.extensions.android.gms.auth.a credential;

        public b_2(t transport, d.a.b.a.b.j.a jsonFactory, com.google.api.client.googleapis.extensions.android.gms.auth.a credential) {
            this.credential = credential;
        }

        public b_2 i(String applicationName) {
            return this;
        }

        public a h() {
            return new a(credential.getSelectedAccountName());
        }
    }

    public class c_2 {
        public b_2 b() {
            return new b_2();
        }

        public a_2 a(String fileId) {
            return new a_2(fileId);
        }

        public class b_2 {
            private String query = "";

            public void G(String query) {
                this.query = query;
            }

            public void F(String fields) {
            }

            public d.a.b.b.a.c.c_2 j() throws IOException {
                File root = root();
                Matcher title = Pattern.compile("title\\s*=\\s*'([^']*)'").matcher(query);
                List<d.a.b.b.a.c.b_2> found = new ArrayList<>();
                collect(root, root, title.find() ? title.group(1) : null, found);
                return new d.a.b.b.a.c.c_2(found);
            }
        }

        public class a_2 {
            private final String fileId;
            private final com.google.api.client.googleapis.c.a downloader = new com.google.api.client.googleapis.c.a();

            a_2(String fileId) {
                this.fileId = fileId;
            }

            public com.google.api.client.googleapis.c.a q() {
                return downloader;
            }

            public void m(OutputStream out) throws IOException {
                File file = new File(root(), fileId);
                if (!file.isFile()) {
                    throw new IOException("404 Not Found: " + fileId);
                }
                long total = file.length();
                long done = 0;
                try (InputStream in = new FileInputStream(file)) {
                    byte[] chunk = new byte[CHUNK_SIZE];
                    int read;
                    while ((read = in.read(chunk)) != -1) {
                        out.write(chunk, 0, read);
                        done += read;
                        downloader.update(done < total ? com.google.api.client.googleapis.c.a.State.MEDIA_IN_PROGRESS
                                : com.google.api.client.googleapis.c.a.State.MEDIA_COMPLETE, (double) done / total);
                    }
                }
                out.flush();
            }
        }
    }

    public class Apps {
        public Get a(String appId) {
            return new Get(appId);
        }

        public class Get {
            private final String appId;

            Get(String appId) {
                this.appId = appId;
            }

            public d.a.b.b.a.c.a j() throws IOException {
                return new d.a.b.b.a.c.a(new File(root(), appId).exists());
            }
        }
    }
}
