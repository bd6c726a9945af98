package com.sytaza.maesmadrina;

    /**
     * Fills the track info fields for the captured item and opens dialog 2.
     */
    final class TrackInfoTagCallback implements TrackInfoListener {

        final Audio461351 this$0;
        final AudioItem val$activeItem;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed first so it is not left open under dialog 2.
            this$0.removeDialog(3);
            this$0.infoTask = null;
            this$0.trackInfoItem = null;
            this$0.trackInfoTitle = val$activeItem.title;
            // A null result blanks the fields to "" rather than null. Dialog 2 then still shows
            // the item's title and description.
            if (trackInfo != null) {
                this$0.trackInfoArtist = trackInfo.artist;
                this$0.trackInfoAlbum = trackInfo.album;
                this$0.trackInfoYear = trackInfo.year;
            } else {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$activeItem.description;
            this$0.trackInfoScrollY = 0;
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }

        TrackInfoTagCallback(Audio461351 audio461351, AudioItem audioitem) {
            this$0 = audio461351;
            val$activeItem = audioitem;
        }
    }
