/*
 * Holds one contact record as public string fields plus a priority, and converts it to and from a
 * single tab-separated line. parseLine fills the fields in a fixed order as each tab is reached.
 * toLine writes them back in that same order with a tab after every field, so a line from toLine
 * parses back to the same values. The optional PhoneCore reference is used only by
 * refreshTimestamp, which writes a fresh timestamp into that shared object.
 */
package quarivia;

public class ContactEntry
{
    public static final int SLOT_1 = 1;
    public static final int SLOT_2 = 2;
    public static final int SLOT_3 = 3;
    public static final int SLOT_4 = 4;
    public static final int SLOT_5 = 5;
    public static final int SLOT_6 = 6;
    public static final int SLOT_7 = 7;
    public static final int SLOT_8 = 8;
    public static final int SLOT_9 = 9;
    public static final int SLOT_10 = 10;
    public static final int SLOT_11 = 11;
    public static final int SLOT_12 = 12;
    public static final int SLOT_13 = 13;
    public static final int SLOT_14 = 14;
    public static final int SLOT_15 = 15;
    public static final int SLOT_16 = 16;
    /**
     * Defaults remain for any field the parsed line does not reach, so a line of three or more
     * characters with no tab at all keeps name as Unknown.
     */
    public String name = "Unknown";
    public String number = "";
    public String group = "";
    public String address = "";
    public String status = "";
    public String comment = "";
    public String extraOne = "";
    public String extraTwo = "";
    public String extraThree = "";
    public String extraFour = "";
    public String extraFive = "";
    public String extraSix = "";
    public String extraSeven = "";
    /**
     * Package-private and stored as the fourteenth field, converted with PhoneCore.stringToInt and
     * PhoneCore.intToString.
     */
    int priority = 0;
    PhoneCore phone = null;

    /**
     * Entries built here carry a PhoneCore, so refreshTimestamp can update it; entries built from
     * a line keep phone null and refreshTimestamp does nothing for them.
     */
    public ContactEntry(PhoneCore phone) {
        super();
        this.phone = phone;
    }

    public ContactEntry(final String line) {
        super();
        this.parseLine(line);
    }

    // Parses a tab separated line; returns true once the third field has been read.
    public boolean parseLine(final String line) {
        // Lines shorter than three characters leave every field unchanged and report failure.
        if (line.length() < 3) {
            return false;
        }
        boolean rv = false;
        final StringBuilder b = new StringBuilder();
        int slot = 0;
        for (int index = 0; index < line.length(); ++index) {
            final char ch = line.charAt(index);
            // A field is stored only when its closing tab is reached, and characters after the
            // last tab are dropped. For example Ann<tab>555<tab>friends<tab> sets name, number and
            // group and returns true, while Ann<tab>555 sets only name and returns false.
            if (ch == '\t') {
                // Only fourteen fields exist, so a fifteenth tab ends parsing and the text beyond
                // it is ignored.
                if (++slot > 14) {
                    break;
                }
                switch (slot) {
                    case 1: {
                        this.name = b.toString();
                        break;
                    }
                    case 2: {
                        this.number = b.toString();
                        break;
                    }
                    case 3: {
                        this.group = b.toString();
                        rv = true;
                        break;
                    }
                    case 4: {
                        this.address = b.toString();
                        break;
                    }
                    case 5: {
                        this.status = b.toString();
                        break;
                    }
                    case 6: {
                        this.comment = b.toString();
                        break;
                    }
                    case 7: {
                        this.extraOne = b.toString();
                        break;
                    }
                    case 8: {
                        this.extraTwo = b.toString();
                        break;
                    }
                    case 9: {
                        this.extraThree = b.toString();
                        break;
                    }
                    case 10: {
                        this.extraFour = b.toString();
                        break;
                    }
                    case 11: {
                        this.extraFive = b.toString();
                        break;
                    }
                    case 12: {
                        this.extraSix = b.toString();
                        break;
                    }
                    case 13: {
                        this.extraSeven = b.toString();
                        break;
                    }
                    case 14: {
                        this.priority = PhoneCore.stringToInt(b.toString());
                        break;
                    }
                }
                // Clearing the builder after each tab keeps every field from carrying characters
                // of the one before it.
                b.setLength(0);
            }
            else {
                b.append(ch);
            }
        }
        return rv;
    }

    /**
     * Every field, including the last, is followed by a tab, because parseLine only keeps a field
     * once its tab is seen. Tabs inside a value are not escaped, so such a value would shift the
     * later fields when parsed back.
     */
    public String toLine() {
        final StringBuilder b = new StringBuilder();
        b.append(this.name);
        b.append('\t');
        b.append(this.number);
        b.append('\t');
        b.append(this.group);
        b.append('\t');
        b.append(this.address);
        b.append('\t');
        b.append(this.status);
        b.append('\t');
        b.append(this.comment);
        b.append('\t');
        b.append(this.extraOne);
        b.append('\t');
        b.append(this.extraTwo);
        b.append('\t');
        b.append(this.extraThree);
        b.append('\t');
        b.append(this.extraFour);
        b.append('\t');
        b.append(this.extraFive);
        b.append('\t');
        b.append(this.extraSix);
        b.append('\t');
        b.append(this.extraSeven);
        b.append('\t');
        b.append(PhoneCore.intToString(this.priority));
        b.append('\t');
        return b.toString();
    }

    /**
     * Writes into the shared PhoneCore rather than into this entry, so all entries holding the
     * same PhoneCore update the same timestamp.
     */
    void refreshTimestamp() {
        if (this.phone != null) {
            this.phone.timestamp = PhoneCore.currentTimestamp();
        }
    }
}
