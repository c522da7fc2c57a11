package heapdump.strategy;

import org.eclipse.jdt.debug.core.IJavaThread;

/**
 * Called with a thread stopped at a breakpoint. Each call writes one dump.
 */
public interface IDumpStrategy {

	/**
	 * 変数の状態をダンプします
	 * @param thread スレッド
	 */
	void dump(IJavaThread thread);
}
