// Stand-in for the platform's entity metadata: its name is the entity's table name.
package kd.bos.entity;

public class MainEntityType {
    private String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
