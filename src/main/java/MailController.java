/*
 * Presents address-book entries as four mail-style folders and routes the user through screens and
 * requests for them. DRAFT is the handler's request table and ARCHIVE its response table; INBOX
 * holds the DRAFT entries that are online and OUTBOX those with pending items. ListForm screens
 * call getCount, getText and imageFor to draw their rows and report commands to onCommand, which
 * maps event numbers to the next screen: a folder, the per-entry action menu (list 10), the sorted
 * entry list (list 11), or the create, delete and rename forms. onEvent takes changes from the
 * handler and keeps the folders, the derived folders and the visible rows in step. onAfter and
 * isReady set and clear pendingFolder so that entries on the folder being viewed raise no
 * notifications, while selectedMail, menuIds, detailList and textForm carry state from one screen
 * to the next.
 */
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

/**
 * Folder indexes INBOX to ARCHIVE double as ListForm modes, so one mode value names both a folder
 * and its list in getCount, getText, imageFor and onAfter.
 */
public final class MailController extends WvProtocolHandler {

    //#ifndef DOXYGEN_EXCLUDE_FOR_BUILD
    private static final boolean[][] enabledFlags = new boolean[][]
            {
                {true, true},
                {false, true},
                {true, true},
                {true, false},
            };

    /** Folder data sources. */
    private ContactList[] folders = new ContactList[4];

    /** Main list forms. */
    private ListForm[] lists = new ListForm[4];

    /** Currently active folder. */
    private int activeFolder = -1;

    /** Currently selected mail. */
    private NameElement selectedMail;

    /** Action menu list for the selected mail. */
    private ListForm detailList;

    /**
     * Opens the direct and account screens for an entry, and receives the actions 8, 13, 12, 14
     * and 31 that onEvent forwards.
     */
    private MailFolderScreen controller;

    /**
     * Action menu rows used when the active folder is not ARCHIVE; each value is both the string
     * id getText shows for the row and the case that event 11 dispatches on.
     */
    private static final int[] mainMenuIds = new int[]
            {
                225,
                247,
                203,
                251,
                252,
                257,
            };

    /**
     * Shorter action menu used when the active folder is ARCHIVE; it replaces details, sorting and
     * delete with 262, which opens the create form prefilled with the selected entry's address and
     * domain.
     */
    private static final int[] altMenuIds = new int[]
            {
                225,
                247,
                262,
                257,
            };

    /**
     * The menu array onSelect chose; getCount, getText and the event 11 handler all index it by
     * row, so they must see the same array.
     */
    private int[] menuIds;

    /** Text view/edit form. */
    private FormScreen textForm = null;

    /**
     * Group entries of the selected mail in display order for list 11, filled by sortItems and
     * emptied by event 41; row 0 of list 11 is a header, so row n shows element n-1.
     */
    private Vector sortedItems = new Vector();

    /** Folder currently on screen; its entries raise no notifications. */
    private ContactList pendingFolder;

    //#endif

    public final void init() {

        // INBOX and OUTBOX start empty and are rebuilt from DRAFT by onEvent action 1; DRAFT and
        // ARCHIVE are the handler's own tables, so their changes arrive through onEvent.
        setupFolder(INBOX, new ContactList(), 221);
        setupFolder(OUTBOX, new ContactList(), 222);
        setupFolder(DRAFT, getHandler().getRequestTable(), 223);
        setupFolder(ARCHIVE, getHandler().getResponseTable(), 224);

        controller = new MailFolderScreen();
    }

    /**
     * Builds the list for one folder with the folder index as its mode; command 103 raises event
     * idx+2, which onCommand turns back into onSelect(idx), and command 112 raises event 1, which
     * leaves the folders.
     */
    private void setupFolder(int idx, ContactList folder, int titleRes) {
        folders[idx] = folder;
        lists[idx] = getList(titleRes, idx, 3, true);
        lists[idx].addCommand(103, 4, idx + 2);
        lists[idx].addCommand(112, 2, 1);
    }

    /**
     * Opens a folder. Fills list with data source, then switches.
     *
     * @param idx folder index
     */
    void openFolder(int idx) {
        // refresh list
        ContactList folder = folders[idx];
        ListForm list = lists[idx];
        // Reloads rows from 0 up to the folder's current size before the list is shown, so changes
        // made while another screen was up appear.
        list.refreshItems(0, folder.items.size());

        // switch list
        lists[idx].activate();
        // activeFolder is read later by onSelect, the create and edit forms and events 12, 51, 56
        // and 64 to return here or to pick the ARCHIVE variants.
        activeFolder = idx;
    }

    /**
     * Handles a pick in folder idx. A negative selection does nothing, and the push e-mail entry
     * goes straight to the account screen. Any other entry gets a new action menu titled with its
     * name in mode 10, where command 103 raises event 11 to run the highlighted action and command
     * 104 raises event 12 to return to the folder.
     */
    private void onSelect(int idx) {
        ContactList items = folders[idx];
        ListForm list = lists[idx];
        int pos = list.list.getSelectedIndex();
        if (pos < 0) {
            return;
        }
        switch (idx) {
            case INBOX:
            case OUTBOX:
            case ARCHIVE:
                selectedMail = items.getItem(pos);
                // the push e-mail contact is opened directly
                if (selectedMail.toAddressString().equals("wv:pushemail@impsmail.org")) {
                    controller.enterAccount(selectedMail, list);
                    return;
                }
                // The menu is chosen by activeFolder rather than idx; getCount and getText for
                // list 10 read this same field.
                menuIds = activeFolder == ARCHIVE ? altMenuIds : mainMenuIds;
                detailList = getList(selectedMail.getName(), 10, 3, false);
                detailList.addCommand(103, 4, 11);
                detailList.addCommand(104, 2, 12);
                detailList.activate();
                break;
            case DRAFT:
                // The row after the last DRAFT entry is the synthetic "create" row added by
                // getCount and getText. Picking it opens the create form with no selected mail.
                if (pos == items.items.size()) {
                    this.selectedMail = null;
                    showForm(CREATE_FORM);
                    break;
                }
                selectedMail = items.getItem(pos);
                // the push e-mail contact is opened directly
                if (selectedMail.toAddressString().equals("wv:pushemail@impsmail.org")) {
                    controller.enterAccount(selectedMail, list);
                    return;
                }
                menuIds = activeFolder == ARCHIVE ? altMenuIds : mainMenuIds;
                detailList = getList(selectedMail.getName(), 10, 3, false);
                detailList.addCommand(103, 4, 11);
                detailList.addCommand(104, 2, 12);
                detailList.activate();
                break;
        }
    }
    //#ifndef DOXYGEN_EXCLUDE_FOR_BUILD
    private static final int CREATE_FORM = 0;
    /**
     * Step values for showForm, showEditor and showPrompt overlap, each set using 0 to 2, so each
     * method reads only its own set.
     */
    private static final int RELATED_FORM = 1;
    private static final int ATTACH_FORM = 2;

    /**
     * Steps for showEditor: the edit screen, sending the rename, and the result after the rename.
     */
    private static final int EDIT_FORM = 0;
    private static final int DO_EDIT_FORM = 1;
    private static final int DELETE_FORM = 2;

    /**
     * Steps for showPrompt: asking, sending the removal, and the result after the removal.
     */
    private static final int CONFIRM_DELETE = 0;
    private static final int DO_DELETE = 1;
    private static final int REMOVE_ATTACHMENT = 2;
    //#endif

    /**
     * Shows a form.
     *
     * @param formType one of CREATE_FORM, RELATED_FORM and ATTACH_FORM
     */
    public final void showForm(int formType) {
        FormScreen form = null;
        switch (formType) {
            case CREATE_FORM:
                // From ARCHIVE the selected entry is kept and its address and domain are shown
                // read-only; from any other folder a blank NameElement is started with editable
                // fields. The order address, domain, name is the order in which RELATED_FORM reads
                // items 0, 1 and 2 back.
                form = getForm(334, false);
                if (activeFolder == ARCHIVE) {
                    form.addTextByKey(201, selectedMail.getAddress());
                    form.addTextByKey(202, selectedMail.getDomain());
                } else {
                    selectedMail = new NameElement(null);
                    form.addTextField(201, selectedMail.getAddress(), 50);
                    form.addTextField(202, selectedMail.getDomain(), 50);
                }
                form.addTextField(204, selectedMail.getName(), 50);
                // Command 102 raises event 54, which submits through RELATED_FORM; command 104
                // raises event 51, which drops textForm and returns to the folder, or leaves the
                // folders if none is active.
                form.addCommand(102, 4, 54);
                form.addCommand(104, 2, 51);
                textForm = form;
                break;
            case RELATED_FORM:
                try {
                    selectedMail.parse(textForm.getItemValue(0, 32));
                    selectedMail.setDomain(textForm.getItemValue(1, 32));
                    selectedMail.setExplicitName(textForm.getItemValue(2, 32));
                    // The entry returned by addUser replaces selectedMail, so the message and the
                    // roster request below use the handler's entry.
                    selectedMail = getHandler().addUser(selectedMail);
                    form = FormScreen.getInstance();
                    form.addStringItem(null, Client.getString(336, selectedMail.toAddressString()));
                    // Request 26 is posted with this message screen and event 55, which later
                    // leads to ATTACH_FORM; an exception from parsing, adding or sending is passed
                    // to showError.
                    post(26, form, 55);
                    getHandler().presence.sendRosterAdd(folders[DRAFT], selectedMail);
                    return;
                } catch (Throwable ex) {
                    showError(ex);
                    return;
                }
            case ATTACH_FORM:
                // Nothing more is shown if restoreScreen brings back textForm; otherwise a
                // confirmation naming the entry is built, whose command 102 raises event 56 to
                // return to the folder.
                if (!restoreScreen(textForm)) {
                    form = getForm(334, false);
                    String attachText = Client.getString(337, selectedMail.toAddressString(), selectedMail.getName());
                    form.addStringItem(null, attachText);
                    form.addCommand(102, 4, 56);
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
        if (form != null) {
            form.activate();
        }
    }

    /**
     * Runs the delete flow in three steps called from onCommand. CONFIRM_DELETE asks, with 106
     * raising event 61 back to the action menu and 105 raising event 62. DO_DELETE posts request
     * 27 with event 63 and sends the roster removal. REMOVE_ATTACHMENT shows the result unless
     * restoreScreen brings back detailList, with command 102 raising event 64 to reopen the
     * folder.
     */
    private void showPrompt(int form) {
        FormScreen promptForm = null;
        String msg = null;
        // The name is read before the switch, so selectedMail must be set for every step.
        String name = selectedMail.getName();
        switch (form) {
            case CONFIRM_DELETE:
                promptForm = getForm(253, false);
                msg = Client.getString(254, name);
                promptForm.addCommand(106, 4, 61);
                promptForm.addCommand(105, 3, 62);
                break;
            case DO_DELETE:
                try {
                    msg = Client.getString(255, name);
                    promptForm = FormScreen.getInstance();
                    promptForm.addStringItem(null, msg);
                    post(27, promptForm, 63);
                    getHandler().sendRosterRemove(folders[DRAFT], selectedMail);
                    return;
                } catch (Throwable ex) {
                    showError(ex);
                    return;
                }
            case REMOVE_ATTACHMENT:
                if (!restoreScreen(detailList)) {
                    promptForm = getForm(2560, false);
                    msg = Client.getString(256, name);
                    promptForm.addCommand(102, 4, 64);
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
        // DO_DELETE returns earlier, so only the CONFIRM_DELETE prompt and a REMOVE_ATTACHMENT
        // form built in this call get the message added and are shown.
        if (promptForm != null) {
            promptForm.addStringItem(null, msg);
            promptForm.activate();
        }
    }

    /**
     * Shows the text at index 1 of the selected mail's entry list under its name, or empty text if
     * reading it throws WvException; command 102 raises event 31, which returns to the action
     * menu.
     */
    private void showDetails() {
        String info;
        try {
            info = selectedMail.entryList.getText(1);
        } catch (WvException ex) {
            info = "";
        }
        FormScreen form = getForm(203, false);
        form.addStringItem(selectedMail.getName(), info);
        form.addCommand(102, 4, 31);
        form.activate();
    }

    /**
     * Rebuilds sortedItems by insertion sort, placing visible entries before hidden ones and,
     * within the same visibility, lower levels first.
     */
    private void sortItems() {
        sortedItems.setSize(0);
        try {
            Vector items = selectedMail.entryList.getGroupEntries(2);
            sortedItems.ensureCapacity(items.size());
            for (int pos = 0; pos < items.size(); pos++) {
                Entry item = (Entry) items.elementAt(pos);
                int sortPos = 0;
                while (sortPos < sortedItems.size()) {
                    Entry compare = (Entry) sortedItems.elementAt(sortPos);
                    // Entries are only placed ahead of a strictly smaller level, so equal keys
                    // keep their input order. Example: A (visible, level 2), B (hidden, 1), C
                    // (visible, 1) gives [A], then [A, B], then C goes before A, giving [C, A, B].
                    boolean insert = (item.isVisible() != compare.isVisible()) ? item.isVisible() : item.getLevel() < compare.getLevel();
                    if (insert) {
                        break;
                    }
                    ++sortPos;
                }
                sortedItems.insertElementAt(item, sortPos);
            }
        } catch (WvException ex) {
        }
        // Entries inserted before a WvException stay in sortedItems and list 11 is shown either
        // way; its command 102 raises event 41.
        ListForm form = getList(251, 11, 3, false);
        form.addCommand(102, 4, 41);
        form.activate();

    }

    /**
     * Drives renaming: EDIT_FORM shows the entry, DO_EDIT_FORM sends a changed name, and
     * DELETE_FORM shows the result after the rename.
     */
    private void showEditor(int form) {
        switch (form) {
            case EDIT_FORM:
                FormScreen editform = getForm(257, false);
                // For ARCHIVE the name is read-only and the only command, 102, raises event 71
                // back to the action menu.
                if (activeFolder == ARCHIVE) {
                    editform.addTextByKey(204, selectedMail.getName());
                    editform.addCommand(102, 4, 71);
                } else {
                    editform.addTextField(204, selectedMail.getName(), 50);
                    try {
                        // The text at index 3 is added only when reading it throws nothing.
                        editform.addTextByKey(328, selectedMail.entryList.getText(3));
                    } catch (Exception ex) {
                    }
                    // Command 102 raises event 72 to submit, and command 104 raises event 71 to
                    // cancel.
                    editform.addCommand(102, 4, 72);
                    editform.addCommand(104, 2, 71);
                }
                editform.addTextByKey(260, selectedMail.toAddressString());
                // textForm keeps this form so that DO_EDIT_FORM can read the name as item 0 and
                // DELETE_FORM can restore it.
                textForm = editform;
                editform.activate();
                return;
            case DO_EDIT_FORM:
                String value = textForm.getItemValue(0, 32);
                // An unchanged name sends nothing and behaves like event 71, clearing textForm and
                // returning to the action menu.
                if (!selectedMail.getName().equals(value)) {
                    try {
                        String msg;
                        // The rename is sent on a copy made from selectedMail, and string 2610 is
                        // built from the old and new names; request 29 is posted with event 73,
                        // which continues at DELETE_FORM.
                        NameElement mail = new NameElement(selectedMail);
                        msg = Client.getString(2610, selectedMail.getName(), value);
                        mail.setExplicitName(value);
                        editform = FormScreen.getInstance();
                        editform.addStringItem(null, msg);
                        post(29, editform, 73);
                        getHandler().presence.sendRosterAdd(folders[DRAFT], mail);
                        return;
                    } catch (Throwable ex) {
                        showError(ex);
                        return;
                    }
                }
                onCommand(71, this.textForm);
                return;
            case DELETE_FORM:
                // Unless restoreScreen brings textForm back, shows string 2611 with the entry's
                // current name, with command 102 raising event 74, which retitles the action menu.
                if (!restoreScreen(textForm)) {
                    editform = getForm(257, false);
                    String msg = Client.getString(2611, selectedMail.getName());
                    editform.addStringItem(null, msg);
                    editform.addCommand(102, 4, 74);
                    editform.activate();
                }
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    //#ifndef DOXYGEN_EXCLUDE_FOR_BUILD
    private static final int INBOX = 0;
    /**
     * Folder indexes, also used as ListForm modes and as rows of the flag table read in imageFor.
     */
    private static final int OUTBOX = 1;
    private static final int DRAFT = 2;
    private static final int ARCHIVE = 3;
    //#endif

    public final void onCommand(int eventType, Screen scr) {

        // a list selection: map the list index to its event
        if (eventType == Integer.MIN_VALUE) {
            // Integer.MIN_VALUE marks a list selection. A folder list maps to event 2 + mode, the
            // same event as its open command, and the action menu maps to event 11; a selection in
            // list 11 matches no case and does nothing.
            switch (((ListForm) scr).mode) {
                case INBOX:
                case OUTBOX:
                case DRAFT:
                case ARCHIVE:
                    eventType = 2 + ((ListForm) scr).mode;
                    break;

                case 10:
                    eventType = 11;
                    break;
            }
        }
        switch (eventType) {
            case 1:
                // Event 1 leaves the folders, clearing the active folder and selection before the
                // listener is told.
                activeFolder = -1;
                selectedMail = null;
                notifyListener();
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                onSelect(eventType - 2);
                return;
            case 11:
                ListForm form = (ListForm) scr;
                int row = form.list.getSelectedIndex();
                // The selected row indexes menuIds, which must be the same array that getCount and
                // getText used for list 10.
                switch (menuIds[row]) {
                    case 203:
                        showDetails();
                        break;
                    case 225:
                        controller.enterAccount(this.selectedMail, detailList);
                        break;
                    case 247:
                        controller.showAccountScreen(this.selectedMail, detailList);
                        break;
                    case 251:
                        sortItems();
                        break;
                    case 252:
                        showPrompt(CONFIRM_DELETE);
                        break;
                    case 257:
                        showEditor(EDIT_FORM);
                        break;
                    case 262:
                        showForm(CREATE_FORM);
                        break;
                }
                return;
            case 12:
            case 64:
                openFolder(activeFolder);
                return;
            // Event 41 empties sortedItems and falls through to event 31, so both return to the
            // action menu.
            case 41:
                sortedItems.setSize(0);
            case 31:
                detailList.activate();
                return;
            case 51:
            case 56:
                textForm = null;
                // A create form closed while no folder is active leaves the folders through event
                // 1.
                if (activeFolder == -1) {
                    onCommand(1, scr);
                    return;
                }
                openFolder(activeFolder);
                return;
            case 54:
                showForm(RELATED_FORM);
                return;
            case 55:
                showForm(ATTACH_FORM);
                return;
            case 61:
                detailList.activate();
                return;
            case 62:
                showPrompt(DO_DELETE);
                return;
            case 63:
                showPrompt(REMOVE_ATTACHMENT);
                return;
            case 71:
                textForm = null;
                detailList.activate();
                return;
            case 72:
                showEditor(DO_EDIT_FORM);
                return;
            case 73:
                showEditor(DELETE_FORM);
                return;
            case 74:
                // The action menu is retitled from selectedMail's current name before it is shown
                // again.
                detailList.setTitle(selectedMail.getName());
                detailList.activate();
                break;
        }
    }

    /** Returns the number of entries in a specified list.
     * @param type identifier of list
     * @return item count.
     */
    public final int getCount(int type) {
        int itemCount = 0;
        switch (type) {
            case DRAFT:
                // DRAFT counts one extra row for the create entry and then falls through to add
                // the folder size, so 3 entries give 4 rows; a folder not yet set up adds nothing.
                itemCount++;
            case INBOX:
            case OUTBOX:
            case ARCHIVE:
                if (folders[type] != null) {
                    itemCount += folders[type].items.size();
                }
                break;
            case 10:
                itemCount = menuIds.length;
                break;
            case 11:
                // The extra row is the header at row 0, so 5 sorted entries give 6 rows; list
                // types with no case give 0.
                itemCount = sortedItems.size() + 1;
                break;
        }
        return itemCount;
    }

    /**
     * Returns the label for the specified item index in the specified list.
     *
     * @param type identifier of list
     * @param item position of item
     * @return the label for the specified list item
     */
    public final String getText(int type, int item) {
        String label = null;
        ContactList data = null;
        switch (type) {
            case DRAFT:
                // Only the row just past the last DRAFT entry gets the create label; other DRAFT
                // rows fall through to the folder case.
                if (item == folders[type].items.size()) {
                    label = Client.getString(903, Client.getString(333));
                    break;
                }
            case INBOX:
            case OUTBOX:
            case ARCHIVE:
                data = folders[type];
                break;
            case 10:
                switch (menuIds[item]) {
                    case 225:
                        // The first menu row shows the pending count: string 225 for none, 228 for
                        // one, and the localized string 229 with the count for more, such as 3.
                        switch (selectedMail.countPending()) {
                            case 0:
                                label = Client.getString(225);
                                break;
                            case 1:
                                label = Client.getString(228);
                                break;
                            default:
                                label = Screen.getLocalizedString(229, selectedMail.countPending());
                                break;
                        }
                        break;
                    default:
                        // Every other menu id is used directly as its string id.
                        label = Client.getString(menuIds[item]);
                        break;
                }
                break;
            case 11:
                if (item == 0) {
                    label = Client.getString(904, selectedMail.getName(), null);
                    break;
                }
                Entry entry = (Entry) sortedItems.elementAt(item - 1);
                label = Client.getString(904, entry.getText(), entry.getDescription());
                break;
        }
        // Folder rows show the entry's name localized with its pending count.
        if (data != null) {
            NameElement element = data.getItem(item);
            label = Screen.localize(element.getName(), element.countPending());
        }
        return label;
    }

    /**
     * Returns the image to be used for the specified list item.
     *
     * @param type identifier of list
     * @param item position of item
     * @return image to be used for the specified list item
     */
    public final Image imageFor(int type, int item) {
        ContactList data = null;
        int iconId = 0;
        switch (type) {
            case OUTBOX:
            case INBOX:
            case ARCHIVE:
                data = folders[type];
                break;
            case DRAFT:
                // The DRAFT create row gets no data, so it keeps icon id 0.
                if (item != folders[type].items.size()) {
                    data = folders[type];
                }
                break;
            case 11:
                // Header row 0 keeps id 0; entry rows use 1109 when visible and 1110 otherwise.
                if (item > 0) {
                    Entry entry = (Entry) sortedItems.elementAt(item - 1);
                    if (entry.isVisible()) {
                        iconId = 1109;
                    } else {
                        iconId = 1110;
                    }
                }
                break;
        }
        if (data != null) {
            NameElement element = data.getItem(item);
            // enabledFlags is indexed by folder: column 0 allows the pending icon and column 1 the
            // online and offline icons. INBOX and DRAFT show 1101 when pending, otherwise 1103 or
            // 1105; OUTBOX never shows 1101; ARCHIVE shows 1101 when pending and 1107 otherwise.
            if (enabledFlags[type][0] && element.countPending() > 0) {
                iconId = 1101;
            } else if (enabledFlags[type][1]) {
                if (element.isOnline()) {
                    iconId = 1103;
                } else {
                    iconId = 1105;
                }
            } else {
                iconId = 1107;
            }
        }
        // Lists other than the four folders and list 11 get icon id 0.
        return Client.getImage(iconId);
    }

    /**
     * Applies a change reported by the handler: action 1 rebuilds the derived folders, and the
     * listed request and change actions update rows and folder membership from removeList, which
     * may hold ContactLists, TextMessages and NameElements.
     */
    public final void onEvent(int action, Result item, Vector removeList) {

        ContactList data = folders[DRAFT];

        switch (action) {

            case 1:
                // INBOX and OUTBOX are emptied from the front, then each DRAFT entry is added to
                // INBOX if online and to OUTBOX if it has pending items, so one entry can appear
                // in both.
                lists[DRAFT].syncItems();
                while (folders[INBOX].items.size() > 0) {
                    folders[INBOX].removeAt(0);
                }
                while (folders[OUTBOX].items.size() > 0) {
                    folders[OUTBOX].removeAt(0);
                }
                // A WvException from addItem ends the rebuild with the entries added so far; both
                // lists are synced either way.
                try {
                    for (int pos = 0; pos < data.items.size(); pos++) {
                        NameElement mail = data.getItem(pos);
                        if (mail.isOnline()) {
                            folders[INBOX].addItem(mail);
                        }
                        if (mail.countPending() > 0) {
                            folders[OUTBOX].addItem(mail);
                        }
                    }
                } catch (WvException ex) {
                }
                lists[INBOX].syncItems();
                lists[OUTBOX].syncItems();
                return;
            case 8:
            case 13:
                // Actions 8 and 13 go to the controller first and then fall through to the same
                // row updates as 10, 26, 27, 29 and 33.
                controller.onEvent(action, item, removeList);
            case 10:
            case 26:
            case 27:
            case 29:
            case 33:
                for (int i = 0; i < removeList.size(); i++) {
                    Object obj = removeList.elementAt(i);
                    if (obj instanceof ContactList) {
                        ContactList modifiedList = (ContactList) obj;
                        ListForm outputList = null;
                        // from == to redraws that row unless both are -1; from -1 inserts at to,
                        // to -1 deletes at from, and two different indexes move a row. Example:
                        // {-1, 4} inserts row 4, {2, 2} redraws row 2, and {5, 1} moves row 5 to
                        // row 1.
                        int from = modifiedList.changed[0];
                        int to = modifiedList.changed[1];
                        // Only DRAFT and ARCHIVE rows are mirrored here; INBOX and OUTBOX are
                        // updated per entry below.
                        if (modifiedList == folders[DRAFT]) {
                            outputList = lists[DRAFT];
                        } else if (modifiedList == folders[ARCHIVE]) {
                            outputList = lists[ARCHIVE];
                        }
                        if (outputList != null) {
                            if (from == to) {
                                if (from != -1) {
                                    outputList.setItem(from);
                                }
                            } else if (from != -1 && to != -1) {
                                outputList.moveItem(from, to);
                            } else if (from == -1) {
                                outputList.insertItem(to);
                            } else {
                                outputList.deleteItem(from);
                            }
                        }
                    }
                }
                // A TextMessage is unwrapped to its sender, so a change to a message of an entry is
                // handled like a change to the entry itself.
                for (int i = 0; i < removeList.size(); i++) {
                    Object obj = removeList.elementAt(i);
                    if (obj instanceof TextMessage) {
                        TextMessage message = (TextMessage) obj;
                        obj = message.sender;
                    }
                    if (obj instanceof NameElement) {
                        NameElement mail;
                        mail = (NameElement) obj;
                        // containsItem also redraws the entry's DRAFT row when it is present.
                        boolean inDraft = containsItem(DRAFT, mail, false);
                        if (inDraft) {
                            if (mail.isOnline()) {
                                // For action 29, the number posted with a rename, an entry already
                                // in INBOX is repositioned rather than only redrawn; the same
                                // applies to OUTBOX below.
                                boolean moved = containsItem(INBOX, mail, action == 29);
                                if (!moved) {
                                    addItem(INBOX, mail);
                                }
                            } else {
                                removeItem(INBOX, mail);
                            }
                            if (mail.countPending() > 0) {
                                boolean moved = containsItem(OUTBOX, mail, action == 29);
                                if (!moved) {
                                    addItem(OUTBOX, mail);
                                }
                            } else {
                                removeItem(OUTBOX, mail);
                            }
                        } else {
                            // An entry no longer in DRAFT leaves both derived folders, and its
                            // ARCHIVE row is redrawn if it is there.
                            removeItem(INBOX, mail);
                            removeItem(OUTBOX, mail);
                            containsItem(ARCHIVE, mail, false);
                        }
                        // Action 8 checks for online changes to notify about, and action 27,
                        // posted with a removal, calls clearPending with -1 for the entry.
                        if (action == 8) {
                            checkMailState(mail);
                        } else if (action == 27) {
                            Screen.clearPending(-1, obj, true);
                        }
                    }
                }
                break;
            // Actions 12, 14 and 31 only go to the controller, and any other action is ignored.
            case 12:
            case 14:
            case 31:
                controller.onEvent(action, item, removeList);
                return;
        }
    }

    /**
     * Returns whether element is in folder type and, if so, updates its row: with move it
     * repositions the entry in the data and moves the row from the old index to the new one,
     * otherwise it redraws the row in place.
     */
    private boolean containsItem(int type, NameElement element, boolean move) {
        int pos = folders[type].indexOf(element);
        if (pos != -1) {
            if (move) {
                folders[type].reposition(element);
                int newPos = folders[type].indexOf(element);;
                lists[type].moveItem(pos, newPos);
            } else {
                lists[type].setItem(pos);
            }
        }
        return pos != -1;
    }

    /**
     * Adds to the data first and then inserts the row at the index the data reports, so the row
     * lands where the folder placed the entry; a WvException skips the row insert.
     */
    private void addItem(int dstList, NameElement itemData) {
        try {
            folders[dstList].addItem(itemData);
            lists[dstList].insertItem(folders[dstList].indexOf(itemData));
        } catch (WvException ex) {
        }
    }

    /**
     * Does nothing for an entry that is not present; otherwise the index is taken before removal,
     * so the data entry and the row at that position are removed together.
     */
    private void removeItem(int dstList, NameElement itemData) {
        int dstPos = folders[dstList].indexOf(itemData);
        if (dstPos == -1) {
            return;
        }
        folders[dstList].removeAt(dstPos);
        lists[dstList].deleteItem(dstPos);
    }

    /**
     * After a ListForm is shown, prunes OUTBOX, marks the shown folder as pendingFolder and clears
     * its entries' pending markers; the action menu only has row 0 redrawn, and other screens are
     * ignored.
     */
    protected final void onAfter(Screen scr) {
        if (!(scr instanceof ListForm)) {
            return;
        }
        ListForm form = ((ListForm) scr);
        ContactList src;
        switch (form.mode) {
            case INBOX:
            case DRAFT:
            case ARCHIVE:
                break;
            case OUTBOX:
                src = folders[form.mode];
                // Walks backwards so that removals do not shift unvisited indexes; example: [a (0
                // pending), b (2), c (0)] drops c, keeps b and drops a, leaving [b].
                for (int pos = src.items.size() - 1; pos >= 0; pos--) {
                    if (src.getItem(pos).countPending() == 0) {
                        removeItem(OUTBOX, src.getItem(pos));
                    }
                }
                // selectedMail follows the highlighted OUTBOX row, or becomes null when nothing is
                // highlighted.
                if (form.list.getSelectedIndex() >= 0) {
                    selectedMail = src.getItem(form.list.getSelectedIndex());
                } else {
                    selectedMail = null;
                }
                break;
            case 10:
                // Row 0 carries the pending count in its label, so only it is redrawn, and the
                // folder handling below is skipped.
                form.setItem(0);
                return;
            default:
                return;
        }
        // While pendingFolder is set, showResult posts no notification for its entries, until
        // isReady clears it; the type 3 and type 2 markers of every entry shown are cleared before
        // the screen is refreshed.
        this.pendingFolder = folders[form.mode];
        for (int pos = 0; pos < pendingFolder.items.size(); pos++) {
            Screen.clearPending(3, pendingFolder.getItem(pos), false);
            Screen.clearPending(2, pendingFolder.getItem(pos), false);
        }
        Screen.refreshCurrent();
    }

    /**
     * Notifies only when isOnline differs from wasOnline: going offline uses type 3, bit 2 and
     * string 1004, and coming online uses type 2, bit 1 and string 1003.
     */
    private void checkMailState(NameElement element) {
        if (element.isOnline() != element.wasOnline) {
            if (element.wasOnline) {
                showResult(element, 3, 2, 1004);
            } else {
                showResult(element, 2, 1, 1003);
            }
        }
    }

    /**
     * Clears pendingFolder so that entries of every folder can raise notifications again, and
     * reports ready.
     */
    protected final boolean isReady() {
        pendingFolder = null;
        return true;
    }

    /**
     * blockedType 3 or 2 picks which notified flag is set; the other flag is the one used. A
     * notification is posted only for entries not on the open folder and only if bitFlag is in
     * notifyFlags. The alert is gated separately by alertFlags.
     */
    private void showResult(NameElement mail, int blockedType, int bitFlag, int msgId) {
        // Example: coming online passes blockedType 2, so the type 3 marker is cleared and a type
        // 2 marker may be set; going offline does the reverse.
        Screen.clearPending(blockedType == 2 ? 3 : 2, mail, true);
        if (pendingFolder == null || pendingFolder.indexOf(mail) == -1) {
            if ((notifyFlags & bitFlag) != 0) {
                Screen.setPending(blockedType, Client.getString(msgId, mail.getName()), mail);
            }
        }
        if ((alertFlags & bitFlag) != 0) {
            playAlert(AlertType.CONFIRMATION);
        }
    }
}
