/*
 * Declares a task that runs once on varargs parameters and returns a result, or fails with checked
 * exceptions.
 */
package app.async;

import app.error.FlaggedException;
import app.fault.FacadeException;

import protocol.InvalidFileNameException;
import protocol.QuotaExceededException;

public interface AsyncTask2<Params, Progress, Result> {

    Result execute(Params... params) throws InvalidFileNameException, QuotaExceededException, FacadeException, FlaggedException, InterruptedException;

}
