import java.util.Vector;

public final class Item2
{
	long id;
	String name;
	Vector children = null;
	Vector extras= null;

	/**
	 * The int id is widened to the long field.
	 */
	public Item2(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public Item2()
	{

	}

}
