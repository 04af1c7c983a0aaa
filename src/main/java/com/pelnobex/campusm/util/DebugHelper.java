/*
 * Writes the calling thread's current stack to the log at warning level under the USERTRACE tag,
 * one frame per line, framed by start and end markers.
 */
package com.pelnobex.campusm.util;

import com.pelnobex.campusm.Dbg;

import java.util.Map;

public class DebugHelper {
	
	/**
	 * Prints the current stacktrace to the debug console
	 */
	public static void printStackTrace() {
		Map<Thread, StackTraceElement[]> ste=Thread.getAllStackTraces();
		Dbg.w("USERTRACE","Userland Initiated Stack Trace, this is not an Exception.");
		Dbg.w("USERTRACE","Thread: "+Thread.currentThread().getName()+", System time: "+System.currentTimeMillis());
		
		// A snapshot is taken of all threads, but only the current thread's frames are printed.
		for(StackTraceElement e:ste.get(Thread.currentThread()))
		{
			Dbg.w("USERTRACE",e.getClassName()+"."+e.getMethodName()+" ("+e.getLineNumber()+")");
		}
		Dbg.w("USERTRACE","Trace ends.");

	}
	
}
