package com.google.api.client.http;

/**
 * Stand-in for the Google API client's HTTP transport. The Drive stand-in reads a local folder, so
 * nothing travels over this transport.
 */
public class t {
}
