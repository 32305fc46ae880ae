package com.google.api.client.googleapis.c;

/**
 * Stand-in for the Google API client's media downloader: the state and progress of one download,
 * reported to a listener after each chunk.
 */
public class a {
    public enum State {
        NOT_STARTED,
        MEDIA_IN_PROGRESS,
        MEDIA_COMPLETE
    }

    private State state = State.NOT_STARTED;
    private double progress;
    private b_2 listener;

    public a g(b_2 listener) {
        this.listener = listener;
        return this;
    }

    public State c() {
        return state;
    }

    public double e() {
        return progress;
    }

    public void update(State state, double progress) {
        this.state = state;
        this.progress = progress;
        if (listener != null) {
            listener.a(this);
        }
    }
}
