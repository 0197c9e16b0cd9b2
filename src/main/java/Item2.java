import java.util.Vector;

public final class Item2
{
	long code;
	String name;
	Vector children = null;
	Vector subItems= null;

	/**
	 * The int id is widened to the long field.
	 */
	public Item2(int id, String name)
	{
		this.code = id;
		this.name = name;
	}

	public Item2()
	{

	}

}
