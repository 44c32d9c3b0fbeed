/*
 * Marks an upload cancelled by resume(); run() rethrows it to its caller.
 */
package com.lanladex.android.service.jobs.uploads;

public final class CancelledException extends Exception {

}
