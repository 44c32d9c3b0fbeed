package net.talletra;

import io.selector.InterestControl;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import rpc.errors.ShortDeadlineException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import network.EndpointSource;
import network.Endpoint;
import sys.Time;
import transport.PacketReader;
import transport.PacketSender;

/**
 * Opens and handles the connection to the server.
 */
public class ChannelConnector
{
    /**
     * Milliseconds, so 120000 is two minutes. In diagnose mode it is the wait per extra round. The
     * last plain wait in probeAddresses uses a twelfth of it, 10000 ms.
     */
    private static final long CONNECTION_TIMEOUT = 120000L;
    /**
     * Diagnostics are on when the system property is set at all, whatever its value. The instance
     * is static, so every connector shares it.
     */
    private static BurstDiagnostics diagnostics = new BurstDiagnostics(System.getProperty("burstDiagnostics") != null);
    private static final Logger log = LoggerFactory.getLogger(ChannelConnector.class);
    /**
     * -1 means the OS default size is kept. Any other value is applied to each new socket in
     * configureBuffers.
     */
    private static int defaultReceiveBuffer = -1;
    private static int defaultSendBuffer = -1;
    /**
     * When nonzero, the next buffer report is logged as a warning once, then this is reset to 0.
     */
    private static int warnBuffers = 0;
    private static ByteCountListener listener;

    private InterestControl handler = null;

    private final PacketReader reader;
    private final PacketSender writer;
    private final SocketChannel channel;
    private boolean encrypted;
    private long lastReceived;

    protected ChannelConnector(PacketReader reader, PacketSender writer, ProxySettings proxy, EndpointSource message)
            throws IOException, ShortDeadlineException {
        this.reader = reader;
        this.writer = writer;
        this.encrypted = false;
        // findChannel and openChannel can be overridden and run here, before a subclass
        // constructor body. Overrides must not depend on subclass instance fields.
        this.channel = findChannel(proxy, message.getEndpoints());

        // register for keeping alive
        this.lastReceived = Time.millis();
        // Starting the clock at opening time makes the 40-second dead check in pollIo count from
        // here.
        this.writer.appendKeepAlive();

        String msg = "Opened connection to "+channel.socket().getRemoteSocketAddress();
        log.debug(msg);
    }

    public ChannelConnector(PacketReader reader, PacketSender writer, EndpointSource message)
            throws IOException, ShortDeadlineException {
        this(reader, writer, null, message);
    }

    public final SelectionKey register(Selector selector) throws ClosedChannelException {
        // Only write interest at first. pollIo later sets read and write interest through the
        // handler.
        return channel.register(selector, SelectionKey.OP_WRITE);
    }

    /**
     * Claims the encryption flag of this channel. The first caller claims it,
     * all the other callers will get false.
     * 
     * @return true if and only if this is the first call for this object.
     */
    public final boolean claimFirst() {
        if (encrypted) return false;
        encrypted = true;
        return true;
    }

    public final void setHandler(InterestControl handler) {
        this.handler = handler;
    }

    public static void setListener(ByteCountListener listener) {
        ChannelConnector.listener = listener;
    }

    /**
     * Tries out each address and keeps the first socket that gets connected.
     * Each new address gets 300 ms to answer before the next one is tried;
     * the earlier ones keep being polled meanwhile. With diagnostics enabled
     * all addresses are probed and reported.
     * 
     * @param endpoints
     *            The addresses tried
     * @return A socket channel connected with a remote address.
     */
    protected SocketChannel findChannel(ProxySettings proxy, Endpoint[] endpoints) {
        try {
            boolean toggle = false;
            // The semaphore starts with one permit. The first connector to take it leaves 0, so it
            // alone runs the diagnostics. Concurrent callers block in acquire until release adds
            // Integer.MAX_VALUE permits. After that every acquire passes and sees permits left, so
            // diagnostics run once per process.
            final BurstDiagnostics diags = diagnostics;
            if (diags.enabled) {
            	diags.permits.acquire();
            	if (diags.permits.availablePermits() == 0) {
            		toggle = true;
            	}
            }
            try {
                if (toggle) System.out.println("findChannel: address list: "+Arrays.toString(endpoints));
            	return probeAddresses(proxy, endpoints, toggle);
        	} finally {
            	// Released in finally so that waiting connectors resume even when probing throws.
            	if (toggle) {
                    System.out.println("diagnose done");
                    diagnostics.release();
            	}
            }
        } catch (Throwable t) {
            // Rethrows the checked IOException or InterruptedException undeclared, so a
            // constructor caller can receive them.
            throw sneakyThrow(t);
        }
    }

    /**
     * @param diagnose enables extra diagnostics
     */
	private SocketChannel probeAddresses(ProxySettings proxy, Endpoint[] endpoints, boolean diagnose)
			throws IOException, InterruptedException {
		// probeCount counts opened probes, channels counts successful waits, and tries bounds the
		// extra diagnose rounds.
		int channels = 0, probeCount = 0, tries = 0;
        Set<Endpoint> addressSet = new HashSet<Endpoint>();
        for (Endpoint ep : endpoints) {
            // All names are resolved before the loop, so the timing below measures only
            // getAddressBytes.
            ep.resolveAddress();
        }
        /* open a channel per address and wait for the probe replies */
        
        ConnectProbe[] channelProbes = new ConnectProbe[endpoints.length];
        int chosen = NONE;
        long slowest = -1L;
        try {
        	// channelProbes is indexed like endpoints. A slot stays null for a duplicate or failed
        	// address, and awaitProbe skips null slots.
        	for (int i = 0; i < channelProbes.length; i++) {
            	Endpoint endpoint = endpoints[i];
            	final long start, finish, length;
            	byte[] addr;
            	try {
            	    start = Time.nanoTime();
                	addr = endpoint.getAddressBytes();
                    finish = Time.nanoTime();
                    length = finish - start;
                    if (diagnose && length > slowest) {
                        System.out.println("lookup of "+endpoint+" took "+formatDuration(length));
                        slowest = length;
                    }
                	/* several endpoints may lead to the same address */
                    endpoint = new Endpoint(addr, endpoint.getPort());
                    // Endpoints are compared by resolved bytes and port, so two names for one host
                    // open only one socket.
                    if (addressSet.add(endpoint)) {
                    	assert channelProbes[i] == null;
                    	probeCount++;
                    	channelProbes[i] = new ConnectProbe(openChannel(proxy, endpoint));
                    	tries++;
                        // Polls every probe opened so far, not just this one, so an earlier
                        // address may win. A timeout or failure after 300 ms is caught below, and
                        // the next address is tried.
                        int found = awaitProbe(channelProbes, 300, diagnose);
                        channels++;
                        if (chosen == NONE) chosen = found;
                        // Without diagnostics the first probe that answers is used at once and
                        // every other socket is closed.
                        if (!diagnose) {
                        	closeOthers(channelProbes, chosen);
                        	return channelProbes[chosen].getChannel();
                        }
                    } else if (diagnose) System.out.println(endpoint+" was already probed");
            	} catch (UnknownHostException e) {/* ignore */}
            	catch (IOException e) {/* keep trying the other addresses */}
            }
            //choose one of the channels and step out of the loop
            if (diagnose) {
        		// tries already holds one count per address. With 3 probes the shift gives 6, so
        		// at most 3 more rounds run.
        		while (channels < probeCount && tries++ < probeCount << 1) {
            		try {
            			// awaitProbe skips finished probes, so each successful round returns a
            			// probe not counted before.
            			try {
            				//also wait the possible more promising results
            				int found = awaitProbe(channelProbes, CONNECTION_TIMEOUT, diagnose);
            				channels++;
            				if (chosen == NONE) chosen = found;
            				continue;
            			} catch (IOException e) {
            				System.out.println(e);
            				// Failure is fatal only if nothing was chosen. Otherwise the loop
            				// stops at the first failure and the earlier choice is kept.
            				if (chosen == NONE) throw e;
            			}
            		} catch (Throwable e) {
            			System.out.println(probeCount+" probed, "+channels+" found");
            			throw e;
            		}
            		// a channel is already chosen, so stop at the first failure
            		System.out.println(probeCount+" probed, "+channels+" found");
            		closeOthers(channelProbes, chosen);
            		return channelProbes[chosen].getChannel();
            	}
                System.out.println(probeCount+" probed, "+channels+" found");
            	
            	closeOthers(channelProbes, chosen);
            	return channelProbes[chosen].getChannel();
            }
            //will throw if no channel was created
            chosen = awaitProbe(channelProbes, CONNECTION_TIMEOUT/12, diagnose);
            
            // Reached only when no probe answered within its own 300 ms. The wait above gives
            // every open probe up to 10000 ms more and throws if none answers.
            closeOthers(channelProbes, chosen);
            return channelProbes[chosen].getChannel();
        } catch (IOException e) {
        	// NONE matches no index, so every opened socket is closed before the error propagates.
        	closeOthers(channelProbes, NONE);
        	throw e;
        }
	}
    
    /**
     * Example: 45000 ms becomes 45,000,000,000 ns, printed as "45s".
     */
    private static String formatMillis(long n) {
        return formatDuration(1000000L * n);
    }

    private static final int NONE = -1;
    
    /**
     * Polls the probes until one of them has got its reply.
     * @param probes
     * @param timeoutMs
     * @return probe index
     * @throws IOException when every probe failed or the time ran out
     */
    private static int awaitProbe(ConnectProbe[] probes, long timeoutMs, boolean diagnose) throws IOException {
    	// Milliseconds to nanoseconds, to compare with Time.nanoTime differences.
    	final long timeout = timeoutMs * 1000000L;
    	IOException error = null;
	    try {
    		final long start = Time.nanoTime();
			while (true) {
				// n counts slots with no channel or a finished probe. m counts probes that threw
				// during this pass.
				int n = 0, m = 0;
				for (int i = 0; i < probes.length; i++) {
					ConnectProbe probe = probes[i];
					if (probe == null) {
						n++;
						continue;
					}
					try {
						SocketChannel chan = probe.getChannel();
						if (chan == null) {
							n++;
							continue;
						}
						// A probe is finished after success or failure, so a probe that already
						// finished is never returned again.
						if (probe.isFinished()) { n++; continue; }
						// finishConnect does not block on a non-blocking channel. It returns true
						// once TCP is connected, which step requires before it is called.
						if (chan.finishConnect()) {
							if (probe.step()) {
								if (diagnose) {
								    System.out.println("["+i+"] probe for "+probe.getChannel()
								    		+" was "+probe);
								}
								if (log.isDebugEnabled()) {
									//not too expensive because it's only debug
									String msg = "Connection established to "+describeProbes(probes)
											+" ("+i+")";
									log.debug(msg);
								}
								return i;
							}
						}
					} catch (IOException e) {
						error = e;
						m++;
						if (diagnose) {
						    System.out.println("["+i+"] probe for "+probe.getChannel()
						    		+": "+e);
						}
					}
				}
				//handle failure
				//better be sure what the problem was
				if (n + m == probes.length && error != null) {
					// Thrown only when every slot is empty, finished or failed. The last failure is
					// kept as the cause.
					throw (IOException) new IOException("All "+m+ " attempts failed").initCause(error);
				}
				// waits for the sockets to get connected
				Thread.sleep(10);
				// After the timeout, the last probe failure is preferred to a plain timeout
				// message.
				if ((Time.nanoTime() - start) >= timeout) {
					if (error == null) {
						throw new IOException("Timeout "+timeoutMs+" ms while trying to connect to "
							+describeProbes(probes));
					} else {
						throw error;
					}
				}
			}
	    } catch (InterruptedException e) {
	    }
		// Reached only through interruption while sleeping, reported as InterruptedIOException.
		throw new InterruptedIOException();
	}

	private static String describeProbes(ConnectProbe[] probes) {
		final StringBuilder sb = new StringBuilder();
		if (probes != null) {
			boolean first = true;
			for (ConnectProbe probe : probes) {
				if (probe == null) continue;
				SocketChannel chan = probe.getChannel(); 
				if (chan == null) continue;
				if (!first) sb.append(", ");
				String s;
				try {
					s = chan.toString();
				} catch (Error err) {
					rethrowUnlessSocket(err);
					s = "(unknown)";
				}
				sb.append(s);
				first = false;
			}
		}
		return sb.toString();
	}

	/**
	 * Matches the exact class Error with a cause of exactly SocketException. Subclasses of either
	 * are rethrown.
	 */
	private static void rethrowUnlessSocket(Error err) {
		if (err.getClass() == Error.class) {
			Throwable cause = err.getCause();
			if (cause != null) {
				if (cause.getClass() == SocketException.class) {
					return;
				}
			}
		}
		throw err;
	}
	
	/**
	 * Divides by 1000 at most three times, choosing from ns, us, ms and s. Examples: 999 gives
	 * "999ns", 2500000 gives "2.5ms", and 5e12 stays "5,000s". Exactly 1000 stays in the lower
	 * unit.
	 */
	static String formatDuration(final long ns) {
		double u = ns;
		int i = 0;
		while (u > 1000.0 && i < 3) {
			u /= 1000.0;
			i++;
		}
		final NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(2);
		return nf.format(u)+(i < 3 ? "num".charAt(i) : "")+"s";
	}

	/**
	 * Pass NONE to close every probe's socket. Failures while closing are ignored.
	 */
	private static void closeOthers(ConnectProbe[] probes, int i) {
		for (int j = 0; j < probes.length; j++) {
			if (j != i) {
				final ConnectProbe probe = probes[j];
				if (probe == null) continue;
				try {
					SocketChannel chan = probe.getChannel();
					if (chan == null) continue;
					chan.close();
				} catch (IOException e) {/* ignore */}
			}
		}
	}

	protected SocketChannel openChannel(ProxySettings proxy, Endpoint endpoint) throws IOException, InterruptedException {
        /* plain TCP connection */
        final SocketAddress remote = new InetSocketAddress(endpoint.getInetAddress(), endpoint.getPort());
        // Buffer sizes are set before connect, since the receive buffer size shapes the TCP window
        // agreed during the handshake.
        String msg = "trying to connect to "+remote;
        log.debug(msg);
        final SocketChannel chan = SocketChannel.open();
        configureBuffers(chan);
        // With a non-blocking channel, connect returns at once. Completion is detected later by
        // finishConnect in awaitProbe.
        chan.configureBlocking(false);
        chan.connect(remote);
		return chan;
	}
	
	/**
	 * Configures socket's receive and send buffer sizes if default sizes
	 * are set.
	 * 
	 * @param channel
	 * @return true iff default buffer sizes were set
	 * @throws SocketException
	 */
	protected static boolean configureBuffers(final SocketChannel channel) throws SocketException {
        /* set receiving and sending buffers */
		boolean ret;
        final int receiveBuffer0 = channel.socket().getReceiveBufferSize();
        final int sendBuffer0 = channel.socket().getSendBufferSize();
        String initial = "initial receive/send buffer sizes: "+receiveBuffer0+"/"+sendBuffer0;
        log.debug(initial);
        {
        	//race safe
        	final int receiveBuffer = defaultReceiveBuffer;
        	final int sendBuffer = defaultSendBuffer; 
    		if (receiveBuffer != -1) {
            	channel.socket().setReceiveBufferSize(receiveBuffer);
    		}
    		if (sendBuffer != -1) {
    			channel.socket().setSendBufferSize(sendBuffer);
    		}
			if (receiveBuffer == -1 && sendBuffer == -1) {
				ret = false;
			} else {
				ret = true;
		        final int receiveBuffer2 = channel.socket().getReceiveBufferSize();
		        final int sendBuffer2 = channel.socket().getSendBufferSize();
		        String msg = "changed receive/send buffer sizes: "+receiveBuffer2+"/"+sendBuffer2;
		        // The OS may round or cap a requested size. Any difference is added to the report.
		        if (receiveBuffer != -1 && receiveBuffer2 != receiveBuffer) {
		        	msg += ", demanded "+receiveBuffer+" receive buffer size";
		        }
		        if (sendBuffer != -1 && sendBuffer2 != sendBuffer) {
		        	msg += ", demanded "+sendBuffer+" send buffer size";
		        }
		        if (warnBuffers != 0) {
		        	log.warn(msg);
			        warnBuffers = 0;
		        } else {
		        	log.debug(msg);
		        }
    		}
        }
		return ret;
	}
	
	public final SocketAddress getRemoteAddress() {
		return channel.socket().getRemoteSocketAddress();
	}

	/**
	 * setHandler must have been called first, since the handler is used unconditionally.
	 */
	public final void pollIo() throws IOException {
		while (writer.hasWork()) {
			int n = writer.writeTo(channel);
			// Zero bytes written means the socket send buffer is full. The rest waits for the next
			// write readiness.
			if (n == 0) {
				// too much for this channel to process at the moment
				break;
			}
			if (listener != null) {
				listener.onWritten(n);
			}
		}
		handler.setWriteInterest(writer.hasWork());

		// Stops when a read returns 0 (nothing available) or a negative value.
		while (reader.readFrom(channel) > 0) {// read as long as data is available
		}

		boolean read = reader.hasPendingWork();
		handler.setReadInterest(read);

		// determining connection half-deadness
		final long currentTime = Time.millis();
		if (read) {
			final long waiting = currentTime - lastReceived;
			// The connection is declared dead only when both this connection's last idle time and
			// the reader's own waiting time exceed 40000 ms.
			final long awaitingSlice = reader.idleMillis(currentTime);
			// no data and read interest held for more than 40 seconds
			if (waiting > 40000 && awaitingSlice > 40000) {
				String msg = "Connection "+this+" seems to be dead, "
					+"haven't received any data for the last "
					+formatMillis(awaitingSlice) + ".";
				log.error(msg);
				throw new IOException(msg);
			}
		} else {
			// While the reader waits for nothing, the idle clock keeps moving forward.
			lastReceived = currentTime;
		}
	}

	public final boolean isConnected() {
		return channel.isConnected();
	}

	public final void closeChannel() {
		try {
			channel.close();
		} catch (IOException e) {
			log.error("Error on closing channel="+this, e);
		}
	}
	
	@Override
	public String toString() {
		// Address lookups that fail leave null here, so toString never fails for a broken socket.
		SocketAddress localAddress = null, remoteAddress = null;
		
		try {
			localAddress = channel.socket().getLocalSocketAddress();
		} catch (RuntimeException e) {
		} catch (Error err) {
			rethrowUnlessSocket(err);
		}
		
		try {
			remoteAddress = channel.socket().getRemoteSocketAddress();
		} catch (RuntimeException e) {
		} catch (Error err) {
			rethrowUnlessSocket(err);
		}
		
		final boolean writePending = writer.hasPending();
		return "bound from "+localAddress+" to "+remoteAddress
			+", writeMore: "+ writePending + ", reader:" + reader.toString()
			+", encrypt: " + encrypted + ", channelkey "+handler;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
