/*
 * Reports elements that were modified by building, on each getMessage call, a text holding every
 * recorded retrieval stack trace of every element.
 */
package app.fault;

import app.entity.Element;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

/**
 * lists modified elements together with the stack traces of where they were
 * retrieved
 */
public final class ModifiedElementsException extends FacadeBaseException {

    public Map<Element, List<Throwable>> stackTraces;

    @Override
    public final String getMessage() {
        String errors = "Modified elements: ";
        // Each throwable adds a line of the form "<element> was retrieved at <trace>", so an
        // element with two recorded traces appears twice in the message.
        for (Element img : stackTraces.keySet()) {
            for (Throwable t : stackTraces.get(img)) {
                StringWriter stackTrace = new StringWriter();
                t.printStackTrace(new PrintWriter(stackTrace));
                errors += "\n" + img.toString() + " was retrieved at "
                        + stackTrace.toString();
            }
        }
        return errors;
    }

    public ModifiedElementsException(Map<Element, List<Throwable>> stackTraces) {
        this.stackTraces = stackTraces;
    }

}
