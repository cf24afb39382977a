// Stand-in for the update library's ExceptionHandler (com.vector.update_app.listener), not served here.
// Written from this project's callers: gets what parseJson/hasNewApp throw during checkNewApp.
package com.vector.update_app.listener;

public interface ExceptionHandler {
    void onException(Exception e);
}
