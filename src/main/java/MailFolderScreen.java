/*
 * Shows one account's message list, opens its entries and composes messages to it. enterAccount
 * builds the list, or reuses it for the same account, and records the screen to go back to.
 * getCount, getText and imageFor fill the list rows from the account's entry vector. onEvent
 * redraws, inserts or announces rows as entries change. Composing goes through compose, which
 * creates a TextMessage for pendingAccount, points the shared static WvProtocolHandler.instance at
 * this object and opens the message form; commands 100010 and 100011 then arrive in onCommand. The
 * service account is treated apart throughout: leading words of its entry texts are hidden on
 * screen and rebuilt as a prefix when a message is sent from its list.
 */
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

/**
 * Shows one account's folder list, its messages, and writes the messages sent to it.
 */
public final class MailFolderScreen extends WvProtocolHandler {
    /**
     * Account whose list folderList shows; enterAccount compares it by reference and rebuilds the
     * list only when a different object arrives.
     */
    private NameElement currentAccount;
    /**
     * Recipient of the next composed message; enterAccount sets it to currentAccount, while
     * showAccountScreen can set any account.
     */
    private NameElement pendingAccount;
    /**
     * The entry vector of currentAccount, taken when the list was built; onEvent uses positions in
     * it as row positions in folderList.
     */
    private Vector itemList;
    /**
     * Message being composed; each compose call replaces it, dropping any earlier one.
     */
    private TextMessage message;
    private ListForm folderList;
    /**
     * Screen that commands 1 and 7 return to; both clear it and activeScreen afterwards.
     */
    private Screen parentScreen;
    /**
     * folderList while composing from the list, or the parent screen when composing began in
     * showAccountScreen; command 100011 picks the screen that follows a send from this.
     */
    private Screen activeScreen;
    /**
     * Digit written into the service prefix on send; commands 5 and 6 set it to 1 or 2, and
     * nothing here resets it, so it carries over to later sends.
     */
    private int mode = 0;

    public final void enterAccount(NameElement account, Screen screen) {
        // The same account object keeps its existing list and commands; the while runs at most
        // once and only gives the break a target.
        boolean changed = account != this.currentAccount;
        while (changed) {
            this.currentAccount = account;
            this.itemList = this.currentAccount.getEntries();
            this.folderList = this.getList(null, 0, 3, true);
            // The service account gets only command 104 with last argument 7, the case in
            // onCommand that resyncs the parent list on return; other accounts get 104 with 1,
            // plain return, and 107 with 4, which composes.
            if (!this.currentAccount.toAddressString().equals("wv:service@provider.example")) {
                this.folderList.addCommand(107, 4, 4);
                this.folderList.addCommand(104, 2, 1);
            } else {
                this.folderList.addCommand(104, 2, 7);
            }
            this.folderList.setTitle(this.currentAccount.getName());
            break;
        }
        this.parentScreen = screen;
        this.activeScreen = this.folderList;
        // Messages composed from this list go to the account it shows.
        this.pendingAccount = this.currentAccount;
        this.folderList.activate();
    }

    public final void showAccountScreen(NameElement pending, Screen screen) {
        this.pendingAccount = pending;
        this.parentScreen = screen;
        this.activeScreen = this.parentScreen;
        this.compose();
    }

    /**
     * Uses pendingAccount as the recipient, so callers set that field first.
     */
    private void compose() {
        this.message = new TextMessage();
        this.message.addRecipient(this.pendingAccount);
        this.message.closed = true;
        WvProtocolHandler.instance = this;
        // The message form is opened before the message is sent; commands 100010 and 100011
        // continue the flow.
        this.message.handleAction(100000);
    }

    /**
     * Only list 0 exists here; any other list number counts as empty.
     */
    public final int getCount(int list) {
        int count = 0;
        switch (list) {
            case 0:
                count = this.currentAccount.getEntries().size();
                break;
            default:
                break;
        }
        return count;
    }

    /**
     * Any list number other than 0 yields null.
     */
    public final String getText(int list, int n) {
        String text = null;
        switch (list) {
            case 0:
                text = ((TextMessage) this.currentAccount.getEntries().elementAt(n)).getText();
                // Service entries hide leading words: one for stage 4, two otherwise. With text "a
                // b hi", stage 4 shows "b hi" and other stages show "hi"; with no space, indexOf
                // gives -1 and substring(0) keeps the whole text.
                if (this.currentAccount.toAddressString().equals("wv:service@provider.example")) {
                    text = text.substring(text.indexOf(' ') + 1);
                    if (((TextMessage) this.currentAccount.getEntries().elementAt(n)).stage != 4) {
                        text = text.substring(text.indexOf(' ') + 1);
                    }
                }
                break;
            default:
                break;
        }
        return text;
    }

    public final Image imageFor(int list, int n) {
        Image image = null;
        switch (list) {
            case 0:
                // Unclosed stage 4 service entries get image 1101. All other entries choose by
                // stage: stage 2 uses 1118 only with deliveryReport, otherwise 1114 like stage 3,
                // and stages outside 1 to 6 ask for image 0.
                if (this.currentAccount.toAddressString().equals("wv:service@provider.example")
                        && (((TextMessage) this.currentAccount.getEntries().elementAt(n)).stage == 4)
                        && !((TextMessage) this.currentAccount.getEntries().elementAt(n)).closed) {
                    image = Client.getImage(1101);
                } else {
                    int imageId;
                    switch (((TextMessage) this.currentAccount.getEntries().elementAt(n)).stage) {
                        case 1:
                            imageId = 1112;
                            break;
                        case 2:
                            if (((TextMessage) this.currentAccount.getEntries().elementAt(n)).deliveryReport) {
                                imageId = 1118;
                                break;
                            }
                            imageId = 1114;
                            break;
                        case 3:
                            imageId = 1114;
                            break;
                        case 4:
                            imageId = 1111;
                            break;
                        case 5:
                            imageId = 1113;
                            break;
                        case 6:
                            imageId = 1113;
                            break;
                        default:
                            imageId = 0;
                            break;
                    }
                    image = Client.getImage(imageId);
                }
                break;
            default:
                break;
        }
        return image;
    }

    public final void onEvent(int event, Result result, Vector changed) {
        // index is the first changed item's position in itemList, or -1 when no list is built,
        // nothing changed, or the item is not in it.
        int index = -1;
        if (this.itemList != null && changed.size() > 0) {
            index = this.itemList.indexOf(changed.firstElement());
        }
        switch (event) {
            // Acts only when the current account is among the changed items and its list is on
            // screen, and returns without the row insert at the end.
            case 8:
                if (this.currentAccount != null && changed.indexOf(this.currentAccount) >= 0 && this.activeScreen == this.folderList) {
                    // Inserts a status line at the top only when the online state disagrees with
                    // wasOnline.
                    if (this.currentAccount.isOnline() != this.currentAccount.wasOnline) {
                        TextMessage statusItem = new TextMessage();
                        // String 226 when wasOnline is set, 227 otherwise, each formatted with the
                        // account name; the new closed line goes in at row 0.
                        String text = Client.getString(
                                        this.currentAccount.wasOnline ? 226 : 227,
                                        this.currentAccount.getName());

                        statusItem.setText(text);
                        statusItem.closed = true;
                        this.currentAccount.getEntries().insertElementAt(statusItem, 0);
                        this.folderList.setItem(0);
                    }
                }
                return;
            // Events 12 and 14 only redraw an existing row.
            case 12:
            case 14:
                if (index != -1) {
                    this.folderList.setItem(index);
                }
                return;
            // The item's sender is its account. While that non-service account's list is showing,
            // the entry at position 0 is marked closed instead of raising a notice; otherwise,
            // with the 4 bit of notifyFlags set, a pending notice gives the count, string 1001 for
            // exactly one and 1002 for any other count.
            case 13:
                if (changed.size() > 0) {
                    TextMessage folderItem = (TextMessage) changed.firstElement();
                    NameElement account = (NameElement) folderItem.sender;
                    if (Screen.getCurrent() == this.folderList
                            && account == this.currentAccount
                            && !this.currentAccount.toAddressString().equals("wv:service@provider.example")) {
                        ((TextMessage) this.itemList.elementAt(0)).closed = true;
                    } else if ((notifyFlags & 4) != 0) {
                        final int count = account.countPending();
                        int textId = (count != 1) ? 1002 : 1001;
                        final String notice = Client.getString(textId, account.getName(), Integer.toString(count));
                        Screen.setPending(1, notice, account);
                    }
                    // The alert depends only on the 4 bit of alertFlags, whichever screen is
                    // showing.
                    if ((alertFlags & 4) != 0) {
                        playAlert(AlertType.INFO);
                    }
                }
                break;
            // Event 31 only inserts a row through the shared step below.
            case 31:
                break;
            default:
                return;
        }
        // Reached only by events 13 and 31, which insert a row at the changed item's position.
        if (index != -1) {
            this.folderList.insertItem(index);
        }
    }

    public final void onCommand(int command, Screen current) {
        switch (command) {
            case 1:
                this.parentScreen.activate();
                this.parentScreen = null;
                this.activeScreen = null;
                break;
            // Case 3 is the last argument of command 104 on the entry form below; it goes back to
            // a resynced list.
            case 3:
                this.folderList.syncItems();
                this.folderList.activate();
                break;
            case 4:
                this.compose();
                break;
            // Cases 6 and 5 come from commands 114 and 113 on a stage 4 service entry's form and
            // choose the mode digit before composing.
            case 6:
                this.mode = 2;
                this.compose();
                break;
            case 5:
                this.mode = 1;
                this.compose();
                break;
            // The cast requires parentScreen to be a ListForm, as the screen behind the service
            // list must be.
            case 7:
                ((ListForm) this.parentScreen).syncItems();
                this.parentScreen.activate();
                this.parentScreen = null;
                this.activeScreen = null;
                break;
            // Passes 100001 to the message and returns to activeScreen without sending.
            case 100010:
                this.message.handleAction(100001);
                this.activeScreen.activate();
                break;
            case 100011:
            {
                try {
                    // Proceeds only when handleAction reports a message text; an
                    // IllegalStateException from this step is ignored.
                    if (this.message.handleAction(100002)) {
                        this.message.deliveryReport = false;
                        boolean service = pendingAccount.toAddressString().equals("wv:service@provider.example");
                        // The prefix comes from the service account's own list, when the message
                        // was started there.
                        if (service == true && this.activeScreen == this.folderList) {
                            ListForm form = this.folderList;

                            int index = form.list.getSelectedIndex();
                            String s = ((TextMessage) this.currentAccount.getEntries().elementAt(index)).getText();
                            // Example: selected entry "abc rest", mode 1 and typed text "hi" give
                            // "abc 1 hi". An entry without a space gives an empty prefix, so the
                            // result is "1 hi".
                            String prefix = s.substring(0, s.indexOf(' ') + 1);
                            this.message.setText(prefix.concat(String.valueOf(this.mode)).concat(" ").concat(this.message.getText()));
                        }
                        try {
                            // Any Throwable from sending or from the screen change that follows
                            // goes to showError.
                            getHandler().messaging.sendMessage(this.message);
                            // After a message started from the parent screen, the list of the
                            // pending account is shown instead.
                            if (this.activeScreen != this.folderList) {
                                this.enterAccount(this.pendingAccount, this.activeScreen);
                            } else {
                                this.folderList.syncItems();
                                this.folderList.activate();
                            }
                        } catch (Throwable e) {
                            this.showError(e);
                        }
                    }
                } catch (IllegalStateException e) {
                }
            }
            break;
            // Opens the selected entry. The transactions timer is stopped first in every case; the
            // rest runs only when current is folderList and itemList has entries.
            case Integer.MIN_VALUE:
            {
                getHandler().transactions.stopTimer();
                boolean onList = current == this.folderList;
                boolean hasItems = this.itemList.size() > 0;

                // Runs at most once; the break leaves after the form is shown.
                while (onList && hasItems) {
                    int selectedIndex;
                    selectedIndex = ((ListForm) current).list.getSelectedIndex();
                    String s = ((TextMessage) this.currentAccount.getEntries().elementAt(selectedIndex)).getText();

                    boolean service = this.currentAccount.toAddressString().equals("wv:service@provider.example");
                    if (service == true) {
                        // Same word stripping as getText, so the form shows the row's visible
                        // text.
                        s = s.substring(s.indexOf(' ') + 1);
                        if (((TextMessage) this.itemList.elementAt(selectedIndex)).stage != 4) {
                            s = s.substring(s.indexOf(' ') + 1);
                        }
                    }

                    // The entry is marked closed only while the account has pending entries; the
                    // count is asked again afterwards so the notice clears once none are left.
                    if (this.currentAccount.countPending() > 0) {
                        TextMessage selectedItem = (TextMessage) this.itemList.elementAt(selectedIndex);
                        selectedItem.closed = true;
                    }
                    if (this.currentAccount.countPending() == 0) {
                        Screen.clearPending(1, this.currentAccount, true);
                    }
                    FormScreen form = this.getForm(374, false);

                    form.addStringItem(null, s);
                    form.addCommand(104, 2, 3);
                    // Stage 4 service entries add commands 113 and 114 with cases 5 and 6; other
                    // service entries get only the return command, while other accounts also get
                    // 107, which composes.
                    if (service) {
                        if (((TextMessage) this.itemList.elementAt(selectedIndex)).stage == 4) {
                            form.addCommand(113, 4, 5);
                            form.addCommand(114, 4, 6);
                        }
                    } else {
                        form.addCommand(107, 4, 4);
                    }
                    form.activate();
                    break;
                }
            }
            break;
        }
    }

    @Override
    protected final void onAfter(Screen screen)
    {
        // When folderList comes up for a non-service account, every entry is marked closed if any
        // are pending, then the pending notice is cleared once the count is zero. The while only
        // gives the breaks a target.
        boolean onList = screen == this.folderList;
        while (onList) {
            if (this.currentAccount.toAddressString().equals("wv:service@provider.example")) {
                break;
            }
            if (this.currentAccount.countPending() > 0) {
                for (int i = 0; i < this.itemList.size(); ++i) {
                    final TextMessage item = (TextMessage) this.itemList.elementAt(i);
                    item.closed = true;
                }
            }
            if (this.currentAccount.countPending() == 0) {
                Screen.clearPending(1, this.currentAccount, true);
            }
            break;
        }
    }
}
