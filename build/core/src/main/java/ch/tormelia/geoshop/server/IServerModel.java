/*
 * Holds a server-side model description: a name, a version string, an optional display name, a
 * model file path and a list of topic names. Topics are added, removed and looked up by linear
 * scans over the vector, and addTopic skips names already present. writeTo emits the fields as a
 * "MODEL" complex object. readFrom reads key/value tokens until a closing brace or the end of the
 * stream, then applies the collected values in one step.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Enumeration;
import java.util.Vector;

// Class representing a model available on server-side
public class IServerModel implements Serial {
	private String modelname;
	private String interlisversion;
	private String displayname;
	/**
	 * Topic names in insertion order, filled through addTopic or the copy constructor.
	 */
	private Vector topicnames;
	private String modelFilePath;

	public IServerModel() {
		topicnames = new Vector(20);
	}

	public IServerModel(String modelname) {
		this.modelname = modelname;
		topicnames = new Vector(20);
	}

	/**
	 * The strings are shared, but the topic list is rebuilt element by element, so later addTopic
	 * or removeTopic calls on either object do not affect the other.
	 */
	public IServerModel(IServerModel m) {
		modelname = m.modelname;
		interlisversion = m.interlisversion;
		displayname = m.displayname;
		modelFilePath = m.modelFilePath;
		topicnames = new Vector(20);
		Enumeration e = m.getTopicNames();
		while (e.hasMoreElements()) {
			topicnames.addElement((String) e.nextElement());
		}
	}

	public void setModelName(String modelname) {
		this.modelname = modelname;
	}

	public String getModelName() {
		return modelname;
	}

	public void setINTERLISVersion(String version) {
		this.interlisversion = version;
	}

	public String getINTERLISVersion() {
		return interlisversion;
	}

	public void setDisplayName(String displayname) {
		this.displayname = displayname;
	}

	public String getModelFilePath() {
		return this.modelFilePath;
	}

	public void setModelFilePath(String modelFilePath) {
		this.modelFilePath = modelFilePath;
	}

	/**
	 * Falls back to the model name: a model named "X" with no display name reports "X".
	 */
	public String getDisplayName() {
		if (displayname == null) {
			return modelname;
		}
		return displayname;
	}

	public Enumeration getTopicNames() {
		return topicnames.elements();
	}

	public boolean isTopic(String topicname) {
		Enumeration e = getTopicNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			if (name.equals(topicname)) {
				return true;
			}
		}
		return false;
	}

	public void addTopic(String topicname) {
		Enumeration e = topicnames.elements();
		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			if (s.compareTo(topicname) == 0) {
				return;
			}
		}
		topicnames.addElement(topicname);
	}

	/**
	 * Only the first equal entry is removed; returning right after removeElement stops the
	 * enumeration from running on over the changed vector.
	 */
	public void removeTopic(String topicname) {
		Enumeration e = topicnames.elements();
		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			if (s.compareTo(topicname) == 0) {
				topicnames.removeElement(s);
				return;
			}
		}
	}

	public void clearTopics() {
		// Replaces the vector instead of emptying it, so an Enumeration taken earlier from
		// getTopicNames still walks the old list.
		topicnames = new Vector(20);
	}

	public void display() {
		System.out.println("model " + getModelName());
		System.out.println("version " + getINTERLISVersion());
		Enumeration e = topicnames.elements();
		String s;
		while (e.hasMoreElements()) {
			s = (String) e.nextElement();
			System.out.println("   topic " + s);
		}
		System.out.println("end_model " + getModelName());

	}

	/**
	 * The display name goes through getDisplayName, so an unset display name is written as the
	 * model name and becomes explicit once read back.
	 */
	public void writeTo(SerialOutputStream o) {

		Vector topics = new Vector(20);

		o.openComplexObject("MODEL");
		o.writeBuffer("name ");
		o.write(getModelName());
		o.writeBuffer("version ");
		o.write(getINTERLISVersion());

		o.writeBuffer("display_name ");
		o.write(getDisplayName());

		o.writeBuffer("model_file_path ");
		o.write(getModelFilePath());

		Enumeration e = getTopicNames();
		while (e.hasMoreElements()) {
			topics.addElement(e.nextElement());
		}
		o.writeBuffer("topics ");
		o.write(topics);
		o.closeComplexObject();
	}

	/**
	 * Values are gathered first and applied on "}" or end of stream. Missing name, display_name or
	 * model_file_path keys become "", so getDisplayName then returns "" and not the model name.
	 * The version is assigned as soon as it is read. Read topics are merged into the existing list
	 * through addTopic, which skips duplicates.
	 */
	public Object readFrom(SerialInputStream i) {
		String t;
		String name = "";
		String dname = "";
		String mFilePath = "";
		Vector topics = new Vector(20);
		while (true) {
			t = i.readNextToken();
			if (t == null || t.compareTo("}") == 0) {
				setModelName(name);
				setDisplayName(dname);
				setModelFilePath(mFilePath);
				Enumeration e = topics.elements();
				while (e.hasMoreElements()) {
					addTopic((String) e.nextElement());
				}
				return this;
			}

			if (t.compareTo("name") == 0) {
				name = (String) i.read();
			} else if (t.compareTo("version") == 0) {
				interlisversion = (String) i.read();
			} else if (t.compareTo("display_name") == 0) {
				dname = (String) i.read();
			} else if (t.compareTo("model_file_path") == 0) {
				mFilePath = (String) i.read();
			} else if (t.compareTo("topics") == 0) {
				topics = (Vector) i.read();
			} else {
				// Unknown keys still have their value consumed, so the keys after them stay
				// aligned.
				i.read();
			}
		}
	}
}
