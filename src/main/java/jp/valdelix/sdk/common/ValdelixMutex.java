/*
 * Runs a polling check on its own thread while holding the monitor of a caller-given object, so
 * pollers sharing that object run one after another. Each WaitFor overload fills in defaults,
 * starts a new instance and returns at once without waiting. run() calls the handler's check()
 * repeatedly, sleeping loopWait ms between tries, until it returns true, a loop-count limit is hit
 * or about 20 seconds of waiting pass. It then reports the last result to onFinish() while still
 * holding the lock.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.util.LogUtils;

public class ValdelixMutex extends Thread {

	private static class Locker {

	}

	private static final int DefaultLoopWait = 200; // millisecond
	private static final int MaxLoopMillis = 20000; // millisecond
	/**
	 * A negative value means no count limit, so only the MaxLoopMillis time bound applies.
	 */
	private static final int DefaultMaxLoopCount = -1; // 負の値は回数制限なし

	// field
	private Object mutex;
	private int loopWait;
	private int maxLoopCount;

	private ValdelixMutexCheckHandler checkHandler;

	private ValdelixMutex(Object _mutex, int _loopWait, int _maxLoopCount,
			ValdelixMutexCheckHandler _checkHandler) {
		mutex = _mutex;
		checkHandler = _checkHandler;
		loopWait = _loopWait;
		maxLoopCount = _maxLoopCount;

		if (mutex == null) {
			// A null mutex gets a fresh private Locker, so such a wait never contends with any
			// other.
			mutex = new Locker();
		}
	}

	@Override
	public void run() {
		// Lockerの保持を開始
		int loopCount = 0;
		boolean result;
		LogUtils.debug("Mutex: wait for lock " + mutex.toString());
		synchronized (mutex) {
			LogUtils.debug("Mutex: locked " + mutex.toString());
			// 処理開始
			while (!(result = checkHandler.check())) {
				// Example with maxLoopCount 3: loopCount values 0, 1 and 2 each allow a sleep, and
				// at 3 the loop stops, giving four checks and three sleeps.
				if (0 <= maxLoopCount && maxLoopCount <= loopCount) {
					break;
				}

				// Example with the 200 ms default: 200*100 = 20000 still passes and 200*101 =
				// 20200 breaks, so there are at most 101 sleeps and 102 checks.
				if (loopWait * loopCount > MaxLoopMillis) {
					break;
				}
				loopCount += 1;

				// An interrupt only cuts this sleep short, and the loop goes on with the next
				// check.
				try {
					// 処理待機
					Thread.sleep(loopWait);
				} catch (InterruptedException e) {
				}
			}

			if (loopWait * loopCount > MaxLoopMillis) {
				LogUtils.debug("WD: loop breaked : timeout");
			} else if (0 <= maxLoopCount && loopCount >= maxLoopCount) {
				LogUtils.debug("WD: loop breaked : loopCount Over ("
						+ loopCount + "/" + maxLoopCount + ")");
			}
			// 完了通知
			checkHandler.onFinish(result);
		}

		// Lockerの保持を終了
		LogUtils.debug("Mutex: released " + mutex.toString());
	}

	public static void WaitFor(Object _mutex,
			ValdelixMutexCheckHandler _checkHandler) {
		ValdelixMutex valdelixMutex = new ValdelixMutex(_mutex,
				DefaultLoopWait, DefaultMaxLoopCount, _checkHandler);
		valdelixMutex.start();
	}

	public static void WaitFor(Object _mutex, int _loopWait,
			ValdelixMutexCheckHandler _checkHandler) {
		ValdelixMutex valdelixMutex = new ValdelixMutex(_mutex, _loopWait,
				DefaultMaxLoopCount, _checkHandler);
		valdelixMutex.start();
	}

	public static void WaitFor(Object _mutex, int _loopWait,
			int _MaxLoopCount, ValdelixMutexCheckHandler _checkHandler) {
		ValdelixMutex valdelixMutex = new ValdelixMutex(_mutex, _loopWait,
				_MaxLoopCount, _checkHandler);
		valdelixMutex.start();
	}
}
