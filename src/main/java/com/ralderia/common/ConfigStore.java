/*
 * Holds the Properties object given to its constructor and reads from it directly, so later
 * changes to that object show in lookups and entries.
 */
package com.ralderia.common;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 设置
 */
public class ConfigStore {

	Properties properties;

	public ConfigStore(Properties p) {
		properties = p;
	}

	public Properties getProperties() {
		return properties;
	}

	public String getProperty(String str) {
		return getProperties().getProperty(str);
	}

	public Set<Map.Entry<Object, Object>> entries() {
		return properties.entrySet();
	}
}
