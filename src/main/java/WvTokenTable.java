/**
 * Checks whether one WBXML token may appear inside another. The token's high byte picks one of
 * seven lookup tables, or an empty table for 0xff, and its low byte picks the row, which is the
 * array of tokens allowed under it. A null row, or an index past a table's end, means the token
 * has no definition. selectDtd stores the active namespace URI, which getTokenSet and isTrcToken
 * compare by reference, so the namespace-dependent answers are right only after selectDtd has run.
 * hasToken turns a failed lookup into WvException 2112, and otherwise reports whether the child is
 * flagged mandatory.
 */
final class WvTokenTable
{
  /**
   * Is null or one of the three string literals assigned by selectDtd; the == tests elsewhere work
   * only because that exact interned literal is stored here.
   */
  private String currentDtdUri = null;

  // Tokens accepted only while the TRC1.1 namespace is selected
  private static final int[]	trcTokens = {
    0x011d, 0x011f, 0x0031, 0x0122, 0x011e, 0x012e, 0x012f, 0x010c,
    0x010d, 0x011f, 0x0110, 0x011b, 0x0129, 0x0408, 0x040d, 0x0416,
    0x0417, 0x0410, 0x0411, 0x0418, 0x041d, 0x041c, 0x041b, 0x0419,
    0x041a, 0x0414, 0x0415, 0x0412, 0x0413, 0x0617, 0x0618, 0x0615,
    0x0612, 0x0609
  };

  /**
   * A high byte of 0 selects dtdTableA; entry 0x31 there is this pair, but getTokenSet returns
   * textTokens instead while PA1.1 is selected.
   */
  private static final int[]	cspPairTokens = {
    0x002a, 0x000a
  };

  /**
   * These two sets are the rows 0x1d and 0x1e of dtdTableB, so they list the children of tokens
   * 0x011d and 0x011e.
   */
  private static final int[]	paTokensA = {
    0x003a, 0x000a, 0x0121, 0x010e, 0x010f, 0x0132, 0x0130
  };
  private static final int[]	paTokensB = {
    0x000a, 0x002a, 0x0120, 0x010f, 0x002f, 0x011c, 0x010b
  };

  //Token Sets
  private static final	int[]	tokenSetI  = { 0x002a };
  private static final	int[]	tokenSetJ  = { 0x0132 };
  private static final	int[]	tokenSetK  = { 0x002a, 0x011c };
  private static final	int[]	tokenSetL  = { 0x000a, 0x0111, 0x0106 };
  private static final	int[]	tokenSetM  = { 0x000a, 0x0111, 0x0105 };
  private static final	int[]	tokenSetN  = { 0x000a, 0x010a };
  private static final	int[]	tokenSetO  = { 0x000a, 0x010a };
  /**
   * A value with bit 0x1000000 set marks a mandatory child. hasToken masks it off with 0xffffff
   * before comparing, so 0x100000c matches child 0x000c and reports it as mandatory.
   */
  private static final	int[]	tokenSetP  = { 0x100000c, 0x040a };
  private static final	int[]	tokenSetQ  = { 0x000c, 0x001f, 0x0406 };
  private static final	int[]	tokenSetR  = { 0x000c };
  private static final	int[]	tokenSetS  = { 0x000c, 0x0007, 0x0029, 0x0406 };
  private static final	int[]	tokenSetT  = { 0x002a, 0x001f, 0x0406 };
  private static final	int[]	tokenSetU  = { 0x1000039, 0x100000c, 0x0023 };
  private static final	int[]	tokenSetV  = { 0x1000039, 0x100000c };
  private static final	int[]	tokenSetW  = { 0x1000022 };
  private static final	int[]	tokenSetX  = { 0x0023 };
  private static final	int[]	tokenSetY  = { 0x003a, 0x0023 };
  private static final	int[]	tokenSetZ  = { 0x003a, 0x0005 };
  private static final	int[]	tokenSetAA = { 0x1000039, 0x100000c, 0x0023 };
  private static final	int[]	tokenSetAB = { 0x002a, 0x1000022 };
  private static final	int[]	tokenSetAC = { 0x0608, 0x0613, 0x000d };
  private static final	int[]	tokenSetAD = { 0x002a, 0x001b };
  private static final	int[]	tokenSetAE = { 0x0613, 0x000d };
  private static final	int[]	tokenSetAF = { 0x001b };
  private static final	int[]	tokenSetAG = { 0x1000039 };
  private static final	int[]	tokenSetAH = { 0x002a, 0x061a, 0x0613 };
  private static final	int[]	tokenSetAI = { 0x000b, 0x0012, 0x1000013 };
  private static final	int[]	tokenSetAJ = { 0x000b, 0x0012, 0x100003a, 0x1000016, 0x100002b, 0x100001b };
  private static final	int[]	tokenSetAK = { 0x0211, 0x022f, 0x0223, 0x021f };
  private static final	int[]	tokenSetAL = { 0x0235, 0x0234, 0x0227 };
  private static final	int[]	tokenSetAM = { 0x020c, 0x022d, 0x022e, 0x0206 };
  private static final	int[]	tokenSetAN = { 0x0225, 0x0224, 0x0222 };
  private static final	int[]	tokenSetAO = { 0x0220, 0x0221, 0x021e };
  /**
   * A child may come from a different table than its parent: this set is row 0x0a of dtdTableB, so
   * it serves token 0x010a, yet it also holds 0x050f, which dtdTableF resolves.
   */
  private static final	int[]	tokenSetAP = { 0x050f, 0x030b, 0x0309, 0x0305, 0x1000307,
               0x1000308, 0x0306, 0x100030f, 0x030c, 0x030d,
               0x1000310, 0x0313, 0x0311, 0x0312, 0x030e, 0x030a  };
  private static final	int[]	tokenSetAQ = { 0x0037, 0x001d };
  private static final	int[]	tokenSetAR = { 0x0008, 0x0016 };
  private static final	int[]	tokenSetAS = { 0x001e, 0x003a };
  private static final	int[]	tokenSetAT = { 0x001e, 0x003d };
  private static final	int[]	tokenSetAU = { 0x1000039, 0x100002b };
  private static final	int[]	tokenSetAV = { 0x003a, 0x000a };
  private static final	int[]	tokenSetAW = { 0x0016, 0x002b };
  private static final	int[]	tokenSetAX = { 0x1000020, 0x100003a };
  private static final	int[]	tokenSetAY = { 0x1000020, 0x100003a };
  private static final	int[]	tokenSetAZ = { 0x100003a };
  private static final	int[]	tokenSetBA = { 0x023c };
  private static final	int[]	tokenSetBB = { 0x023c };
  private static final	int[]	tokenSetBC = { 0x021a };
  private static final	int[]	tokenSetBD = { 0x0238, 0x0239 };
  private static final	int[]	tokenSetBE = { 0x0226, 0x0209 };
  private static final	int[]	tokenSetBF = { 0x0214, 0x020b, 0x020f, 0x0229 };
  private static final	int[]	tokenSetBG = { 0x021b, 0x0230, 0x0208 };
  private static final	int[]	tokenSetBH = { 0x0219, 0x023b };
  private static final	int[]	tokenSetBI = { 0x020a, 0x020e, 0x0213 };
  private static final	int[]	tokenSetBJ = { 0x022a, 0x0212 };
  private static final	int[]	tokenSetBK = { 0x0236, 0x0217, 0x0218, 0x0231, 0x022c, 0x022b };
  private static final	int[]	tokenSetBL = { 0x021c, 0x0207 };
  private static final	int[]	tokenSetBM = { 0x020d, 0x0210, 0x0216, 0x0237 };
  private static final	int[]	tokenSetBN = { 0x023a, 0x021d };
  private static final	int[]	tokenSetBO = { 0x0215, 0x0205, 0x0233, 0x0228, 0x0232 };
  private static final	int[]	tokenSetBP = { 0x0521, 0x0528, 0x050d, 0x052d, 0x051b, 0x0506,
               0x051a, 0x0522, 0x0512, 0x052e, 0x0524, 0x0525,
               0x052b, 0x052a, 0x0508, 0x0529, 0x0513     };
  /**
   * Child 0x0026 begins many of the dtdTableF sets; its own row in dtdTableA is booleanTokens, so
   * it takes no children itself.
   */
  private static final	int[]	tokenSetBQ = { 0x0026, 0x050f, 0x0518, 0x050e, 0x051f, 0x0510, 0x051c };
  private static final	int[]	tokenSetBR = { 0x0026, 0x0535 };
  private static final	int[]	tokenSetBS = { 0x0026, 0x051e, 0x051d, 0x0509, 0x0505 };
  private static final	int[]	tokenSetBT = { 0x0026, 0x0515, 0x050c, 0x052c, 0x0516, 0x0517, 0x050a, 0x0520, 0x0505 };
  private static final	int[]	tokenSetBU = { 0x0026, 0x1000511 };
  private static final	int[]	tokenSetBV = { 0x0026, 0x1000507 };
  private static final	int[]	tokenSetBW = { 0x0523, 0x050b, 0x0533, 0x0530, 0x0532 };
  private static final	int[]	tokenSetBX = { 0x0026, 0x0519, 0x0526 };
  private static final	int[]	tokenSetBY = { 0x0026, 0x0514, 0x0527 };
  private static final	int[]	tokenSetBZ = { 0x0026, 0x0024 };
  /**
   * Contains 0x0031, the one token whose own set depends on the selected namespace (see
   * getTokenSet).
   */
  private static final	int[]	tokenSetCA = { 0x052f, 0x0031, 0x0531, 0x0534 };
  private static final	int[]	tokenSetCB = { 0x1000025 };
  private static final	int[]	tokenSetCC = { 0x003a, 0x000c, 0x1000023 };
  private static final	int[]	tokenSetCD = { 0x001b, 0x001c, 0x0010, 0x000e, 0x000f, 0x0027, 0x002c,
               0x0011, 0x003c };
  private static final	int[]	tokenSetCE = { 0x0039, 0x0015 };
  private static final	int[]	tokenSetCF = { 0x1000039, 0x1000015, 0x100000c };


  // Shared empty token sets; each marks the kind of value its element holds
  static public final int[]	longTokens = {};
  /**
   * These arrays hold no values, so hasToken with one of them as the parent row always throws: no
   * child can ever be found. Callers can tell them apart only by array identity, which is why each
   * row refers to the shared instance rather than a new empty array.
   */
  static public final int[]	booleanTokens = {};
  static public final int[]	customTokens = {};
  static public final int[]	stringTokens = {};
  static public final int[]	emptyTokens = {};
  static public final int[]	textTokens = {};
  static public final int[]	dateTokens = {};
  static public final int[]	escapedTokens = {};

  /**
   * Rows are indexed by the low byte of tokens 0x0000 to 0x00ff. Rows 0x00 to 0x04 are null here
   * as in every table, and any low byte past 0x3e overruns the array and ends in getTokenSet's
   * catch.
   */
  private static final int[][]	dtdTableA =
  {
    /* 00 */ null,
    /* 01 */ null,
    /* 02 */ null,
    /* 03 */ null,
    /* 04 */ null,
    /* 05 */ booleanTokens,
    /* 06 */ null,
    /* 07 */ tokenSetAY,
    /* 08 */ textTokens,
    /* 09 */ null,
    /* 0a */ tokenSetAQ,
    /* 0b */ longTokens,
    /* 0c */ escapedTokens,
    /* 0d */ customTokens,
    /* 0e */ customTokens,
    /* 0f */ customTokens,
    /* 10 */ customTokens,
    /* 11 */ dateTokens,
    /* 12 */ textTokens,
    /* 13 */ tokenSetAJ,
    /* 14 */ null,
    /* 15 */ tokenSetAW,
    /* 16 */ escapedTokens,
    /* 17 */ null,
    /* 18 */ null,
    /* 19 */ null,
    /* 1a */ null,
    /* 1b */ textTokens,
    /* 1c */ textTokens,
    /* 1d */ textTokens,
    /* 1e */ textTokens,
    /* 1f */ tokenSetAX,
    /* 20 */ tokenSetAS,
    /* 21 */ booleanTokens,
    /* 22 */ tokenSetCC,
    /* 23 */ tokenSetBP,
    /* 24 */ customTokens,
    /* 25 */ tokenSetAT,
    /* 26 */ booleanTokens,
    /* 27 */ tokenSetCF,
    /* 28 */ null,
    /* 29 */ tokenSetAZ,
    /* 2a */ tokenSetAI,
    /* 2b */ tokenSetAR,
    /* 2c */ tokenSetCE,
    /* 2d */ null,
    /* 2e */ null,
    /* 2f */ textTokens,
    /* 30 */ null,
    /* 31 */ cspPairTokens,
    /* 32 */ null,
    /* 33 */ null,
    /* 34 */ null,
    /* 35 */ null,
    /* 36 */ null,
    /* 37 */ textTokens,
    /* 38 */ null,
    /* 39 */ tokenSetAV,
    /* 3a */ escapedTokens,
    /* 3b */ tokenSetAU,
    /* 3c */ longTokens,
    /* 3d */ customTokens,
    /* 3e */ null
  };

  /**
   * Serves tokens 0x0100 to 0x01ff; rows stop at 0x34, so 0x0135 and above resolve to null.
   */
  private static final int[][]	dtdTableB =
  {
    /* 00 */ null,
    /* 01 */ null,
    /* 02 */ null,
    /* 03 */ null,
    /* 04 */ null,
    /* 05 */ tokenSetBB,
    /* 06 */ booleanTokens,
    /* 07 */ null,
    /* 08 */ null,
    /* 09 */ null,
    /* 0a */ tokenSetAP,
    /* 0b */ booleanTokens,
    /* 0c */ tokenSetN,
    /* 0d */ tokenSetO,
    /* 0e */ stringTokens,
    /* 0f */ textTokens,
    /* 10 */ tokenSetI,
    /* 11 */ tokenSetBA,
    /* 12 */ null,
    /* 13 */ null,
    /* 14 */ longTokens,
    /* 15 */ textTokens,
    /* 16 */ null,
    /* 17 */ null,
    /* 18 */ null,
    /* 19 */ null,
    /* 1a */ null,
    /* 1b */ tokenSetJ,
    /* 1c */ longTokens,
    /* 1d */ paTokensA,
    /* 1e */ paTokensB,
    /* 1f */ emptyTokens,
    /* 20 */ textTokens,
    /* 21 */ textTokens,
    /* 22 */ emptyTokens,
    /* 23 */ null,
    /* 24 */ null,
    /* 25 */ null,
    /* 26 */ null,
    /* 27 */ null,
    /* 28 */ null,
    /* 29 */ tokenSetK,
    /* 2a */ null,
    /* 2b */ null,
    /* 2c */ null,
    /* 2d */ null,
    /* 2e */ tokenSetL,
    /* 2f */ tokenSetM,
    /* 30 */ textTokens,
    /* 31 */ null,
    /* 32 */ longTokens,
    /* 33 */ null,
    /* 34 */ null
  };

  /**
   * Serves tokens 0x0200 to 0x02ff, up to row 0x3d. Most rows are emptyTokens, so those tokens are
   * defined but reject every child.
   */
  private static final int[][]	dtdTableC =
  {
    /* 00 */ null,
    /* 01 */ null,
    /* 02 */ null,
    /* 03 */ null,
    /* 04 */ null,
    /* 05 */ emptyTokens,
    /* 06 */ tokenSetBI,
    /* 07 */ emptyTokens,
    /* 08 */ emptyTokens,
    /* 09 */ emptyTokens,
    /* 0a */ emptyTokens,
    /* 0b */ emptyTokens,
    /* 0c */ tokenSetBF,
    /* 0d */ emptyTokens,
    /* 0e */ emptyTokens,
    /* 0f */ emptyTokens,
    /* 10 */ emptyTokens,
    /* 11 */ tokenSetAL,
    /* 12 */ emptyTokens,
    /* 13 */ emptyTokens,
    /* 14 */ emptyTokens,
    /* 15 */ emptyTokens,
    /* 16 */ emptyTokens,
    /* 17 */ emptyTokens,
    /* 18 */ emptyTokens,
    /* 19 */ emptyTokens,
    /* 1a */ emptyTokens,
    /* 1b */ emptyTokens,
    /* 1c */ emptyTokens,
    /* 1d */ emptyTokens,
    /* 1e */ tokenSetBO,
    /* 1f */ tokenSetAO,
    /* 20 */ tokenSetBM,
    /* 21 */ tokenSetBN,
    /* 22 */ tokenSetBL,
    /* 23 */ tokenSetAN,
    /* 24 */ tokenSetBK,
    /* 25 */ tokenSetBJ,
    /* 26 */ emptyTokens,
    /* 27 */ tokenSetBE,
    /* 28 */ emptyTokens,
    /* 29 */ emptyTokens,
    /* 2a */ emptyTokens,
    /* 2b */ emptyTokens,
    /* 2c */ emptyTokens,
    /* 2d */ tokenSetBG,
    /* 2e */ tokenSetBH,
    /* 2f */ tokenSetAM,
    /* 30 */ emptyTokens,
    /* 31 */ emptyTokens,
    /* 32 */ emptyTokens,
    /* 33 */ emptyTokens,
    /* 34 */ tokenSetBD,
    /* 35 */ tokenSetBC,
    /* 36 */ emptyTokens,
    /* 37 */ emptyTokens,
    /* 38 */ emptyTokens,
    /* 39 */ emptyTokens,
    /* 3a */ emptyTokens,
    /* 3b */ emptyTokens,
    /* 3c */ emptyTokens,
    /* 3d */ tokenSetAK
  };

  /**
   * Serves tokens 0x0300 to 0x03ff up to row 0x13, and holds only the shared value sets, so no
   * token in this range accepts a child.
   */
  private static final int[][]	dtdTableD =
  {
    /* 00 */ null,
    /* 01 */ null,
    /* 02 */ null,
    /* 03 */ null,
    /* 04 */ null,
    /* 05 */ longTokens,
    /* 06 */ longTokens,
    /* 07 */ textTokens,
    /* 08 */ textTokens,
    /* 09 */ booleanTokens,
    /* 0a */ textTokens,
    /* 0b */ textTokens,
    /* 0c */ longTokens,
    /* 0d */ longTokens,
    /* 0e */ longTokens,
    /* 0f */ textTokens,
    /* 10 */ textTokens,
    /* 11 */ textTokens,
    /* 12 */ longTokens,
    /* 13 */ longTokens
  };

  /**
   * Serves tokens 0x0400 to 0x04ff up to row 0x1d; unlike the other tables, row 0x05 is also null.
   */
  private static final int[][]	dtdTableE =
  {
    /* 00 */ null,
    /* 01 */ null,
    /* 02 */ null,
    /* 03 */ null,
    /* 04 */ null,
    /* 05 */ null,
    /* 06 */ tokenSetCB,
    /* 07 */ null,
    /* 08 */ tokenSetQ,
    /* 09 */ null,
    /* 0a */ escapedTokens,
    /* 0b */ null,
    /* 0c */ null,
    /* 0d */ tokenSetR,
    /* 0e */ null,
    /* 0f */ null,
    /* 10 */ emptyTokens,
    /* 11 */ tokenSetP,
    /* 12 */ tokenSetAA,
    /* 13 */ tokenSetAB,
    /* 14 */ emptyTokens,
    /* 15 */ tokenSetAG,
    /* 16 */ tokenSetS,
    /* 17 */ tokenSetT,
    /* 18 */ tokenSetV,
    /* 19 */ tokenSetY,
    /* 1a */ tokenSetZ,
    /* 1b */ tokenSetW,
    /* 1c */ tokenSetX,
    /* 1d */ tokenSetU
  };

  /**
   * Serves tokens 0x0500 to 0x05ff up to row 0x35; several rows share tokenSetBZ.
   */
  private static final int[][]	dtdTableF =
  {
    /* 00 */ null,
    /* 01 */ null,
    /* 02 */ null,
    /* 03 */ null,
    /* 04 */ null,
    /* 05 */ longTokens,
    /* 06 */ tokenSetBT,
    /* 07 */ tokenSetBW,
    /* 08 */ tokenSetBZ,
    /* 09 */ longTokens,
    /* 0a */ textTokens,
    /* 0b */ textTokens,
    /* 0c */ textTokens,
    /* 0d */ tokenSetBQ,
    /* 0e */ textTokens,
    /* 0f */ textTokens,
    /* 10 */ textTokens,
    /* 11 */ tokenSetCA,
    /* 12 */ tokenSetBU,
    /* 13 */ tokenSetBY,
    /* 14 */ textTokens,
    /* 15 */ textTokens,
    /* 16 */ textTokens,
    /* 17 */ textTokens,
    /* 18 */ textTokens,
    /* 19 */ stringTokens,
    /* 1a */ tokenSetBZ,
    /* 1b */ tokenSetBS,
    /* 1c */ textTokens,
    /* 1d */ textTokens,
    /* 1e */ textTokens,
    /* 1f */ textTokens,
    /* 20 */ textTokens,
    /* 21 */ tokenSetBZ,
    /* 22 */ tokenSetBZ,
    /* 23 */ textTokens,
    /* 24 */ tokenSetBV,
    /* 25 */ tokenSetBZ,
    /* 26 */ textTokens,
    /* 27 */ textTokens,
    /* 28 */ tokenSetBZ,
    /* 29 */ tokenSetBX,
    /* 2a */ tokenSetBZ,
    /* 2b */ tokenSetBZ,
    /* 2c */ textTokens,
    /* 2d */ tokenSetBR,
    /* 2e */ tokenSetBZ,
    /* 2f */ textTokens,
    /* 30 */ textTokens,
    /* 31 */ textTokens,
    /* 32 */ longTokens,
    /* 33 */ textTokens,
    /* 34 */ textTokens,
    /* 35 */ textTokens
  };

  /**
   * Serves tokens 0x0600 to 0x06ff up to row 0x1a; most of its rows are null.
   */
  private static final int[][]	dtdTableG =
  {
    /* 00 */ null,
    /* 01 */ null,
    /* 02 */ null,
    /* 03 */ null,
    /* 04 */ null,
    /* 05 */ null,
    /* 06 */ null,
    /* 07 */ null,
    /* 08 */ booleanTokens,
    /* 09 */ tokenSetAH,
    /* 0a */ null,
    /* 0b */ null,
    /* 0c */ null,
    /* 0d */ null,
    /* 0e */ null,
    /* 0f */ null,
    /* 10 */ null,
    /* 11 */ null,
    /* 12 */ tokenSetAF,
    /* 13 */ tokenSetCD,
    /* 14 */ null,
    /* 15 */ tokenSetAE,
    /* 16 */ null,
    /* 17 */ tokenSetAC,
    /* 18 */ tokenSetAD,
    /* 19 */ null,
    /* 1a */ dateTokens
  };

  /**
   * Used for high byte 0xff. Both rows are null and any larger low byte overruns the array, so no
   * such token ever has a set.
   */
  private static final int[][]	dtdTableEmpty =
  {
    /* 00 */ null,
    /* 01 */ null
  };

  // The high byte of a token selects the table, the low byte the entry
  static private final int[][][] dtdTables = {
    dtdTableA, dtdTableB, dtdTableC, dtdTableD, dtdTableE, dtdTableF, dtdTableG
  };

  final int[] getTokenSet(int token)
  {
    // Bits 8 to 15 select the table, and the mask drops the 0x1000000 flag. For example, 0x051b
    // gives table 5, dtdTableF, and row 0x1b, tokenSetBS. High bytes 7 to 0xfe have no table and
    // end in the catch.
    int dtdIndex = (token >> 8) & 0xff;

    try {
      if ( 0xff == dtdIndex ) {
        // For example, 0xff01 reads row 1, which is null.
        return dtdTableEmpty[ token & 0xff ];
      } else if ( 0x31 == token && "http://www.wireless-village.org/PA1.1" == currentDtdUri) {
        // Only the exact value 0x0031 is redirected, and only while PA1.1 is selected. The
        // reference test holds because selectDtd stores this same literal.
        return textTokens;
      } else {
        // For example, 0x0129 reads dtdTableB[0x29] and yields tokenSetK.
        return dtdTables[dtdIndex][ token & 0xff ];
      }
    } catch ( ArrayIndexOutOfBoundsException ex ) {
      // A row past a table's end, or a high byte with no table, gives the same null as an
      // undefined row, so callers need not handle the exception.
      return null;
    }
  }

  final WvTokenTable selectDtd( int dtdId, String uri )
  {
    // Only ids 9, 35 and 51 are recognized. A null uri accepts the id's default namespace and
    // returns this. A different uri or an unknown id returns null and leaves currentDtdUri
    // unchanged.
    switch (dtdId)
    {
      case 9:
        if (uri == null || uri.equals("http://www.wireless-village.org/CSP1.1")) {
          // The literal is stored rather than the uri argument, so the later == comparisons still
          // match when the caller passed a different String instance.
          currentDtdUri = "http://www.wireless-village.org/CSP1.1";
          return this;
        }
        break;
      case 35:
        if (uri == null || uri.equals("http://www.wireless-village.org/PA1.1")) {
          currentDtdUri = "http://www.wireless-village.org/PA1.1";
          return this;
        }
        break;
      case 51:
        if (uri == null || uri.equals("http://www.wireless-village.org/TRC1.1")) {
          currentDtdUri = "http://www.wireless-village.org/TRC1.1";
          return this;
        }
        break;
    }
    return null;
  }

  final boolean hasToken( int parent, int token )
      throws WvException {
    // A parent with a null or out-of-range row yields null here and is rejected by the else branch
    // below.
    int[] tokenSet = getTokenSet( parent );
    boolean found = false;
    boolean mandatory = false;
    if ( tokenSet != null ) {

      // The loop stops at the first match, so if a set listed a child twice, only the first
      // entry's flag would count.
      for (int i=0; i<tokenSet.length && !found; i++) {
        // The flag is masked off before comparing. For parent 0x0411 the row is tokenSetP, whose
        // entry 0x100000c matches child 0x000c, so mandatory becomes true.
        if ((tokenSet[i]&0xffffff) == token) {
          found = true;
          mandatory = (tokenSet[i]&0x1000000) > 0;
        }
      }

      // Parents whose row is one of the empty value sets also land here, so any child under such a
      // token is refused.
      if (!found) {
        // Both failures use code 2112; only the detail text, which prints the tokens in decimal,
        // tells them apart.
        WvException ex = new WvException(2112, null, false);
        ex.detail = "key " + token + " not found in " + parent;
        throw ex;
      }
    }
    else
    {
      WvException ex = new WvException(2112, null, false);
      ex.detail = "parent key " + parent + " has no DTD.";
      throw ex;
    }

    // A false result means the child is allowed but optional.
    return mandatory;
  }

  final boolean isTrcToken( int token ) {
    // A token counts only if it is listed and TRC1.1 is the namespace last stored by selectDtd;
    // with any other namespace, or none, every token gives false.
    for (int i=0; i<trcTokens.length; i++)
    {
      if (token == trcTokens[i] && "http://www.wireless-village.org/TRC1.1" == currentDtdUri)
      {
        return true;
      }
    }

    return false;
  }
}
