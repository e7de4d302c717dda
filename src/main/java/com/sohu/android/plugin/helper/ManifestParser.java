/*
 * Reads a package's binary AndroidManifest.xml through an AssetManager. It records the package
 * name, the intent filters of activities, services and receivers, and a map from each provider
 * authority to that provider's component. parse resets the results and hands one XmlResourceParser
 * down three nested loops: parseManifest walks the document, parseComponent the children of one
 * component, and parseIntentFilter the children of one intent-filter. Each loop stops at the end
 * tag at the depth where it began. Getters return the live collections, which are null before
 * parse and can be empty or partly filled when reading throws, because parse swallows the
 * exception.
 */
package com.sohu.android.plugin.helper;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.PatternMatcher;
import android.text.TextUtils;

import com.sohu.android.plugin.utils.IOUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ManifestParser {

	/**
	 * One intent-filter element together with the class that owns it. isHostProxy becomes true
	 * when the filter contains a steamer-host-proxy element. There is no equals override, so the
	 * sets hold every filter, even identical ones.
	 */
	public static class ComponentFilter {
		public IntentFilter filter;
		public String className;
		public boolean isHostProxy;
	}

	private AssetManager assets;
	private String packageName;
	/**
	 * Indexed by component kind as noted; created anew on every parse.
	 */
	Set<ComponentFilter>[] filterSets; // 0 -> activity, 1 -> service, 2 -> receiver
	/**
	 * Maps each provider authority to its component; a later provider declaring the same authority
	 * replaces the earlier one.
	 */
	Map<String, ComponentName> components;

	public ManifestParser(AssetManager asset) {
		assets = asset;
	}

	public String getPackageName() {
		return packageName;
	}

	public Set<ComponentFilter>[] getFilterSets() {
		return filterSets;
	}

	public Map<String, ComponentName> getComponents() {
		return components;
	}

	/**
	 * Each call discards the previous results and reparses from scratch.
	 */
	public void parse() {
		filterSets = new Set[3];
		filterSets[0] = new HashSet<ComponentFilter>();
		filterSets[1] = new HashSet<ComponentFilter>();
		filterSets[2] = new HashSet<ComponentFilter>();
		components = new HashMap<String, ComponentName>();

		XmlResourceParser parser = null;
		try {
			parser = assets.openXmlResourceParser("AndroidManifest.xml");
			parseManifest(parser);
		} catch (Exception e) {
			// ignore
		} finally {
			// The parser is closed in finally, so it is also closed when opening or parsing fails.
			IOUtils.closeQuietly(parser);
		}
	}

	private void parseManifest(XmlResourceParser parser) throws Exception {
		// The loop ends at END_DOCUMENT or at an END_TAG no deeper than where it started. At
		// document start the depth is 0, so this loop runs to the end. A nested call started on
		// <activity> at depth 3 stops at the matching </activity>.
		final int startDepth = parser.getDepth();
		int type;

		String attrNamespace = "http://schemas.android.com/apk/res/android";
		while (((type = parser.next()) != XmlResourceParser.END_DOCUMENT) && ((type != XmlResourceParser.END_TAG) || (parser.getDepth() > startDepth))) {
			if ((type == XmlResourceParser.END_TAG) || (type == XmlResourceParser.TEXT)) {
				continue;
			}

			String name = parser.getName();
			if (name == null) {
				continue;
			}

			// The manifest element comes before its children, so packageName is set before
			// relative class names below are expanded. The package attribute has no android
			// namespace, hence the null.
			if (name.equals("manifest")) {
				packageName = parser.getAttributeValue(null, "package");
			}

			String className = parser.getAttributeValue(attrNamespace, "name");
			if (name.equals("activity")) {
				if (className != null) {
					// parseComponent consumes the whole element, so this loop resumes after the
					// component's end tag.
					parseComponent(className, filterSets[0], parser);
				}
			} else if (name.equals("service")) {
				if (className != null) {
					parseComponent(className, filterSets[1], parser);
				}
			} else if (name.equals("receiver")) {
				if (className != null) {
					parseComponent(className, filterSets[2], parser);
				}
			} else if (name.equals("provider")) {
				if (className != null) {
					String authori = parser.getAttributeValue(attrNamespace, "authorities");
					if (authori != null) {
						// A leading dot makes the name relative: ".Foo" in package "a.b" becomes
						// "a.b.Foo". Other names are kept as written.
						if (className.startsWith(".")) {
							className = packageName + className;
						}
						ComponentName cn = new ComponentName(packageName, className);
						// Several authorities separated by ';' each map to the same provider
						// component.
						if (authori.indexOf(';') == -1) {
							components.put(authori, cn);
						} else {
							String[] authoriList = authori.split(";");
							for (int i = 0; i < authoriList.length; i++) {
								components.put(authoriList[i], cn);
							}
						}
					}
				}
			}

		}
	}

	private void parseComponent(String className, Set<ComponentFilter> filterSet, XmlResourceParser parser) throws Exception {
		final int startDepth = parser.getDepth();
		int type;

		if (className.startsWith(".")) {
			className = packageName + className;
		}
		while (((type = parser.next()) != XmlResourceParser.END_DOCUMENT) && ((type != XmlResourceParser.END_TAG) || (parser.getDepth() > startDepth))) {
			if ((type == XmlResourceParser.END_TAG) || (type == XmlResourceParser.TEXT)) {
				continue;
			}

			String name = parser.getName();
			// Children other than intent-filter, such as meta-data, are skipped.
			if (name == null || !name.equals("intent-filter")) {
				continue;
			}

			ComponentFilter componentFilter = new ComponentFilter();
			componentFilter.className = className;
			componentFilter.filter = new IntentFilter();
			// parseIntentFilter consumes up to </intent-filter>. Each intent-filter becomes its
			// own ComponentFilter, so a component with two filters appears twice in the set.
			parseIntentFilter(componentFilter, parser);
			filterSet.add(componentFilter);
		}
	}

	/**
	 * The lint warning is suppressed for the scheme-specific-part calls, which are guarded by the
	 * API 19 check below.
	 */
	@SuppressLint("NewApi")
	private void parseIntentFilter(ComponentFilter componentFilter, XmlResourceParser parser) throws Exception {
		final int startDepth = parser.getDepth();
		int type;

		IntentFilter filter = componentFilter.filter;

		String attrNamespace = "http://schemas.android.com/apk/res/android";
		String attrValue = null;
		while (((type = parser.next()) != XmlResourceParser.END_DOCUMENT) && ((type != XmlResourceParser.END_TAG) || (parser.getDepth() > startDepth))) {
			if ((type == XmlResourceParser.END_TAG) || (type == XmlResourceParser.TEXT)) {
				continue;
			}

			String nodeName = parser.getName();
			if (nodeName == null) {
				continue;
			}

			// Only a marker; this element adds nothing to the filter itself.
			if (nodeName.equals("steamer-host-proxy")) {
				componentFilter.isHostProxy = true;
			}
			if (nodeName.equals("action")) {
				attrValue = parser.getAttributeValue(attrNamespace, "name");
				if (!TextUtils.isEmpty(attrValue)) {
					filter.addAction(attrValue);
				}
			} else if (nodeName.equals("category")) {
				attrValue = parser.getAttributeValue(attrNamespace, "name");
				if (!TextUtils.isEmpty(attrValue)) {
					filter.addCategory(attrValue);
				}
			} else if (nodeName.equals("data")) {
				attrValue = parser.getAttributeValue(attrNamespace, "host");
				// The port is passed even when null. Without a host, the port is ignored.
				String prot = parser.getAttributeValue(attrNamespace, "port");
				if (!TextUtils.isEmpty(attrValue)) {
					filter.addDataAuthority(attrValue, prot);
				}

				attrValue = parser.getAttributeValue(attrNamespace, "scheme");
				if (!TextUtils.isEmpty(attrValue)) {
					filter.addDataScheme(attrValue);
				}

				attrValue = parser.getAttributeValue(attrNamespace, "path");
				if (!TextUtils.isEmpty(attrValue)) {
					// The path, pathPrefix and pathPattern attributes map to the literal, prefix
					// and simple-glob matcher types, respectively.
					filter.addDataPath(attrValue, PatternMatcher.PATTERN_LITERAL);
				}

				attrValue = parser.getAttributeValue(attrNamespace, "pathPrefix");
				if (!TextUtils.isEmpty(attrValue)) {
					filter.addDataPath(attrValue, PatternMatcher.PATTERN_PREFIX);
				}

				attrValue = parser.getAttributeValue(attrNamespace, "pathPattern");
				if (!TextUtils.isEmpty(attrValue)) {
					filter.addDataPath(attrValue, PatternMatcher.PATTERN_SIMPLE_GLOB);
				}

				attrValue = parser.getAttributeValue(attrNamespace, "mimeType");
				if (!TextUtils.isEmpty(attrValue)) {
					filter.addDataType(attrValue);
				}

				// addDataSchemeSpecificPart exists from API 19; on older platforms the ssp
				// attributes are ignored.
				if (Build.VERSION.SDK_INT >= 19) {
					attrValue = parser.getAttributeValue(attrNamespace, "ssp");
					if (!TextUtils.isEmpty(attrValue)) {
						filter.addDataSchemeSpecificPart(attrValue, PatternMatcher.PATTERN_LITERAL);
					}

					attrValue = parser.getAttributeValue(attrNamespace, "sspPrefix");
					if (!TextUtils.isEmpty(attrValue)) {
						filter.addDataSchemeSpecificPart(attrValue, PatternMatcher.PATTERN_PREFIX);
					}

					attrValue = parser.getAttributeValue(attrNamespace, "sspPattern");
					if (!TextUtils.isEmpty(attrValue)) {
						filter.addDataSchemeSpecificPart(attrValue, PatternMatcher.PATTERN_SIMPLE_GLOB);
					}
				}
			}
		}
	}
}
