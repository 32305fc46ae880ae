package d.a.b.b.a.c;

/**
 * Stand-in for a Drive file entry: id, title, size and MD5 checksum.
 */
public class b_2 {
    private final String id;
    private final String title;
    private final Long fileSize;
    private final String md5Checksum;

    public b_2(String id, String title, Long fileSize, String md5Checksum) {
        this.id = id;
        this.title = title;
        this.fileSize = fileSize;
        this.md5Checksum = md5Checksum;
    }

    public Long n() {
        return fileSize;
    }

    public String o() {
        return id;
    }

    public String p() {
        return md5Checksum;
    }

    public String q() {
        return title;
    }
}
