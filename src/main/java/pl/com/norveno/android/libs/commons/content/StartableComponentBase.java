package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A component that several users can start and stop. It runs (startComponentInstance) from the
 * first start until the matching last stop (stopComponentInstance); stops without a start are
 * ignored. Components added with addStartableComponent are started and stopped together with
 * this one, as one more user each.
 */
public abstract class StartableComponentBase {

	private final List<StartableComponentBase> startableComponents = new ArrayList<StartableComponentBase>();

	private int startCount = 0;

	public synchronized void startComponent(Context context) {
		startCount++;
		if (startCount == 1) {
			startComponentInstance(context);
		}
	}

	public synchronized void stopComponent() {
		if (startCount == 0) {
			return;
		}
		startCount--;
		if (startCount == 0) {
			stopComponentInstance();
		}
	}

	public synchronized boolean isStartedComponent() {
		return startCount > 0;
	}

	protected void addStartableComponent(StartableComponentBase component) {
		startableComponents.add(component);
	}

	protected void startComponentInstance(Context context) {
		for (StartableComponentBase component : startableComponents) {
			component.startComponent(context);
		}
	}

	protected void stopComponentInstance() {
		for (int i = startableComponents.size() - 1; i >= 0; i--) {
			startableComponents.get(i).stopComponent();
		}
	}
}
