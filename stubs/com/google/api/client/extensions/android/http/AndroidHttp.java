package com.google.api.client.extensions.android.http;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.model.App;
import com.google.api.services.drive.model.FileList;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Google API client's Android HTTP helper. The transport it hands out reaches no
 * server: it answers the Drive v2 requests of this app from one local folder, named by the system
 * property "google.drive.folder". The folder's files, searched in every subfolder with the
 * relative path as id, are the Drive's files: files.list finds them by title, files.get with
 * alt=media sends one in ranges of at most 64 KB, and apps.get counts an app as installed when an
 * entry named by its id lies at the top of the folder. A request that carries no account's
 * authorization fails with 401 Unauthorized.
 */
public class AndroidHttp {
    private static final String FOLDER_PROPERTY = "google.drive.folder";
    private static final int CHUNK_SIZE = 64 * 1024;
    private static final Pattern TITLE = Pattern.compile("title\\s*=\\s*'([^']*)'");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    /**
     * The library's transport sends requests over the network. This one never opens a connection,
     * and answer builds every response locally.
     */
    public static HttpTransport newCompatibleTransport() {
        return new HttpTransport() {
            @Override
            protected LowLevelHttpRequest buildRequest(String method, String url) {
                return new MockLowLevelHttpRequest(url) {
                    @Override
                    public MockLowLevelHttpResponse execute() throws IOException {
                        return answer(this);
                    }
                };
            }
        };
    }

    private static MockLowLevelHttpResponse answer(MockLowLevelHttpRequest request) throws IOException {
        MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
        // Any Authorization value is accepted here. Drive itself answers 401 when it cannot verify
        // the token.
        if (request.getFirstHeaderValue("Authorization") == null) {
            return response.setStatusCode(401).setReasonPhrase("Unauthorized");
        }
        String folder = System.getProperty(FOLDER_PROPERTY);
        if (folder == null || !new File(folder).isDirectory()) {
            return response.setStatusCode(404).setReasonPhrase("No Google Drive folder at " + folder);
        }
        File root = new File(folder);
        GenericUrl url = new GenericUrl(request.getUrl());
        // Paths are drive/v2/<resource>[/<id>], the id decoded from its URL form.
        List<String> path = url.getPathParts();
        int resource = path.indexOf("v2") + 1;
        String id = path.size() > resource + 1 ? path.get(resource + 1) : null;
        if ("apps".equals(path.get(resource)) && id != null) {
            return json(response, new App().setId(id).setInstalled(new File(root, id).exists()));
        }
        if (!"files".equals(path.get(resource))) {
            return response.setStatusCode(404).setReasonPhrase("Not Found");
        }
        if (id == null) {
            // Only an exact title='…' term of q is used and the rest of the query is ignored. All
            // matches come back in one list with no page token, unlike Drive, which applies the
            // whole query and pages its results.
            Matcher title = TITLE.matcher(String.valueOf(url.getFirst("q")));
            List<com.google.api.services.drive.model.File> found = new ArrayList<>();
            collect(root, root, title.find() ? title.group(1) : null, found);
            return json(response, new FileList().setItems(found));
        }
        File file = new File(root, id);
        if (!file.isFile() || !"media".equals(url.getFirst("alt"))) {
            return response.setStatusCode(404).setReasonPhrase("Not Found");
        }
        long length = file.length();
        if (length == 0) {
            return response.setContent(new byte[0]);
        }
        // Only the start of the Range header is read: its end is ignored and at most 64 KB come
        // back. A request with no Range still gets 206 and the first chunk, where an HTTP server
        // sends the whole file with 200.
        Matcher range = RANGE.matcher(String.valueOf(request.getFirstHeaderValue("Range")));
        long start = range.find() ? Long.parseLong(range.group(1)) : 0;
        byte[] chunk = Files.asByteSource(file).slice(start, CHUNK_SIZE).read();
        return response.setStatusCode(206).setContent(chunk)
                .addHeader("Content-Range", "bytes " + start + "-" + (start + chunk.length - 1) + "/" + length);
    }

    private static MockLowLevelHttpResponse json(MockLowLevelHttpResponse response, Object data) throws IOException {
        return response.setContentType("application/json; charset=UTF-8")
                .setContent(GsonFactory.getDefaultInstance().toString(data));
    }

    @SuppressWarnings("deprecation")
    private static void collect(File root, File dir, String title, List<com.google.api.services.drive.model.File> found) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(root, child, title, found);
            } else if (title == null || title.equals(child.getName())) {
                found.add(new com.google.api.services.drive.model.File()
                        .setId(root.toURI().relativize(child.toURI()).getPath())
                        .setTitle(child.getName())
                        .setFileSize(child.length())
                        .setMd5Checksum(Files.asByteSource(child).hash(Hashing.md5()).toString()));
            }
        }
    }
}
