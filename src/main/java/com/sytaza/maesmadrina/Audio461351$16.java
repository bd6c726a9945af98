package com.sytaza.maesmadrina;

    /**
     * Receives the HTML request made for the captured item and hands results to the outer
     * activity.
     */
    final class Audio461351$16 implements HtmlRequest.Listener {

        final Audio461351 this$0;
        final AudioItem val$activeItem;

        @Override
        public final void onError(String str, int i) {
            // Only codes -3 and -1 keep the returned text. Other errors are ignored.
            if (i == -3 || i == -1)
                this$0.lastBadHtml = str;
        }

        @Override
        public final void onResult(HtmlResult result) {
            Audio461351.access$3200(this$0, val$activeItem, result);
        }

        Audio461351$16(Audio461351 audio461351, AudioItem audioitem) {
            this$0 = audio461351;
            val$activeItem = audioitem;
        }
    }
