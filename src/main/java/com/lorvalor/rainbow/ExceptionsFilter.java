/*
 * Uncaught-exception handler that inspects the innermost cause's stack trace to decide whether to
 * only log a crash or pass the original throwable on to the wrapped handler.
 */
package com.lorvalor.rainbow;

import android.util.Log;

import com.lorvalor.rainbow.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class is used to filter exceptions we want to ignore
 * */
public final class ExceptionsFilter implements Thread.UncaughtExceptionHandler {

	/**
	 * The handler given here receives every exception that is not ignored.
	 */
	public ExceptionsFilter(final Thread.UncaughtExceptionHandler handler) {
		_handler = handler;
	}

	@Override
	public final void uncaughtException(final Thread thread, final Throwable throwable) {

		// Keep the root exception
		Throwable root = throwable;
		// Follows getCause to the end of the chain; the checks below look only at this root.
		while (root.getCause() != null) {
			root = root.getCause();
		}

		// Get the stack trace
		final StackTraceElement[] stackTrace = root.getStackTrace();

		boolean igonored = false;

		// Normal ignored exceptions here
		if (!Utils.isMainThread(thread) && root instanceof NoSuchElementException && stackTrace.length > 0
				&& (stackTrace[0].getClassName() + "." + stackTrace[0].getMethodName()).startsWith("java.util.Scanner.next")) {
			// A Scanner.next failure off the main thread is ignored only if a MediaPlayer frame
			// appears below the top frame.
			for (int i = 1; i < stackTrace.length; i++) {
				final StackTraceElement current = stackTrace[i];
				if (current.getClassName().startsWith("android.media.MediaPlayer")) {
					igonored = true;
					break;
				}
			}
		} else if (stackTrace.length > 0) {
			// Otherwise the root is ignored when its top frame's class name starts with any listed
			// prefix.
			class1: for (final String prefix : _prefixes) {
				if (stackTrace[0].getClassName().startsWith(prefix)) {
					igonored = true;
					break class1;
				}
			}
		}

		// Checked after both branches, whatever thread threw it.
		if (!igonored && (root instanceof RuntimeException) && "Package not found: com.android.chrome".equals(root.getMessage())) {
			igonored = true;
		}

		// Handle ignored exceptions
		if (igonored) {
			// Logs the full original throwable, not just the root.
			Log.e(RainbowApplication.TAG, "ignored", throwable);
			return;
		}
		// With a null handler, exceptions that are not ignored are dropped without logging.
		if (_handler != null) {
			_handler.uncaughtException(thread, throwable);
		}
	}

	private final List<String>	_prefixes	= new ArrayList<String>();

	private final Thread.UncaughtExceptionHandler _handler;

}
