package pl.com.norveno.android.libs.mlas.toolbar;

/**
 * An entry of the toolbar grid or of the context ring: an icon and a title. What it starts comes
 * from {@link MapToolStarter} and {@link ContextToolStarter}.
 */
public abstract class ToolbarItem {

	public final int imageResId;
	public final int titleResId;

	protected ToolbarItem(int imageResId, int titleResId) {
		this.imageResId = imageResId;
		this.titleResId = titleResId;
	}

	public String getToolName() {
		return getClass().getSimpleName();
	}
}
