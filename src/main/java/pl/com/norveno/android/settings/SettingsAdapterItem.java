package pl.com.norveno.android.settings;

/**
 * One row of the settings list: its id, view type (SettingsActivity.ItemViewType), icon, title,
 * description and, for check-box rows, the checked state (null when the row has none).
 */
public class SettingsAdapterItem {

    private final int id;
    private int itemViewType;
    private final Integer iconRes;
    private final String title;
    private String description;
    private Boolean checked;

    public SettingsAdapterItem(int id, int itemViewType, Integer iconRes, String title, String description, Boolean checked) {
        this.id = id;
        this.itemViewType = itemViewType;
        this.iconRes = iconRes;
        this.title = title;
        this.description = description;
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    public int getItemViewType() {
        return itemViewType;
    }

    public void setItemViewType(int itemViewType) {
        this.itemViewType = itemViewType;
    }

    public Integer getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getChecked() {
        return checked;
    }

    public boolean isChecked() {
        return checked != null && checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
