package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Forest object information: the application supplies how the tool is started.
 */
public abstract class ForestObjectInfoToolbarItem extends ToolbarItem implements MapToolStarter, ContextToolStarter {

	protected ForestObjectInfoToolbarItem() {
		super(R.drawable.forest_info, R.string.forest_info_tool_title);
	}
}
