// Stand-in for an IMPS (Wireless Village CSP 1.1) server, written for this project's tests and manual runs.
// StubTokens: WBXML tag names <-> codes (page << 8 | token) of the WV CSP 1.1 tag code pages used by the stand-in.

import java.util.HashMap;
import java.util.Map;

/**
 * Maps WV CSP 1.1 tag names to codes and back, for only the tokens listed in PAGES. Each code page
 * has gaps, and a token that is not listed has no name here. For such a token, code() throws and
 * name() returns a "p<page>:<hex>" placeholder, where a full token table would give the tag's real
 * name.
 */
final class StubTokens {
    private static final String[] PAGES = {
        /* 0 */ "05 Acceptance,07 AddNickList,09 WV-CSP-Message,0A ClientID,0B Code,0C ContactList,0D ContentData,"
            + "0E ContentEncoding,0F ContentSize,10 ContentType,11 DateTime,12 Description,1B MessageID,1C MessageURI,"
            + "1E Name,1F NickList,20 NickName,21 Poll,22 Presence,23 PresenceSubList,24 PresenceValue,26 Qualifier,"
            + "27 Recipient,29 RemoveNickList,2A Result,2C Sender,2D Session,2E SessionDescriptor,2F SessionID,"
            + "30 SessionType,31 Status,32 Transaction,33 TransactionContent,34 TransactionDescriptor,35 TransactionID,"
            + "36 TransactionMode,37 URL,39 User,3A UserID",
        /* 1 */ "05 AllFunctions,06 AllFunctionsRequest,0A CapabilityList,0C ClientCapability-Request,"
            + "0D ClientCapability-Response,10 Disconnect,11 Functions,1B KeepAlive-Request,1C KeepAliveTime,"
            + "1D Login-Request,1E Login-Response,1F Logout-Request,21 Password,22 Polling-Request,29 KeepAlive-Response,"
            + "2E Service-Request,2F Service-Response,30 SessionCookie,32 TimeToLive",
        /* 2 */ "3C WVCSPFeat",
        /* 3 */ "05 AcceptedCharset,06 AcceptedContentLength,07 AcceptedContentType,08 AcceptedTransferEncoding,"
            + "09 AnyContent,0A DefaultLanguage,0B InitialDeliveryMethod,0C MultiTrans,0D ParserSize,0E ServerPollMin,"
            + "0F SupportedBearer,10 SupportedCIRMethod,11 TCPAddress,12 TCPPort,13 UDPPort",
        /* 4 */ "08 CreateList-Request,0A DefaultContactList,10 GetList-Request,11 GetList-Response,"
            + "16 ListManage-Request,17 ListManage-Response,18 UnsubscribePresence-Request,19 PresenceAuth-Request,"
            + "1A PresenceAuth-User,1B PresenceNotification-Request,1C UpdatePresence-Request,1D SubscribePresence-Request",
        /* 5 */ "07 AddrPref,08 Alias,0B Caddr,0F ClientType,21 OnlineStatus,23 PrefC,24 PreferredContacts,"
            + "2B StatusText,30 Cname,32 Cpriority,33 Cstatus",
        /* 6 */ "08 DeliveryReport,12 MessageDelivered,13 MessageInfo,15 NewMessage,17 SendMessage-Request,"
            + "18 SendMessage-Response",
    };
    private static final Map<String, Integer> CODES = new HashMap<>();
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        for (int page = 0; page < PAGES.length; page++) {
            for (String entry : PAGES[page].split(",")) {
                int code = page << 8 | Integer.parseInt(entry.substring(0, 2), 16);
                String name = entry.substring(3);
                CODES.put(name, code);
                NAMES.put(code, name);
            }
        }
    }

    private StubTokens() {}

    /** Code (page << 8 | token) of a known tag name; IllegalArgumentException for an unknown name. */
    static int code(String name) {
        Integer c = CODES.get(name);
        if (c == null) throw new IllegalArgumentException("unknown WV tag " + name);
        return c;
    }

    /** Tag name of a code, or "p<page>:<hex token>" when the stand-in does not know it. */
    static String name(int code) {
        String n = NAMES.get(code);
        return n != null ? n : "p" + (code >> 8) + ":" + Integer.toHexString(code & 0x3F);
    }
}
