package heapdump.strategy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;

/**
 * ObjectPathのフィルタを行うクラスです。
 */
public class ObjectCondition {

	/** デバッグ設定の式 */
	private String expression;
	
	/** 変数名用の正規表現 */
	private Pattern nameRegex;

	/** 型名用の正規表現 */
	private Pattern typeRegex;
	
	
	/**
	 * コンストラクタ。式からフィルタを生成します
	 * @param expr 式
	 */
	public ObjectCondition(String expr) {
		if (expr == null) {
			throw new IllegalArgumentException("Expr cannot be null.");
		}
		
		expression = expr;

		// . を \. に置換
		// * を [^.]* に置換
		String pattern = expression.replaceAll("\\.", "\\\\.");
		// After escaping, "java.*" becomes "java\.[^.]*", so a wildcard never crosses a dot.
		pattern = pattern.replaceAll("\\*", "[^.]*");
		
		this.nameRegex = Pattern.compile("^" + pattern + "$");
		
		// Without a dot in the expression as typed, "String" becomes "^.*String$" for types. That
		// matches "java.lang.String" and also "MyString", while names still need an exact match.
		if ( expression.contains(".") == false ) {
			// . が含まれていなければクラス名の修飾をしない場合と判定する 
			pattern = ".*" + pattern;
		}

		this.typeRegex = Pattern.compile("^" + pattern + "$");
	}
	
	
	/**
	 * 変数がマッチするかどうか調べます
	 * @param variable 調べる変数
	 * @return 変数がフィルタと一致する場合true
	 * @throws DebugException 何らかのエラーが起きた場合
	 */
	public boolean isTarget(IVariable variable) throws DebugException {
		// The name is tried first. The type name is read only when the name does not match.
		Matcher matchname = this.nameRegex.matcher(variable.getName());

		if(matchname.matches() == true) {
			return true;
		}
		
		Matcher matchtype = this.typeRegex.matcher(variable.getReferenceTypeName());
		return matchtype.matches();
	}
}
