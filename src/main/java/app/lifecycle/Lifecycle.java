package app.lifecycle;

/**
 * Application lifecycle description.
 * 
 */
public interface Lifecycle {
	
	/**
	 * Start state.
	 */
	public void start();
	
	/**
	 * Pause state.
	 */
	public void pause();
	
	/**
	 * End state.
	 */
	public void stop();

}
