package com.nortetec.Goyang.Dangdut.Hot;

import android.os.AsyncTask;

/**
 * A lookup of a track's details in the background, for the track info dialog.
 *
 * @param <Source> what the details are read from
 * @param <Details> what is read
 */
public abstract class MetadataTask<Source, Details> extends AsyncTask<Source, Void, Details> {
}
