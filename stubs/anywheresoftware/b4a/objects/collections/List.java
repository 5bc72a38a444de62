// Small replacement of the B4J runtime's List wrapper, over a java.util.List (a combo box's own items too).
package anywheresoftware.b4a.objects.collections;

import java.util.ArrayList;

public class List {
	private final java.util.List<Object> items;

	public List() {
		this(new ArrayList<>());
	}

	public List(java.util.List<Object> items) {
		this.items = items;
	}

	public java.util.List<Object> getObject() {
		return items;
	}

	public void Add(Object item) {
		items.add(item);
	}

	public void AddAll(List other) {
		items.addAll(other.items);
	}

	public int IndexOf(Object item) {
		return items.indexOf(item);
	}

	public void RemoveAt(int index) {
		items.remove(index);
	}
}
