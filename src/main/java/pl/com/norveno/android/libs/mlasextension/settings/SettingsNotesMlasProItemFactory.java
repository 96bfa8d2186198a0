/*
 * Builds the settings-list entry for notes, with its icon, title and description taken from the
 * given context's resources. One shared instance is exposed, and the protected constructor leaves
 * room only for subclasses.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsNotesItemFactory;

public class SettingsNotesMlasProItemFactory extends SettingsNotesItemFactory {

    public static final SettingsNotesMlasProItemFactory INSTANCE = new SettingsNotesMlasProItemFactory();

    protected SettingsNotesMlasProItemFactory() {}

    @Override
    public SettingsAdapterItem create(Context context) {
        // The two leading numbers and the trailing null go straight to SettingsAdapterItem. Only
        // the icon and the two localized strings come from this library's resources.
        return new SettingsAdapterItem(14, 0, R.drawable.notes_icon,
                                       context.getString(R.string.notes_setting_title),
                                       context.getString(R.string.notes_setting_description),
                                       null);
    }

}
