/*
 * Pairs a package name with an install progress value, both public and mutable; toString renders
 * them as InstallProgress[name,value] in the default locale.
 */
package com.qihoo.safe.clonemaster.install;

import java.util.Locale;

public class InstallProgress {
    public String packageName;
    public int progress;

    public InstallProgress(String packageName, int progress) {
        this.packageName = packageName;
        this.progress = progress;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "InstallProgress[%s,%d]", packageName, progress);
    }
}
