package com.pelvera.list.interfaces;

import com.pelvera.properties.PropData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A collection list whose rows open into child rows, each child level with its own properties.
 */
public interface IExpandableListView extends ICollectionListView {
	public abstract CopyOnWriteArrayList<List<PropData>> getChildsPropData();
}
