/*
 * Holds a name and an id; the id can be set but has no getter.
 */
package es.prilevel.tv.model.dto;

public class NameIdPair {
    private String Name;
    private String Id;

    public String getName() {
        return Name;
    }

    public void setName(String value) {
        Name = value;
    }

    public void setId(String value) {
        Id = value;
    }
}
