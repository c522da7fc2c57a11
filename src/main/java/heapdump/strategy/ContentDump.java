/*
 * Writes a full snapshot of a thread in two sections. The [STACKTRACE] section has one Type.method
 * (source:line) line per frame. The [VARIABLES] section prints every local of every frame and
 * walks its inner variables recursively, indenting two spaces per level and stopping at maxDepth.
 */
package heapdump.strategy;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;

/**
 * 変数の内容を出力する戦略です。
 */
public class ContentDump extends AbstractStrategy {

	/** オブジェクトをたどる際の最大の深さ */
	private int maxDepth;
	
	
	public ContentDump(int maxDepth) {
		this.maxDepth = maxDepth;
	}
	
	
	@Override
	protected void dumpToStream(PrintWriter writer, IJavaThread thread) throws DebugException {
		IStackFrame[] frames = thread.getStackFrames();
		
		writer.println("[STACKTRACE]");
		
		for (int frameIndex=0; frameIndex<frames.length; frameIndex++) {
			IJavaStackFrame frame = (IJavaStackFrame)frames[frameIndex]; 
			writer.print( frame.getDeclaringTypeName() );
			writer.print( "." );
			writer.print( frame.getMethodName() );
			writer.print( " (" );
			writer.print( frame.getSourceName() );
			writer.print( ":" );
			writer.print( frame.getLineNumber() );
			writer.print( ")" );
			writer.println(); 
		}
		
		writer.println("[VARIABLES]");
		
		for (int frameIndex=0; frameIndex<frames.length; frameIndex++) {
			IVariable[] vars = frames[frameIndex].getVariables();
			for (int varIndex=0; varIndex<vars.length; varIndex++) {
				// Each top-level variable gets its own fresh set, so an object reachable from two
				// locals is expanded under both; only repeats inside one variable's tree are cut
				// short.
				dumpVariable(writer, vars[varIndex], 0, new HashSet<String>(10240));
			}
		}
	}

	/**
	 * オブジェクトを解析対象にするかどうか
	 * @param typeName 型名
	 * @return 解析対象ならtrue
	 */
	private boolean isSearchTarget(String typeName) {
		// Strings are printed but never opened up, so their internal fields stay out of the log.
		if (typeName.equals("null") || typeName.equals("java.lang.String")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 変数の情報を出力します
	 * @param writer 出力先
	 * @param v 変数
	 * @param depth 現在の深さ
	 * @param outputVars すでに出力された変数集合
	 */
	private void dumpVariable(PrintWriter writer, IVariable v, int depth, Set<String> outputVars) {
		try {
			IValue value = v.getValue();
			if (isIgnored(value.getReferenceTypeName())) {
				return;
			}
			
			for (int i=0; i<depth; i++) {
				writer.write("  ");
			}
			writer.print(v.getName());
			writer.print(" : ");
			writer.print(value.getReferenceTypeName());
			writer.print(" = ");
			String valueString = value.getValueString();
			writer.println(valueString);
			
			// A value whose string was already seen is printed but not expanded, which stops
			// reference cycles. With maxDepth 2, levels 0 and 1 are expanded and level 2 is only
			// printed.
			if ( !(outputVars.contains(valueString))
			  		&& isSearchTarget(value.getReferenceTypeName())
			  		&& depth < maxDepth) {
				outputVars.add(valueString);
				IVariable[] innerVars = value.getVariables();
				for (int innerVarIndex=0; innerVarIndex<innerVars.length; innerVarIndex++) {
					dumpVariable(writer, innerVars[innerVarIndex], depth+1, outputVars);
				}
			}

		} catch (DebugException e) {
		}
	}
}
