package pl.com.norveno.android.libs.commons.lang;

/**
 * A Runnable that carries one value from the place it is created to the place it runs.
 */
public abstract class RunnableWithParam<T> implements Runnable {

	protected final T param;

	public RunnableWithParam(T param) {
		this.param = param;
	}

	public T getParam() {
		return param;
	}
}
