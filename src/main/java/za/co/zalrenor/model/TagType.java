/*
 * Holds a tag type id, default 0, that Tag copies and saves.
 */
package za.co.zalrenor.model;

public class TagType {

    private int idTagType = 0;

    public TagType() {}

    public int getIdTagType() {
        return idTagType;
    }

    public void setIdTagType(int idTagType) {
        this.idTagType = idTagType;
    }
}
