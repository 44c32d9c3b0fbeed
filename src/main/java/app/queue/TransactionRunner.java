/*
 * Base class for transactions that are computed locally before sending. The constructor wires a
 * LocalContext over a TransactionResolver, so the subclass's state machine can see only the given
 * input elements. execute builds that state machine, gathers the elements it added, wraps them
 * into a signed transaction description and passes it to the codec, which returns the back end's
 * response.
 */
package app.queue;

import app.access.ElementKey;
import app.activity.Record;
import app.entity.Element;
import app.entity.SessionView;
import app.fault.FacadeBaseException;
import app.lock.request.SerializableSignature;
import app.locks.LockEntry;
import app.locks.LockRecord;
import app.meta.api.KeyResolver;
import app.transaction.Footprint;
import app.transaction.LockSet;
import protocol.messages.MessageVisitor;
import protocol.messages.StatusNoticeClient;
import rpc.errors.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TransactionRunner {

    /**
     * Its signer becomes the owner key of the local context.
     */
    public SerializableSignature parameters;

    // the input arguments for the transaction method
    Element[] inputs;

    private LocalContext executor;
    private final ArrayList<Element> inputList;

    public TransactionRunner(KeyResolver environment, SerializableSignature parameters, Element... mutator) {
        this.parameters = parameters;
        inputs = mutator;
        inputList = new ArrayList<>();
        TransactionResolver descriptor = new TransactionResolver(this, inputList);
        ElementKey ownerId = parameters.getSigner();
        executor = new LocalContext(descriptor, environment, ownerId);
    }

    public final MetaTransactionResponse execute(MessageVisitor codec) throws FacadeBaseException {
        // createRunner must add at least one element through the lock set before the mutations are
        // read below, or the assertion fails.
        final StateMessage fsm = createRunner(executor, executor.descriptor);
        try {
            final StatusNoticeClient visitor = new StatusNoticeClient();
            final ArrayList<Element> mutations = inputList;
            assert mutations.size() > 0;
            // Every collected element must belong to the first element's user. This is checked
            // only when assertions are enabled.
            final ElementKey signer = mutations.get(0).getUser();
            for (Element img : mutations)
                assert img.getUser().equals(signer);
            final List<LockRecord> headersToSign = Collections.emptyList();
            // Only the mutations are filled in. The other element, lock, key and header lists are
            // empty.
            app.transaction.Transaction orig = new app.transaction.Transaction((short) 101,
                    signer, mutations, new Element[0], new LockEntry[0],
                    new ElementKey[0], headersToSign);

            codec.visitStatusNotice(visitor, new Footprint(orig), fsm, createAnalyzer(parameters), parameters);
            return visitor.getResponse();
        } catch (RemoteException e) {
            // A remote error becomes a FacadeBaseException whose message is the cause's message,
            // or the cause's toString when it has none.
            throw new FacadeBaseException(e);
        }
    }

    protected abstract Record createAnalyzer(SerializableSignature parameters);

    protected abstract StateMessage createRunner(SessionView ctx, LockSet metaCache)
            throws FacadeBaseException;

}
