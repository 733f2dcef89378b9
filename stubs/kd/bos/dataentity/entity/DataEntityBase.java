// Stand-in for the host platform's API: the base of a data entity, known by its primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
