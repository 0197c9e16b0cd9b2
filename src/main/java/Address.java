import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The Address class represents an address of the form
 * wv:primary/secondary@domain. All three parts are optional
 * depending on the address type. Messages and a mode
 * are also stored here.
 */
public abstract class Address implements Persistable {
    final private static char[] forbiddenChars = {'/', '@', ' ', '\t'};
    protected String primary = null, domain = null, secondary = null;
	private static String defaultDomain = null;
	// messages (TextMessage) tracked for this address
	private Vector entries = null;
	protected int mode;

    /**
     * Abstract method that returns the single character denoting this
     * address' type; 'u' and 'r' are treated specially when validating.
     * @return the type
     */
	public abstract char getType();

    /**
     * Validate an address component against a set of flag restrictions
     * @param s the component
     * @param fAllowed whether or not the component is allowed
     * @param fMandatory whether or not the component is mandatory
     * @param errIfAllowed the error to throw if the field is present and not allowed
     * @param errIfNotPresent the error to throw if the field is not present and should be
     * @param allowPlus whether or not to allow a leading '+' followed by digits
     */
    private static String checkField(String s, boolean fAllowed,
        boolean fMandatory, int errIfAllowed, int errIfNotPresent, boolean allowPlus) {
    	try {
		if (s != null) {
			// Blank or whitespace-only input is treated the same as null, so an empty component is
			// stored as null.
			s = s.trim();
			if (s.length() == 0) { s = null; }
		}
		
		if (!fAllowed) {
			if (s != null) {
				// errIfAllowed is only used when the field is not allowed; callers that always
				// allow the field pass -1.
				throw new WvException(errIfAllowed);
			}
		}
		else {
			if (fMandatory) {
				if (s == null) { throw new WvException(errIfNotPresent); }
			}
		}
		if (s != null) {
			for (int i = 0; i < forbiddenChars.length; ++i) {
				if (s.indexOf(forbiddenChars[i]) != -1) {
					// These characters delimit the address parts, so any of them inside a
					// component would break parsing of toAddressString.
					throw new WvException(3008);
				}
			}
			int pos = s.indexOf('+');
			if (allowPlus) {
				// A leading '+' must be followed only by digits, e.g. "+12345" passes while "+12a"
				// throws 3006; a lone "+" passes because the digit loop is empty.
				if (pos == 0) {
					for (int i = 1; i < s.length(); ++i) {
						if (!Character.isDigit(s.charAt(i)))
							throw new WvException(3006);
					}
				}
				else if (pos > 0) {
					throw new WvException(3005);
				}
			}
			else {
				if (pos != -1) {
					throw new WvException(3009);
				}
			}
		}
		return s;
    	} catch (Throwable thrown) {
    		// Any failure, including WvException, is rethrown unchanged without being declared.
    		throw rethrow(thrown);
    	}
    }
    
    /**
     * Set the primary part of the address
     * @param s the part
     */
    public final void setPrimary(String s) {
        // The primary part is mandatory only for 'u' addresses.
        primary = checkField(s, true, (getType() == 'u'), -1, 
                              3011, true);
    }

	public final String getPrimary() { return primary; }

	/**
	 * Set the domain part of the address 
	 */
    public final void setDomain(String s) {
        domain = checkField(s, true, false, -1, -1, false);
    }
	
	public final String getDomain() { return domain; }

	/**
	 * Set the secondary part of the address; it is only allowed, and then
	 * required, for 'r' addresses.
	 */
    public final void setSecondary(String s) {
        secondary = checkField(s, getType() == 'r', getType() == 'r', 
                                3000, 3028, false);
    }
	
	public final String getSecondary() { return secondary; }

	/**
	 * The default domain is static, so it is shared by every Address instance.
	 */
	public final void saveDefaultDomain() { defaultDomain = domain; }

	public static String getDefaultDomain() { return defaultDomain; }

    /**
     * Parse an address from an address string
     */
    public final void parse(String s) {
        int next_slash = -1;
        int next_at = -1;

        String new_primary = null, new_domain = null, new_secondary = null;

        // skip wv: prefix
        int i = 0;
        // Only a "wv:" at the start of the string is skipped.
        if ((i = s.toLowerCase().indexOf("wv:")) == 0) {
            i = 3;
        } else {
            i = 0;
        }

        if ((next_slash = s.indexOf('/', i)) != -1) {
            if (next_slash != i) {
            	new_primary = s.substring(i, next_slash);
            }
            i = next_slash + 1;
        }

        // The '@' search starts after the slash, so the text between them becomes the secondary
        // part.
        if ((next_at = s.indexOf('@', i)) != -1) {
            if (next_at != i) {
                if (next_slash != -1) { 
                	new_secondary = s.substring(i, next_at); 
                } else { 
                	new_primary = s.substring(i, next_at); 
                }                    
            }
            i = next_at + 1;
        }

        int str_len = s.length();

        // Text after the last delimiter goes to the domain after '@', to secondary after only a
        // slash, and otherwise to primary; e.g. "wv:bob/room@x" gives primary "bob", secondary
        // "room", domain "x".
        if (str_len - i > 0) {
            if (next_at != -1) { 
            	new_domain = s.substring(i); 
            } else
            if (next_slash != -1) { 
            	new_secondary = s.substring(i); 
            } else {
                new_primary = s.substring(i);
            }
        }
            
        // All three parts are checked before any is stored, so a failing parse leaves the address
        // unchanged.
        validateParts(new_primary, new_domain, new_secondary);
        
        setPrimary(new_primary); 
        setDomain(new_domain); 
        setSecondary(new_secondary);
    }

	/**
	 * Validates the primary, domain, and secondary strings against the 
	 * appropriate address restrictions.  
	 * @throws WvException if an invalid address component is found. 
	 */
    private void validateParts(String new_primary, String new_domain, String new_secondary) {
        boolean isRole = getType() == 'r';
        // Primary is required unless this is an 'r' address.
        checkField(new_primary, true, !isRole, -1, 3011, true);
        // Secondary is only allowed, and then required, for an 'r' address.
        checkField(new_secondary, isRole, isRole, 3000, 3028, false);
        // Prohibit plus address in domain part.  
        checkField(new_domain, true, false, -1, -1, false);
    }
    
	/**
	 * Validates the parts of the address.  
	 * @see #validateParts(String, String, String)
	 */
    public final void validate() {
        validateParts(primary, domain, secondary);
    }
	
	/**
	 * Returns the address as a wv: string
	 */
	public final String toAddressString() {
		
		// Null parts are left out along with their delimiter, so only non-null parts appear.
		StringBuffer sb = new StringBuffer("wv:");
		if (primary != null) {
			sb.append(primary);
		}
		if (secondary != null) {
			sb.append("/").append(secondary);
		}
		if (domain != null) {
			sb.append("@").append(domain);
		}
		return sb.toString();
	}

	/**
	 * Helper to append a domain onto an address if there isn't already one.
	 *
	 * @see #defaultDomain
	 */
	public static String appendDomain(String addr, String domain) {
		if(domain != null && domain.length() > 0) {
			// An address that already has any '@' keeps its own domain.
			if(addr.indexOf('@') < 0) {
				addr = addr + '@' + domain;
			}
		}
		return addr;
	}
	
	/**
	 * Returns the primary part of the address.
	 */
	public String getAddress() { 
		return primary; 
	}

	/** Returns the address as a user types it: the wv: string without its prefix. */
	public String getName() {
		return toAddressString().substring(3);
	}
	
	
	///////////////// Utility methods for TextMessage ///////////////////
	
	/**
	 * Returns the entries of this Address, creating them on first use.
	 *
	 * @return The entries of this Address
	 */
	public final Vector getEntries() {
		// The Vector is created lazily; countPending treats a missing Vector as zero entries
		// without creating one.
		if(entries == null) {
			entries = new Vector();
		}
		return entries;
	}
	
	/** Returns the number of non-closed entries */
	public final int countPending() {
		int total = 0;
		if(entries != null) {
			for(int j=0; j<entries.size(); ++j) {
				TextMessage mf = (TextMessage) entries.elementAt(j);
				if(mf.closed == false) {
					++total;
				}
			}
		}
		return total;
	}
	
	/** Sets the mode; @see #getMode */
	public final void setMode(int mode) { this.mode = mode; }
	/** Returns the mode last set for the address; @see #setMode */
	public final int getMode() { return mode; }
	
	/** Unpersists an address */
	public void readFields(DataInputStream stream) throws IOException {
		// Fields are read in the same order writeFields writes them: primary, domain, secondary;
		// mode and entries are not persisted.
		primary = RecordStoreHelper.readString(stream);
		domain = RecordStoreHelper.readString(stream);
		secondary = RecordStoreHelper.readString(stream);
	}
	
	/**
	 * Returns the record ID of this address; this is "AE" followed by the
	 * result of <code>toAddressString()</code>.
	 */
	public String getId() {
		// The ID depends on the current parts, so changing any part changes the record ID.
		return "AE" + toAddressString();
	}

	/** Persists an address */
	public void writeFields(DataOutputStream stream) throws IOException {
		RecordStoreHelper.writeString(primary, stream);
		RecordStoreHelper.writeString(domain, stream);
		RecordStoreHelper.writeString(secondary, stream);
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
