/*
 * An unchecked exception carrying a message and a cause, so it can pass through methods without
 * throws clauses.
 */
package app.script;

public class ScriptException extends RuntimeException
{
	public ScriptException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
