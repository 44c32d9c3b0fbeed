/*
 * Resolves host names on a background daemon thread, handing each result to callers that block in
 * getAddress. Every new lookup appends itself to a static linked queue guarded by queueLock. If
 * the queue was empty, that lookup's own thread is started as the worker, which runs the chain
 * until it reaches the tail. Results are published through notifyAll on the lookup, which wakes
 * getAddress.
 */
package network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import sys.Time;

public final class DnsLookup extends Thread {

    private static final Object queueLock = new Object();
    private static DnsLookup queueHead = null;

    private DnsLookup next;

    private final String host;
    private final long createdTime;
    private InetAddress address;
    private UnknownHostException error;
    private long expiryTime;

    public DnsLookup(String host) {
        this.host = host;
        createdTime = Time.millis();
        expiryTime = createdTime + 180000;
        enqueue(this);
    }

    private static void enqueue(DnsLookup lookup) {
        synchronized (queueLock) {
            if (queueHead != null) {
                DnsLookup queue = queueHead;
                while (queue.next != null) {
                    queue = queue.next;
                }
                queue.next = lookup;
            } else {
                queueHead = lookup;
                queueHead.setDaemon(true);
                queueHead.start();
            }
        }
    }

    /**
     * Called with null, it returns the head. Otherwise it returns the successor, or clears
     * queueHead at the tail so the next enqueue starts a fresh worker. Finished entries stay
     * linked from queueHead until then.
     */
    private static DnsLookup dequeue(DnsLookup lookup) {
        DnsLookup next = null;
        synchronized (queueLock) {
            if (lookup == null) {
                next = queueHead;
            } else {
                if (lookup.next == null) {
                    queueHead = null;
                } else {
                    next = lookup.next;
                }
            }
        }
        return next;
    }

    @Override
    public final void run() {
        DnsLookup lookup = dequeue(null);
        while (lookup != null) {
            try {
                InetAddress[] addresses = InetAddress.getAllByName(lookup.host);
                // With several addresses the clock picks one, e.g. 3 addresses at millis 1001
                // gives index 2, spreading connections across them.
                lookup.address = 1 == addresses.length ? addresses[0] : addresses[Math.abs((int) (Time.millis() % addresses.length))];
                lookup.expiryTime += 3600000;
            } catch (UnknownHostException e) {
                lookup.error = e;
            }
            synchronized (lookup) {
                lookup.notifyAll();
            }
            lookup = dequeue(lookup);
        }
    }

    public final boolean isExpired() {
        return Time.millis() > expiryTime;
    }

    /**
     * The 3000 ms budget counts from creation, not from this call. A call 2500 ms after
     * construction waits at most 500 ms. The loop re-waits after early wakeups until a result
     * arrives or the budget runs out.
     */
    public final synchronized InetAddress getAddress() throws InterruptedException, UnknownHostException {
        long start = Time.millis();
        int remaining = (int) (3000 - (start - createdTime));
        while (remaining > 0 && address == null && error == null) {
            long wait = Time.millis();
            this.wait(remaining);
            remaining -= Time.millis() - wait;
        }
        if (address != null) {
            return address;
        } else if (error != null) {
            throw error;
        } else {
            throw new UnknownHostException("dns lookup for " + host + " did not return after " + (Time.millis() - createdTime) + "ms");
        }
    }
}
