package com.ixlerel.dev28802.app918679;

import android.os.AsyncTask;

/**
 * A track info lookup. The player screen keeps the running one while its progress dialog shows,
 * so that cancelling the dialog cancels the lookup.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
