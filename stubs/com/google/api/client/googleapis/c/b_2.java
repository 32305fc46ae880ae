package com.google.api.client.googleapis.c;

/**
 * Stand-in for the Google API client's download progress listener.
 */
public interface b_2 {
    void a(a downloader);
}
