/*
 * Wraps one LCDUI Form as a Screen whose items are appended in order and then addressed by their
 * position, so callers must know the order in which they added fields. Item text and labels are
 * read and written through a region bit mask: 0x20 selects the content of a StringItem or
 * TextField, and anything else selects the label. Commands from the form go through commandAction
 * to the owner's onCommand. The shared instance from getInstance shows its title in a ticker and
 * is emptied on each later call, while create builds a fresh form every time.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * Screen implementation using a javax.microedition.lcdui.Form instance.
 */
    
    public final class FormScreen extends Screen implements CommandListener
    {
        /**
         * Shared form returned by getInstance. It is built once with a ticker, and later calls
         * empty it instead of rebuilding it, so its title and handler stay those of the first
         * call.
         */
        private static FormScreen instance;
        
        private Form form;

        /**
         * Each call builds a new form without a ticker, so applyTitle sets the form's own title.
         */
        public static FormScreen create (
            String title, 
            boolean addPadding,
            WvProtocolHandler handler)
        {
            FormScreen s = new FormScreen ();

            s.init (
                title, 
                handler,
                addPadding,
                false);

            return s;
        }

        public static FormScreen getInstance ()
        {
            if (instance == null)
            {
                instance = new FormScreen ();

                // The ticker requested here makes applyTitle put every title into the ticker text
                // instead of the form title.
                instance.init (
                    Client.getString (1),
                    null,
                    false, 
                    true);
            }
            else
            {
                // reuse the shared form after removing its items
                FormScreen form = instance;

                // Index 0 is deleted repeatedly because each delete shifts the remaining items
                // down; afterwards the indices callers use start from 0 again.
                while (form.form.size () > 0)
                {
                    form.form.delete (0);
                }
            }

            return instance;
        }

        private void init (
            String title,
            WvProtocolHandler handler, 
            boolean addPadding, 
            boolean useTicker)
        {
            // No title is set on the Form here; the title is handed to super.show instead.
            form = new Form (null);

            form.setCommandListener (this);
        
            if (useTicker)
                form.setTicker (new Ticker ("placeholder"));

            super.show (
                title, 
                handler, 
                addPadding);
        }

        protected final Displayable createDisplayable ()
        {
            return form;
        }

        protected final void applyTitle (String title)
        {
            // A form with a ticker shows titles in the ticker and leaves its own title unset.
            if (form.getTicker () != null) 
                form.getTicker ().setString (title);
            else
                form.setTitle (title);
        }

        public final void commandAction (Command command, Displayable displayable)
        {
            // Only MenuCommand instances carry an id to forward, so any other command is ignored.
            if (command instanceof MenuCommand)
            {
                getOwner ().onCommand (((MenuCommand) command).id, this); 
            }
        }

        /**
         * labelId is unused: key 0 is always used as the label, and textId selects the shown text.
         */
        public final void addTextResource (int labelId, int textId)
        {
            addTextByKey (0, Client.getString (textId)); 
        }

        public final void addTextByKey (int keyId, String text)
        {
            String key = Client.getString (keyId);
            addStringItem (key, text);
        }

        public final void addStringItem (String key, String text)
        {
            // A non-empty key is wrapped by message 901 to form the label, while a null or empty
            // key gives an item with no label.
            String label = (key != null && key.length () != 0)
                ? Client.getString (901, key)
                : null;

            StringItem item = new StringItem (label, text);
            form.append (item);
        }

        private void addTextFieldInternal (int labelId, String defaultText, int maxSize, int layoutMask)
        {
            String key = Client.getString (labelId);
            String label = (key != null && key.length () != 0)
                ? Client.getString (901, key)
                : null; 
            
            // The size holds a longer default text too, which TextField would refuse.
            TextField item = new TextField (
                    label,
                    defaultText,
                    Math.max (maxSize, defaultText != null ? defaultText.length () : 0),
                    0);
            
            form.append (item); 
        }

        public final void setItemText (int index, int region, String text)
        {
            // The current value of the same region is passed with the new text to
            // Client.transform, and its result is what gets written.
            String value = getItemValue (index, region); 
            value = Client.transform (value, region, text);

            Item item = form.get (index);

            // 0x20 writes the content and 0x10 the label, and with neither bit the transformed
            // value is not stored. For example, region 17 (0x11) sets the label.
            if ((region & 0x20) == 0x20)
            {
                if (item instanceof StringItem)
                {
                    ((StringItem) item).setText (value);
                }
                else if (item instanceof TextField)
                {
                    ((TextField) item).setString (value);
                }
            }
            else if ((region & 0x10) == 0x10)
            {
                item.setLabel (value);        
            }
        }

        public final String getItemValue (int index, int region)
        {
            Item item = form.get (index);
            String value;

            // Any region without 0x20, including 0 and 0x10, reads the label instead.
            if ((region & 0x20) == 0x20)
            {
                if (item instanceof StringItem)
                {
                    value = ((StringItem) item).getText ();
                }
                else if (item instanceof TextField)
                {
                    value = ((TextField) item).getString ();
                }
                else
                {
                    // Content can only be read from a StringItem or a TextField.
                    throw new IllegalArgumentException ();
                }
            }
            else
            {
                value = item.getLabel ();
            }

            return value;
        }

        public final boolean isChoiceSelected (int index, int region)
        {
            Choice choice = getChoice (index); 
            // Only element 0 is read, which matches the one-element groups built by
            // addChoiceGroup; the region argument is not consulted.
            return choice.isSelected (0);
        }

        public final void addChoiceGroup (String text, boolean selected)
        {
            // A MULTIPLE group with one element and no label acts as a single check box, so each
            // option occupies its own item index.
            ChoiceGroup choice = new ChoiceGroup (null, Choice.MULTIPLE);
            choice.append (text, null);
            choice.setSelectedIndex (0, selected);
            form.append (choice);
        }

        private Choice getChoice (int index)
        {
            Item item = form.get (index);

            // Any item that is not a Choice, such as a text field at that index, throws
            // IllegalArgumentException.
            if (item instanceof Choice)
                return (Choice) item;

            throw new IllegalArgumentException ();
        }

        public final void addChoice (int textId, boolean selected)
        {
            addChoiceGroup (Client.getString (textId), selected);
        }

        /**
         * Always writes the label (0x10) plus 1 of item 1; style and index are unused, so the
         * choice field must come after it.
         */
        public final void setStatusText (
            int style, 
            int index, 
            String text)
        {
            setItemText (1, 17, text);
        }

        /**
         * maxSize goes to TextField as its maximum size; its constraints are 0 (any text).
         */
        public final void addTextField (int labelId, String text, int maxSize)
        {
            addTextFieldInternal(labelId, text, maxSize, 0);
        }
    }
