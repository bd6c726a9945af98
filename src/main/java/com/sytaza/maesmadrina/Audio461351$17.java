package com.sytaza.maesmadrina;

    /**
     * Fills the track info fields for the captured item and opens dialog 2.
     */
    final class Audio461351$17 implements TrackInfoListener {

        final Audio461351 this$0;
        final AudioItem val$activeItem;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed first so it is not left open under dialog 2.
            this$0.removeDialog(3);
            Audio461351.access$5000(this$0);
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
            Audio461351.access$4700(this$0);
            this$0.showingTrackInfo = true;
            Audio461351.access$5300(this$0);
            this$0.showDialog(2);
        }

        Audio461351$17(Audio461351 audio461351, AudioItem audioitem) {
            this$0 = audio461351;
            val$activeItem = audioitem;
        }
    }
