/*
 * Posted to the activity's handler by TrackInfoStreamCallback when a status page fetch fails for
 * any reason but a missing status page, so run happens on the main thread.
 */
package com.sytaza.maesmadrina;

import android.widget.Toast;

    /**
     * Closes dialog 3 and shows a toast in place of dialog 2.
     */
    final class ShowTrackInfoError implements Runnable {

        final Audio461351 activity;

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        ShowTrackInfoError(Audio461351 activity) {
            this.activity = activity;
        }
    }
