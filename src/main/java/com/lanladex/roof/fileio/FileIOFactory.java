/*
 * Builds the IFileIO instance for a capability set: a TrafficReportingFileIO wired to an invoker
 * from the ClientFactory, the capabilities' async executor and RPC connection, and the current
 * session's traffic counter. When the factory was built with useCache, that instance is wrapped in
 * an AsyncCachedFileIO or CachedFileIO, chosen by isAsync. setClientFactory has to run before
 * createInstance, which reads clientFactory.
 */
package com.lanladex.roof.fileio;

import com.lanladex.roof.capabilities.ICapabilities;
import com.lanladex.roof.capabilities.ICapabilityFactory;
import com.lanladex.roof.fileio.cache.AbstractCachedFileIO;
import com.lanladex.roof.fileio.cache.AsyncCachedFileIO;
import com.lanladex.roof.fileio.cache.CachedFileIO;
import com.lanladex.roof.rpc.Capability;
import app.device3.ClientFactory;
import app.session.SessionManager;

public class FileIOFactory implements ICapabilityFactory<IFileIO>
{
    private boolean useCache;
    private ClientFactory clientFactory;

    public FileIOFactory(boolean useCache)
    {
        this.useCache = useCache;
    }

    @Override
    public IFileIO createInstance(ICapabilities capabilities)
    {
        TrafficReportingFileIO fileIO = new TrafficReportingFileIO();
        fileIO.setInvoker(clientFactory.createInvoker());
        fileIO.setAsyncExecutor(capabilities.getAsyncExecutor());
        fileIO.setCapabilities(capabilities);
        fileIO.setTransferVolumeListener(SessionManager.current().trafficCounter);
        // instantiate is called after all the setters and before isAsync is queried below.
        fileIO.instantiate(capabilities.getRpcConnection());
        IFileIO instance;
        if (this.useCache)
        {
            AbstractCachedFileIO cache;
            if (fileIO.isAsync())
            {
                cache = new AsyncCachedFileIO(fileIO);
            }
            else
            {
                cache = new CachedFileIO(fileIO);
            }
            // The cache gets the same async executor as the instance it wraps.
            cache.setAsyncExecutor(capabilities.getAsyncExecutor());
            instance = cache;
        }
        else
        {
            instance = fileIO;
        }
        return instance;
    }

    @Override
    public String getCapability()
    {
        return IFileIO.class.getAnnotation(Capability.class).value();
    }

    @Override
    public Class<IFileIO> getInterfaceClass()
    {
        return IFileIO.class;
    }

    /**
     * Returns false for every factory, whatever useCache is; useCache only decides the wrapper
     * above.
     */
    @Override
    public boolean isCacheable()
    {
        return false;
    }

    @Override
    public void setClientFactory(ClientFactory clientFactory)
    {
        this.clientFactory = clientFactory;
    }

}
