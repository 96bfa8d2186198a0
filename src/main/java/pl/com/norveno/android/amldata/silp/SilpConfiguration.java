/*
 * Holds the connection settings (address, port, login, password) and database identifiers that the
 * forestry fetch uses, and can be passed through a Parcel. writeToParcel and the Parcel
 * constructor must use the same field order, with a missing inspectorate number written as -1.
 * getDbName derives the database name from dbNrRdlp and dbNrInspectorate.
 */
package pl.com.norveno.android.amldata.silp;

import android.os.Parcel;
import android.os.Parcelable;

public class SilpConfiguration implements Parcelable {
	private static final String DB_PREFIX = "n";
	private static final String DB_SUFFIX = "prod";
	private String address;
	private int port;
	private String login;
	private String pass;
	private String dbOther;
	private String dbNrRdlp;
	/**
	 * null means no inspectorate number; getDbName then returns dbNrRdlp as it stands.
	 */
	private Integer dbNrInspectorate = null;

	public static final Parcelable.Creator<SilpConfiguration> CREATOR = new Parcelable.Creator<SilpConfiguration>() {
		public SilpConfiguration createFromParcel(Parcel in) {
			return new SilpConfiguration(in);

		}

		public SilpConfiguration[] newArray(int size) {
			return new SilpConfiguration[size];
		}
	};

	/**
	 * Array sizes must equal what writeToParcel writes (5 strings, 2 ints), because Parcel rejects
	 * a length mismatch; a stored -1 is restored as null.
	 */
	public SilpConfiguration(Parcel in) {
		String[] strings = new String[5];
		int[] ints = new int[2];
		in.readStringArray(strings);
		in.readIntArray(ints);

		address = strings[0];
		login = strings[1];
		dbOther = strings[2];
		pass = strings[3];
		dbNrRdlp = strings[4];
		port = ints[0];
		dbNrInspectorate = ints[1] != -1 ? ints[1] : null;
	}

	/**
	 * Leaves pass, dbNrRdlp and dbNrInspectorate unset; the setters supply them later.
	 */
	public SilpConfiguration(String address, int port, String login,
			String dbOther) {
		this.address = address;
		this.port = port;
		this.login = login;
		this.dbOther = dbOther;
	}

	public SilpConfiguration(String address, int port, String login,
			String dbNrRdlp, Integer dbNrInspectorate) {
		this.address = address;
		this.port = port;
		this.login = login;
		this.dbNrRdlp = dbNrRdlp;
		this.dbNrInspectorate = dbNrInspectorate;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public void setDbNrRdlp(String dbNrRdlp) {
		this.dbNrRdlp = dbNrRdlp;
	}

	public void setDbNrInspectorate(Integer dbNrInspectorate) {
		this.dbNrInspectorate = dbNrInspectorate;
	}

	public void setDbOther(String dbOther) {
		this.dbOther = dbOther;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public String getLogin() {
		return login;
	}

	public String getDbNrRdlp() {
		return dbNrRdlp;
	}

	public Integer getDbNrInspectorate() {
		return dbNrInspectorate;
	}

	/**
	 * Example: dbNrRdlp "7" and dbNrInspectorate 3 give "n" + "07" + "03" + "prod" = "n0703prod".
	 * With an inspectorate set, dbNrRdlp must parse as an integer, or Integer.valueOf throws
	 * NumberFormatException.
	 */
	public String getDbName() {
		return dbNrInspectorate == null ? String.valueOf(dbNrRdlp) : DB_PREFIX
				+ String.format("%02d", Integer.valueOf(dbNrRdlp))
				+ String.format("%02d", dbNrInspectorate) + DB_SUFFIX;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] { address, login, dbOther, pass,
				dbNrRdlp });
		// -1 encodes a null inspectorate, so -1 itself cannot be carried as a real inspectorate
		// number.
		dest.writeIntArray(new int[] { port,
				dbNrInspectorate == null ? -1 : dbNrInspectorate });

	}
}
