// Stands in for jsqlite.CacheDatabase of the vendor's SpatiaLite JNI wrapper: a tile cache database whose image
// column holds the tile as PNG bytes. Works over org.xerial:sqlite-jdbc; bitmaps are encoded and decoded with
// android.graphics.
package jsqlite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.jni.bitmap_operations.JniBitmapHolder;

public class CacheDatabase {
	private Connection conn;

	public void open(String path) throws Exception {
		close();
		try {
			conn = DriverManager.getConnection("jdbc:sqlite:" + path);
		} catch (SQLException e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public void close() {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException ignored) {
			}
			conn = null;
		}
	}

	public void execSQL(String sql) throws Exception {
		for (String part : Database.split(sql)) {
			try (Statement st = connection().createStatement()) {
				st.execute(part);
			} catch (SQLException e) {
				throw new Exception(e.getMessage(), e);
			}
		}
	}

	public double doubleResultQuery(String sql) throws Exception {
		try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getDouble(1) : 0;
		} catch (SQLException e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public boolean isTileInDb(String sql, long[] args) throws Exception {
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			return rs.next();
		} catch (SQLException e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	/** The first row's image as a bitmap holder, or null when there is no row. */
	public JniBitmapHolder retrieveRow(String sql, long[] args, int size) throws Exception {
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? decode(rs.getBytes(1)) : null;
		} catch (SQLException e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	/** Rows of (id, image); countSql tells how many there are. */
	public JniTileWrapper[] retrieveRows(String countSql, String sql, long[] args, int size) throws Exception {
		List<JniTileWrapper> out = new ArrayList<JniTileWrapper>();
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				out.add(new JniTileWrapper(rs.getLong(1), decode(rs.getBytes(2))));
			}
		} catch (SQLException e) {
			throw new Exception(e.getMessage(), e);
		}
		return out.toArray(new JniTileWrapper[0]);
	}

	public void storeRow(String sql, Bitmap bitmap, long[] args, int size) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		storeRow(sql, png.toByteArray(), args);
	}

	public void storeBitmapHolder(String sql, JniBitmapHolder holder, long[] args) throws Exception {
		Bitmap bitmap = holder.getBitmapAndFree();
		if (bitmap == null) {
			throw new InvalidBitmap("empty bitmap holder");
		}
		storeRow(sql, bitmap, args, bitmap.getWidth());
	}

	public void storeRow(String sql, byte[] png, long[] args) throws Exception {
		try (PreparedStatement ps = prepare(sql, args)) {
			ps.setBytes(args.length + 1, png);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	private JniBitmapHolder decode(byte[] png) {
		Bitmap bitmap = png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
		return bitmap == null ? new JniBitmapHolder() : new JniBitmapHolder(bitmap);
	}

	private PreparedStatement prepare(String sql, long[] args) throws Exception, SQLException {
		PreparedStatement ps = connection().prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setLong(i + 1, args[i]);
		}
		return ps;
	}

	private Connection connection() throws Exception {
		if (conn == null) {
			throw new Exception("cache database not open");
		}
		return conn;
	}
}
