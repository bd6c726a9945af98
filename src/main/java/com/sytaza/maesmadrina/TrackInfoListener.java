/*
 * UrlTagTask calls this from onPostExecute; TrackInfoTagCallback implements it.
 */
package com.sytaza.maesmadrina;

/**
 * Receives the tags of a file track on the main thread; null when they could not be read or the
 * file has none.
 */
interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
