package com.melvirex.dragonoverseer;

public class MemoryUtils {
	
	public static long getFreeMemoryMb() {
		Runtime info = Runtime.getRuntime();
		// Despite its name, this holds the bytes currently in use: total heap minus its free part.
		long freeMb = info.totalMemory() - info.freeMemory();
		long maxMb = info.maxMemory();
		// The maximum and the used amount are each converted to whole megabytes before
		// subtracting.
		long remainingBytes = (maxMb/1048576L) - (freeMb/1048576L);
		return remainingBytes;
	}
	
	public static boolean isMemoryLow() {
		boolean low = false;
		
		long freeMb = getFreeMemoryMb();
		
		long dpx = DensityUtils.dpToPx(10);
		long size = dpx * dpx;
		
		// Example: 100 MB remaining with dpToPx(10) of 30 gives 100 / 900, about 0.11, which is
		// below 0.38, so memory counts as low.
		float memoryValue = freeMb / (float)size;
		String memInfo = String.valueOf (memoryValue);
		DebugLog.logVerbose ("memoryvalue:", memInfo);
		
		if (memoryValue < 0.38f) {
			low = true;
		}
		
		return low;
	}

}
