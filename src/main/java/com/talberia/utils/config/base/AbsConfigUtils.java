/*
 * Loads an XML config file into an XMLConfigExt and passes it to a subclass through
 * readProperties, optionally rechecking the file on a single-thread scheduler. Each load call
 * compares the file's modification time with the last one recorded, and rebuilds only when the
 * time changed or nothing was loaded yet. The scheduled task also runs reloadProcess after a
 * reload. Every instance joins a static list so that stopAllReloadThread can shut down all
 * schedulers.
 */
package com.talberia.utils.config.base;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbsConfigUtils {

	protected static Log logger = LogFactory.getLog(AbsConfigUtils.class);

	protected XMLConfigExt xmlConfig;
	protected File file = null;
	/**
	 * Zero means no load has finished yet, which forces the first load call to read the file.
	 */
	protected long lastModified = 0;

	protected ScheduledExecutorService reloadConfigServ;
	/**
	 * Each load call sets this to true only when that call reread the file; the scheduled task
	 * checks it before calling reloadProcess.
	 */
	protected boolean isReloadProcess = false;

	public static ArrayList<AbsConfigUtils> lsConfig = new ArrayList<AbsConfigUtils>();

	public AbsConfigUtils(String configFile) {
		init(configFile, false, 0);
	}

	public AbsConfigUtils(String configFile, boolean autoReload,
			long reload_delay_ms) {
		init(configFile, autoReload, reload_delay_ms);
	}

	private void init(final String configFile, boolean autoReload,
			long reload_delay_ms) {
		logger.info(String.format("init config from config path: %s",
				configFile));
		try
		{
			this.file = new File(configFile);
		}
		catch (Exception e)
		{
			if (logger.isWarnEnabled()) logger.warn(e, e);
		}

		logger.info(String.format("create java.io.File from config path: %s", this.file));

		try
		{
			// A failing first load is only logged, so the constructor still returns and xmlConfig
			// may be null or partly read.
			load(configFile);
		}
		catch (Exception e)
		{
			if (logger.isWarnEnabled()) logger.warn(e, e);
		}

		if (autoReload)
		{
			this.reloadConfigServ = Executors.newSingleThreadScheduledExecutor();

			Runnable runnable = new Runnable()
			{
				public void run()
				{
					try
					{
						load(configFile);
						// The load done at construction never reaches reloadProcess; only
						// scheduled reloads do.
						if (isReloadProcess)
							reloadProcess();
					}
					catch (Exception e)
					{
						if (logger.isWarnEnabled()) logger.warn(e, e);
					}
				}
			};
			// The first check runs after reload_delay_ms and then every reload_delay_ms, so 5000
			// checks every 5 seconds. A period of zero or less makes scheduleAtFixedRate throw out
			// of the constructor.
			this.reloadConfigServ.scheduleAtFixedRate(runnable, reload_delay_ms,
					reload_delay_ms, TimeUnit.MILLISECONDS);
		}
		// The instance is added even without autoReload, and nothing here removes it.
		lsConfig.add(this);
	}

	public abstract void readProperties() throws Exception;

	public abstract void reloadProcess() throws Exception;

	public synchronized void load(String configFile) throws Exception {
		if (this.file != null)
		{
			// File.lastModified returns 0 for a missing file, which keeps lastModified at 0, so a
			// missing file is retried on every call.
			if ((this.lastModified == 0)
					|| (this.file.lastModified() != this.lastModified))
			{
				isReloadProcess = true;
				logger.info(
						String.format(
								"reload file: %s, lastModified: %s, file.lastModified(): %s",
								configFile, this.lastModified,
								this.file.lastModified()));
				try
				{
					// Each reload gets a new object named after the runtime subclass, so its log
					// lines show which config they came from.
					this.xmlConfig = new XMLConfigExt(this.getClass()
							.getSimpleName());
					FileHandler handler = new FileHandler(this.xmlConfig);
					handler.setFileName(configFile);
					handler.load();

					// load properties
					readProperties();
				}
				catch (Exception e)
				{
					throw e;
				}
				finally
				{
					// The time is recorded even when parsing or readProperties fails, so a broken
					// file is not retried until it changes again.
					this.lastModified = this.file.lastModified();
				}
			}
			else
			{
				isReloadProcess = false;
				logger.debug(String.format(
						"not reload file: %s, lastModified: %s, file.lastModified(): %s",
						configFile, this.lastModified, this.file.lastModified()));
			}
		}
		else
		{
			if (logger.isWarnEnabled()) logger.warn(String.format("File config; [%s] not found", configFile));
		}
	}

	public void stopReloadThread() throws Exception {
		if ((this.reloadConfigServ != null)
				&& (!this.reloadConfigServ.isShutdown()))
		{
			this.reloadConfigServ.shutdown();
		}
	}

	public static void stopAllReloadThread() throws Exception {
		for (AbsConfigUtils o : lsConfig)
		{
			if ((o.getReloadConfigServ() != null)
					&& (!o.getReloadConfigServ().isShutdown()))
			{
				o.getReloadConfigServ().shutdown();
			}
		}
	}

	public ScheduledExecutorService getReloadConfigServ() {
		return this.reloadConfigServ;
	}

}
