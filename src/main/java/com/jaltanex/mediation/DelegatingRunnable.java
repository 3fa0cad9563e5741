/*
 * Defers AdRequestTask.processEntry for one entry until the runnable is executed.
 */
package com.jaltanex.mediation;

class DelegatingRunnable implements Runnable {
    final AdRequestTask owner;
    final CacheEntry item;
    DelegatingRunnable(AdRequestTask task, CacheEntry entry) { this.owner = task; this.item = entry; }

    public void run() { AdRequestTask.processEntry(owner, item); }
}
