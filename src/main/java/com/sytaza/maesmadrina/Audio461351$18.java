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
            Audio461351.access$5000(this$0);
            Audio461351.access$5300(this$0);
            this$0.trackInfoTitle = val$activeItem.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$activeItem.description;
            Audio461351.access$4700(this$0);
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }

        Audio461351$18(Audio461351 audio461351, AudioItem audioitem) {
            this$0 = audio461351;
            val$activeItem = audioitem;
        }
    }
