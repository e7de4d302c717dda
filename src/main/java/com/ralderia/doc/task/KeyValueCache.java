/*
 * Thin wrapper over a HashMap that exposes basic put, get, remove and bulk operations; it never
 * evicts, so the capacity only sizes the initial table.
 */
package com.ralderia.doc.task;

import java.util.Collection;
import java.util.HashMap;

class KeyValueCache<K,V>
{
	private HashMap<K,V> map;

	public KeyValueCache(int capacity) {
		map = new HashMap<K,V>(capacity);
	}
	
	public V put(K key, V value){
		return map.put(key, value);
	}
	
	public void putAll(KeyValueCache<K,V> cache){
		map.putAll(cache.map);
	}
	
	public V get(K key){
		return map.get(key);
	}

	public V remove(K key){
		return map.remove(key);
	}
	
	public int size() {
		return map.size();
	}
	
	public Collection<V> values() {
		return map.values();
	}

	public void clear() {
		map.clear();
	}
}
