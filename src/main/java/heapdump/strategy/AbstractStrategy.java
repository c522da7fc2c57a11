/*
 * Writes a dump of a suspended Java thread into a new numbered text file and leaves the content to
 * subclasses through dumpToStream. dump finds the output directory in the launch configuration,
 * opens the file, hands the writer to the subclass and closes it in every case. The primitive-name
 * set and the null-type check are helpers that subclasses call while they walk variables.
 */
package heapdump.strategy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jdt.debug.core.IJavaThread;

public abstract class AbstractStrategy implements IDumpStrategy {

	private static final String[] PRIMITIVE_NAMES = {"int", "char", "long", "double", "float", "boolean", "short", "byte"};
	private static final HashSet<String> PRIMITIVES = new HashSet<String>();
	static {
		for (int i=0; i<PRIMITIVE_NAMES.length; i++) {
			PRIMITIVES.add(PRIMITIVE_NAMES[i]);
		}
	}
	
	public void dump(IJavaThread thread) {
		PrintWriter writer = null;
		
		try {
			// The directory comes from the launch attribute heapdump.OutputDir and falls back to
			// the working directory. A DebugException from dumpToStream is a CoreException, so the
			// first catch logs it.
			File logfile = createNewOutput(thread.getLaunch().getLaunchConfiguration().getAttribute("heapdump.OutputDir", "."));
			writer = new PrintWriter(new FileWriter(logfile));
			
			dumpToStream(writer, thread);
			
		} catch (CoreException e) {
			// 成功できないときの警告出力
			DebugPlugin.log(e);
		} catch (IOException e) {
			// 成功できないときの警告出力
			DebugPlugin.log(e);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * ログを出力します
	 * @param writer ログの出力先
	 * @param thread ブレークポイントしたスレッド
	 * @throws DebugException
	 */
	protected abstract void dumpToStream(PrintWriter writer, IJavaThread thread) throws DebugException;
	
	
	/**
	 * デバッグログの出力先を生成します
	 * @param outputDir ログの出力先ディレクトリ
	 * @return デバッグログを出力するファイル
	 */
	private File createNewOutput(String outputDir) {
		int i = 1;
		File file = new File(outputDir, Integer.toString(i) + ".txt");
		// Takes the first unused number: if 1.txt and 2.txt are present, the result is 3.txt.
		while (file.exists() == true) {
			i++;
			file = new File(outputDir, Integer.toString(i) + ".txt");
		}
		return file;
	}

	/**
	 * このオブジェクトを無視するかどうか
	 * @param typeName 型名
	 * @return 無視するならtrue
	 */
	protected boolean isIgnored(String typeName) {
		return typeName.equals("null");
	}

	/**
	 * プリミティブ型かどうか調べます
	 * @param typeName 型名
	 * @return プリミティブならtrue
	 */
	protected boolean isPrimitive(String typeName) {
		return PRIMITIVES.contains(typeName);
	}

}
