package com.sytaza.maesmadrina;

    /**
     * Shows dialog 2 with only the item's title and description. The artist, album, year and
     * shoutcast fields are blanked.
     */
    final class Audio461351$18 implements Runnable {

        final Audio461351 this$0;
        final AudioItem val$activeItem;

        @Override
        public final void run() {
            this$0.removeDialog(3);
            this$0.infoTask = null;
            this$0.trackInfoItem = null;
            this$0.trackInfoTitle = val$activeItem.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$activeItem.description;
            this$0.trackInfoScrollY = 0;
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }

        Audio461351$18(Audio461351 audio461351, AudioItem audioitem) {
            this$0 = audio461351;
            val$activeItem = audioitem;
        }
    }
