import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This class implements the container object for NameElements
 */
public final class ContactList extends Address
{
  /** Modified flag */
  private boolean dirty = false;

  /** Sort when adding */
  private boolean sortEnabled = true;

  /** Records the old and new index when a change is made */
  int[] changed  = {-1, -1};

  /** Internal storage of the group members */
  Vector items  = new Vector( 10, 10 );

  /**
   * Persisting is not supported.
   *
   * @throws      IOException always.
   */
  public final void writeTo(DataOutputStream output) throws IOException
  {
    throw new IOException();
  }

  /**
   * Restoring is not supported.
   *
   * @throws      IOException always.
   */
  public final void readFrom(DataInputStream input) throws IOException
  {
    throw new IOException();
  }

  /**
   * Gets a unique identifier for the object.
   *
   * @return  Always null.
   */
  public final String getTypeName()
  {
    return null;
  }

  /**
   * This is the constructor for the class.
   */
  public ContactList( )
  {
  }

  /**
   * Gets the indicator enumeration type for this class.
   *
   * @return  The enumeration indicator for this class.
   */
  public final char getType()
  {
    return 'r';
  }

/**
 * Adds the corresponding item to the Group.
 * A duplicate name results in an exception.<br>
 * In changed, <br>
 * element 0 contains position removed from - unmodified<br>
 * element 1 contains position added - changed <br>  
 *
 * @param item The item to add to the Group
 *
 */
  public final void addItem(NameElement item) throws WvException
  {
    // Both change indices are reset first, so after a duplicate rejection both read -1.
    boolean added = false;
    changed[0] = -1;
    changed[1] = -1;
      
    /** Must be unique names within group */
    if( null != findByName( item.toAddressString() ) ) {
      throw new WvException( 
        3020
      );
    }
    // The item is inserted before the first name that sorts after it, ignoring case. Equal names
    // therefore go after the existing ones, and with sorting off the item is appended.
    if( sortEnabled ) {
      String itemName = item.getName().toLowerCase();
      for( int i = 0; i < items.size(); ++ i ) {
        String inName = 
          ((NameElement)items.elementAt(i)).getName().toLowerCase();
        if( inName.compareTo( itemName ) > 0 ) {
          items.insertElementAt( item, i );
          changed[1] = i;
          added = true;
          break;
        }
      }
    }
    if( !added ) {
      items.addElement( item );
      changed[1] = items.size() - 1;
    }
  }

/**
 * Deletes the corresponding item from the collection.
 * Search is based on equals().<br>
 *
 * @param  item The item to remove from the Group
 *
 * @return  True if item was found and removed.
 */
  public final boolean removeItem(NameElement item)
  {
    return removeAt( items.indexOf(item) );
  }
  
/**
 * Deletes the given index item from the collection.<br>
 * In changed, <br>
 * element 0 contains position removed from - changed<br>
 * element 1 contains position added - unmodified <br>
 *
 * @param  index The collection index
 *
 * @return  True if item was removed.
 */
  public final boolean removeAt(int index)
  {
    changed[0] = -1;
    changed[1] = -1;
    boolean ret = false;

    // An index that is out of range, including -1 from a failed indexOf, returns false and leaves
    // both change indices at -1.
    try {
      items.removeElementAt(index);
      changed[0] = index;
      ret = true;
    }  catch (ArrayIndexOutOfBoundsException e) {};
    
    return ret;
  }
  
/**
 * Removes the corresponding item from the collection and adds it again.<br>
 * Succes if the item was repositioned.<br>
 * In changed, <br>
 * element 0 contains position removed from - unmodified ( if repositioned ) <br>
 * element 1 contains position added - unmodified ( if repositioned ) <br>  
 *
 * @param item The item to add to the Group
 *
 */
  public final boolean reposition( NameElement item )
  {
    // If the item is not in the list, the remove does nothing and the item is then added as new.
    int itemPos = items.indexOf( item );
    removeAt( itemPos );
    try {
      addItem( item );
    }
    catch( WvException wve ) {
      // failure to add item - it goes back where it was
      if( itemPos >= 0 ) {
        items.insertElementAt( item, itemPos );
        changed[1] = itemPos;
      }
    }
    // The old position is written back after addItem resets it, so the result is true when the
    // item moved or was newly added.
    changed[0] = itemPos;
    return ( changed[0] != changed[1] );
  }

/**
 * Gets the indexed item in the collection.
 *
 * @param  index The collection index
 *
 * @return  The indexed element.
 */
  public final NameElement getItem(int index)
  {
    return (NameElement)items.elementAt(index);
  }
  
/**
 * The group address.<br>
 *
 * @return  The group address.
 */
  public final String getAddress()
  {
    return toAddressString();
  }

/**
 * The owning user of the list, the primary part of the list address.
 */
  public final String getOwnerName()
  {
    return getPrimary();
  }

  public final void setOwnerName(String owner)
  {
    setPrimary(owner);
  }

  public final void setListDomain(String domain)
  {
    setDomain(domain);
  }

  public final void setListName(String name)
  {
    setSecondary(name);
  }
  
/**
 * Returns the index of the item if resident in the Group.
 *
 * @param  item the item to find
 *
 * @return  The item index, else -1.
 */
  public final int indexOf(NameElement item)
  {
    return items.indexOf( item );
  }
  
/**
 * Returns the corresponding item from the Group or null.<br>
 * 
 * @param  name The name of item to find. Will have default domain added, if appropriate.
 *
 * @return  The item, else null.
 */
   public final NameElement lookup( String name )
   {  
    return findByName( name.trim() );
   }
  
/**
 * Returns the corresponding item from the collection or null.
 * The method maintains case insensitivity.<br>
 * 
 * @param  name The name of item to find. Will have default domain added, if appropriate.
 *
 * @return  The item, else null.
 */
  public final NameElement findByName(String name)
  {
/*
 *  If there is no name parameter 
 */
    if( null == name ) {
      throw new IllegalArgumentException();
    }
    // A name without '@' gets the default domain, when one is set, before the comparison. Matching
    // ignores case and returns the first hit.
    if( name.indexOf( '@' ) < 0 ) {
      if (    null != Address.getDefaultDomain() 
           && Address.getDefaultDomain().length() > 0 
      ) {
        name = name + '@' + Address.getDefaultDomain();
      }
    }
/*
 *  initialize the search parameters.
 */
    int index = -1;
    NameElement value = null;

    name = name.toLowerCase();

/*
 *  Lookup the specified ID and return the object. 
 */
    for (int i = 0; i < items.size(); i++)
    {
      value = (NameElement)items.elementAt(i);
      String xName = value.toAddressString().toLowerCase();
      if (name.compareTo( xName ) == 0)
      {
        index = i;
        break;
      }
    }

/*
 *  If not found, set the object to null
 */
    if (index < 0) value = null;

    return value;
  }
}
