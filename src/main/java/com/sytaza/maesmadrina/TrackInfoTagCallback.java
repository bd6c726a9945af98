/*
 * Copies a file track's tags, together with the item's title and description, into the activity's
 * trackInfo fields and then shows dialog 2, which is built from those fields, so every field is
 * set before showDialog.
 */
package com.sytaza.maesmadrina;

    /**
     * Fills the track info fields for the captured item and opens dialog 2.
     */
    final class TrackInfoTagCallback implements TrackInfoListener {

        final Audio461351 activity;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed first so it is not left open under dialog 2.
            activity.removeDialog(3);
            // The lookup is over, so infoTask no longer holds it and cancelling or leaving has
            // nothing to cancel.
            activity.infoTask = null;
            activity.trackInfoItem = null;
            activity.trackInfoTitle = item.title;
            // A null result blanks the fields to "" rather than null. Dialog 2 then still shows
            // the item's title and description.
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // A file track has no Shoutcast status, so that field is blanked rather than left over
            // from an earlier stream.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // The dialog opens scrolled to the top; showingTrackInfo is what lets a recreated
            // activity show dialog 2 again.
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        TrackInfoTagCallback(Audio461351 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }
