/*
 * Holds one tag's name, tag text, price, rate, quantity and user ID, with public getters and
 * setters, and renders them as a multi-line string in toString.
 */
package alreno.com.cayanhandheld;

public class TagModel {
    /**
     * The fields are package-private, so code in this package can also read and write them without
     * the accessors.
     */
    String tagName, tag;
    double tagPrice, tagRate;
    int tagQuantity, tagUserID;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public double getTagPrice() {
        return tagPrice;
    }

    public void setTagPrice(double tagPrice) {
        this.tagPrice = tagPrice;
    }

    public int getTagQuantity() {
        return tagQuantity;
    }

    public void setTagQuantity(int tagQuantity) {
        this.tagQuantity = tagQuantity;
    }

    public double getTagRate() {
        return tagRate;
    }

    public void setTagRate(double tagRate) {
        this.tagRate = tagRate;
    }

    public int getTagUserID() {
        return tagUserID;
    }

    public void setTagUserID(int tagUserID) {
        this.tagUserID = tagUserID;
    }

    /**
     * Puts each field on its own line, quotes the two strings and prints the numbers in Java's
     * default double and int formats.
     */
    @Override
    public String toString() {
        return "TagModel{" +
                "\ntagName='" + tagName + "'," +
                "\n tag='" + tag + "'," +
                "\n tagPrice=" + tagPrice +
                ",\n tagQuantity=" + tagQuantity +
                ",\n tagRate=" + tagRate +
                ",\n tagUserID=" + tagUserID +
                "\n}";
    }
}
