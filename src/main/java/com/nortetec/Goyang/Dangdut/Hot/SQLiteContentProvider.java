package com.nortetec.Goyang.Dangdut.Hot;

import android.content.ContentProvider;

/**
 * SQLite Content Provider.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	/**
	 * Per-thread flag.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
