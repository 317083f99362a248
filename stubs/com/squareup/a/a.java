// Stand-in for LeakCanary's RefWatcher under its ProGuard name: the disabled watcher, which watches nothing.
package com.squareup.a;

public final class a {

    public static final a a = new a();
}
