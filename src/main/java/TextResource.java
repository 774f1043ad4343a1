import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A table of texts read from a UTF-8 resource. Each line is key=value; the values of one key, in
 * the order of the file, form the array that getArray returns.
 */
public class TextResource {
	public Hashtable table = new Hashtable();

	public TextResource(String path) throws Exception {
		InputStream is = getClass().getResourceAsStream(path);
		InputStreamReader reader = new InputStreamReader(is, "UTF-8");
		StringBuffer line = new StringBuffer();
		int c;
		while ((c = reader.read()) != -1) {
			if (c == '\n') {
				addLine(line.toString());
				line.setLength(0);
			} else if (c != '\r') {
				line.append((char) c);
			}
		}
		addLine(line.toString());
		reader.close();
	}

	private void addLine(String line) {
		int eq = line.indexOf('=');
		if (eq <= 0) {
			return;
		}
		String key = line.substring(0, eq);
		Vector values = (Vector) table.get(key);
		if (values == null) {
			values = new Vector();
			table.put(key, values);
		}
		values.addElement(line.substring(eq + 1));
	}

	public String[] getArray(String key) {
		Vector values = (Vector) table.get(key);
		String[] array = new String[values == null ? 0 : values.size()];
		if (values != null) {
			values.copyInto(array);
		}
		return array;
	}
}
