/*
 * Takes a snapshot of memory figures when DebugCheckMemory() runs. The figures come from the
 * activity manager, the native heap and the Java runtime, and are stored in fields. The getters
 * only return the last snapshot, so they read zero until that method has been called.
 */
package jp.obririx.cxwv.device;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

public class DeviceInformation
{
	// 現在利用可能なメモリとメモリ容量を返す
	long availMem  = 0;
	int threshold = 0;
	boolean lowMemory = false;
	long infoTotalMemory = 0;
	
	int NativeHeapSize          = 0;
	int NativeHeapFreeSize      = 0;
	int NativeHeapAllocatedSize = 0;

	int totalMemory = 0;
	int freeMemory = 0;
	int useMemory = 0;
	int maxMemory = 0;

	public void DebugCheckMemory()
	{
		// Needs UnityPlayer.currentActivity to be set, because it is used here without a null
		// check.
		ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo info = new MemoryInfo();
		
		am.getMemoryInfo(info);
		
		availMem = info.availMem;
		threshold = (int)info.threshold;
		lowMemory = info.lowMemory;
		infoTotalMemory = info.totalMem;
		
		// The native heap sizes are longs cast to int, so any value above 2147483647 bytes wraps
		// around.
		NativeHeapSize          = (int)Debug.getNativeHeapSize();
		NativeHeapFreeSize      = (int)Debug.getNativeHeapFreeSize();
		NativeHeapAllocatedSize = (int)Debug.getNativeHeapAllocatedSize();
		
		Runtime	runtime = Runtime.getRuntime();

		totalMemory = (int)runtime.totalMemory();
		freeMemory = (int)runtime.freeMemory();
		// Computed from fresh runtime calls, so it can differ from totalMemory minus freeMemory as
		// stored just above.
		useMemory = (int)(runtime.totalMemory()-runtime.freeMemory());
		maxMemory = (int)runtime.maxMemory();
	}
	
	long GetAvailMem()
	{
		return availMem;
	}
	
	int GetThreshold()
	{
		return threshold;
	}
	
	boolean GetLowMemory()
	{
		return lowMemory;
	}
	
	long GetInfoTotalMemory()
	{
		return infoTotalMemory;
	}
	
	int GetNativeHeapSize()
	{
		return NativeHeapSize;
	}
	
	int GetNativeHeapFreeSize()
	{
		return NativeHeapFreeSize;
	}
	
	int GetNativeHeapAllocatedSize()
	{
		return NativeHeapAllocatedSize;
	}
	
	int GetTotalMemory()
	{
		return totalMemory;
	}
	
	int GetFreeMemory()
	{
		return freeMemory;
	}
	
	int GetUseMemory()
	{
		return useMemory;
	}
	
	int GetMaxMemory()
	{
		return maxMemory;
	}
}
