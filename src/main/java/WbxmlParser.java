import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * Builds a tree of ResourceTable nodes from parse callbacks: elements is a stack of nodes, tags
 * holds the tag at each depth, and contexts with levels form a stack of token tables with the
 * depth each was pushed at. A null context marks an opaque block in which most callbacks do
 * nothing.
 */
final class WbxmlParser
{
    ResourceTable stringTable;               //Access to string table
    ResourceTable attrTable;                  //Access to attribute table
    ResourceTable extensionTable;             //Access to extension values
    WvTokenTable tokenTable;         //Access to tokens
    ResourceTable[] elements=new ResourceTable[15];         //array of virtual objects
    WbxmlEncoder sink;              //receives the parsed data
    byte[] buffer=null;             //byte buffer
    ParserListener listener;        //the application listening to my events

    private int[] tags=new int[15];     //array of tags
    private int depth=0;            //depth of virtual objects
    /**
     * Must equal the length of tags, levels, contexts and elements; ensureCapacity grows all four
     * together.
     */
    private int capacity=15;        //the capacity of elements array
    private int index=-1;           //current elements pointer
    private int state=0;            //specifies what kind of value to be dispatched
    private int top=0;              //points to top of stack
    private int[] levels=new int[15];   //stack of depth values
    private WvTokenTable[] contexts=new WvTokenTable[15]; //stack of contexts

    private StringBuffer text=new StringBuffer();     //buffer for string data
    private int length=0;           //length of input buffer
    private boolean pending=false;  //the is a pending event

    final void emitTag(byte page,byte token,boolean hasAttributes,boolean hasContent) throws WvException
    {
        // Counted even inside an opaque block so the decrement in endTag stays balanced.
        depth++;//notify parser of new tag
        ensureCapacity(depth);

        if (contexts[top]==null) return;//do nothing if in an opaque block

        pending=hasContent;//set pending state

        try
        {
            // For example, page 1 and token 0x21 give 0x121.
            tags[depth-1]=(page<<8)+token;//store it
            // Sink failures are swallowed here and throughout, so a failing sink never stops
            // parsing.
            if (sink!=null) try{sink.writeTag(tags[depth-1],hasAttributes,hasContent);}
            catch (Exception e){};

            // Must follow the store above, because dispatchValue reads tags[depth-1].
            dispatchValue();
        }
        catch (NoSuchElementException e)
            { throw new WvException(2106,e,false);}
    }

    final void emitStart()
    {
        depth++;
        ensureCapacity(depth);
        if (contexts[top]==null) return;//do nothing if in an opaque block
        // Tag 0 marks this level; the null context pushed below makes everything nested opaque
        // until endTag at the same depth pops it.
        tags[depth-1]=0;

        //other housekeeping
        top++;
        ensureCapacity(top);
        contexts[top]=null;
        levels[top]=depth;
    }

    final void resetText()
    {
        //reset state and return
        state=0;

        if (contexts[top]==null) return;//do nothing if in an opaque block

        text.setLength(0);//reset text buffer
    }

    final void emitCode(byte page,byte token)
    {
        if (contexts[top]==null) return;//do nothing if in an opaque block

        // The mask stops sign extension: page 1 with token byte 0x85 gives 0x185, not a negative
        // code.
        int code=(page<<8)|(token&0xff);//construct integer from two codebytes

        // A clear high bit starts an attribute; a set high bit is a value token and is used only
        // while state is nonzero.
        if ((token&0x80)==0)//we are dealing with an attribute start
        {
            // Attribute starts are looked up under 0x30000 and then 0x20000, value tokens under
            // 0x10000; code 0x105 becomes 0x30105. If neither key exists, state keeps its value.
            int temp=0x30000|code;//construct a valid code for lookup
            if (attrTable.hasKey(temp))//get its value
            {
                state=attrTable.getInt(temp);//set current state
                text.append(attrTable.getString(ResourceTable.makeKey(temp,2)));//text+=table.getvalue
            }
            else if (attrTable.hasKey(temp=0x20000|code))
                state=temp;

            if (sink!=null) try{sink.writeByte(state);}
            catch (Exception e){};
        }
        else if (state!=0)//we're dealing with a character value
        {
            int temp=0x10000|code;//a valid code
            text.append(attrTable.getString(temp));//text+=table.getValue
            if (sink!=null) try{sink.writeCode(temp);}
            catch (Exception e){};
        }
    }

    final void flushText()
    {
        //flush text buffer if it is not empty
        if (contexts[top]==null || tags[depth-1]==0) return;//do nothing if in an opaque block

        String attrValue=text.toString();

        //write text to sink
        if (sink!=null) try{sink.writeString(attrValue);}
        catch (Exception e){};

        switch (state)
        {
            // Only this state acts: a token table is chosen from the current context by tag and
            // text and pushed at this depth, to be popped by endTag.
            case 0x040000://at start
                //get virtual table for the new value
                ensureCapacity(top+1);
                contexts[top+1]=contexts[top].selectDtd(tags[depth-1],attrValue);
                top++;
                levels[top]=depth;
                break;
        }
    }

    final boolean hasOpaqueContent()
    {
        if (contexts[top]==null) return true;
        switch (tags[depth-1])
        {
            case 13://content
                Content cont=(Content)elements[0].getValue(13);
                return false;
        }
        return true;
    }

    /**
     * Lets WvException and the UTF-8 decoding exception escape without a throws clause.
     */
    @SneakyThrows
    final void emitOpaque(byte[] data,int hint,int length)
    {
        if (contexts[top]==null) return;//do nothing if in an opaque block

        Content content;

        switch (tags[depth-1])
        {
            case 13://content
                try{content=(Content)elements[index].getValue(13);}
                    catch (NoSuchElementException e)
                        {throw new WvException(2106,e,false);}
                String opaqueText=new String(data,0,length,"UTF-8");
                content.appendText(opaqueText.toCharArray(),0,opaqueText.length());
                if (sink!=null) try{sink.startOpaque(length);}
                    catch (Exception e){};
                break;
            default:
                // length is the parameter and this.length the fill level of buffer; data that
                // would overflow the buffer is dropped whole.
                if (this.length+length<=this.buffer.length)
                {
                    System.arraycopy(data,0,this.buffer,this.length,length);
                    this.length+=length;
                }
        }
    }

    @SneakyThrows
    final void emitChars(char[] data,int hint,int length)
    {
        if (contexts[top]==null) return;//do nothing if in an opaque block
        
        // Characters under the content tag go straight to the content; others collect in text
        // until endTag.
        if (tags[depth-1]==13)//content tag
        {
            Content content;
            try
            {
                content=(Content)elements[index].getValue(13);
                content.appendText(data,0,length);
                if (sink!=null) try{sink.writeString(new String(data,0,length));}
                    catch (Exception e){};
            }
            catch (NoSuchElementException e)
                {throw new WvException(2101,e,false);}
        }
        else
            text.append(data,0,length);//append data to current text
    }

    final void endTag() throws WvException
    {
        // Runs outside opaque blocks, and for the end tag that closes the level where the current
        // opaque block began.
        if (contexts[top]!=null || levels[top]==depth)//skip if in an opaque block
        {
            // The pop comes before the checks below, so they see the restored context.
            if (levels[top]==depth) top--;//pop stack if ending tag is the same level as starting tag

            if (isInOpaqueBlock())
            {
                if (tags[depth-1]!=0x00)//ending tag
                {
                    int[] refs=tokenTable.getTokenSet(tags[depth-1]);
                
                    // Compared by identity: getTokenSet must return these very array fields for a
                    // match.
                    if (refs==tokenTable.booleanTokens) emitBoolean();
                    else if (refs==tokenTable.longTokens) emitNumber();
                    else if (refs==tokenTable.textTokens) emitString();
                    else if (refs==tokenTable.stringTokens) emitString();
                    else if (refs==tokenTable.escapedTokens) decodeEscapes();
                    else if (refs==tokenTable.dateTokens) emitDate();
                    else if (refs==tokenTable.customTokens) emitSpecial();
                    else if (index>0) elements[index--]=null;//remove latest item
                }
            }
            else
            {
                switch (tags[depth-1])
                {
                    case 0x21://boolean type
                        emitBoolean();
                        break;
                    case 0x2f://string type
                    case 0x30://string type
                    case 0x35://string type
                    case 0x36://string type
                        emitString();
                        break;

                    case 0:
                    default:
                }
            }

            try
            {
                if (tags[depth-1]!=0)
                {
                    // A tag opened without content writes no end marker; pending then becomes true
                    // so the next end tag writes one.
                    if (pending) {if(sink!=null) sink.writeEnd();}
                    else pending=true;
                }
            }
            catch (Exception io) { /*WbxmlWriter has pending tag*/;}
        }

        // Done even for skipped tags so depth and text stay in step with the stream.
        depth--;//notify parser of end tag
        text.setLength(0);
    }

    final void emitLong(byte type,long value)
    {
        if (contexts[top]==null) return;//do nothing if in an opaque block

        switch (type)
        {
            case 0:
                // Only type 0 is used; the value is cast to an int key, and other types are
                // ignored.
                String temp=extensionTable.getString((int)value);
                text.append(temp);
                break;

            default:
        }
    }

    void reset()
    {
        //reset pointers
        index=0;
        // Before the first reset, index is -1 and contexts[0] is null, so every callback treats
        // the stream as opaque.
        elements[0]=new ResourceTable();
        contexts[0]=tokenTable;
        depth=0;
        state=0;
        top=0;
        levels[0]=0;

        //reset buffers
        text.setLength(0);
        length=0;

        if (sink!=null) try{sink.reset();}
        catch (Exception e){};
    }

    private void dispatchValue()
    {
        // Each new tag starts with empty text and an empty byte buffer.
        text.setLength(0);//reset text buffer
        length=0;//reset buffer pointers

        if (isInOpaqueBlock() && tags[depth-1]!=0x00)
        {
            //check if a token for the current tag exists
            int[] refs=tokenTable.getTokenSet(tags[depth-1]);

            if (refs!=tokenTable.booleanTokens &&
                refs!=tokenTable.longTokens &&
                refs!=tokenTable.textTokens &&
                refs!=tokenTable.customTokens &&
                refs!=tokenTable.escapedTokens &&
                refs!=tokenTable.stringTokens &&
                refs!=tokenTable.dateTokens)
            {
                // The tag is recorded in the current node under key 0xff00 instead of opening a
                // child; emitSpecial reads it back as 65280.
                if (tokenTable.isTrcToken(tags[depth-1]))
                    elements[index].put(0xff00,(long)tags[depth-1]);
                else
                    if (depth>1)
                    {
                        int parentTag=tags[depth-2];
                        int tag=tags[depth-1];
                        // hasToken decides whether repeated children of this tag collect in a
                        // Vector.
                        pushContext(tag,tokenTable.hasToken(parentTag,tag));
                    }
                    else pushContext(tags[depth-1],false);
            }
        }
    }

    private void ensureCapacity(int position)
    {
        if (position<capacity) return;
        // Doubles, or grows to position+1 if that is larger: capacity 15 and position 15 give 30.
        int newCapacity=Math.max(capacity*2,position+1);
        tags=Arrays.copyOf(tags,newCapacity);
        levels=Arrays.copyOf(levels,newCapacity);
        contexts=Arrays.copyOf(contexts,newCapacity);
        elements=Arrays.copyOf(elements,newCapacity);
        capacity=newCapacity;
    }

    private void pushContext(int tag,boolean vectorValue)
    {
        // Needed because the pushes below write elements[index+1].
        ensureCapacity(index+1);
        if (vectorValue)
        {
            Vector children=null;
            // The first child creates the Vector and later ones append to it; an existing value
            // under this key must be a Vector.
            if (!elements[index].hasKey(tag))
            {
                children=new Vector();
                //add new child to parent
                elements[index].put(tag,children);
            }
            else children=(Vector)elements[index].getValue(tag);
            elements[++index]=new ResourceTable();//create virtual object

            children.addElement(elements[index]);//add to vector
        }
        else
        {
            //create a new virtual node
            elements[++index]=new ResourceTable();
            // A second child with the same tag replaces the first.
            elements[index-1].put(tag,elements[index]);//add new child to parent
        }
    }

    private boolean isInOpaqueBlock()
    {
        // True only below a fourth-level tag of 0x33.
        if (depth>4 && tags[3]==0x33) return true;
        return false;
    }

    private static int unsigned(byte signed)
    {
        // For example -1 becomes 255 and 127 stays 127.
        return (signed+256)%256;
    }

    private void emitString()
    {
        String stringValue=text.toString();
        int tag=tags[depth-1];
        ResourceTable virtualObject;
        // A repeated tag appends when the stored value is a Vector and otherwise overwrites it.
        if ((virtualObject=(ResourceTable)elements[index]).hasKey(tags[depth-1]))//check if duplicate occurance
        {
            Object obj;
            if ((obj=virtualObject.getValue(tags[depth-1])) instanceof Vector)
                ((Vector)obj).addElement(stringValue);//add in vector
            else
                //replace existing value
                elements[index].put(tags[depth-1],stringValue);
        }
        else
        {
            int parentTag=tags[depth-2];
            // A first value becomes a one-element Vector only inside the opaque block, and only
            // when the token table marks the tag repeatable under its parent.
            if (!isInOpaqueBlock() || !tokenTable.hasToken(parentTag,tag))
                elements[index].put(tags[depth-1],stringValue);
            else
            {
                Vector vector=new Vector();
                //add new vector to parent
                elements[index].put(tag,vector);
                vector.addElement(stringValue);//add string as first entry
            }
        }

        if (sink!=null) try{sink.writeString(stringValue);}
        catch (Exception e){};
    }

    private void decodeEscapes()
    {
        // Each '%' must be followed by two hex digits, or charAt or parseInt throws; "a%41b"
        // becomes "aAb".
        char[] str=new char[2];
        if (text.length()>0)
        {
            char escape=0;
            for (int i=0;i<text.length();i++)
                if (text.charAt(i)=='%')
                {
                    str[0]=text.charAt(i+1);//get char after
                    str[1]=text.charAt(i+2);//get char 2 steps after
                    escape=(char)Integer.parseInt(new String(str),16);//convert to a hex escape
                    text.delete(i,i+3);//remove 3 chars
                    text.insert(i,escape);//insert decoded char
                }
        }
        emitString();
    }

    private void emitNumber() throws WvException
    {
        long value=0;
        int tag=tags[depth-1];
        try
        {
            if (length>0)
                for (int i=0;i<length;i++) value=(value<<8)+unsigned(buffer[i]);
            else if (text.length()>0)
                value=Long.parseLong(text.toString());
            else
                return;
            elements[index].put(tag,value);//store value
            if (sink!=null) try{sink.writeLong(value);}
            catch (Exception e){};
        }
        catch (NumberFormatException e)
            { throw new WvException(2111,e,false);}
    }

    private void emitDate()
    {
        TimeZone tz=TimeZone.getDefault();
        // Starts at the current time, so the milliseconds are never set from the input.
        Calendar calendar=Calendar.getInstance();
        int tag=tags[depth-1];

        if (length>0)
        {
            long temp;

            temp=0;

            // Packed layout after skipping the top two bits: year 12 bits, month 4, day 5, hour 5,
            // minute 6, second 6, over buffer[0] to buffer[4].
            temp+=unsigned(buffer[0]);
            temp=temp<<8;
            temp+=unsigned(buffer[1]);

            //0000 0000 0011 1111 1111 1111
            int value1=0x00003fff&(int)temp;

            int year=(value1>>2)&0x00000fff;

            calendar.set(Calendar.YEAR,year);//assign year

            //0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0000 0011
            int value3=value1&0x00000003;

            temp=(value3<<8)+unsigned(buffer[2]);

            int month=(int)(temp>>6)&0x0000000f;

            // Month is packed 1-based; Calendar counts from zero.
            calendar.set(Calendar.MONTH,--month);

            int temp1=(int)temp&0x0000003f;

            //0000 0000 0000 0000 0000 0000 0001 1111
            int day=(int)(temp1>>1)&0x0000001f;

            calendar.set(Calendar.DAY_OF_MONTH,day);

            //0000 0000 0000 0000 0000 0000 0000 0001
            int temp2=temp1&0x00000001;

            temp=(temp2<<8)+unsigned(buffer[3]);

            //0000 0000 0000 0000 0000 0001 1111 0000
            int hour=(int)(temp>>4)&0x0000001f;

            calendar.set(Calendar.HOUR_OF_DAY,hour);

            //0000 0000 0000 0000 0000 0000 0000 1111
            int temp3=(int)temp&0x0000000f;

            temp=(temp3<<8)+unsigned(buffer[4]);

            int minute=(int)(temp>>6)&0x0000003f;

            calendar.set(Calendar.MINUTE,minute);

            //0000 0000 0000 0000 0000 0000 0000 0000 0011 1111
            int second=((int)temp&0x0000003f)&0x0000003f;

            calendar.set(Calendar.SECOND,second);

            calendar.setTimeZone(tz);
            elements[index].put(tag,calendar);
        }
        else
        {
            String value=text.toString();

            // Text form: four-digit year, two-digit month and day, then an optional 'T', two-digit
            // hour, optional minute and optional second.
            calendar.set(Calendar.YEAR,Integer.parseInt(value.substring(0,4)));

            //Calendar month starts from zero, therefore subtract by one
            calendar.set(Calendar.MONTH,Integer.parseInt(value.substring(4,6))-1);

            calendar.set(Calendar.DAY_OF_MONTH,Integer.parseInt(value.substring(6,8)));

            int beginHours=0;
            if ((beginHours=value.indexOf('T'))>=0)
                beginHours+=1;
            else
                beginHours=8;

            int hour=Integer.parseInt(value.substring(beginHours,beginHours+=2));
            // With 'Z' the hour is moved by the default zone's raw offset in whole hours (7200000
            // ms gives +2) and daylight saving is ignored; without 'Z' the value is read as GMT.
            if (value.indexOf('Z')>=0)
            {
                //add time zone offset in hours
                hour+=tz.getRawOffset()/3600000;
                calendar.setTimeZone(tz);
            }
            else
                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

            calendar.set(Calendar.HOUR_OF_DAY,hour);
            int minute=0;
            int second=0;
            if (beginHours<value.length())
            {
                minute=Integer.parseInt(value.substring(beginHours,beginHours+=2));
                if (beginHours<value.length())
                    second=Integer.parseInt(value.substring(beginHours,beginHours+=2));
            }
            calendar.set(Calendar.MINUTE,minute);
            calendar.set(Calendar.SECOND,second);
        }
        elements[index].put(tag,calendar);//store value
        if (sink!=null) try{sink.writeDate(calendar);}
        catch (Exception e){};
    }

    private void emitBoolean()
    {
        int tag=tags[depth-1];
        boolean value=false;
        if (text.length()>0)
        {
            // Only a leading 't' or 'T' means true; empty text stores nothing.
            if (text.charAt(0)=='t' || text.charAt(0)=='T')
                value=true;
            else
                value=false;
            if (sink!=null) try{sink.writeBoolean(value);}
            catch (Exception e){};
            elements[index].put(tag,value);//store value
        }
    }

    private void emitSpecial() throws WvException
    {
        Content content=null;

        switch (tags[depth-1])
        {
            // The value must equal "none" ignoring case, otherwise a WvException is thrown.
            case 14:
                emitString();
                String value=elements[index].getString(14);
                if (!value.toLowerCase().equals("none")) throw new WvException(2102,null,false);
                break;

            case 15:
                emitNumber();
                // Reuses the root content, or creates a text/plain one unless root key 65280 holds
                // 1545; its text is then cleared.
                if (elements[0].hasKey(13))
                    content=(Content)elements[0].getValue(13);
                else if (elements[0].getInt(65280)!=1545)
                {
                    content=Content.create("text/plain");
                    elements[0].put(13,content);
                }
                if (content!=null)
                {
                    elements[index].getLong(15);
                    content.clearText();
                }
                break;

            case 16:
                emitString();
                // The tag's text goes to Content.create and replaces root key 13, unless root key
                // 65280 holds 1545.
                if (elements[0].getInt(65280)!=1545)
                {
                    Content temp=Content.create(text.toString());
                    elements[0].put(13,temp);
                }

                break;

            case 36:
                // Under parent 1313 or 1320 the value is a boolean; elsewhere it is a string.
                int tag=tags[depth-2];
                switch (tag)
                {
                    case 1313:
                    case 1320:
                        emitBoolean();
                        return;
                }
                emitString();
                break;

            case 61:
                // Under parent 37 the value is a boolean only when key 30 of the same node reads
                // "Default".
                if (tags[depth-2]==37)
                {
                    String statusData=elements[index].getString(30);
                    if (statusData.equals("Default"))
                        emitBoolean();
                    else
                        emitString();//forward other values
                }
                else
                    emitString();
                    
                break;

            case 0:
            default:
        }
    }
}
