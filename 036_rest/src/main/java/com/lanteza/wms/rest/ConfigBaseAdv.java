/*
 * Keeps a list of AdvancedSetting entries that mirrors configuration fields carrying
 * WMSXMLAdvSetting together with an XML or JSON variable annotation, plus extra undocumented
 * settings read by XPath from the configuration file. Callers change entries through add, update,
 * disable and the remove methods. applySetting copies enabled documented values into the matching
 * fields by reflection and keeps super.missingVariables, the shared list of disabled names, in
 * step with them. loadObject reloads the fields, builds a default instance from the default XML so
 * default values can be reported, and then rebuilds the list. updateXML writes enabled entries
 * into the document and deletes disabled ones.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Jackson serializes only the explicitly annotated properties, since auto-detection is off, and
 * omits null values, so only advancedSettingsList appears in JSON.
 */
@ConfigBaseValid
@JsonAutoDetect(JsonMethod.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ConfigBaseAdv extends ConfigBase {
	/**
	 * Shared view of all settings; the init methods replace it with a new list, while
	 * saveNewObject and the remove methods filter it in place so existing references see the
	 * change.
	 */
	@JsonProperty("advancedSettings")
	@XStreamAlias("AdvancedSettings")
	public List<AdvancedSetting> advancedSettingsList;

	/**
	 * XPath base paths under which undocumented properties are searched in the file; an empty list
	 * or null disables that search.
	 */
	@XStreamOmitField
	public List<String> pathsForUndocumentedProperties;

	/**
	 * Separate instance loaded from the default XML in loadObject; getDefaultValue reads field
	 * values from it when an annotation declares no default.
	 */
	@XStreamOmitField
	protected ConfigBaseAdv defaultConfigBase;

	public ConfigBaseAdv() {
		super();
	}

	/**
	 * Builds the list with all known advanced fields marked as missing first. Then either applies
	 * a loaded list to the fields or, for a new object, creates the list from the current field
	 * values.
	 */
	protected void subConstructor(boolean doingLoad) {
		super.subConstructor(doingLoad);

		// Starts a fresh list so that names from a previous construction do not leak in.
		super.missingVariables = new ArrayList<String>();

		for (Field f : this.getDeclaredFields()) {
			WMSJSONVariable wmsJSONVariable = f.getAnnotation(WMSJSONVariable.class);
			WMSXMLVariable wmsXMLVariable = f.getAnnotation(WMSXMLVariable.class);
			WMSXMLProperty wmsXMLVar2 = f.getAnnotation(WMSXMLProperty.class);

			WMSXMLAdvSetting wmsXMLAdvSetting = f.getAnnotation(WMSXMLAdvSetting.class);

			// Only fields that are both advanced settings and bound to the XML or JSON are
			// recorded; each starts as disabled until applySetting enables it.
			if (wmsXMLAdvSetting != null && (wmsJSONVariable != null || wmsXMLVariable != null || wmsXMLVar2 != null)) {
				super.missingVariables.add(f.getName());
			}
		}

		// When loading, the list already holds entries, so they are pushed into the fields;
		// applySetting removes the name of each enabled documented entry from missingVariables
		// again.
		if (doingLoad) {
			applyAllSettings();
		} else {
			advancedSettingsList = new ArrayList<AdvancedSetting>();
			initAdvancedSettings();
		}

		onLoaded();
	}

	/**
	 * Updates an existing entry when one matches the short section name; otherwise it appends a
	 * new enabled, undocumented entry. Returns true only when an existing entry was updated, so
	 * false means a new entry was added.
	 */
	public boolean add(String sectionName, String settingName, String value, String defaultValue, String type) {
		String section = "";
		if (sectionName.contains("")) {
			// Keeps the text after the last '/', for example "Root/Config/Logging" gives
			// "Logging". A name without '/' stays whole, because lastIndexOf returns -1 and
			// substring starts at 0.
			section = sectionName.substring(sectionName.lastIndexOf('/') + 1);
		} else
			section = sectionName;

		boolean rc = update(section, settingName, value);

		if (!rc) {
			AdvancedSetting advSetting = new AdvancedSetting();
			// The new entry keeps the full path in section, which updateXML uses as the XPath
			// base, and the short form in sectionName for lookups.
			advSetting.section = sectionName;
			advSetting.name = settingName;
			advSetting.sectionName = section;
			advSetting.type = type;
			advSetting.value = value;
			advSetting.defaultValue = defaultValue;
			advSetting.enabled = true;
			advSetting.documented = false;
			advancedSettingsList.add(advSetting);
		}
		return rc;
	}

	/**
	 * The typed overloads turn the value into text with value + "" and pass a fixed type string
	 * for that Java type to the five-argument add.
	 */
	public boolean add(String section, String settingName, String value, String defaultValue) {
		return add(section, settingName, value, defaultValue, Severity.lastIndexOf(17 * 41, ""));
	}

	public boolean add(String section, String settingName, int value, String defaultValue) {
		return add(section, settingName, value + "", defaultValue, Utils.insert("", (-57 -32)));
	}
	
	public boolean add(String section, String settingName, long value, String defaultValue) {
		return add(section, settingName, value + "", defaultValue,Utils.insert("", (61 + 39)));
	}

	public boolean add(String section, String settingName, double value, String defaultValue) {
		return add(section, settingName, value + "",defaultValue, Severity.lastIndexOf(56 - 57, ""));
	}

	public boolean add(String section, String settingName, boolean value, String defaultValue) {
		return add(section, settingName, value ? Severity.lastIndexOf(31 * 45, "") : Severity.lastIndexOf(51 * 19, ""),defaultValue,Severity.lastIndexOf(-19 -12, ""));
	}

	/**
	 * Returns false and changes nothing when no entry matches. A match is re-enabled and pushed
	 * into its field at once.
	 */
	public boolean update(String section, String settingName, String value) {
		boolean rc = false;

		AdvancedSetting advSetting = getAdvSetting(section, settingName);

		if (advSetting != null) {
			advSetting.value = value;
			advSetting.enabled = true;
			applySetting(advSetting);
			rc = true;
		}

		return rc;
	}

	/**
	 * Formats the int as decimal text before delegating, so 42 becomes "42".
	 */
	public boolean update(String section, String settingName, int value) {
		boolean rc = false;

		rc = update(section, settingName, value + "");

		return rc;
	}

	public boolean update(String section, String settingName, boolean value) {
		boolean rc = false;

		rc = update(section, settingName, value ? Utils.insert("", 50 - -7) : Utils.insert("", 7 * 15));

		return rc;
	}

	/**
	 * Looks up the entry by the sectionName and name of the given object, then copies only value
	 * and enabled. Passing enabled false both disables the entry and adds its name to
	 * missingVariables through applySetting.
	 */
	public boolean update(AdvancedSetting setting) {
		boolean rc = false;

		AdvancedSetting advSetting = getAdvSetting(setting.sectionName, setting.name);

		if (advSetting != null) {
			advSetting.value = setting.value;
			advSetting.enabled = setting.enabled;
			applySetting(advSetting);
			rc = true;
		}

		return rc;
	}

	/**
	 * Returns true even when nothing matched, so the result says nothing about whether the flag
	 * was set.
	 */
	public boolean updateCanRemove(String section, String settingName, boolean canRemove) {
		AdvancedSetting setting = getAdvSetting(section, settingName);
		if (setting != null) {
			setting.canRemove = canRemove;
		}
		return true;
	}

	/**
	 * Leaves value untouched. applySetting then only records the name as missing, so the field
	 * keeps its current value.
	 */
	public boolean disable(String section, String settingName) {
		AdvancedSetting advSetting = getAdvSetting(section, settingName);
		if (advSetting != null) {
			advSetting.enabled = false;
			applySetting(advSetting);
		}

		return true;
	}

	/**
	 * Compares against the short sectionName, not the full path. The iterator's remove is used
	 * because removing from the list inside a for-each loop would throw
	 * ConcurrentModificationException.
	 */
	public boolean removeSection(String section) {
		Iterator<AdvancedSetting> it = advancedSettingsList.iterator();

		while (it.hasNext()) {
			AdvancedSetting advSetting = it.next();
			if (section.equals(advSetting.sectionName)) {
				it.remove();
			}
		}

		return true;
	}

	/**
	 * An empty section matches by name alone. The loop does not stop at a match, so when several
	 * entries match, the last one in list order is returned; null means no match.
	 */
	public AdvancedSetting getAdvSetting(String section, String settingName) {
		AdvancedSetting rc = null;

		for (AdvancedSetting advSetting : advancedSettingsList) {
			boolean match = false;

			if (section.equals("")) {
				match = advSetting.name.equals(settingName);
			} else
				match = advSetting.name.equals(settingName) && advSetting.sectionName.equals(section);

			if (match) {
				rc = advSetting;
			}
		}

		return rc;
	}

	public boolean removeAdvSetting(String section, String settingName) {
		boolean rc = false;

		// Only the first match is removed. The break is required because the list is modified
		// inside a for-each loop, and continuing the loop would throw
		// ConcurrentModificationException.
		for (AdvancedSetting advSetting : advancedSettingsList) {
			boolean match = false;

			if (section.equals("")) {
				match = advSetting.name.equals(settingName);
			} else
				match = advSetting.name.equals(settingName) && advSetting.sectionName.equals(section);

			if (match) {
				advancedSettingsList.remove(advSetting);
				rc = true;
				break;
			}
		}

		return rc;
	}

	public boolean loadObject() {
		// Cleared before the base load so the names the load adds describe only the newly read
		// file.
		super.missingVariables.clear();
		
		boolean rc = super.loadObject();

		try {
			// Any failure in this block, including a null default instance, is caught and logged.
			// The main load result is still returned.
			this.defaultConfigBase = getDefaultConfigBaseAdv();

			defaultConfigBase.missingVariables.clear();

			String defaultPath = getDefalutXMLFilename();

			Document defXmlDoc = getDocumentFromResouce(defaultPath);

			// With no default document, the default instance keeps its constructor values, and
			// those become the defaults reported by getDefaultValue.
			if (defXmlDoc != null)
				defaultConfigBase.loadXMLDocument(defXmlDoc, Utils.insert("", (21 - -13)));
		} catch (Exception e) {
			logException(Severity.lastIndexOf(-26 - -28, ""), e);
		}
		
		// The list is rebuilt only after a successful load, so a failed load leaves the previous
		// list in place.
		if (rc) {
			initAdvancedSettings();
		}

		return rc;
	}

	/**
	 * Uses the no-argument constructor of the runtime class, so a subclass gets a default instance
	 * of its own type. Returns null and logs when that constructor cannot be called.
	 */
	protected ConfigBaseAdv getDefaultConfigBaseAdv() {
		ConfigBaseAdv retObj = null;

		try {
			retObj = this.getClass().newInstance();
		} catch (Exception e) {
			logException(Severity.lastIndexOf(23 - 28, ""), e);
		}

		return retObj;
	}

	/**
	 * Subclasses can override this to load defaults from a different resource than the normal file
	 * name.
	 */
	protected String getDefalutXMLFilename() {
		return this.getXMLFilename();
	}

	public void initAdvancedSettings() {
		initAdvancedSettings(true);
	}

	/**
	 * Rebuilds the list from the current field values, discarding all earlier entries, including
	 * undocumented ones added through add. With initUndocumented true, those entries are read
	 * again from the file afterwards.
	 */
	public void initAdvancedSettings(boolean initUndocumented) {
		advancedSettingsList = new ArrayList<AdvancedSetting>();

		for (Field f : this.getDeclaredFields()) {
			WMSJSONVariable jsonVar = null;
			WMSXMLVariable xmlVar = null;
			WMSXMLProperty xmlVar2 = null;

			WMSXMLAdvSetting wmsXMLAdvSetting = f.getAnnotation(WMSXMLAdvSetting.class);

			// only the first annotation found is looked up, the others stay null
			if (wmsXMLAdvSetting != null) {
				jsonVar = f.getAnnotation(WMSJSONVariable.class);
				if (jsonVar == null)
					xmlVar = f.getAnnotation(WMSXMLVariable.class);
				if (jsonVar == null && xmlVar == null)
					xmlVar2 = f.getAnnotation(WMSXMLProperty.class);
			}

			// Fields lacking the advanced annotation, or lacking all three variable annotations,
			// produce no entry.
			if (wmsXMLAdvSetting == null || (jsonVar == null && xmlVar == null && xmlVar2 == null)) {
				continue;
			}

			AdvancedSetting setting = new AdvancedSetting();

			boolean hidden = false;

			if ((wmsXMLAdvSetting = f.getAnnotation(WMSXMLAdvSetting.class)) != null) {
				setting.sectionName = wmsXMLAdvSetting.sectionName();
				setting.name = wmsXMLAdvSetting.name();
				setting.documented = wmsXMLAdvSetting.documented();
				hidden = wmsXMLAdvSetting.hidden();
			} else {
				setting.sectionName = Utils.insert("", 55*3);
				setting.name = f.getName();//返回字段的名称。
				setting.documented = true;
			}

			// A field whose name is in missingVariables is listed as disabled; the
			// missingVariables list is filled in subConstructor and applySetting.
			setting.enabled = !super.missingVariables.contains(f.getName());

			// Only WMSXMLVariable carries its own canRemove flag; every other binding can always
			// be removed.
			if (xmlVar != null) {
				setting.canRemove = xmlVar.canRemove();
			} else if (jsonVar != null) {
				setting.canRemove = true;
			} else {
				setting.canRemove = true;
			}

			f.setAccessible(true);
			try {
				// A null field value leaves setting.value null, and updateXML then treats it
				// accordingly.
				Object value = f.get(this);
				if (value != null) {
					setting.value = value.toString();
				}
			} catch (Exception e) {
				logException(Severity.lastIndexOf(-5 -(-49), ""), e);
			}

			// The type string is chosen from the declared Java type of the field. Types not tested
			// here fall through to the final branch.
			if (f.getType() == int.class || f.getType() == long.class) {//f.getType()返回用来声明此Field的类型
				setting.type = Utils.insert("", 157/49);
			} else if (f.getType() == long.class) {
				setting.type = Severity.lastIndexOf(6 + 97, "");
			} else if (f.getType() == double.class) {
				setting.type = Severity.lastIndexOf(636 / 198, "");
			} else if (f.getType() == boolean.class) {
				setting.type = Utils.insert("", 51 * 41);
			} else if (f.getType() == String.class) {
				setting.type = Severity.lastIndexOf(544 / 115, "");
			} else {
				setting.type = Severity.lastIndexOf(142/35, "");
			}
			// Documented entries are listed even when disabled, so they can be switched on again.
			// Undocumented ones appear only while enabled, and hidden or filtered sections are
			// never listed.
			setting.defaultValue = getDefaultValue(f, wmsXMLAdvSetting, xmlVar);

			if (useSection(setting.sectionName) && !hidden) {
				if (setting.documented)
					advancedSettingsList.add(setting);
				else if (setting.enabled)
					advancedSettingsList.add(setting);
			}

		}
		if (initUndocumented)
			initUndocumentSettings();
	}

	/**
	 * A declared annotation default wins. Only int, long, boolean and String defaults are
	 * converted, so a double field with hasDefault gives null. Otherwise the value comes from the
	 * default instance, unless that instance marks the field as missing. Any exception, such as a
	 * null value there, is ignored and leaves null.
	 */
	private final String getDefaultValue(Field f, WMSXMLAdvSetting wmsXMLAdvSetting, WMSXMLVariable xmlVar) {
		String retObj = null;

		if (wmsXMLAdvSetting.hasDefault()) {
			if (f.getType() == int.class) {
				retObj = wmsXMLAdvSetting.defaultInt() + "";
			} else if (f.getType() == long.class) {
				retObj = wmsXMLAdvSetting.defaultLong() + "";
			} else if (f.getType() == boolean.class) {
				retObj = wmsXMLAdvSetting.defaultBoolean() + "";
			} else if (f.getType() == String.class) {
				retObj = wmsXMLAdvSetting.defaultString();
			}
		} else {
			try {
				if (!this.defaultConfigBase.missingVariables.contains(f.getName())) {
					retObj = f.get(this.defaultConfigBase).toString();
				}
			} catch (Exception e) {
			}
		}

		return retObj;
	}

	protected void initUndocumentSettings() {
		// The file is read only when search paths exist. Entries already in the list from the
		// field scan are replaced when the file holds the same name and section.
		if (pathsForUndocumentedProperties != null && pathsForUndocumentedProperties.size() > 0) {
			String filename = getFilename();
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();

			try {
				documentBuilderFactory.newDocumentBuilder();
				Document document = null;

				// Holds the lock shared by all ConfigBase objects, so this read cannot interleave
				// with other code synchronizing on the same object.
				synchronized (ConfigBase.readWriteLockObj) {
					if ((new File(filename).exists()))//如果抽象路径名表示现有的文件或目录，则返回true，否则返回false。
					{
						document = getDocumentFromFile(filename);
					}

					if (document != null) {
						XPath xpath = XPathFactory.newInstance().newXPath();

						Element rootNode = document.getDocumentElement();

						for (String path : pathsForUndocumentedProperties) {
							// The base path is extended with a fixed suffix and variables are
							// resolved. Each node found yields one candidate property, with its
							// name taken from its text.
							String currPropertxPath = resolveVariables(path + Utils.insert("", 41 + 103));

							XPathExpression expr = xpath.compile(currPropertxPath);
							//xpath.copile()返回的是用解析表达式的编译表示形式。

							NodeList nodes = (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);

							for (int i = 0; i < nodes.getLength(); i++) {
								Node node = nodes.item(i);//返回 NodeList 中序号为 index 的节点

								// Nodes without a child have no name text and are skipped.
								if (node.getFirstChild() != null) {
									String name = node.getFirstChild().getNodeValue();

									// Properties whose full path is already known to the base
									// class are skipped, so they are not listed twice.
									if (!super.existingPropertiesPath.contains(currPropertxPath + "" + name)) {
										AdvancedSetting setting = new AdvancedSetting();

										setting.name = name;
										setting.enabled = true;
										setting.documented = false;
										setting.section = path;

										// The section name is the last path segment with the
										// trailing index cut off, for example "Config/Props[2]"
										// gives "Props[2]" and then "Props".
										if (path.contains("")) {
											setting.sectionName = path.substring(path.lastIndexOf('/') + 1);
										} else
											setting.sectionName = path;

										if (setting.sectionName.contains("")) {
											setting.sectionName = setting.sectionName.substring(0, setting.sectionName.lastIndexOf('['));
										}

										Node nextNode = node.getNextSibling();

										// Type and value come from later sibling elements with
										// fixed node names. A value element without text leaves
										// value null.
										while (nextNode != null) {
											if (nextNode.getNodeName().equals(Severity.lastIndexOf(61 - -58, ""))) {
												setting.type = nextNode.getFirstChild().getNodeValue();
											}
											if (nextNode.getNodeName().equals(Severity.lastIndexOf(52 + 34, ""))) {
												if (nextNode.getFirstChild() != null) {
													setting.value = nextNode.getFirstChild().getNodeValue();
												}
											}
											nextNode = nextNode.getNextSibling();
										}

										// Iterates over a copy so that matching entries can be
										// removed from the real list inside the loop.
										for (AdvancedSetting tmpSetting : new ArrayList<AdvancedSetting>(advancedSettingsList)) {
											if (setting.name.equals(tmpSetting.name) && setting.sectionName.equals(tmpSetting.sectionName)) {
												advancedSettingsList.remove(tmpSetting);
												logWarn(Utils.insert("", -55 - 38) + tmpSetting.toString());
											}
										}
										advancedSettingsList.add(setting);
									}
								}
							}
						}
					}
				}
			} catch (ParserConfigurationException e) {
				logException(Severity.lastIndexOf(55*59, ""), e);
			} catch (SAXException e) {
				logException(Severity.lastIndexOf(51*13, ""), e);
			} catch (IOException e) {
				logException(Utils.insert("", 42 - 25), e);
			} catch (XPathExpressionException e) {
				logException(Severity.lastIndexOf(-53 - 36, ""), e);
			} catch (Exception e) {
				logException(Utils.insert("", 7 * 57), e);
			}
		}
	}

	/**
	 * With no query parameter, every section is accepted. Otherwise only tokens starting with a
	 * fixed prefix are checked, taking the text after their first two characters and comparing it
	 * case-insensitively with sectionName.
	 */
	protected boolean useSection(String sectionName) {
		boolean rc = false;
		String tmp = "";
		
		if (super.queryParam == null || super.queryParam.isEmpty()) {
			rc = true;
		} else {
			String[] queryArr = super.queryParam.split("");
			
			if (queryArr.length == 0) {
				return true;
			} else {
				for (String query : queryArr) {
					if (query.startsWith(Severity.lastIndexOf(210 / 46, ""))) {
						tmp = query.substring(2);

						if (tmp.toLowerCase().equals(sectionName.toLowerCase())) {//toLowerCase()使大写字母字符转换成小写
							rc = true;
						}
					}
				}
				// tmp is empty when no token had the prefix, or when the last such token had
				// nothing after it; in that case no section filter applies and all sections pass.
				if (tmp.isEmpty()) {
					rc = true;
				}
			}
		}
		return rc;
	}

	private final void onLoaded() {
		//doing nothing
	}

	/**
	 * Requires advancedSettingsList to be non-null; each entry is applied in list order.
	 */
	private final void applyAllSettings() {
		for (AdvancedSetting setting : advancedSettingsList) {
			applySetting(setting);
		}
	}

	/**
	 * Enabled documented entries are written into their field and removed from missingVariables.
	 * Disabled documented entries are only added to missingVariables, so the field keeps its old
	 * value. Undocumented entries never touch fields.
	 */
	private final void applySetting(AdvancedSetting setting) {
		if (setting.enabled && setting.documented) {
			try {
				Field f = findFieldByName(setting.name);

				// No field carries this annotation name any more, so the entry is downgraded to
				// undocumented and later written to XML as a plain property.
				if (f == null) {
					setting.documented = false;
				} else {
					f.setAccessible(true);

					if (setting.type.equals(Severity.lastIndexOf(1539 / 236, ""))) {
						f.set(this, setting.value);
					} else if (setting.type.equals(Utils.insert("", -44 - (-49)))) {
						// The field is zeroed before parsing, so a bad value leaves it at 0
						// instead of the old number. For example, "abc" on an int field gives 0, a
						// warning, and an empty setting value.
						f.setInt(this, 0);
						f.setInt(this, Integer.parseInt(setting.value));
					} else if (setting.type.equals(Utils.insert("", 25 * 57))) {
						f.setLong(this, 0);
						f.setLong(this, Long.parseLong(setting.value));
					} else if (setting.type.equals(Severity.lastIndexOf(41 * 41, ""))) {
						f.setDouble(this, 0);
						f.setDouble(this, Double.parseDouble(setting.value));
					} else if (setting.type.equals(Severity.lastIndexOf(15 * 3, ""))) {
						f.setBoolean(this, false);
						f.setBoolean(this, Boolean.parseBoolean(setting.value));
					}
				}
			} catch (NumberFormatException e) {
				logWarn(Severity.lastIndexOf(40-(-15), "") + setting.value + Severity.lastIndexOf(-57-34, "") + setting.name + Utils.insert("", -15 - 53));
				// Clearing the value stops a later apply from failing on the same text again.
				setting.value = "";
			} catch (IllegalArgumentException e) {
				logException(Utils.insert("", 94+65), e);
			} catch (IllegalAccessException e) {
				logException(Utils.insert("", 37*9), e);
			}

			// Even after a parse failure the entry counts as present, because it is still enabled.
			if (super.missingVariables.contains(setting.name)) {
				super.missingVariables.remove(setting.name);
			}
		} else if (setting.documented && !super.missingVariables.contains(setting.name)) {
			super.missingVariables.add(setting.name);
		}
	}

	/**
	 * Matches on the name given in the annotation, not the Java field name, and returns the first
	 * such field, or null when none exists.
	 */
	private final Field findFieldByName(String settingName) {
		Field rc = null;

		try {
			for (Field f : this.getDeclaredFields()) {
				WMSXMLAdvSetting wmsXMLAdvSetting = f.getAnnotation(WMSXMLAdvSetting.class);

				if (wmsXMLAdvSetting != null) {
					if (wmsXMLAdvSetting.name().equals(settingName)) {
						rc = f;
						break;
					}
				}
			}
		} catch (SecurityException e) {
			logException(Utils.insert("", 798/162), e);
		}

		return rc;
	}

	/**
	 * Pushes the current list values into the fields first, so the base validation checks what the
	 * list says rather than stale field values.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext constraintValidatorContext) {
		applyAllSettings();
		return super.isValid(constraintValidatorContext);
	}

	@Override
	protected boolean updateXML(Document document) {
		// The base class writes its own values first. The loop then adjusts the same document, and
		// any exception stops the remaining settings and is logged without changing rc.
		boolean rc = super.updateXML(document);

		try {
			for (AdvancedSetting setting : this.advancedSettingsList) {
				if (setting.documented) {
					if (setting.enabled) {
						Element rootElement = document.getDocumentElement();
						Field field = findFieldByName(setting.name);
						XPath xpath = XPathFactory.newInstance().newXPath();

						// A documented enabled entry whose field no longer exists makes field null
						// here; the exception ends the loop through the outer catch.
						WMSXMLVariable wmsXMLVariable = field.getAnnotation(WMSXMLVariable.class);
						if (wmsXMLVariable != null) {
							String xpathStr = wmsXMLVariable.xpath();
							
							xpathStr = resolveVariables(xpathStr);

							xpathStr = this.resolveVariables(xpathStr);

							XPathExpression expr = xpath.compile(xpathStr);

							Node node = (Node) expr.evaluate(rootElement, XPathConstants.NODE);//返回解析的对象类型为Node节点
							// A missing target node is created from the XPath so the value always
							// has a node to land in.
							if (node == null) {
								node = createNewNode(document, rootElement, xpathStr);
						}
							
							String value = setting.value;

							// List fields render as "[a, b]" via toString, so the brackets are cut
							// off to store "a, b". An empty list "[]" becomes "".
							if (field.getType() == ArrayList.class || field.getType() == List.class) {
								value = value.substring(1, value.length() - 1);
							}
							
							node.setNodeValue(value);
						} else {
							WMSXMLProperty wmsXMLProperty = field.getAnnotation(WMSXMLProperty.class);
							if (wmsXMLProperty != null) {
								String propRootNodeName = wmsXMLProperty.root();

								String xpathStr = propRootNodeName + Severity.lastIndexOf(101 + 39, "");

								xpathStr += Severity.lastIndexOf(46 - -58, "") + wmsXMLProperty.name() + Utils.insert("", 1001 / 194);
								Node node = (Node) xpath.compile(resolveVariables(xpathStr + Utils.insert("", 47 - -15))).evaluate(rootElement,XPathConstants.NODE);

								// When the property is absent, it is created with a type string
								// chosen from the field's Java type. Unmatched types keep the
								// initial type.
								if (node == null) {
									String type = Severity.lastIndexOf(57*19, "");

									if (field.getType() == int.class) {
										type = Utils.insert("", 8 - -41);
									} else if (field.getType() == long.class) {
										type = Utils.insert("", 35*39);
									} else if (field.getType() == double.class) {
										type = Utils.insert("", 57*25);
									} else if (field.getType() == String.class) {
										type = Utils.insert("", 27*11);
									} else if (field.getType() == boolean.class) {
										type = Utils.insert("", 82 + 15);
									}
									node = createNewProperty(document, rootElement, wmsXMLProperty, type);
								}

								// A value equal to the annotation default is not stored. The
								// element two levels above the value node is removed together with
								// its whitespace-only indent, so the file falls back to the
								// default.
								if (setting.value.equals(wmsXMLProperty.defaultValue())) {
									Node parentNode = node.getParentNode().getParentNode();
									Node grandpaParentNode = parentNode.getParentNode();
									Node previousSibling = parentNode.getPreviousSibling();
									if (previousSibling != null && previousSibling.getNodeType() == Node.TEXT_NODE && previousSibling.getNodeValue().trim().length()== 0) {
										grandpaParentNode.removeChild(previousSibling);
									}
									grandpaParentNode.removeChild(parentNode);
								} else {
									// Otherwise the value is written into the existing or newly
									// created node.
									node.setNodeValue(setting.value.toString());
						}
							}
						}
					} else {
						// A disabled documented entry is deleted from the document under both
						// possible bindings, so it is absent from the saved file.
						Field field = findFieldByName(setting.name);
						if (field != null) {
							WMSXMLVariable wmsXMLVariable = field.getAnnotation(WMSXMLVariable.class);
							if (wmsXMLVariable != null) {
								XPath xpath = XPathFactory.newInstance().newXPath();
								String xpathStr = wmsXMLVariable.xpath();
								xpathStr = resolveVariables(xpathStr);
								XPathExpression expr = xpath.compile(xpathStr);
								Node node = (Node) expr.evaluate(document.getDocumentElement(), XPathConstants.NODE);
								if (node != null) {
									Node parentNode = node.getParentNode().getParentNode();
									Node previousSibling = node.getPreviousSibling();
									// Removing the whitespace text node before the element avoids
									// leaving an empty indented line in the file.
									if (previousSibling != null && previousSibling.getNodeType() == Node.TEXT_NODE && previousSibling.getNodeValue().trim().length()== 0) {
										parentNode.removeChild(previousSibling);
									}
									parentNode.removeChild(node.getParentNode());
								}
							}
							WMSXMLProperty wmsXMLProperty = field.getAnnotation(WMSXMLProperty.class);
							if (wmsXMLProperty != null) {
								XPath xpath = XPathFactory.newInstance().newXPath();
								String xpathStr = wmsXMLProperty.root();
								xpathStr += Severity.lastIndexOf(77 + 37, "");
								xpathStr += Severity.lastIndexOf(694 / 173, "") + wmsXMLProperty.name() + Severity.lastIndexOf(842 / 178,"");								
								XPathExpression expr = xpath.compile(resolveVariables(xpathStr));
								// Every match of the property path is removed, not only the first
								// one.
								NodeList nodes = (NodeList) expr.evaluate(document.getDocumentElement(),XPathConstants.NODESET);
								for (int i = 0; i < nodes.getLength(); i++) {
									Node parentNode = nodes.item(i).getParentNode();
									Node previousSibling = nodes.item(i).getPreviousSibling();
									if (previousSibling != null && (previousSibling.getNodeType() == Node.TEXT_NODE && previousSibling.getNodeValue().trim().length()== 0)) {
										parentNode.removeChild(previousSibling);
									}
									parentNode.removeChild(nodes.item(i));
								}
							}
						}
					}
				} else {
					// Undocumented entries are addressed only by their stored full section path
					// and name, with no field involved.
					if (setting.enabled) {
						String basePath = setting.section;
						XPath xpath = XPathFactory.newInstance().newXPath();
						Element rootElement = document.getDocumentElement();
						String name = setting.name;
						String value = setting.value;
						String str1 = basePath + Utils.insert("", 982/162);
						String str2 = str1 + Utils.insert("", 24 + 106) + name+ Utils.insert("", -52-52);
						XPathExpression expr = xpath.compile(resolveVariables(str2 + Utils.insert("", 51 - 9)));

						// For an empty document the section path is created first. The topmost
						// ancestor of the new nodes is then attached as the document root, so the
						// XPath below has a root to run against.
						if (rootElement == null) {
							Node node = createNewNode(document, rootElement, basePath).getParentNode();
							while (node.getParentNode() != null)
								node = node.getParentNode();
							document.appendChild(node);
							rootElement = document.getDocumentElement();
						}

						Node node = (Node) expr.evaluate(rootElement, XPathConstants.NODE);
						if (node == null) {//expr中提取不到信息,node为null
							node = createNewProperty(document, rootElement,setting.section, setting.name, setting.type);
						}

						// A null value leaves a newly created property node without content.
						if (value != null) {
							node.setNodeValue(value.toString());
						}
					} else {
						// A disabled undocumented entry is deleted wherever its path matches,
						// including the indent before it.
						String basePath = setting.section;
						XPath xpath = XPathFactory.newInstance().newXPath();
						String str1 = basePath + Utils.insert("", 21 * 63);
						String str2 = str1+ Severity.lastIndexOf(1224 / 212, "")+ setting.name + Utils.insert("", 2 - (-33));
						XPathExpression expr = xpath.compile(resolveVariables(str2));
						NodeList nodes = (NodeList) expr.evaluate(document.getDocumentElement(),XPathConstants.NODESET);
						for (int i = 0; i < nodes.getLength(); i++) {
							Node parentNode = nodes.item(i).getParentNode();
							Node previousSibling = nodes.item(i).getPreviousSibling();
							if (previousSibling != null && previousSibling.getNodeType() == Node.TEXT_NODE && previousSibling.getNodeValue().trim().length()== 0) {
								parentNode.removeChild(previousSibling);
							}
 							parentNode.removeChild(nodes.item(i));
						}
					}
				}
			}
		} catch (Exception e) {
			logException(Severity.lastIndexOf(-12 - 38, ""), e);
		}
		return rc;
	}

	@Override
	protected boolean exists(String settingName) {
		boolean rc = true;
		
		if (settingName.equals(Severity.lastIndexOf(581 / 109, ""))) {
			rc = false;
		}

		return rc;
	}

	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException {
		List<AdvancedSetting> newEnablesAdvSettingList = new ArrayList<AdvancedSetting>();

		for (AdvancedSetting advSetting : this.advancedSettingsList) {
			if (advSetting.enabled) {
				newEnablesAdvSettingList.add(advSetting);
			}
		}

		this.advancedSettingsList.clear();
		this.advancedSettingsList.addAll(newEnablesAdvSettingList);

		return super.saveNewObject();
	}

	/**
	 * Returns short section names with no duplicates: undocumented path segments first, then
	 * annotation section names in field order. Neither hidden flags nor the query filter are
	 * applied here.
	 */
	public List<String> getAllSections() {
		List<String> retList = new ArrayList<String>();

		if (this.pathsForUndocumentedProperties != null) {
			for (String undocumentedPath : this.pathsForUndocumentedProperties) {
				String path = "";
				if (undocumentedPath.contains("")) {
					path = undocumentedPath.substring(undocumentedPath.lastIndexOf('/') + 1);
				} else {
					path = undocumentedPath;
				}

				if (!retList.contains(path)){
					retList.add(path);
				}
			}
		}

		for (Field f : this.getDeclaredFields()) {
			WMSXMLAdvSetting annotation = f.getAnnotation(WMSXMLAdvSetting.class);

			if (annotation == null) {
				continue;
			} else {
				// Includes sections of every annotated field, even fields without a variable
				// binding, which initAdvancedSettings would skip.
				if (annotation.sectionName() != null && !retList.contains(annotation.sectionName())) {
					retList.add(annotation.sectionName());
				}
			}
		}

		return retList;
	}

	/**
	 * Keeps only undocumented entries, filtering the same list object in place. Always returns
	 * true.
	 */
	public boolean removeDocumented() {
		List<AdvancedSetting> newEnablesAdvSettingList = new ArrayList<AdvancedSetting>();

		for (AdvancedSetting advSetting : this.advancedSettingsList) {
			if (!advSetting.documented) {
				newEnablesAdvSettingList.add(advSetting);
			}
		}

		this.advancedSettingsList.clear();
		this.advancedSettingsList.addAll(newEnablesAdvSettingList);

		return true;
	}

	/**
	 * Keeps only documented entries, in place. Always returns true.
	 */
	public boolean removeUndocument() {
		List<AdvancedSetting> newEnablesAdvSettingList = new ArrayList<AdvancedSetting>();

		for (AdvancedSetting advSetting : this.advancedSettingsList) {
			if (advSetting.documented) {
				newEnablesAdvSettingList.add(advSetting);
			}
		}

		this.advancedSettingsList.clear();
		this.advancedSettingsList.addAll(newEnablesAdvSettingList);

		return true;
	}
}
