/*
 * Iterator with no rows: it passes nulls to the parent, hasNext always returns false, cleanup does
 * nothing and next always throws.
 */
package pl.com.norveno.android.amldata;

public class EmptyDrawableGeometryIterator extends DrawableGeometryIterator {

	public EmptyDrawableGeometryIterator() {
		super(null, null, null, false);
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	public void cleanup() {
	};

	@Override
	public GeometryWithLabelRow next() {
		throw new IllegalStateException("Cannot access empty iterator");
	}

}
