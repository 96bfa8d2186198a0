/*
 * Six plain constants naming file kinds, with no fields or methods.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

public enum FileType {
	ZIP, SHP, RAR, TMAP, DXF, TIF
}
