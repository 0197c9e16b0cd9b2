/**
 * Holds one coded item's text, description, enabled and visible flags and level; EntryList sets
 * the fields directly through package access, and the getters only read them.
 */
public final class Entry {
	protected int code;
	protected String text;
	protected String description;
	protected boolean enabled;
	protected boolean visible;
	protected int level;
	private final EntryList owner;
   
   public final boolean isEnabled()
   {
      return this.enabled;
   }
   
    public final int getCode() {
        return code;
    }
   
   public final String getText()
   {
      return this.text;
   }
   
     public final String getDescription() {
        return description;
    }
     
     public final int getLevel() {
        return level;
    }
   
   public final boolean isVisible()
   {
      return this.visible;
   }
   
   public Entry(final EntryList owner) {
      this.owner = owner;
      this.text = "";
      this.description = "";
      this.enabled = false;
      this.visible = false;
      // Starts disabled and hidden with empty strings and level 255, the same level EntryList.put
      // gives entries it adds.
      this.level = 255;
   }
}
