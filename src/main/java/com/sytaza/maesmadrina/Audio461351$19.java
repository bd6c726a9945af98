package com.sytaza.maesmadrina;

import android.widget.Toast;

    /**
     * Closes dialog 3 and shows a toast in place of dialog 2.
     */
    final class Audio461351$19 implements Runnable {

        final Audio461351 this$0;

        @Override
        public final void run() {
            this$0.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(this$0, (int) R.string.unable_to_get_track_info, 1).show();
        }

        Audio461351$19(Audio461351 audio461351) {
            this$0 = audio461351;
        }
    }
