// Stand-in for OkGo 3.x's cache mode (com.lzy.okgo.cache.CacheMode), not served by any registry here.
// Written from this project's callers (MyApp): only the mode they use.
package com.lzy.okgo.cache;

public enum CacheMode {
    /**
     * This is the only mode here; the library also has DEFAULT and several cache-first or
     * cache-fallback modes.
     */
    NO_CACHE
}
