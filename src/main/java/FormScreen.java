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
        private static FormScreen instance;
        
        private Form form;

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

        /**
         * One shared instance with a ticker; each call deletes all its items so callers start from
         * an empty form.
         */
        public static FormScreen getInstance ()
        {
            if (instance == null)
            {
                instance = new FormScreen ();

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
            // The form has no title of its own; setTitle puts the title in the ticker when there
            // is one.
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
            if (form.getTicker () != null) 
                form.getTicker ().setString (title);
            else
                form.setTitle (title);
        }

        /**
         * Only MenuCommand instances are passed on; other commands are ignored.
         */
        public final void commandAction (Command command, Displayable displayable)
        {
            MenuCommand cmd = null;

            if (command instanceof MenuCommand)
            {
                getOwner ().onCommand ((cmd = (MenuCommand) command).id, this); 
            }
        }

        /**
         * Both parameters are unused as keys: key 0 is always used, and contentPrefixIndex selects
         * the shown text.
         */
        public final void addTextResource (int contentTextIndex, int contentPrefixIndex)
        {
            addTextByKey (0, Client.getString (contentPrefixIndex)); 
        }

        public final void addTextByKey (int keyId, String text)
        {
            String key = Client.getString (keyId);
            addStringItem (key, text);
        }

        /**
         * A label is built only from a non-empty key; otherwise the item has none.
         */
        public final void addStringItem (String key, String text)
        {
            String label = (key != null && key.length () != 0)
                ? Client.getString (901, key)
                : null;

            StringItem item = new StringItem (label, text);
            form.append (item);
        }

        private void addTextFieldInternal (int keyId, String defaultText, int constraints, int layoutMask)
        {
            String key = Client.getString (keyId);
            String label = (key != null && key.length () != 0)
                ? Client.getString (901, key)
                : null; 
            
            // The size holds a longer default text too, which TextField would refuse.
            TextField item = new TextField (
                    label,
                    defaultText,
                    Math.max (constraints, defaultText != null ? defaultText.length () : 0),
                    0);
            
            form.append (item); 
        }

        /**
         * Bit 0x20 writes the item text and bit 0x10 the label; the new value is merged with the
         * current one of the same part.
         */
        public final void setItemText (int altIndex, int region, String item)
        {
            String label = getItemValue (altIndex, region); 
            label = Client.transform (label, region, item);

            Item item2 = form.get (altIndex);

            if ((region & 0x20) == 0x20)
            {
                if (item2 instanceof StringItem)
                {
                    ((StringItem) item2).setText (label);
                }
                else if (item2 instanceof TextField)
                {
                    ((TextField) item2).setString (label);
                }
            }
            else if ((region & 0x10) == 0x10)
            {
                item2.setLabel (label);        
            }
        }

        /**
         * Bit 0x20 reads text from a StringItem or TextField and throws for other items; without
         * it the label is returned.
         */
        public final String getItemValue (int altIndex, int region)
        {
            Item item = form.get (altIndex);
            String value;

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
                    throw new IllegalArgumentException ();
                }
            }
            else
            {
                value = item.getLabel ();
            }

            return value;
        }

        /**
         * Only the first element of the choice group is read; region is unused.
         */
        public final boolean isChoiceSelected (int altIndex, int region)
        {
            Choice choice = getChoice (altIndex); 
            return choice.isSelected (0);
        }

        public final void addChoiceGroup (String text, boolean selected)
        {
            // A one-entry MULTIPLE group works as a checkbox whose state is read with
            // isSelected(0).
            ChoiceGroup choice = new ChoiceGroup (null, Choice.MULTIPLE);
            choice.append (text, null);
            choice.setSelectedIndex (0, selected);
            form.append (choice);
        }

        /**
         * Throws if the item at that index is not a Choice.
         */
        private Choice getChoice (int altIndex)
        {
            Item item = form.get (altIndex);

            if (item instanceof Choice)
                return (Choice) item;

            throw new IllegalArgumentException ();
        }

        public final void addChoice (int imageId, boolean res)
        {
            addChoiceGroup (Client.getString (imageId), res);
        }

        /**
         * Always writes the label (0x10) plus 1 of item 1; style and altIndex are unused, so the
         * choice field must come after it.
         */
        public final void setStatusText (
            int style, 
            int altIndex, 
            String s)
        {
            setItemText (1, 17, s);
        }

        /**
         * The flags go to TextField as its maximum size; its constraints are 0 (any text).
         */
        public final void addTextField (int imageId, String text, int flags)
        {
            addTextFieldInternal(imageId, text, flags, 0);
        }
    }
