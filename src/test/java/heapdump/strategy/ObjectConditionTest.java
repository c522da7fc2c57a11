/*
 * JUnit 3 checks of ObjectCondition. A plain name must match the variable name exactly, a dotless
 * expression matches the end of the type name, and a dotted one must match the full type name. A *
 * stands for any run of characters except a dot. VariableData is a stub that answers only with a
 * name and a type name, which is all that isTarget reads.
 */
package heapdump.strategy;

import junit.framework.TestCase;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

public class ObjectConditionTest extends TestCase {
	
	VariableData v;
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		v = new VariableData("obj", "java.lang.String");
	}

	/**
	 * 変数名によるフィルタができること
	 */
	public void testIsTargetName() throws Exception {
		ObjectCondition cond = new ObjectCondition("obj");
		assertTrue(cond.isTarget(v));
		
		VariableData v2 = new VariableData("o", "java.lang.String");
		// The name o misses ^obj$, and the type pattern ^.*obj$ misses java.lang.String.
		assertFalse(cond.isTarget(v2));
	}
	
	/**
	 * パッケージを指定しない場合は、クラス名の指定になる
	 */
	public void testIsTargetType() throws Exception {
		ObjectCondition cond = new ObjectCondition("String");
		assertTrue(cond.isTarget(v));
	}
	
	/**
	 * パッケージを指定しない場合は、「*」を含んでもクラス名の指定になる
	 */
	public void testIsTargetTypeStar() throws Exception {
		VariableData map = new VariableData("map", "java.util.HashMap");
		// For types, *Map becomes ^.*[^.]*Map$ and Hash* becomes ^.*Hash[^.]*$; both match
		// java.util.HashMap.
		assertTrue(new ObjectCondition("*Map").isTarget(map));
		assertTrue(new ObjectCondition("Hash*").isTarget(map));
	}
	
	/**
	 * パッケージが含まれる場合は、完全修飾型名での比較になる
	 */
	public void testIsTargetTypeWithPackageName() throws Exception {
		ObjectCondition cond = new ObjectCondition("java.lang.String");
		assertTrue(cond.isTarget(v));
		
		VariableData v2 = new VariableData("obj", "java_lang.String");
		// The dots are escaped, so java_lang.String fails, where an unescaped dot would have
		// matched the underscore.
		assertFalse(cond.isTarget(v2));
	}
	
	/**
	 * 「*」は、0個以上の文字を表す。ただし、ドット以外の文字
	 */
	public void testIsTargetStar() throws Exception {
		ObjectCondition cond = new ObjectCondition("o*");
		assertTrue(cond.isTarget(v));
		
		cond = new ObjectCondition("java.lang.*");
		assertTrue(cond.isTarget(v));

		cond = new ObjectCondition("java.*.*");
		assertTrue(cond.isTarget(v));

		cond = new ObjectCondition("java.*");
		// The type pattern ^java\.[^.]*$ can't cover lang.String because * stops at a dot, and the
		// name obj misses too.
		assertFalse(cond.isTarget(v));
	}
	
	/**
	 * テスト用の変数実装
	 */
	private class VariableData implements IVariable {
		private String name;
		private String typeName;
		
		public VariableData(String name, String typeName) {
			this.name = name;
			this.typeName = typeName;
		}

		@Override
		public String getName() throws DebugException {
			return this.name;
		}

		@Override
		public String getReferenceTypeName() throws DebugException {
			return this.typeName;
		}

		public Object getAdapter(Class adapter) {
			return null;
		}

		public IDebugTarget getDebugTarget() {
			return null;
		}

		public ILaunch getLaunch() {
			return null;
		}

		public String getModelIdentifier() {
			return null;
		}

		@Override
		public IValue getValue() throws DebugException {
			return null;
		}

		public boolean hasValueChanged() throws DebugException {
			return false;
		}

		public void setValue(IValue value) throws DebugException {
		}

		public void setValue(String expression) throws DebugException {
		}

		public boolean supportsValueModification() {
			return false;
		}

		public boolean verifyValue(IValue value) throws DebugException {
			return false;
		}

		public boolean verifyValue(String expression) throws DebugException {
			return false;
		}
	}
}
