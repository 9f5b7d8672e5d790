// Stand-in for the Cast companion library's media route button (MediaRouteActionProvider, android.support.v7.app): choosing the menu item connects to the pretend device, or disconnects from it.
package com.googles.android.gms.cast;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.View;

public class CastActionProvider extends ActionProvider {

    public CastActionProvider(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        // No view of its own: the menu item shows its title.
        return null;
    }

    @Override
    public boolean onPerformDefaultAction() {
        // Toggles the connection at once; the real route button opens a chooser or controller
        // dialog.
        CastSession session = CastSession.getInstance();
        if (session.isConnected()) {
            session.disconnect();
        } else {
            session.connect();
        }
        return true;
    }
}
