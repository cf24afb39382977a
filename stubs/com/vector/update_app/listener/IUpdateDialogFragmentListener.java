// Stand-in for the update library's IUpdateDialogFragmentListener (com.vector.update_app.listener), not
// served here. Written from this project's callers: told when the user cancels the update dialog.
package com.vector.update_app.listener;

import com.vector.update_app.UpdateAppBean;

public interface IUpdateDialogFragmentListener {
    void onUpdateNotifyDialogCancel(UpdateAppBean updateApp);
}
