/*
 * Drives the application's menus: a main list, a login form, an exit confirmation, an options list
 * with two check-box forms, and a shared message form. onCommand is the hub: for a list it turns
 * the selected row into an item id through itemIds, then dispatches on the command id to open mail
 * folders, the presence menu, forms or screens. onEvent forwards protocol events to the mail or
 * presence controller and re-binds the counted menu rows. The notification and alert option bytes
 * go through readFrom and writeTo to the "ui" record store, and start loads them before it creates
 * the controllers.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class MainMidlet extends WvProtocolHandler implements Persistable
{
    /**
     * Built on the first successful showMessage and reused afterwards; only its single text item
     * changes between messages.
     */
    private static FormScreen messageForm;

    private ListForm listForm;
    /**
     * Login form built by showForm(0), kept so that showForm(1) can read its fields back and
     * showForm(2) can restore it.
     */
    private FormScreen currentForm;

    /**
     * Row ids per list group, where group 0 is the main menu and group 1 the options list.
     * onCommand indexes it by list mode and selected row, getCount by group, and getText for
     * labels.
     */
    private int [] [] itemIds = new int [] [] {
        new int [] 
        {
            221, 
            222, 
            223, 
            224, 
            310,
            333,
            358,
            373
        },
        new int [] {359, 360 }
    };

    private MailController mailController; 
    private PresenceController presenceController; 

    /**
     * Labels of the three option check boxes; the choice at index i stands for bit i (values 1, 2
     * and 4) of a flag byte.
     */
    private static final int [] optionIds = new int [] {
        361, 362, 363 
    };

    ///////////////////////////////////////////////////////////////// 
    // WvProtocolHandler implementation
    ///////////////////////////////////////////////////////////////// 

    public MainMidlet()
    {
        setListener (this);
    }

    public final void start()
    {
        listForm = getList (
            217,
            0,
            3,
            true);

        // Command ids 4 and 3 match onCommand's cases 4 (act on the selected row) and 3
        // (showScreen(0)).
        listForm.addCommand (103, 4, 4); 
        listForm.addCommand (101, 7, 3); 

        // load persistent state (options)
        try
        {
            // Loading runs before the controllers exist. A missing store or an unreadable record
            // throws WvException, which leaves the option bytes unchanged.
            new RecordStoreHelper ().load (this);
        }
        catch (WvException e)
        {
            // no saved state, keep the defaults
        }

        mailController = new MailController ();
        mailController.init ();
        presenceController = new PresenceController ();
        presenceController.load ();
    }

    public final void onEvent (int eventId, Result data, Vector path)
    {
        switch (eventId)
        {
            case 1: 
                // Event 1 reaches the mail controller only with a 200 result code; any other code
                // is dropped.
                if (data.code == 200L) 
                    mailController.onEvent (eventId, data, path); 
                break;

            case 2:
            case 3:
            case 32:
                break;

            case 8: 
            case 13:
                mailController.onEvent (eventId, data, path); 
                // After these events the counted rows 221, 222 and 224 are bound again. Event ids
                // not listed in any case are ignored.
                bindDefaults (); 
                break;

            case 24: 
                presenceController.onEvent (eventId, data, path); 
                break;

            case 10: 
            case 12:
            case 14:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 33:
                mailController.onEvent (eventId, data, path); 
                break;
        }
    }

    public final void onCommand (int commandId, Screen screen)
    {
        int itemId = 0;

        if (screen instanceof ListForm)
        {
            ListForm listForm = (ListForm) screen;
            // The list mode doubles as the itemIds group. For example, mode 1 with row 1 selected
            // gives item 360.
            int groupIndex = listForm.mode;
            itemId = itemIds [groupIndex] [listForm.list.getSelectedIndex()];

            // map the select command to the group's default command
            if (commandId == Integer.MIN_VALUE)
            {
                // A select becomes command 4 in group 0 and command 42 in group 1, so item 360
                // from the example opens the alert options form.
                switch (groupIndex)
                {
                    case 0:
                        commandId = 4;
                        break;

                    case 1:
                        commandId = 42;
                        break;
                }
            }
        }

        // On screens that are not a ListForm, itemId stays 0, so cases 4 and 42 do nothing there.
        switch (commandId)
        {
            case -3:
                showScreen (2);
                break;

            case -1:
                showForm (2);
                break;

            case 1:
                showForm (1);
                break;

            case 3:
                showScreen (0);
                break;

            case 4:
            {
                switch (itemId)
                {
                    case 221:
                        mailController.openFolder (0);
                        break;

                    case 222:
                        mailController.openFolder (1);
                        break;

                    case 223:
                        mailController.openFolder (2);
                        break;

                    case 224:
                        mailController.openFolder (3);
                        break;

                    case 310:
                        presenceController.showMenu ();
                        break;

                    case 333:
                        mailController.showForm (0);
                        break;

                    case 358:
                        showOptions ();
                        break;
                        
                    case 373:
                        showScreen (0);
                        break;
                }
                break;
            }

            case 5:
                showScreen (1);
                break;

            case 6:
                notifyListener (); 
                break;

            case 7:
                getClient().notifyDestroyed ();
                break;

            case 30:
                listForm.activate();
                break;

            case 42:
                switch (itemId)
                {
                    case 359: 
                        buildOptionsForm (itemId, notifyFlags, 51);
                        break;

                    case 360: 
                        buildOptionsForm (itemId, alertFlags, 52);
                        break;
                }
                break;

            case 50:
                showOptions ();
                break;

            case 51:
            {
                // Each bit cleared by this save triggers one clearPending call: bit 4 gives
                // argument 1, bit 1 gives 2 and bit 2 gives 3. For example, going from 5 to 1
                // calls only clearPending(1), and newly set bits trigger nothing.
                byte prevFlags = notifyFlags;
                // The cast holds because command 51 is only added by buildOptionsForm.
                notifyFlags = packOptions ((FormScreen) screen);
                saveState ();

                if ((prevFlags & 4) != 0
                        && (notifyFlags & 4) == 0) {
                    Screen.clearPending (1, null, true);
                }

                if ((prevFlags & 1) != 0
                        && (notifyFlags & 1) == 0) {
                    Screen.clearPending (2, null, true);
                }

                if ((prevFlags & 2) != 0
                        && (notifyFlags & 2) == 0) {
                    Screen.clearPending (3, null, true);
                }
                
                showOptions ();
                
                break;
            }

            case 52:
                
                // Alert bits are stored without any clearPending calls.
                alertFlags = packOptions ((FormScreen) screen);
                saveState ();
                showOptions ();
                break;

            case 100:
                getClient ().goBack();
                break;
        }
    }

    public final int getCount (int groupIndex)
    {
        int n;

        try
        {
            // An out-of-range group throws, and the exception is caught to give 0. Group 0 has 8
            // rows, group 1 has 2, and any other group has 0.
            n = itemIds [groupIndex].length;
        }
        catch (Exception e)
        {
            n = 0;
        }

        return n;
    }

    public final String getText (int groupIndex, int itemIndex)
    {
        String text;
        int value;

        switch (groupIndex)
        {
            case 0:
                // -1 marks a row that shows no count.
                value = -1;

                switch (itemIds [groupIndex] [itemIndex])
                {
                    case 221:
                    {
                        int n = 0;
                        ContactList box = getHandler ().getRequestTable ();

                        if (box != null)
                        {
                            // Counts the contacts that are online; a missing list gives 0, which
                            // is still shown as a count.
                            for (int i = 0; i < box.items.size (); i++)
                            {
                                if (box.getItem (i).isOnline ()) 
                                    n++; 
                            }
                        }

                        value = n;  
                        break;
                    }

                    case 222:
                        value = countPending (getHandler ().getRequestTable ());
                        break;

                    case 224:
                        value = countPending (getHandler ().getResponseTable ());
                        break;
                }

                // Rows 221, 222 and 224 always get a count of 0 or more and use the localized
                // string that takes a number; the other group-0 rows keep -1.
                if (value >= 0)
                {
                    text = Screen.getLocalizedString (itemIds [groupIndex] [itemIndex], value);
                    break;
                }

                // no count: fall through to the plain label

            case 1:
                text = Client.getString (itemIds [groupIndex] [itemIndex]);
                break;

            // Groups other than 0 and 1 have no text.
            default:
                text = null;
                break;
        }

        return text;
    }

    public final void showForm (int formKind)
    {
        UserRecord user = getHandler ().getSettings(); 
        String statusText = null;

        switch (formKind)
        {
            // Field order fixes the item indices read back in kind 1: 0 user id, 1 password, 2
            // remember choice, 3 name, 4 server.
            case 0:
            {
                // The status text becomes the label of item 1, the password field, only when a
                // non-empty password is remembered; otherwise it stays null.
                if (user.rememberPassword && user.password != null && user.password.length () > 0)
                    statusText = Client.getString (213);
            
                String name = null;

                try
                {
                    // Key 1 of entryList holds the name, the same key that showForm(1) writes.
                    name = user.entryList.getText (1); 
                }
                catch (WvException e)
                {
                    // leave the name field empty
                }

                FormScreen form = getForm (211, false);
                form.addTextField (201, user.getName (), 50);
                form.addTextField (212, null, 50);
                form.setStatusText (1, 1, statusText);
                form.addChoice (214, user.rememberPassword);
                form.addTextField (203, name, 50);
                form.addTextField (369, user.serverUrl, 50);
                // Item 5 shows the application property as plain text and is never read back.
                form.addTextByKey (210, getClient().getAppProperty ("custom-version"));
                // Command id 1 submits through showForm(1), and id 3 leads to showScreen(0).
                form.addCommand (109, 4, 1);
                form.addCommand (101, 7, 3); 

                currentForm = form;
                form.activate();
                break;
            }

            case 1:
            {
                boolean originalRememberPassword = user.rememberPassword; 
                // Reads element 0 of the remember check box at index 2.
                boolean rememberChoice = currentForm.isChoiceSelected (2, 0);

                try
                {
                    // Region 32 is 0x20, which reads the field's content rather than its label.
                    user.parse (currentForm.getItemValue (0, 
                        32));

                    String password = currentForm.getItemValue (1, 
                        32);

                    // An empty password is written unless the option was already on and stays
                    // selected, so a blank field then keeps the stored password.
                    if (! originalRememberPassword 
                        || ! rememberChoice 
                        || password.length () > 0) 
                    {
                        user.setPassword (password);
                    }

                    user.rememberPassword = rememberChoice;

                    // get new name 

                    String name = currentForm.getItemValue (3,
                        32);

                    user.entryList.put (
                        1,
                        name,
                        true);

                    String serverUrl = currentForm.getItemValue (4, 
                        32); 
                    
                    user.setServerUrl (serverUrl); 

                    // Settings are saved before the session starts, and any failure in parsing,
                    // saving or starting goes to showError.
                    DataManager.saveSettings (user);

                    // getInstance empties and returns the shared ticker form. The -1 matches
                    // onCommand's case -1, which calls showForm(2).
                    post (1, FormScreen.getInstance(), -1);
                    getHandler().startSession (); 
                }
                catch (Throwable e)
                {
                    showError (e);
                }
                break;
            }

            case 2:
            {
                // If the login form cannot be restored, folder 2 is opened instead.
                if (! restoreScreen (currentForm))
                    mailController.openFolder (2);

                break;
            }

            default: 
            {
                // Only form kinds 0, 1 and 2 are defined.
                throw new IllegalStateException ();
            }
        }
    }

    private void showScreen (int screenId)
    {
        Address address = getHandler().getSettings(); 

        // Asking for screen 0 when the mode is not 201 exits at once, without the confirmation.
        if (screenId == 0 && address.getMode () != 201)
        {
            getClient().notifyDestroyed ();
        }
        else
        {
            FormScreen screenForm; 
            Screen screen;

            switch (screenId)
            {
                case 0:
                {
                    screenForm = getForm (218, false);

                    screenForm.addTextResource (0, 219);
                    
                    // The extra text 220 is added only when either table has an entry with pending
                    // items.
                    if (countPending (getHandler ().getRequestTable ()) > 0
                        || countPending (getHandler ().getResponseTable ()) > 0)
                    {
                        screenForm.addTextResource (0, 220);
                    }

                    // Id 5 leads to showScreen(1), and id 6 to notifyListener, which returns to
                    // the menu.
                    screenForm.addCommand (105, 4, 5);
                    screenForm.addCommand (106, 3, 6); 

                    screen = screenForm;
                    screen.activate ();

                    break;
                }

                case 1:
                {
                    try
                    {
                        // -3 matches onCommand's case -3, which shows screen 2. If ending the
                        // session throws WvException, screen 2 is shown directly.
                        post (25, FormScreen.getInstance(), -3); 
                        getHandler().endSession (); 
                    }
                    catch (WvException e)
                    {
                        showScreen (2);
                    }
                    break;
                }

                case 2:
                {
                    // Target id 200 shows message 371 filled with the address; any other target
                    // shows its name instead.
                    if (getClient ().getTargetId () == 200L)
                    {
                        screenForm = getForm (370, false);
                        screen = screenForm;
                        screenForm.addStringItem (null, Client.getString (371, address.getAddress ()));
                    }
                    else
                    {
                        FormScreen screenForm2 = getForm (372, false);
                        screen = screenForm2;
                        screenForm2.addStringItem (null, getClient().getTargetName ());
                    }

                    // Id 7 ends the application through notifyDestroyed.
                    screen.addCommand (102, 4, 7); 
                    screen.activate ();

                    break;
                }
            }
        } 
    }

    public final void notifyListener ()
    {
        bindDefaults ();
        listForm.activate ();
    }

    private void bindDefaults ()
    {
        // These are the three rows whose getText includes a count.
        listForm.selectItem (221, itemIds [0]);
        listForm.selectItem (222, itemIds [0]);
        listForm.selectItem (224, itemIds [0]);
    }

    /**
     * Counts entries with at least one pending item, not the pending items themselves: counts of
     * 2, 0 and 5 give 2. A null table gives 0.
     */
    private static int countPending (ContactList box)
    {
        int n = 0;

        if (box != null)
        {
            for (int i = 0; i < box.items.size (); i++)
            {
                if (box.getItem (i).countPending () > 0)
                    n ++; 
            }
        }

        return n;
    }

    private void showOptions ()
    {
        Screen form = getList (
            358, 
            1,
            3,
            false);

        // Id 42 edits the selected option group, and id 30 reactivates the main list.
        form.addCommand (103, 4, 42);
        form.addCommand (104, 2, 30);
        form.activate ();
    }

    private void buildOptionsForm (int title, byte flags, int command)
    {
        // The title resource is the option row id, 359 or 360.
        FormScreen optionsForm = getForm (title, false); 
        optionsForm.addCommand (102, 4, command);
        // Command 50 returns to the options list without saving, while the first command saves
        // with 51 or 52.
        optionsForm.addCommand (104, 2, 50);

        // Box i is checked when bit i is set; for example, flags 5 checks the first and third
        // boxes.
        for (int i = 0; i < optionIds.length; i ++)
            optionsForm.addChoice (optionIds [i], (flags & (1 << i)) != 0);

        optionsForm.activate ();
    }

    private static byte packOptions (FormScreen optionsForm)
    {
        byte flags = 0;

        // Choice i must sit at form index i, as buildOptionsForm appends them; with the first and
        // third boxes checked the result is 5.
        for (int i = 0; i < optionIds.length; i ++)
        {
            if (optionsForm.isChoiceSelected (i, 0))
                flags |= 1 << i;
        }

        return flags;
    }

    public final boolean showMessage (String text)
    {
        boolean blocking = false;

        try
        {
            // The first call adds one empty StringItem at index 0 and command 102 with id 100,
            // which calls goBack. If getForm throws, the field stays null and the next call tries
            // again.
            if (messageForm == null)
            {
                messageForm = getForm (2, false);
                messageForm.addStringItem (null, null);
                messageForm.addCommand (102, 4, 100);
            }

            if (messageForm != null)
            {
                // Region 32 (0x20) writes the item's content.
                messageForm.setItemText (
                    0, 
                    32,
                    text);

                messageForm.activate ();
                // true means the message form is on screen; any Throwable is printed and gives
                // false.
                blocking = true; 
            }
            else
            {
                blocking = false; 
            }
        }
        catch (Throwable e)
        {
            System.out.println (e.toString ());
            blocking = false;
        }

        return blocking; 
    }

    ///////////////////////////////////////////////////////////////// 
    // Persistable implementation
    ///////////////////////////////////////////////////////////////// 

    public final String getTypeName ()
    {
        // RecordStoreHelper names the record store after this value, so these bytes live in store
        // "ui".
        return "ui";
    }

    public final void readFrom (DataInputStream in) throws IOException
    {
        // Versions up to 1 carry the two flag bytes in writeTo's order; any higher version leaves
        // both flags as they were.
        int version = in.readByte ();

        if (version <= 1)
        {
            notifyFlags = in.readByte ();
            alertFlags = in.readByte ();
        }
    }

    public final void writeTo (DataOutputStream out) throws IOException
    {
        // Format version 1 followed by notifyFlags and alertFlags; readFrom must read in the same
        // order.
        out.writeByte (1);
        out.writeByte (notifyFlags);
        out.writeByte (alertFlags);
    }

    private void saveState ()
    {
        RecordStoreHelper recordStore = new RecordStoreHelper (); 
        
        try
        {
            // Failures are shown instead of thrown, so the calling command still goes on to
            // showOptions.
            recordStore.save (this);
        }
        catch (Throwable e)
        {
            showError (e);
        }
    }
}
