/*
 * Abstract ContentProvider base that keeps a per-thread inTransaction flag, null on each thread
 * until set.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
