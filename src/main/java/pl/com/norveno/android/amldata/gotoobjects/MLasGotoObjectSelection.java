/*
 * Identifies a selected goto object by id and type so it can serve as a key or set element in hash
 * collections. equals and hashCode both use the id's int value and the type.
 */
package pl.com.norveno.android.amldata.gotoobjects;

public class MLasGotoObjectSelection {
    public final Integer id;
    public final MLasGotoObjectType type;
    public MLasGotoObjectSelection(Integer id, MLasGotoObjectType type){
        this.id = id;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if(o != null && o instanceof MLasGotoObjectSelection){
            MLasGotoObjectSelection other = (MLasGotoObjectSelection) o;
            // Compares int values, not Integer references, so equal ids outside the Integer cache
            // still match.
            if(other.id.intValue() == id.intValue() && other.type.equals(type)){
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // E.g. id 5 with type hash h gives 155 + h; a null id or type contributes 0.
        int result = id == null ? 0 : id.intValue();
        result = 31 * result + (type == null ? 0 : type.hashCode());
        return result;
    }
}
