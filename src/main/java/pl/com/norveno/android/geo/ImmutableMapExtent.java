/*
 * MapExtent whose incrementBy, setMinX, setMinY, setMaxX and setMaxY all throw IllegalAccessError,
 * so changes through them fail and the bounds stay as given to a constructor.
 */
package pl.com.norveno.android.geo;

import android.os.Parcel;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class ImmutableMapExtent extends MapExtent
{
	public ImmutableMapExtent(double minX, double minY, double maxX, double maxY)
	{
		super(minX, minY, maxX, maxY);
	}

	public ImmutableMapExtent(MapExtent copy)
	{
		super(copy);
	}

	public ImmutableMapExtent(Parcel source)
	{
		super(source);
	}
	
	/**
	 * IllegalAccessError is an Error, not an Exception, so catching Exception around a mutating
	 * call will not stop it.
	 */
	@Override
	public void incrementBy(MapExtent mapExtent)
	{
		throw new IllegalAccessError();
	}

	@Override
	public void setMinX(double minX)
	{
		throw new IllegalAccessError();
	}

	@Override
	public void setMinY(double minY)
	{
		throw new IllegalAccessError();
	}

	@Override
	public void setMaxX(double maxX)
	{
		throw new IllegalAccessError();
	}

	@Override
	public void setMaxY(double maxY)
	{
		throw new IllegalAccessError();
	}

}
