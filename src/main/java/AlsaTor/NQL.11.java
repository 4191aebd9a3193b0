package AlsaTor;

public class NQL {

    // Data section
    private String sScript;
    public Variables vars = null;
    public boolean bThread = false;
    private int nThreadIndex = 0;
    public int nThreadStartLoc = 0;
    public boolean[] bThreadActive = new boolean[1000];
    public NQL parent = null;
    public boolean bThreadSafe = false;
    public int[] nThreadErrors = new int[1000];
    public int nRefs = 0;
    public String[] sRef = new String[255];
    public int[] nRef = new int[255];
    public boolean[] bRef = new boolean[255];
    char[] token;
    int nTokens = 0;

    /**
     * Returns true unless this is the Standard Edition and the verb number is in the list below.
     * In that case it reports an error and returns false.
     */
    public boolean isVerbLicensed(String sVerb, int nVerb) {
        boolean bLicensed = true;
        if (isStandard()) {
            // Verbs that are not available in the Standard Edition
            switch (nVerb) {
                case 118:
                case 119:
                case 120:
                case 121:
                case 122:
                case 123:
                case 133:
                case 134:
                case 135:
                case 136:
                case 137:
                case 138:
                case 139:
                case 140:
                case 141:
                case 142:
                case 143:
                case 144:
                case 145:
                case 146:
                case 147:
                case 148:
                case 149:
                case 150:
                case 151:
                case 152:
                case 153:
                case 154:
                case 162:
                case 163:
                case 164:
                case 165:
                case 166:
                case 167:
                case 168:
                case 233:
                case 234:
                case 235:
                case 236:
                case 240:
                case 241:
                case 242:
                case 243:
                case 258:
                case 259:
                case 260:
                case 261:
                case 262:
                case 263:
                case 264:
                case 265:
                case 266:
                case 267:
                case 268:
                case 269:
                case 270:
                case 271:
                case 273:
                case 274:
                case 275:
                case 303:
                case 304:
                case 305:
                case 306:
                case 307:
                case 308:
                case 309:
                case 310:
                case 311:
                case 312:
                case 313:
                case 315:
                case 316:
                case 317:
                case 318:
                case 319:
                case 328:
                case 329:
                case 334:
                case 335:
                case 336:
                case 337:
                case 338:
                case 339:
                case 340:
                case 341:
                case 349:
                case 352:
                case 354:
                case 356:
                case 357:
                case 358:
                case 359:
                case 360:
                case 361:
                case 362:
                case 363:
                case 367:
                case 368:
                case 369:
                case 370:
                case 371:
                case 372:
                case 373:
                case 374:
                case 375:
                case 377:
                case 378:
                case 387:
                    bLicensed = false;
                    reportError(sVerb + " is not available in the AlsaTor Standard Edition");
            }
        }
        return bLicensed;
    }

    private String sProxyUserName = "";
    private String sProxyPassword = "";

    /**
     * Runs a script from nThreadStartLoc on its own NQL instance, then records its result in the
     * parent's per-index slots.
     */
    public static class NQLThread extends Thread {
        private final NQL owner;
        public NQL nql;
        private NQL nqlParent;

        public NQLThread(NQL owner, NQL parent, int nNewThreadIndex) {
            super();
            this.owner = owner;
            nqlParent = parent;
            nql = new NQL();
            nql.bThread = true;
            nql.parent = parent;
            nql.nThreadIndex = nNewThreadIndex;
        }

        public void run() {
            // Must run before the vars copy below, because vars starts null and the constructor
            // never sets it.
            nql.initialize();
            nql.bThread = true;
            nql.sScript = nqlParent.sScript;
            nql.sProxyUserName = nqlParent.sProxyUserName;
            nql.sProxyPassword = nqlParent.sProxyPassword;
            nql.bThreadSafe = true;
            nql.nThreadStartLoc = nqlParent.nThreadStartLoc;
            nql.nTokens = nqlParent.nTokens;
            // These arrays are shared with the parent by reference, so changes to the reference
            // tables are seen by both.
            nql.sRef = nqlParent.sRef;
            nql.bRef = nqlParent.bRef;
            nql.nRefs = nqlParent.nRefs;
            nql.nRef = nqlParent.nRef;
            int i;
            int nMaxSize;
            // The token buffer is sized from the script length with a floor of 100. For example, a
            // 20-char script gives 80, raised to 100, and a 50-char script gives 200. The parent's
            // nTokens must fit in it.
            nMaxSize = owner.sScript.length() * 4;
            if (nMaxSize < 100) {
                nMaxSize = 100;
            }
            int nVars = nqlParent.vars.getCount();
            // Only variables the parent marks as shared are copied into the thread.
            for (i = 0; i < nVars; i++) {
                if (nqlParent.vars.isShared(i)) {
                    nql.vars.setVar(nqlParent.vars.getName(i), nqlParent.vars.getVar(i));
                }
            }
            nql.token = new char[nMaxSize];
            // Tokens are copied one by one, so this thread has its own buffer.
            for (i = 0; i < nql.nTokens; i++) {
                nql.token[i] = nqlParent.token[i];
            }
            // The index must be 0-999 to fit these arrays. The error result is stored before the
            // thread is marked inactive.
            nql.parent.nThreadErrors[nql.nThreadIndex] = nql.run(nql.nThreadIndex);
            nql.parent.bThreadActive[nql.nThreadIndex] = false;
            nql.parent.decrementThreadCount();
            nql = null;
        }
    }
}
