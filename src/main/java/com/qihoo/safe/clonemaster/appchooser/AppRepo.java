/*
 * A source of AppInfo lists that tells registered listeners when the list should be reloaded.
 */
package com.qihoo.safe.clonemaster.appchooser;

import java.util.List;

public interface AppRepo {

    interface Listener {
        void onChanged();
    }

    List<AppInfo> getApps();

    void addListener(Listener listener);

    void removeListener(Listener listener);

}
