/*
 * Describes an orderable product on the server: a name and localized display names, an optional
 * coordinate range, a list of IServerModel entries with selected topics, parameter and service
 * tables, a file list, and named hook strings such as the price function. Models are matched by
 * model name: addModel replaces a model with the same name, and addTopic, removeTopic and
 * topicIsSelected find the model by name before working on its topics. writeTo and readFrom mirror
 * each other as key/value pairs of a "PRODUCT" complex object, and readFrom normalizes the range
 * when the closing brace arrives.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//Productdefinition used in server-side code
public class IServerProduct implements Serial {
	private String name;
	private String display_name;
	/**
	 * Maps a key to a display name; readFrom stores a plain display_name under "de" and each
	 * suffixed key under its last two characters.
	 */
	private Hashtable display_names;
	/**
	 * The four range bounds stay null until setRange or readFrom sets them; writeTo tests only
	 * minX to decide whether a range exists.
	 */
	private Double minX = null;
	private Double minY = null;
	private Double maxX = null;
	private Double maxY = null;
	private Vector models;
	private Hashtable params;
	private Hashtable services;
	private Vector files;
	private String price_function = null;
	private String on_sendorder = null;
	private String pre_execute = null;
	private String post_execute = null;
	private String post_download = null;
	/**
	 * A null client is reported as "all" by getClient and is left out by writeTo.
	 */
	private String client;

	public IServerProduct() {
		name = "";
		display_names = new Hashtable(5);
		models = new Vector(5);
		params = new Hashtable(50);
		services = new Hashtable(5);
		files = new Vector(10);
	}

	/**
	 * Models are deep-copied through the IServerModel copy constructor. Display names, params and
	 * services go into new tables whose values are shared. display_name is taken through
	 * getDisplayName, so the copy holds the source's name explicitly when the source had no
	 * display name.
	 */
	public IServerProduct(IServerProduct p) {
		name = p.getName();
		display_name = p.getDisplayName();
		display_names = new Hashtable(5);
		if (p.getDisplayNames() != null) {
			display_names.putAll(p.getDisplayNames());
		}
		models = new Vector(p.getModels().size());
		Enumeration e = p.getModels().elements();
		while (e.hasMoreElements()) {
			models.addElement(new IServerModel((IServerModel) e.nextElement()));
		}
		params = new Hashtable(p.getParams().size());
		Enumeration e1 = p.getParams().keys();
		String key;
		while (e1.hasMoreElements()) {
			key = (String) e1.nextElement();
			params.put(key, p.getParams().get(key));
		}
		services = new Hashtable(p.getServices().size());
		Enumeration e2 = p.getServices().keys();
		while (e2.hasMoreElements()) {
			key = (String) e2.nextElement();
			services.put(key, p.getServices().get(key));
		}
		// The files vector itself is shared with the source product, not copied.
		files = p.getFiles();
		price_function = p.getPriceFunction();
		on_sendorder = p.getOnSendOrder();
		pre_execute = p.getPreExecute();
		post_execute = p.getPostExecute();
		post_download = p.getPostDownload();
		minX = p.minX;
		minY = p.minY;
		maxX = p.maxX;
		maxY = p.maxY;
		client = p.client;

	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDisplayName(String display_name) {
		this.display_name = display_name;
	}

	public String getDisplayName() {
		if (display_name != null) {
			return display_name;
		} else {
			return name;
		}
	}

	public Hashtable getDisplayNames() {
		return this.display_names;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getClient() {
		if (client == null) {
			return "all";
		}
		return client;
	}

	/**
	 * Orders each pair so min never exceeds max: setRange(10, 5, 2, 8) gives minX 2, maxX 10, minY
	 * 5, maxY 8. Equal values take the else branch with the same result.
	 */
	public void setRange(double minx, double miny, double maxx, double maxy) {
		if (minx < maxx) {
			minX = new Double(minx);
			maxX = new Double(maxx);
		} else {
			minX = new Double(maxx);
			maxX = new Double(minx);
		}

		if (miny < maxy) {
			minY = new Double(miny);
			maxY = new Double(maxy);
		} else {
			minY = new Double(maxy);
			maxY = new Double(miny);
		}
	}

	/**
	 * Unboxes the stored bound, so it needs a range to be set; the *Double variants return the
	 * possibly null object.
	 */
	public double getMinX() {
		return minX.doubleValue();
	}

	public Double getMinXDouble() {
		return minX;
	}

	public double getMinY() {
		return minY.doubleValue();
	}

	public Double getMinYDouble() {
		return minY;
	}

	public double getMaxX() {
		return maxX.doubleValue();
	}

	public Double getMaxXDouble() {
		return maxX;
	}

	public double getMaxY() {
		return maxY.doubleValue();
	}

	public Double getMaxYDouble() {
		return maxY;
	}

	public void setParams(Hashtable params) {
		this.params = params;
	}

	public Hashtable getParams() {
		return params;
	}

	public void setServices(Hashtable services) {
		this.services = services;
	}

	public Hashtable getServices() {
		return services;
	}

	public void setFiles(Vector files) {
		this.files = files;
	}

	public Vector getFiles() {
		return files;
	}

	public void clearModels() {
		models = new Vector(5);
	}

	public void removeModel(IServerModel model) {
		models.removeElement(model);
	}

	/**
	 * Removes only the first model with that name; the break stops the enumeration right after the
	 * vector changes.
	 */
	public void removeModel(String mname) {
		Enumeration e = models.elements();
		while (e.hasMoreElements()) {
			IServerModel m = (IServerModel) e.nextElement();
			if (m.getModelName().compareTo(mname) == 0) {
				removeModel(m);
				break;
			}
		}
	}

	/**
	 * Replaces a model of the same name and appends the new one at the end: with models [A, B],
	 * adding a new A gives [B, A].
	 */
	public void addModel(IServerModel model) {
		removeModel(model.getModelName());
		models.addElement(model);
	}

	public void setPriceFunction(String price_function) {
		this.price_function = price_function;
	}

	public String getPriceFunction() {
		return price_function;
	}

	public void setPreExecute(String pre_execute) {
		this.pre_execute = pre_execute;
	}

	public String getOnSendOrder() {
		return on_sendorder;
	}

	public void setOnSendOrder(String on_sendorder) {
		this.on_sendorder = on_sendorder;
	}

	public String getPreExecute() {
		return pre_execute;
	}

	public void setPostExecute(String post_execute) {
		this.post_execute = post_execute;
	}

	public String getPostExecute() {
		return post_execute;
	}

	public void setPostDownload(String post_download) {
		this.post_download = post_download;
	}

	public String getPostDownload() {
		return post_download;
	}

	public void setModels(Vector models) {
		this.models = models;
	}

	public Vector getModels() {
		return models;
	}

	public void display() {
		System.out.println("Product");
		System.out.println("   range " + minX + "/" + minY + " .. " + maxX + "/" + maxY);
		Vector mods = getModels();
		Enumeration e = mods.elements();
		while (e.hasMoreElements()) {
			IServerModel m = (IServerModel) e.nextElement();
			System.out.println("   " + m.getModelName());
			Enumeration e2 = m.getTopicNames();
			while (e2.hasMoreElements()) {
				String t = (String) e2.nextElement();
				System.out.println("      " + t);
			}
		}
		System.out.println("   params");
		Enumeration e2 = params.keys();
		while (e2.hasMoreElements()) {
			String p = (String) e2.nextElement();
			System.out.println("      " + p + " " + params.get(p));
		}
		System.out.println("end Product");
	}

	/**
	 * Checks every model with the given name, not only the first one.
	 */
	public boolean topicIsSelected(String model, String topic) {
		Enumeration modelEnum = models.elements();
		while (modelEnum.hasMoreElements()) {
			IServerModel m = (IServerModel) modelEnum.nextElement();
			if (!m.getModelName().equals(model)) {
				continue;
			}
			Enumeration topicEnum = m.getTopicNames();
			while (topicEnum.hasMoreElements()) {
				String topicName = (String) topicEnum.nextElement();
				if (topicName.equals(topic)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * If no model has this name, a new one holding only this topic is created and appended through
	 * addModel.
	 */
	public void addTopic(String model, String topic) {
		Enumeration e = models.elements();
		while (e.hasMoreElements()) {
			IServerModel m = (IServerModel) e.nextElement();
			if (m.getModelName().equals(model)) {
				m.addTopic(topic);
				return;
			}
		}
		IServerModel m = new IServerModel(model);
		m.addTopic(topic);
		addModel(m);
	}

	/**
	 * Does nothing when the model is missing; a model whose last topic is removed stays in the
	 * list.
	 */
	public void removeTopic(String model, String topic) {
		Enumeration e = models.elements();
		while (e.hasMoreElements()) {
			IServerModel m = (IServerModel) e.nextElement();
			if (m.getModelName().equals(model)) {
				m.removeTopic(topic);
				break;
			}
		}
	}

	/**
	 * Each per-language name is written as "display_name_" plus its key, and readFrom takes the
	 * last two characters back as the key, so two-character keys survive the round trip. When minX
	 * is set, all four bounds are unboxed, so the others must be set as well.
	 */
	public void writeTo(SerialOutputStream o) {
		o.openComplexObject("PRODUCT");
		o.write2("name", getName());
		o.write2("display_name", getDisplayName());
		Enumeration e = display_names.keys();
		while (e.hasMoreElements()) {
			String k = (String) e.nextElement();
			String v = (String) display_names.get(k);
			o.write2("display_name_" + k, new String(v));
		}
		if (client != null) {
			o.write2("client", getClient());
		}
		if (minX != null) {
			o.write2("minX", new Double(getMinX()));
			o.write2("minY", new Double(getMinY()));
			o.write2("maxX", new Double(getMaxX()));
			o.write2("maxY", new Double(getMaxY()));
		}
		o.write2("models", getModels());
		o.write2("params", getParams());
		o.write2("services", getServices());
		// An empty file list writes no key, and readFrom then leaves the receiving object's files
		// vector as it was.
		if (getFiles().size() > 0) {
			o.write2("files", getFiles());
		}
		o.write2("price_function", getPriceFunction());

		o.write2("on_sendorder", getOnSendOrder());
		o.write2("pre_execute", getPreExecute());
		o.write2("post_execute", getPostExecute());
		o.write2("post_download", getPostDownload());

		o.closeComplexObject();
	}

	/**
	 * Fields are assigned as their keys arrive, and unknown keys have their value read and
	 * discarded. On "}" or end of stream, setRange reorders the bounds when minX was read; this
	 * needs minY, maxX and maxY as well.
	 */
	public Object readFrom(SerialInputStream i) {
		String t;
		while (true) {
			t = i.readNextToken();
			if (t == null || t.compareTo("}") == 0) {
				if (minX != null) {
					setRange(minX.doubleValue(), minY.doubleValue(), maxX.doubleValue(), maxY.doubleValue());
				}
				return this;
			} else if (t.compareTo("name") == 0) {
				name = (String) i.read();
			} else if (t.compareTo("display_name") == 0) {
				display_name = (String) i.read();

				// The plain display name also serves as the "de" entry.
				display_names.put("de", display_name);
			} else if (t.startsWith("display_name")) {
				String k = t.substring(t.length() - 2);
				String v = (String) i.read();
				display_names.put(k, v);
			} else if (t.compareTo("client") == 0) {
				client = (String) i.read();
			} else if (t.compareTo("minX") == 0) {
				minX = (Double) i.read();
			} else if (t.compareTo("minY") == 0) {
				minY = (Double) i.read();
			} else if (t.compareTo("maxX") == 0) {
				maxX = (Double) i.read();
			} else if (t.compareTo("maxY") == 0) {
				maxY = (Double) i.read();
			} else if (t.compareTo("models") == 0) {
				// Replaces the whole model list with the one read, not merging it with the current
				// one.
				models = (Vector) i.read();
			} else if (t.compareTo("params") == 0) {
				params = (Hashtable) i.read();
			} else if (t.compareTo("services") == 0) {
				services = (Hashtable) i.read();
			} else if (t.compareTo("files") == 0) {
				files = (Vector) i.read();
			} else if (t.compareTo("price_function") == 0) {
				price_function = (String) i.read();

			} else if (t.compareTo("on_sendorder") == 0) {
				on_sendorder = (String) i.read();

			} else if (t.compareTo("pre_execute") == 0) {
				pre_execute = (String) i.read();

			} else if (t.compareTo("post_execute") == 0) {
				post_execute = (String) i.read();

			} else if (t.compareTo("post_download") == 0) {
				post_download = (String) i.read();

			} else {
				i.read();
			}
		}
	}
}
