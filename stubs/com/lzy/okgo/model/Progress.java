// Stand-in for OkGo 3.x's download progress (com.lzy.okgo.model.Progress), not served by any registry here.
// Written from this project's callers (OkGoUpdateHttpUtil): only the fields they read.
package com.lzy.okgo.model;

/**
 * The library's Progress also has currentSize, speed and status.
 */
public class Progress {
    /** Share downloaded so far, 0..1. */
    public float fraction;
    /** Length of the whole body in bytes, -1 if the server did not say. */
    public long totalSize;
}
