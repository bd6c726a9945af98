package com.sytaza.maesmadrina;

import android.os.AsyncTask;

/**
 * A track info lookup running in the background. The activity keeps the running one in infoTask
 * so that cancelling the progress dialog, or leaving, cancels it; a cancelled lookup reports
 * nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
