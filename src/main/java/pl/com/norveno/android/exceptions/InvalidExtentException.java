/*
 * Checked exception whose message is "Invalid extent: " followed by the given extent's serialized
 * form.
 */
package pl.com.norveno.android.exceptions;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class InvalidExtentException extends Exception
{
	private static final long serialVersionUID = 7034315199666431037L;

	public InvalidExtentException(MapExtent extentToCheck)
	{
		super("Invalid extent: " + extentToCheck.serialize());
	}
}
