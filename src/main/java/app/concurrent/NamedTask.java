/*
 * A unit of work run by a worker thread; its name labels overtime log lines.
 */
package app.concurrent;

public abstract class NamedTask
{
	public String name;
	
	public NamedTask( String name )
	{
		this.name = name;
	}
	
	public abstract void execute();
}
