/*
 * Runnable that switches the activity's track-info state to one item. It drops the pending info
 * task and the stored info item, fills title and description from the item, resets the scroll
 * position and shows the dialog.
 */
package com.sytaza.maesmadrina;

    /**
     * Shows dialog 2 with only the item's title and description. The artist, album, year and
     * shoutcast fields are blanked.
     */
    final class ShowItemTrackInfo implements Runnable {

        final Audio461351 activity;
        final AudioItem item;

        @Override
        public final void run() {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(3);
            activity.infoTask = null;
            activity.trackInfoItem = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        ShowItemTrackInfo(Audio461351 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }
