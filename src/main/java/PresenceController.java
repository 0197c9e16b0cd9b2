import java.io.IOException;
import java.util.Vector;

/**
 * A controller that manages the presence service configuration
 *
 */
public final class PresenceController extends WvProtocolHandler
{
    /**
     * List order: onCommand maps the selected list index through this array, and getCount and
     * getText read it, so reordering changes the menu.
     */
    private final int[] menuIds={
        203,
        251,
        328
    };
    private Vector entries;     //store entries for this service
    private EntryList entryList;

    private FormScreen form;
    private ListForm listForm;

    /** Loads the presence entries, reading the configuration file if they are unavailable */
    public final void load()
    {
        // Every entry added from the configuration file gets this empty string as its text.
        String none="";
        try
        {
            UserRecord record=getHandler().getSettings();
            entryList=record.entryList;

            // Group 2 holds the presence entries; a WvException from either call falls back to
            // reading the configuration file.
            entries=entryList.getGroupEntries(2);//get presence list
        }
        catch (WvException e)
        {
            try
            {
                //open and parse the properties file
                ResourceTable table=new ResourceTable("/PresenceMgr.cfg");

                //add presence services to list
                int key=0x00000f0;
                try
                {
                    while (true)
                    {
                        int code=table.getInt(ResourceTable.makeKey(key,1));
                        String value=table.getString(ResourceTable.makeKey(key,2));
                        entryList.add(code,none,true,255,value,false);
                        key++;
                    }
                }
                catch (Exception f){}
            }
            catch (IOException f){}
        }
        finally
        {
            // Runs on success and failure alike, so load leaves neither field set; showMenu reads
            // the settings again.
            entryList=null;//release entry list
            entries=null;
        }
    }

    /** Displays the content management menu */
    public final void showMenu()
    {
        UserRecord record=getHandler().getSettings();
        entryList=record.entryList;

        // The third argument of each addCommand is the id later passed to onCommand: 10 opens the
        // selected item and 1 closes the list.
        ListForm list=getList(310,0,3,false);
        list.addCommand(103,4,10);
        list.addCommand(104,2,1);

        // Kept so onCommand(2) and onEvent can return to this list.
        listForm=list;
        list.activate();
    }

    /**
     * Handle the name form
     * @param id 0=form 1=ok 2=cancel
     */
    private void handleNameForm(int id)
    {
        // Read on every call so a save compares against the stored value; a null value and a
        // WvException both count as an empty name.
        String name=null;//original name value
        try
            {name=entryList.getText(1);}
        catch (WvException e)
            {}
        if (name==null) name="";
        
        String text;
        switch (id)
        {
            case 0:
                FormScreen form=getForm(315,false);

                //create a new text field and assign the new value
                form.addTextField(0,name,50);
                form.addCommand(102,4,20);
                form.addCommand(104,2,2);

                //store reference
                this.form=form;
                
                //refresh screen at the end
                form.activate();
                break;

            case 1:
                text=this.form.getItemValue(0,32);
                // Only a changed name is sent; an unchanged save just returns to the list.
                if (!name.equals(text))
                {
                    try
                    {
                        // The list sent carries only key 1, not the whole settings.
                        EntryList list=new EntryList();//create a clean list
                        list.put(1,text,true);//add changes

                        // Event 24 is the one onEvent watches: a 200 result then returns to the
                        // list.
                        postForm(24,21,Client.getString(324,text));

                        //apply changes
                        this.getHandler().sendEntryList(list);
                    }
                    catch (Throwable e)
                    {
                        //show an error to the user
                        showError(e);
                    }
                }
                else
                {
                    onCommand(2,this.form);
                }
                break;

            case 2:
                // The alert shows only when restoreScreen returns true.
                if (restoreScreen(this.form)) //no need to display if unchanged
                {
                    FormScreen alert=getForm(315,false);
                    alert.addTextResource(0,325);
                    alert.addCommand(102,4,2);
                    alert.activate();
                }
                break;

            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     *
     * @param id 0=edit form 1=OK 2=Cancel
     */
    private void handleServiceList(int id)
    {
        String text;
        FormScreen form;

        switch (id)
        {
            case 0:
                try
                {
                    //get entries from the handler
                    entries=entryList.getGroupEntries(2);
                    form=getForm(251,false);
                    // Each entry adds two items, a choice at count*2 and a text field at
                    // count*2+1; case 1 reads them back by that layout.
                    for (int count=0;count<entries.size();count++)
                    {
                        Entry entry=(Entry)entries.elementAt(count);
                        form.addChoiceGroup(entry.getDescription(),entry.isVisible());
                        form.addTextField(0,entry.getText(),50);
                    }

                    form.addCommand(102,4,30);//save
                    form.addCommand(104,2,2);//cancel

                    this.form=form;//store reference
                    form.activate();
                }
                catch (Throwable e)
                    { showError(e);}
                break;

            case 1:
                try
                {
                    EntryList list=new EntryList();//create a new list
                    boolean change=false;//track status
                    for (int count=0;count<entries.size();count++)//iterate existing entries
                    {
                        Entry entry=(Entry)entries.elementAt(count);
                        text=this.form.getItemValue(count*2+1,32);//get text associated with choice

                        //check if anything has changed
                        if (entry.isVisible()!=this.form.isChoiceSelected(count*2,0)
                            || (!text.equals(entry.getText())))
                            change=true;//mark as changed

                        // Every entry is copied, changed or not, keeping its code, enabled flag,
                        // level and description; only text and visibility come from the form.
                        list.add(entry.getCode(),text,entry.isEnabled(),entry.getLevel(),entry.getDescription(),
                                      this.form.isChoiceSelected(count*2,0));
                    }

                    if (change)
                    {
                        sendStatus(24,31,326);
                        // Replaced before sending, so a later cancel summary lists the new values.
                        entries=list.getGroupEntries(2);//get services
                        getHandler().sendEntryList(list);//apply the changes
                    }
                    else onCommand(2,this.form);

                }
                catch (Throwable e)
                    { showError(e);}
                break;

            case 2:
                //display alert window
                if (restoreScreen(this.form))
                {
                    // The summary lists one description per line for each entry whose text is not
                    // empty.
                    String services="";
                    
                    //read previous values from entries
                    for (int count=0;count<entries.size();count++)
                    {
                        Entry entry=(Entry)entries.elementAt(count);
                            if (entry.getText()!=null && entry.getText().length()>0)
                            {
                                services+=entry.getDescription();
                                services+="\n";
                            }
                    }
                    FormScreen alert=getForm(251,false);
                    alert.addTextByKey(327,services);
                    alert.addCommand(102,4,2);
                    alert.activate();
                }
                break;

            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     *
     * @param id 0=form 1=ok 2=cancel
     */
    private void handlePresenceForm(int id)
    {
        // An unset or unreadable value counts as an empty string, so comparing against it never
        // fails on null.
        String originalText=null;
        try
            {originalText=entryList.getText(3);}
        catch (WvException e)
            {}
        if (originalText==null) originalText="";

        FormScreen form;
        String text;
        switch (id)
        {
            case 0:
                form=getForm(332,false);
                form.addTextField(329,originalText,50);//create text field

                form.addCommand(102,4,40);//save
                form.addCommand(104,2,2);//cancel

                this.form=form;//store reference
                form.activate();
                break;

            case 1:
                text=this.form.getItemValue(0,32);
                // Only changed text is sent, and the list carries only key 3; an unchanged save
                // returns to the list.
                if (!originalText.equals(text))
                {
                    //construct new entry list
                    try
                    {
                        EntryList list=new EntryList();//create a new list

                        list.put(3,text,true);//add new text

                        postForm(24,41,Client.getString(330,text));

                        getHandler().sendEntryList(list);//apply changes
                    }
                    catch (Throwable e)
                        { showError(e);}
                }
                else onCommand(2,this.form);
                break;

            case 2:
                if (restoreScreen(this.form))
                {
                    FormScreen alert=getForm(332,false);
                    alert.addTextResource(0,331);
                    alert.addCommand(102,4,2);
                    alert.activate();
                }
                break;

            default:
                throw new IllegalArgumentException();
        }
    }

    public final void onCommand(int id,Screen screen)
    {
        // Integer.MIN_VALUE is handled as a list click.
        if (id==Integer.MIN_VALUE) id=10;
        ListForm list;
        
        switch (id)
        {
            case 10://list click
                list=(ListForm)screen;
                // The selected index must fall within menuIds or the lookup throws; the menu id
                // picks the form to open.
                switch (menuIds[list.list.getSelectedIndex()])
                {
                    case 203:
                    handleNameForm(0);break;

                    case 251:
                    handleServiceList(0);break;

                    case 328:
                    handlePresenceForm(0);
                }
                break;

            // Closing drops the list and the settings, then tells the listener.
            case 1://list close
                this.listForm=null;
                this.entryList=null;
                notifyListener();
                break;

            case 20://name form save
                handleNameForm(1);
                break;

            case 21://name form cancel
                handleNameForm(2);
                break;


            case 30://services form save
                handleServiceList(1);
                break;

            case 31://services form cancel
                handleServiceList(2);
                break;
            
            case 40://presence form save
                handlePresenceForm(1);
                break;
                
            case 41://presence form cancel
                handlePresenceForm(2);
                break;
            
            // Returns to the list and drops form state; reached after an unchanged save or from
            // onEvent, and it needs listForm to be set.
            case 2:
                this.entries=null;
                this.form=null;
                listForm.activate();//show list
        }
    }

    /**
     * A saved change (event 24) closes its form: the list shows again
     */
    public final void onEvent(int event,Result result,Vector changed)
    {
        // Passes a null screen; case 2 does not read it.
        if (event==24 && result.code==200 && listForm!=null) onCommand(2,null);
    }

    /**
     *
     * @param group 0 = main menu
     */
    public final int getCount(int group)
    {
        // Only group 0 has items; every other group reports zero.
        int count=0;
        switch (group)
        {
            case 0:
                return menuIds.length;
        }
        return count;
    }

    public final String getText(int group,int index)
    {
        switch (group)
        {
            case 0:
                // Index must be within menuIds; any group other than 0 gives null.
                return Client.getString(menuIds[index]);
        }
        return null;
    }
}
