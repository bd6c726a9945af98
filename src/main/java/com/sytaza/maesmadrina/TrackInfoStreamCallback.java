/*
 * Receives the outcome of one status page request for one item: a parsed result goes to
 * Audio461351.deliverStreamInfo directly, while the fallback to the item's own info and the error
 * toast are posted to the activity's handler as Runnables. lastBadHtml on the activity is the
 * state this shares with later requests.
 */
package com.sytaza.maesmadrina;

    /**
     * Receives the HTML request made for the captured item and hands results to the outer
     * activity.
     */
    final class TrackInfoStreamCallback implements HtmlRequest.Listener {

        final Audio461351 activity;
        final AudioItem item;

        @Override
        public final void onError(String url, int code) {
            // A URL with no status page is kept, so the next request skips the fetch, and the
            // item is shown alone. Other errors show the toast.
            if (code == HtmlRequest.NOT_STATUS_PAGE || code == HtmlRequest.NOT_HTML) {
                // Only the most recent such URL is held; the next one replaces it.
                activity.lastBadHtml = url;
                activity.handler.post(new ShowItemTrackInfo(activity, item));
            } else {
                activity.handler.post(new ShowTrackInfoError(activity));
            }
        }

        @Override
        public final void onResult(StreamInfo result) {
            Audio461351.deliverStreamInfo(activity, item, result);
        }

        TrackInfoStreamCallback(Audio461351 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
    }
