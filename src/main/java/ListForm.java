import java.util.NoSuchElementException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * ListForm is a Screen holding a MIDP List component.<p>
 *
 * If an item is selected (SELECT_COMMAND), the owner is notified.
 * Otherwise a MenuCommand may be invoked.
 */
public final class ListForm extends Screen implements CommandListener {

	/** The List component */
	List list;
	
	/** 
	 * Text of the last item to be loaded.
	 *
	 * @see #loadItem
	 */
	private String label;
	
	/** 
	 * Icon of the last item to be loaded.
	 *
	 * @see #loadItem
	 */
	private Image image;
	
	/** The list mode passed in to create. */
	int mode = 0;
	
	/**
	 * Creates a ListForm with the specified title and the specified List type.
	 */
	public static ListForm create(String title, boolean autoRefresh, int type, int mode, WvProtocolHandler owner) {
		ListForm form = new ListForm();
		// The List is created with a null title; the title is applied later through init, which
		// presumably calls setTitle.
		form.list = new List(null, type);
		form.list.setCommandListener(form);
		form.show(title, owner, autoRefresh);
		// mode must be set before items are inserted, because loadItem reads it for every label
		// and image.
		form.mode = mode;
		
		// This will grow the item list
		for(int i=0, n=owner.getCount(mode); i<n; ++i) {
			form.insertItem(i);
		}
		return form;
	}
	
	/**
	 * Updates the item at the last index of picker that holds the given value.
	 * Nothing happens if the value is not found.
	 */
	public final void selectItem(int value, int[] picker) {
		int valueIndex;
		// Scanning from the end means the last matching index wins when picker holds duplicates;
		// the loop leaves valueIndex at -1 when nothing matches.
		for(valueIndex=picker.length-1; valueIndex>=0; --valueIndex) {
			if(value == picker[valueIndex]) break;
		}
		
		if(valueIndex != -1) {
			setItem(valueIndex);
		}
	}	
	
	/**
	 * Called when a command is invoked for the List. If the command is
	 * SELECT_COMMAND, the owner is notified with Integer.MIN_VALUE; if it is
	 * a MenuCommand, its id is passed to the owner.
	 */
	public final void commandAction(Command c, Displayable d) {
		if(c == List.SELECT_COMMAND) {
			// Integer.MIN_VALUE marks a plain selection so it cannot clash with a MenuCommand id
			// passed on the same path.
			getOwner().onCommand(Integer.MIN_VALUE, this);
		}
		else if(c instanceof MenuCommand) {
			MenuCommand mc = (MenuCommand)c;
			getOwner().onCommand(mc.id, this);
		}
	}
	
	//////////////////////// Backing abstract methods //////////////////////////
	protected final Displayable createDisplayable() {
		return list;
	}
	
	public final void applyTitle(String title) {
		list.setTitle(title);
	}

	/**
	 * Inserts the given item at the given index.
	 * @see #deleteItem
	 * @see #setItem
	 */
	public final synchronized void insertItem(int n) {
		// loadItem fills the shared label and image fields, so loading and inserting happen under
		// one lock to keep another thread from replacing them in between.
		loadItem(n);
		list.insert(n, label, image);
	}
	
	/** 
	 * Deletes the indicated index
	 * @see #insertItem
	 */
	public final void deleteItem(int n) {
		list.delete(n);
	}
	
	/**
	 * Moves the item from <code>from</code> to <code>to</code>.
	 * If <code>from</code> is equal to <code>to</code> then this is equivalent
	 * to setItem(from)
	 *
	 * moveItem(from, to) = if(from != to) then {delete(from); insertItem(to);} 
	 *                                     else setItem(from)
	 */
	public final void moveItem(int from, int to) {
		if(from != to) {
			// Deleting first shifts later items down, so "to" is an index into the list after
			// removal.
			deleteItem(from);
			insertItem(to);
		}
		else {
			setItem(from);
		}
	}
	
	/**
	 * Updates the item at the given index.
	 * @see #insertItem
	 */
	public final synchronized void setItem(int n) {
		// Synchronized for the same reason as insertItem: label and image are shared between
		// loadItem and this call.
		loadItem(n);
		list.set(n, label, image);
	}
	
	public final void refreshItems(int start, int end) {
		// The loop always starts at zero and ignores start; every item below end is reloaded.
		for(int i=0; i<end; ++i) {
			setItem(i);
		}
	}
	
	/**
	 * Syncs all the items with the owner
	 */
	public final void syncItems() {
		int lsize = list.size(); // The list
		int psize = getOwner().getCount(mode); // The owner
		if(lsize <= psize) { 
			// Add items as necessary
			refreshItems(0, lsize);
			while(lsize < psize) {
				insertItem(lsize++);
			}
		}
		else { // More items in list than owner
			refreshItems(0, psize);
			// Will remove lsize-psize items
			while(lsize > psize) {
				// Deleting from the tail keeps the indices of the remaining items unchanged.
				list.delete(--lsize);
			}
		}
	}

	/**
	 * Loads: The text to display as this item's label will be stored in #label
	 * The icon to display or null. #image will be set accordingly
	 */
	private synchronized void loadItem(int n) {
		label = getOwner().getText(mode, n);
		try {
			image = getOwner().imageFor(mode, n);
		}
		catch(NoSuchElementException nsee) {
			image = null; // Clear the image in case of errors
			// With no label, the exception message becomes the item text; otherwise the label is
			// wrapped with error 1100.
			if(label == null) {
				label = nsee.getMessage(); // Make up an item
			}
			else {
				label = Client.getString(1100, label, nsee.getMessage());
			}
		}
		// Also covers a null exception message taken as the label above.
		if(label == null) label = ""; // List requires a non-null string
	}
}
