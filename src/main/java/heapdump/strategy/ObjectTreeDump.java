/*
 * Prints only the variables picked out by a slash-separated path, with one ObjectCondition per
 * level. A variable at depth d is printed only if condition d matches it, and only its children
 * are tested against condition d+1. Frames are taken from the top, up to maxFrames, and each is
 * headed by its bracketed location. One value-string set is shared across all frames; it stops
 * repeats and caps the walk at maxObjects expanded values.
 */
package heapdump.strategy;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;

/**
 * オブジェクト名で指定した場所の内容を出力する戦略です。
 * 「/」区切りで記述し、型名や名前には「*」をワイルドカードとして使えます。
 */
public class ObjectTreeDump extends AbstractStrategy {

	/** 解析するオブジェクト数の上限 */
	private int maxObjects;
	
	/** 解析するオブジェクト階層の深さの上限値 */
	private int maxDepth;
	
	/** 取得するスタックフレームの上限 */
	private int maxFrames;
	
	/** 検索条件のリスト */
	private ArrayList<ObjectCondition> path;
	
	
	public ObjectTreeDump(String objectPath, int maxObjects, int maxDepth, int maxFrames) {
		this.maxObjects = maxObjects;
		this.maxDepth = maxDepth;
		this.maxFrames = maxFrames;
		
		this.path = new ArrayList<ObjectCondition>();
		
		String[] pathStrings = objectPath.split("/");
		for (int i=0; i<pathStrings.length; i++) {
			// A leading slash gives an empty first segment, which is dropped, so "/this/list" and
			// "this/list" give the same two conditions. An empty middle segment, as in "a//b",
			// becomes a condition whose type pattern ^.*$ matches every variable.
			if(i != 0 || (i == 0 && pathStrings[i].equals("") != true)) {
				this.path.add(new ObjectCondition(pathStrings[i]));
			}
		}
	}
	
	
	@Override
	protected void dumpToStream(PrintWriter writer, IJavaThread thread) throws DebugException {
		if (this.path.size() > 0) {
			HashSet<String> outputVars = new HashSet<String>(10240);
			
			IStackFrame[] frames = thread.getStackFrames();
			
			int max = maxFrames;
			if(frames.length < maxFrames) {
				max = frames.length;
			}
			
			for (int frameIndex=0; frameIndex<max; frameIndex++) {
				IJavaStackFrame frame = (IJavaStackFrame)frames[frameIndex]; 
				printStackInfo(writer, frame);
				
				IVariable[] vars = frames[frameIndex].getVariables();
				for (int varIndex=0; varIndex<vars.length; varIndex++) {
					dumpVariable(writer, vars[varIndex], 0, outputVars);
				}
				
				writer.println();
			}
		} else {
			writer.println("No expressions are specified.");
		}
	}
	
	/**
	 * スタックフレームの情報を出力します
	 * @param writer 出力先
	 * @param frame フレーム
	 * @throws DebugException 何らかのエラーが起きた場合
	 */
	private void printStackInfo(PrintWriter writer, IJavaStackFrame frame) throws DebugException {
		writer.print("[");
		writer.print( frame.getDeclaringTypeName() );
		writer.print( "." );
		writer.print( frame.getMethodName() );
		writer.print( " (" );
		writer.print( frame.getSourceName() );
		writer.print( ":" );
		writer.print( frame.getLineNumber() );
		writer.print( ")" );
		writer.print("]");
		writer.println(); 
	}

	/**
	 * 変数の中身を出力します
	 * @param writer 出力先
	 * @param v 変数
	 * @param depth 現在の深さ
	 * @param outputVars すでに出力された変数集合
	 * @throws DebugException 何らかのエラーが起きた場合
	 */
	private void dumpVariable(PrintWriter writer, IVariable v, int depth, Set<String> outputVars) throws DebugException {
		// maxObjects limits the size of the shared set, which is the number of values expanded so
		// far across all frames, not the number of lines printed.
		if (outputVars.size() >= maxObjects) return;
		// Past the last condition nothing more is printed: with the path "this/list", a list found
		// under this is printed but its elements are not.
		if (depth >= path.size()) return;
		// This call is outside the try, so a DebugException here ends the whole dump, and
		// AbstractStrategy.dump logs it.
		if ( path.get(depth).isTarget(v) == false ) return;
		
		try {
			IValue value = v.getValue();
			if (isIgnored(value.getReferenceTypeName())) {
				return;
			}
			
			String valueString = value.getValueString();
			
			for (int i=0; i<depth; i++) {
				writer.write("  ");
			}
			writer.print(v.getName());
			writer.print(" : ");
			writer.print(value.getReferenceTypeName());
			writer.print(" = ");
			writer.println(valueString);
			
			if ( !(outputVars.contains(valueString)) && depth < maxDepth) {
				outputVars.add(valueString);
				IVariable[] innerVars = value.getVariables();
				for (int innerVarIndex=0; innerVarIndex<innerVars.length; innerVarIndex++) {
					dumpVariable(writer, innerVars[innerVarIndex], depth+1, outputVars);
				}
			}
		} catch (DebugException e) {
			// 何もせずに戻る
		}
	}
}
