package pl.com.norveno.android.sld;

/**
 * How a label is rotated: automatically (along its line), by a fixed angle in degrees, or by
 * the value of a feature attribute.
 */
public class LabelRotation {

	public static abstract class RotationType {
	}

	public static class AutoValue extends RotationType {
	}

	public static class FixedValue extends RotationType {
		private final float value;

		public FixedValue(float value) {
			this.value = value;
		}

		public float getValue() {
			return value;
		}
	}

	public static class ValueFromAttribute extends RotationType {
		private final String attribute;

		public ValueFromAttribute(String attribute) {
			this.attribute = attribute;
		}

		public String getAttribute() {
			return attribute;
		}
	}
}
