package com.quadalin.osgi.launcher;

/**
 * <code>FrameworkApplication</code> is used to define launch recipe which is executed after setting up and starting
 * OSGI framework.
 * 
 */
public interface FrameworkApplication {

	/**
	 * Gets parameters which will be used to launch OSGI framework.
	 * 
	 * @return platform launch parameters.
	 */
	String[] getRunParameters();

	/**
	 * Sets up the application.
	 * 
	 * @param config configuration to use.
	 * @throws Exception if something went wrong.
	 */
	void setup(FrameworkConfig config) throws Exception;

	/**
	 * Runs the application.
	 * 
	 * @param args parsed command line arguments
	 * @return <code>null</code> if exiting before platform was launched or app launch result
	 * @throws Exception if something went very wrong and JVM must be terminated.
	 */
    Object run(String[] args) throws Exception;
}
