package com.whatsapp;

import java.io.File;
import java.io.Serializable;

/**
 * Stand-in for WhatsApp's media descriptor, which its messages table keeps serialized in
 * thumb_image.
 */
public class MediaData implements Serializable {
    private static final long serialVersionUID = 1L;

    public File file;
    public long fileSize;
    public long progress;
    public boolean transferred;
}
