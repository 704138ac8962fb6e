// Stand-in for the installer agent's API: only the members that the plug-in calls.
// It hands on to java.util.logging: debug is logged below the default level, info is shown.
package com.ibm.cic.common.logging;

import java.util.logging.Level;

public class Logger {

	private final java.util.logging.Logger logger;

	private Logger(java.util.logging.Logger logger) {
		this.logger = logger;
	}

	public static Logger getLogger(Class<?> c) {
		return new Logger(java.util.logging.Logger.getLogger(c.getName()));
	}

	public static Logger getLogger() {
		return new Logger(java.util.logging.Logger.getGlobal());
	}

	public void debug(String message) {
		logger.log(Level.FINE, message);
	}

	public void info(String message) {
		logger.log(Level.INFO, message);
	}
}
