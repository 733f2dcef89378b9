// Stand-in for the host platform's API: the rows of an entry collection.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String entity;

    public DynamicObjectCollection(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entity);
        add(row);
        return row;
    }
}
