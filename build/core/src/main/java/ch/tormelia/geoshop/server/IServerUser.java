/*
 * Holds one server user's name, password, prefix, base user, privilege names, saved queries,
 * views, products, preferences and download directory, and round-trips them through the serial
 * format. writeTo emits them under the USER tag; SerialInputStream maps that tag back to this
 * class and calls readFrom after the opening brace. Privilege checks are plain string lookups,
 * e.g. canUpload tests for "upload".
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Hashtable;
import java.util.Vector;

// User of the server, stored in the users directory as <name>.usr
public class IServerUser implements Serial {
	private String name;
	private String password;
	private String prefix;
	private String base;
	/**
	 * Starts empty, but setPrivileges or readFrom can replace it with null, so the privilege
	 * methods check for null first.
	 */
	private Vector privileges = new Vector(10);
	private Vector queries;
	private Vector views;
	private Vector products;
	private Hashtable preferences;
	/**
	 * Only readFrom fills this; no setter exists.
	 */
	private String download_dir;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * The name of the user whose settings are combined with this one's.
	 */
	public String getBase() {
		return base;
	}

	public void setPrivileges(Vector privileges) {
		this.privileges = privileges;
	}

	public Vector getPrivileges() {
		return privileges;
	}

	/**
	 * Adds one privilege, once.
	 */
	public void setPrivilege(String privilege) {
		if (privileges == null) {
			privileges = new Vector(10);
		}
		// Duplicates are skipped, e.g. adding "admin" twice keeps one entry.
		if (!privileges.contains(privilege)) {
			privileges.addElement(privilege);
		}
	}

	public boolean hasPrivilege(String privilege) {
		return privileges != null && privileges.contains(privilege);
	}

	public boolean hasAdminPrivilege() {
		return hasPrivilege("admin");
	}

	public boolean canUpload() {
		return hasPrivilege("upload");
	}

	public boolean canDownload() {
		return hasPrivilege("download");
	}

	public void setQueries(Vector queries) {
		this.queries = queries;
	}

	public Vector getQueries() {
		return queries;
	}

	public void setViews(Vector views) {
		this.views = views;
	}

	public Vector getViews() {
		return views;
	}

	public void setProducts(Vector products) {
		this.products = products;
	}

	public Vector getProducts() {
		return products;
	}

	public void setPreferences(Hashtable preferences) {
		this.preferences = preferences;
	}

	public Hashtable getPreferences() {
		return preferences;
	}

	public String getDownloadDir() {
		return download_dir;
	}

	/**
	 * Writes every field, null ones included; the order is free since readFrom matches keys by
	 * name.
	 */
	public void writeTo(SerialOutputStream o) {
		o.openComplexObject("USER");
		o.write2("name", name);
		o.write2("password", password);
		o.write2("prefix", prefix);
		o.write2("base", base);
		o.write2("privileges", privileges);
		o.write2("queries", queries);
		o.write2("views", views);
		o.write2("products", products);
		o.write2("preferences", preferences);
		o.write2("download_dir", download_dir);
		o.closeComplexObject();
	}

	/**
	 * Key/value pairs are read until "}"; the values of unknown keys are skipped.
	 */
	public Object readFrom(SerialInputStream i) {
		String t;
		while ((t = i.readNextToken()) != null && !t.equals("}")) {
			// The value is read before the key is tested, so the value of an unknown key is
			// consumed and the stream stays aligned.
			Object v = i.read();
			// A value of the wrong type for its key throws ClassCastException, e.g. privileges
			// stored as a string.
			if (t.equals("name")) name = (String) v;
			else if (t.equals("password")) password = (String) v;
			else if (t.equals("prefix")) prefix = (String) v;
			else if (t.equals("base")) base = (String) v;
			else if (t.equals("privileges")) privileges = (Vector) v;
			else if (t.equals("queries")) queries = (Vector) v;
			else if (t.equals("views")) views = (Vector) v;
			else if (t.equals("products")) products = (Vector) v;
			else if (t.equals("preferences")) preferences = (Hashtable) v;
			else if (t.equals("download_dir")) download_dir = (String) v;
		}
		// Returning this lets SerialInputStream.value hand the filled object straight to its
		// caller.
		return this;
	}
}
