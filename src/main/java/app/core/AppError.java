package app.core;

/**
 * Application run-time error.
 */
public final class AppError extends Exception {
	
}
