import java.util.Vector;

public final class Result
{
	long code;
	String name;
	/**
	 * Both vectors start null; neither constructor creates them.
	 */
	Vector children = null;
	Vector subItems= null;

	/**
	 * The int code is widened to the long field.
	 */
	public Result(int code, String name)
	{
		this.code = code;
		this.name = name;
	}

	public Result()
	{

	}

}
