package pl.com.norveno.android.libs.forestinfo.data.models.search;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One selected object (its integer id, e.g. f_arodes.arodes_int_num) of a saved search; the
 * pair (selection_id, referenced_id) is the key of the table.
 */
@DatabaseTable(tableName = MlasSelectionIntegerItem.TABLE_NAME)
public class MlasSelectionIntegerItem {
    public static final String TABLE_NAME = "mlas_selection_integer_item";
    public static final String SELECTION_ID = "selection_id";
    public static final String REFERENCED_ID = "referenced_id";

    @DatabaseField(columnName = SELECTION_ID, foreign = true, canBeNull = false)
    private MlasSelection selection;

    @DatabaseField(columnName = REFERENCED_ID, canBeNull = false)
    private Integer referencedId;

    public MlasSelection getSelection() {
        return selection;
    }

    public Integer getReferencedId() {
        return referencedId;
    }
}
