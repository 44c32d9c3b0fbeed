package startup;

import android.os.Environment;

import app.AppContext;
import app.AppContexts;
import app.domain.FeedbackException;
import app.domain.FirstMessageFactory;
import app.domain.MessageFactory;
import app.event2.EventType;
import app.media.MetadataExtractorFactory;
import app.media.ThumbnailerFactory;
import app.network.HostResolver;
import app.network.NetworkObjectFactory;
import app.solrira.FileException;
import app.reports.ReportMessageFactory;
import app.report.registry.ReportPacketRegistry;
import app.runtime.CacheTypeRegistry;
import app.session.SessionManager;
import app.upload2.PacketCodecRegistry;
import app2.AppLifecycle;
import client.session.MessageRegistry;
import receiver.PauseReceiver;
import rpc.errors.ChainedIOException;
import storage.StorageLocations;
import torrent.cache.CacheMessageFactory;

import com.lanladex.android.R;
import com.lanladex.android.ServiceLocatorProvider;
import com.lanladex.android.LanladexApplication;
import com.lanladex.android.service.ServiceState;
import com.lanladex.android.service.LanladexService;
import com.lanladex.common.security.provider.CryptoUtils;
import com.lanladex.device.CapabilityFactory;

import java.io.File;
import java.io.IOException;

public final class StartupTask extends Thread {

	final LanladexService service;

	public StartupTask(final LanladexService service) {
		super("StartupTask");
		setDaemon(true);
		this.service = service;
	}

	@Override
	public final void run() {
		// Disable the native crypto implementation
		CryptoUtils.nativeEnabled = false;

		try {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 1);

			// Init registered packet encoders and decoders
			ReportPacketRegistry.register();
			CacheTypeRegistry.register();
			PacketCodecRegistry.register();
			CacheMessageFactory.register();
			MessageFactory.register();
			NetworkObjectFactory.register();
			ReportMessageFactory.register();
			MessageRegistry.register();
			CapabilityFactory.register();
			FirstMessageFactory.register();
			
			final StartupPaths paths = new StartupPaths(this);
			// paths is also registered with AppLifecycle as the global settings.
			AppLifecycle.setGlobalSettings(paths);

			// Without an internal files directory nothing below can work. The IOException reaches
			// the problem queue.
			if(service.getFilesDir()==null){
				throw new IOException(service.getString(R.string.internal_error_reinstall));
			}
			
			final StorageLocations locations = StorageLocations.forAppInfo(paths);
			locations.setCacheDir((((LanladexApplication)service.getApplication()).getExternalFilesRoot()));

			// The legacy temp folder at the storage root is removed only when it is empty.
			final File temp = new File(Environment.getExternalStorageDirectory(), "/wualatemp");

			// If the temp folder under the root directory exists and is empty delete it
			if(temp.exists() && temp.isDirectory()) { 
				final File[] contents = temp.listFiles();
				if( (temp.listFiles() != null) && (contents.length == 0) 
					){
					temp.delete();
				}
			}

			//Ensure that the temp and edit direcories and folders exist
			ensureDirectory(((LanladexApplication)service.getApplication()).getTempDir());
			ensureDirectory(((LanladexApplication)service.getApplication()).getEditDir());

			//Check to see if old temp directory and edit directory exist in old location
			//If they exist, move them to the new location
			final File dataDir = new File (new File (Environment.getExternalStorageDirectory(),"data"),service.getPackageName());

			// Migration from the legacy location. renameTo results are not checked. The delete
			// after each rename succeeds only if the old path is gone or empty, so a failed move
			// leaves old data in place.
			if(dataDir.exists() && dataDir.isDirectory()) { // if the path and directory exist
				File oldLocation = new File(new File(dataDir, "files"),"edit");
				File newLocation = (((LanladexApplication)service.getApplication()).getEditDir());

				//Move edit folder to new location
				oldLocation.renameTo(newLocation);
				oldLocation.delete();

				// files
				oldLocation = new File(new File(dataDir, "files"),"Local2");
				newLocation = new File(((LanladexApplication)service.getApplication()).getExternalFilesRoot(),"Local2");
				//Move files folder to new location
				oldLocation.renameTo(newLocation);
				oldLocation.delete();

				// temp
				oldLocation = new File(new File(dataDir, "files"),"temp");
				newLocation = new File(((LanladexApplication)service.getApplication()).getExternalFilesRoot(),"temp");

				//Move temp folder to new location
				oldLocation.renameTo(newLocation);
				oldLocation.delete();

				//Now delete the directory where the folders were and also the root folder
				new File(dataDir,"files").delete();
				dataDir.delete();
			}

			final AppLifecycle instance = AppLifecycle.getInstance();
			// hold both locks while the runtime is shut down and started again
			synchronized (PauseReceiver.class) {
				synchronized (instance) {
					// The previous runtime is shut down before the context is re-initialized with
					// the new paths and locations.
					instance.shutdown();
					final AppContext applicationClient = AppContexts.initWithLocations(AppLifecycle.getInstance(), paths, locations);

					// Make sure to initialize the data dir filesystem now
					applicationClient.getDataDirectory().init();
					// Pre-load static application settings
					applicationClient.getSettings().load();

					final HostResolver hostResolver = new HostResolver(applicationClient, paths);
					final SessionManager manager = SessionManager.createSession(new StartupErrorListener(this), applicationClient, paths, hostResolver);
					AppLifecycle.currentApplication();
					// The instance is marked ready before the thumbnailer and metadata factories
					// are added.
					instance.markReady();

					manager.setThumbnailer(new ThumbnailerFactory());
					manager.setMetadataFactory(new MetadataExtractorFactory(service.getApplicationContext()));
				}
			}
			SessionManager.setStatusProvider(new ServiceLocatorProvider(service));

			// STARTED and STARTUP_DONE are reached only when every step above succeeded.
			service.setState(ServiceState.STARTED);
			service.getApp().getEventManager().post(EventType.STARTUP_DONE, null);

		} catch (final FileException ex) {
			service.getProblemQueue().enqueue(ex);
		} catch (final ChainedIOException ex) {
			service.getProblemQueue().enqueue(ex);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			service.getProblemQueue().enqueue(e);
		} catch (final IOException e) {
			service.getProblemQueue().enqueue(e);
		} catch (final FeedbackException e) {
			if (e.getErrorReport() != null) {
				e.getErrorReport().markExpired();
			}
			service.getProblemQueue().enqueue(e);
		}
	}

	// ********************************************************************
	// UTILITY METHODS
	// ********************************************************************

	private void ensureDirectory(final File directory) throws FeedbackException {
		if (!directory.exists()) {
			directory.mkdirs();
		} else if (!directory.isDirectory()) {
			// If the file is not a directory but a normal file,
			// we delete it and create the directory
			if (directory.delete()) {
				directory.mkdirs();
			}
		}
		// If something went wrong, we now actually have something as a directory
		if (!(directory.exists() && directory.isDirectory())) {
			throw new FeedbackException(service.getString(R.string.startup_failed_title),
					String.format(service.getString(R.string.startup_failed_message), directory.getAbsolutePath()));
		}
	}
}
