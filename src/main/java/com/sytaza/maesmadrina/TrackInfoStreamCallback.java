package com.sytaza.maesmadrina;

    /**
     * Receives the HTML request made for the captured item and hands results to the outer
     * activity.
     */
    final class TrackInfoStreamCallback implements HtmlRequest.Listener {

        final Audio461351 this$0;
        final AudioItem val$activeItem;

        @Override
        public final void onError(String str, int i) {
            // Codes -3 and -1 (no status page) keep the URL, so the next request skips the fetch,
            // and show the item alone. Other errors show the toast.
            if (i == -3 || i == -1) {
                this$0.lastBadHtml = str;
                this$0.handler.post(new Audio461351$18(this$0, val$activeItem));
            } else {
                this$0.handler.post(new Audio461351$19(this$0));
            }
        }

        @Override
        public final void onResult(StreamInfo result) {
            Audio461351.deliverStreamInfo(this$0, val$activeItem, result);
        }

        TrackInfoStreamCallback(Audio461351 audio461351, AudioItem audioitem) {
            this$0 = audio461351;
            val$activeItem = audioitem;
        }
    }
