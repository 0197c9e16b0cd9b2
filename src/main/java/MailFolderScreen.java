import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

/**
 * Shows one account's folder list and builds the refresh and detail requests sent through the
 * session outbox.
 */
public final class MailFolderScreen extends WvProtocolHandler {
    private NameElement currentAccount;
    private NameElement pendingAccount;
    private Vector itemList;
    private TextMessage refreshTask;
    private ListForm folderList;
    private Screen parentScreen;
    private Screen activeScreen;
    private int mode = 0;

    public final void enterAccount(NameElement account, Screen screen) {
        // The while loop runs at most once; the list is rebuilt only when a different account is
        // entered.
        boolean b = account != this.currentAccount;
        while (b) {
            this.currentAccount = account;
            this.itemList = this.currentAccount.getEntries();
            this.folderList = this.getList(null, 0, 3, true);
            // The service account gets only command 104, with its own action id 7.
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
        this.pendingAccount = this.currentAccount;
        this.folderList.activate();
    }

    public final void showAccountScreen(NameElement pending, Screen screen) {
        this.pendingAccount = pending;
        this.parentScreen = screen;
        this.activeScreen = this.parentScreen;
        this.startRefresh();
    }

    private void startRefresh() {
        this.refreshTask = new TextMessage();
        this.refreshTask.addRecipient(this.pendingAccount);
        this.refreshTask.closed = true;
        WvProtocolHandler.instance = this;
        // The refresh item is scheduled before it is sent; commands 100010 and 100011 continue the
        // flow.
        this.refreshTask.handleAction(100000);
    }

    public final int getCount(int i) {
        int i1 = 0;
        switch (i) {
            case 0:
                i1 = this.currentAccount.getEntries().size();
                break;
            default:
                break;
        }
        return i1;
    }

    public final String getText(int i, int n) {
        String s = null;
        switch (i) {
            case 0:
                s = ((TextMessage) this.currentAccount.getEntries().elementAt(n)).getText();
                if (this.currentAccount.toAddressString().equals("wv:service@provider.example")) {
                    // Service account labels carry space-separated prefixes. One is removed for
                    // type 4 and two otherwise; a label without a space is left whole.
                    s = s.substring(s.indexOf(32) + 1);
                    if (((TextMessage) this.currentAccount.getEntries().elementAt(n)).stage != 4) {
                        s = s.substring(s.indexOf(32) + 1);
                    }
                }
                break;
            default:
                break;
        }
        return s;
    }

    public final Image imageFor(int i, int n) {
        Image image = null;
        switch (i) {
            case 0:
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
                            if (((TextMessage) this.currentAccount.getEntries().elementAt(n)).dirty) {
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

    public final void onEvent(int i, Result item, Vector vector) {
        // Holds -1 when the first changed element is not in itemList.
        int i1 = -1;
        if (this.itemList != null && vector.size() > 0) {
            i1 = this.itemList.indexOf(vector.firstElement());
        }
        switch (i) {
            case 8:
                if (this.currentAccount != null && vector.indexOf(this.currentAccount) >= 0 && this.activeScreen == this.folderList) {
                    NameElement account;
                    // Inserts a status line at the top only when the text flag disagrees with
                    // isEnabled.
                    if (this.currentAccount.hasTrueText() != (account = this.currentAccount).isEnabled) {
                        TextMessage statusItem = new TextMessage();
                        String text = Client.getString(
                                        (account = this.currentAccount).isEnabled ? 226 : 227,
                                        this.currentAccount.getName());

                        statusItem.setText(text);
                        statusItem.closed = true;
                        this.currentAccount.getEntries().insertElementAt(statusItem, 0);
                        this.folderList.setItem(0);
                    }
                }
                return;
            case 12:
            case 14:
                if (i1 != -1) {
                    this.folderList.setItem(i1);
                }
                return;
            case 13:
                if (vector.size() > 0) {
                    TextMessage folderItem = (TextMessage) vector.firstElement();
                    NameElement account = (NameElement) (folderItem.lastPart);
                    if (Screen.getCurrent() == this.folderList
                            && account == this.currentAccount
                            && !this.currentAccount.toAddressString().equals("wv:service@provider.example")) {
                        ((TextMessage) this.itemList.elementAt(0)).closed = true;
                    } else if ((notifyFlags & 4) != 0) {
                        final int count = account.countPending();
                        // Chooses the singular text when the count is 1 and the plural text
                        // otherwise.
                        int text = (count != 1) ? 1002 : 1001;
                        final String s = Client.getString(text, account.getName(), Integer.toString(count));
                        Screen.setPending(1, s, account);
                    }
                    if ((alertFlags & 4) != 0) {
                        playAlert(AlertType.INFO);
                    }
                }
                break;
            case 31:
                break;
            default:
                return;
        }
        // Only events 13 and 31 reach here; other cases return early.
        if (i1 != -1) {
            this.folderList.insertItem(i1);
        }
    }

    public final void onCommand(int command, Screen current) {
        switch (command) {
            case 1:
                this.parentScreen.activate();
                this.parentScreen = null;
                this.activeScreen = null;
                break;
            case 3:
                this.folderList.syncItems();
                this.folderList.activate();
                break;
            case 4:
                this.startRefresh();
                break;
            case 6:
                this.mode = 2;
                this.startRefresh();
                break;
            case 5:
                this.mode = 1;
                this.startRefresh();
                break;
            case 7:
                ((ListForm) this.parentScreen).syncItems();
                this.parentScreen.activate();
                this.parentScreen = null;
                this.activeScreen = null;
                break;
            case 100010:
                this.refreshTask.handleAction(100001);
                this.activeScreen.activate();
                break;
            case 100011:
            {
                try {
                    // Proceeds only when schedule reports success; an IllegalStateException from
                    // this step is ignored.
                    if (this.refreshTask.handleAction(100002)) {
                        this.refreshTask.dirty = false;
                        boolean b = pendingAccount.toAddressString().equals("wv:service@provider.example");
                        // The prefix comes from the service account's own list, when the refresh
                        // was started there.
                        if (b == true && this.activeScreen == this.folderList) {
                            ListForm form = this.folderList;

                            int index = form.list.getSelectedIndex();
                            String s = ((TextMessage) this.currentAccount.getEntries().elementAt(index)).getText();
                            // Keeps the selected label's prefix up to and including the first
                            // space, then appends the mode and the original label.
                            String s1 = s.substring(0, s.indexOf(32) + 1);
                            this.refreshTask.setText(s1.concat(String.valueOf(this.mode)).concat(" ").concat(this.refreshTask.getText()));
                        }
                        try {
                            getHandler().messaging.sendMessage(this.refreshTask);
                            // After a refresh started from the parent screen, the list of the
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
            case -2147483648:
            {
                DataManager session = getHandler();
                session.transactions.stopTimer();
                boolean b = current == this.folderList;
                boolean b1 = this.itemList.size() > 0;

                // Runs at most once, and only when the current screen is this list and the list is
                // not empty.
                while (b && b1) {
                    int selectedIndex;
                    selectedIndex = ((ListForm) current).list.getSelectedIndex();
                    String s = ((TextMessage) this.currentAccount.getEntries().elementAt(selectedIndex)).getText();

                    boolean b2 = this.currentAccount.toAddressString().equals("wv:service@provider.example");
                    if (b2 == true) {
                        s = s.substring(s.indexOf(32) + 1);
                        if (((TextMessage) this.itemList.elementAt(selectedIndex)).stage != 4) {
                            s = s.substring(s.indexOf(32) + 1);
                        }
                    }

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
                    // b1 is reused, so the loop condition never sees this value because of the
                    // break below.
                    b1 = this.currentAccount.toAddressString().equals("wv:service@provider.example");
                    if (b1) {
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
        boolean b = screen == this.folderList;
        // The loop is only used for early exit; service accounts skip marking items and opening
        // the account.
        while (b) {
            final boolean equals;
            if ((equals = this.currentAccount.toAddressString().equals("wv:service@provider.example")) == true) {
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
